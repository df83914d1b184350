/*
 * Lets the user pay by transfer for the cart held in the shared MainViewModel: the screen shows
 * the amount and payee account, then asks for a picture of the payment. The confirm button opens
 * an image picker and disables itself. onActivityResult shrinks the chosen picture to a JPEG,
 * uploads it through AppController, and on success marks the cart as deliver and calls
 * payShoppingCart. That reply is parsed by Gson into ReplyData: a fail status shows a toast, and
 * success updates the cart, prepends the new order items and sets buyingDone. Network, parse,
 * fail-status and upload failures restore the button to its upload label and enable it.
 */
package com.ralnoro.myshop.buying

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Order
import com.ralnoro.myshop.domain.OrderItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Request code that onActivityResult matches to recognize the picker's result.
 */
val REQUEST_PAYMENT_SCREEN_PHOTO = 10
/**
 * Fixed local name, so each picked picture overwrites the previous one in the app's external files
 * directory.
 */
val PAYMENT_SCREEN_FILE = "my_payment_screen.jpg"

/**
 * 发起付款请求
 */
class MakePayment : AppCompatActivity() {
    val TAG = "MakePayment"
    val adapter = GroupAdapter<ViewHolder>()
    /**
     * Read here for cart, country and user, and written after a successful payment for cart, order
     * items and buyingDone.
     */
    val model: MainViewModel = AppController.instance.model
    val ac = AppController.instance
    /**
     * Set from model.shoppingCart in onCreate and later used by onActivityResult and its upload
     * callback.
     */
    lateinit var shoppingCart: Order

    /**
     * Sends only the cart id and the method "transfer"; the status set on the cart beforehand is
     * not part of the request. OkHttp callbacks run off the main thread, so every view or LiveData
     * change is posted with runOnUiThread.
     */
    fun payShoppingCart(shoppingCart: Order) {
        NetCall.getInstance().payShoppingCart(shoppingCart.id, "transfer",
            object: Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "payShoppingCart failure "+ e)
                    // Restores the upload label and enables the button so the user can pick a
                    // picture again.
                    runOnUiThread {
                        findViewById<TextView>(R.id.payment_confirm_button).run {
                            text = resources.getString(R.string.payment_upload_screen)
                            isEnabled = true
                        }
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // The body can be read once; a null body makes Gson return null, which matches
                    // neither status check.
                    val string = response?.body()?.string()
                    var rd: ReplyData? = null
                    try {
                        rd = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm")
                            .create()
                            .fromJson(string, ReplyData::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, string)
                        Log.e(TAG, "payShoppingCart json "+ e.toString())

                        runOnUiThread {
                            findViewById<TextView>(R.id.payment_confirm_button).run {
                                text = resources.getString(R.string.payment_upload_screen)
                                isEnabled = true
                            }
                        }
                        return
                    }

                    if (rd?.status == ReplyData.Status.fail) {
                        runOnUiThread {
                            // The message is turned into display text by getStringByName and must
                            // be non-null, as !! requires.
                            Toast.makeText(this@MakePayment, getStringByName(this@MakePayment,
                                rd.message!!
                            ), Toast.LENGTH_LONG).show()

                            findViewById<TextView>(R.id.payment_confirm_button).run {
                                text = resources.getString(R.string.payment_upload_screen)
                                isEnabled = true
                            }
                        }

                        Log.e(TAG, "payShoppingCart return fail "+ rd.message!!)
                        return
                    }

                    if (rd?.status == ReplyData.Status.success) {
                        Log.e(TAG, "payShoppingCart return success "+ rd.message!!)
                        runOnUiThread {
                            // LiveData values are set on the main thread, which is why this whole
                            // block is posted.
                            model.shoppingCart.value = rd.shoppingCart
                            if (model.shoppingCart.value?.items == null)
                                // Defaults missing items to an empty array so readers of the cart
                                // need not handle null.
                                model.shoppingCart.value?.items = emptyArray()

                            var items: MutableList<OrderItem> ?= null
                            items = model.myOrderItems.value?.toMutableList()
                            if (items != null) {
                                // New items go first: existing [A, B] and ordered [C, D] become
                                // [C, D, A, B]. When myOrderItems is null the list is left as is,
                                // and rd.order and its items must be non-null.
                                items.addAll(0, rd.order!!.items!!.toList())
                                model.myOrderItems.value = items.toTypedArray()
                            }
                            // Set after the cart and order items are updated and before the screen
                            // finishes.
                            model.buyingDone.value = true
                            finish()
                        }
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_make_payment)

        // Throws if the model holds no cart; the amount, upload path and pay request all depend on
        // it.
        shoppingCart = model.shoppingCart.value!!

        findViewById<TextView>(R.id.general_title).run {
            text = resources.getString(R.string.payment_title)
        }

        val country = model.loadCountry().value!!
        // The currency sign follows the number: a total printing as 25.5 with sign € gives
        // "25.5€".
        val amount = shoppingCart.total!!.toString().plus(country.currencySign)
        findViewById<TextView>(R.id.payment_amount).run {
            // The layout text holds 00000 as a slot, and every occurrence is replaced with the
            // amount.
            text = text.toString().replace("00000", "$amount")
        }
        findViewById<TextView>(R.id.payment_details).run {
            text = country.payAccount
        }

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.payment_confirm_button).setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
            }
            // The picked image comes back in onActivityResult under this request code.
            startActivityForResult(intent, REQUEST_PAYMENT_SCREEN_PHOTO)

