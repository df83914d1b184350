/*
 * Shows one order item handed over by the launching intent, with its model photo and name, and
 * sends the user's star rating and comment for it to the server. The Score button calls
 * rateOrderItem, which posts the request through NetCall, and the OkHttp callback parses the reply
 * into ReplyData with Gson. On success it marks the same item complete in the shared model's
 * myOrderItems and closes the screen. On fail it shows the server's message as a toast. orderItem
 * is set in onCreate, and every later step reads it.
 */
package com.ralnoro.myshop.buying

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GiveRate : AppCompatActivity() {
    val TAG = "GiveRate"
    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.getInstance().model
    lateinit var orderItem : OrderItem


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_give_rate)

        val text = findViewById<TextView>(R.id.general_title)
        text.text = resources.getString(R.string.give_rate_title)

        // The intent must carry an OrderItem under the key "orderItem". Without it the !! makes
        // onCreate throw, and the lateinit field would stay unset.
        orderItem = intent.getParcelableExtra<OrderItem>("orderItem")!!

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener (object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.score_button).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                rateOrderItem()
            }
        })
        // The image path is built from the product and model ids. For example, productId 12, model
        // id 3 and pv 5 give .../product12/model3.jpg?v=5. A new pv gives a new URL, so Picasso
        // loads the image again instead of reusing a cached copy. The model!! calls throw if the
        // item has no model.
        val url = GV.cdn_url + GV.products_path + "/product" + orderItem.productId +
                "/model" + orderItem.model!!.id + ".jpg?v=" + orderItem.model!!.pv

        Picasso.get()
            .load(url)
            .placeholder(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.model_photo))
        // Product and model names are joined with no separator between them.
        findViewById<TextView>(R.id.model_name).text = orderItem.productName + orderItem.modelName
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

    fun rateOrderItem(){
        val rating = findViewById<MaterialRatingBar>(R.id.score_star).rating
        val comment = findViewById<EditText>(R.id.comment).text.toString()
        // Only a non-empty comment starts the request. The rating is sent exactly as read from the
        // bar, even when it is 0.
        if (comment != "") {
            NetCall.getInstance().rateOrderItem(orderItem.id, rating, comment, object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "rateOrderItem failure " + e.toString())
                }

                // OkHttp calls this on a worker thread, so every view or model change below is
                // posted with runOnUiThread.
                override fun onResponse(call: Call?, response: Response?) {
                    val rpn = response?.body()?.string()
                    var rd: ReplyData? = null
                    try {
                        val gson = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                        rd = gson.fromJson<ReplyData>(rpn, ReplyData::class.java)
                    } catch (e: Exception) {
                        Log.e(TAG, rpn)
                        Log.e(TAG, "rateOrderItem json " + e.toString())
                        return
                    }
                    // A null reply or any other status is ignored, and the screen stays open.
                    when (rd?.status) {
                        ReplyData.Status.success -> {
                            Log.e(TAG, "rateOrderItem return success ${rd?.message!!}")
                            runOnUiThread {
                                // Mark the rated item as complete in the cached order list
                                val myOrderItems = model.myOrderItems.value?.toMutableList()
                                // toMutableList copies only the list, so this sets status on the
                                // shared OrderItem object itself. The new array is then stored
                                // back as the value.
                                myOrderItems?.firstOrNull { it.id == orderItem.id }?.status = OrderItem.Status.complete
                                model.myOrderItems.value = myOrderItems?.toTypedArray()
                                finish()
                            }
                        }
                        ReplyData.Status.fail -> {
                            runOnUiThread {
                                // The server's message is treated as a string resource name and
                                // resolved through getStringByName.
                                Toast.makeText(this@GiveRate, getStringByName(this@GiveRate, rd.message!!), Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG, "rateOrderItem return fail ${rd?.message!!}")
                        }
                        else -> {}
                    }
                }

            })
        }else{
            Toast.makeText(this, "please give a score and enter comment", Toast.LENGTH_LONG).show()
        }
    }
}