            // The wait label and disabled state keep a second pick from starting while this one is
            // pending.
            findViewById<TextView>(R.id.payment_confirm_button).run {
                text = resources.getString(R.string.wait)
                isEnabled = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a loaded user the result is dropped before super is called, and nothing is
        // uploaded.
        model.loadUser().value ?: return

        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick that returns data is processed.
        if (requestCode == REQUEST_PAYMENT_SCREEN_PHOTO &&
            resultCode == RESULT_OK && data != null) {
            val imageUri = data.data
            val inputBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
            // Scaled to a fixed 504 by 756 whatever the source's aspect ratio; filter false uses
            // nearest-neighbour sampling.
            val outputBitmap = Bitmap.createScaledBitmap(inputBitmap, 504,
                756, false)
            val file = File(this.getExternalFilesDir(null), PAYMENT_SCREEN_FILE)
            val fOut = FileOutputStream(file)
            // JPEG at quality 90 into the fixed file; flush and close finish it on disk before its
            // path is uploaded.
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
            fOut.flush()
            fOut.close()

            // One file per cart on the server; for cart id 42 the path ends in "/payment-42.jpg".
            val serverPath = GV.app_path + GV.payments_path +
                    "/payment-${shoppingCart.id!!}.jpg"
            val filePath = file.absolutePath
            // Set to 1 before the call, as this flow uploads a single file.
            ac.totalUploads = 1
            ac.uploadFileToAliyunOss(serverPath, filePath,
                object : MyCallback {
                    // Runs on the UI thread: the shared cart object is marked deliver, then the
                    // pay request starts.
                    override fun onSuccess() {
                        runOnUiThread {
                            shoppingCart.status = Order.Status.deliver
                            payShoppingCart(shoppingCart)

                            // The activity finishes right after the request starts, so the reply
                            // callbacks run after finish.
                            finish()
                        }
                    }

                    // The message is not shown; the button is restored so another picture can be
                    // chosen.
                    override fun onFail(message: String?) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.payment_confirm_button).run {
                                text = resources.getString(R.string.payment_upload_screen)
                                isEnabled = true
                            }
                        }
                    }
                })
        }
    }

    private var uploadCallback = object: Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            Log.e(TAG, "uploadCallBack failure "+ e)
            runOnUiThread {
                findViewById<TextView>(R.id.payment_confirm_button).run {
                    text = resources.getString(R.string.payment_upload_screen)
                    isEnabled = true
                }
            }
        }

        override fun onResponse(call: Call?, response: Response?) {
            val string = response?.body()?.string()
            Log.i(TAG, string)
            var rd: ReplyData? = null
            try {
                rd = Gson().newBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm")
                    .create()
                    .fromJson(string, ReplyData::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "uploadCallBack json "+ e.toString())

                runOnUiThread {
                    findViewById<TextView>(R.id.payment_confirm_button).run {
                        text = resources.getString(R.string.payment_upload_screen)
                        isEnabled = true
                    }
                }
                return
            }

            if (rd?.status == ReplyData.Status.fail) {
                runOnUiThread {
                    Toast.makeText(this@MakePayment, getStringByName(this@MakePayment,
                        rd.message!!
                    ), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.payment_confirm_button).run {
                        text = resources.getString(R.string.payment_upload_screen)
                        isEnabled = true
                    }
                }
                Log.e(TAG, "uploadCallBack return fail "+ rd.message!!)
                return
            }

            if (rd?.status == ReplyData.Status.success) {
                runOnUiThread {
                    shoppingCart.status = Order.Status.deliver
                    payShoppingCart(shoppingCart)

                    finish()
                }
            }
        }
    }
}
