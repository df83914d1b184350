/*
 * Runs a screen that creates a new coupon, or edits or removes the one passed in the intent extra
 * "coupon". onCreate reads that extra, fills the form through setupCurrentCoupon, and wires the
 * save and remove buttons to saveCoupon and removeCoupon. Each of those sends one NetCall request
 * with an OkHttp Callback, and the callbacks switch to the UI thread before touching views. Both
 * buttons share the `doing` flag: while it is true, taps on either button are ignored. A success
 * reply updates the shared model and closes the screen.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Coupon

import android.util.Log

import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class NewOrEditCoupon: AppCompatActivity() {
    val TAG = "NewOrEditModel"

    /**
     * Shared singleton whose model holds the shop's coupons; this screen writes into it only after
     * the server reports success.
     */
    val ac = AppController.getInstance()
    val model = ac.model

    /**
     * Null means a new coupon is being created. Its id is sent to the server, with 0 standing in
     * when it is null.
     */
    var coupon: Coupon? = null
    /**
     * Set to true on the UI thread when a button is tapped. The network callbacks clear it
     * directly, outside runOnUiThread.
     */
    var doing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_new_or_edit_coupon)
        val title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.coupon_new_or_edit_title)
        // With no "coupon" extra, coupon stays null and the form shows defaults.
        if (intent.hasExtra("coupon")) {
            coupon = intent.getParcelableExtra("coupon")
        }

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        // Must run after coupon is read from the intent, or the form would always show defaults.
        setupCurrentCoupon(coupon)

        findViewById<TextView>(R.id.edit_coupon_save).setOnClickListener {
            if (doing) {
                return@setOnClickListener
            }
            // The flag is set before the label change and the request, so a second tap during the
            // request returns early.
            doing = true
            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.wait)
            saveCoupon()
        }

        findViewById<TextView>(R.id.edit_coupon_remove).setOnClickListener {
            if (doing) {
                return@setOnClickListener
            }
            // Uses the same flag as save, so a save and a remove cannot be started together.
            doing = true
            findViewById<TextView>(R.id.edit_coupon_remove).text = resources.getString(R.string.wait)
            removeCoupon()

        }
    }

    /**
     * Fills every field from the coupon, or with fixed defaults when it is null or a property is
     * null. The default value is 4 and the minimum price is 5, both shown through getLocalPrice
     * with the model. The default start is today and the default end is 100 days later, both
     * formatted as yyyy-MM-dd.
     */
    fun setupCurrentCoupon(coupon: Coupon?) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val cal = Calendar.getInstance() //use default timezone and locale
        cal.time = Date()
        val date1 = cal.time
        cal.time = date1
        // Moves the calendar forward 100 days from today to build the default end date.
        cal.add(Calendar.DATE, 100);
        val date2 = cal.time

        val dateStart = dateFormat.format(date1).toString()
        val dateEnd = dateFormat.format(date2).toString()
        findViewById<EditText>(R.id.coupon_name).setText(coupon?.name?:"Zebra Coupon")
        findViewById<EditText>(R.id.coupon_value).setText(MyKotlinHelper.getLocalPrice(coupon?.value?:BigDecimal.valueOf(4), model))
        findViewById<EditText>(R.id.coupon_price_min).setText(MyKotlinHelper.getLocalPrice(coupon?.priceMin?:BigDecimal.valueOf(5), model))
        findViewById<EditText>(R.id.coupon_date_start).setText(coupon?.dateStart?:dateStart)
        findViewById<EditText>(R.id.coupon_date_end).setText(coupon?.dateEnd?:dateEnd)
        // Always "1000", even when editing. saveCoupon sends this field as the quantity to add,
        // not as a total.
        findViewById<EditText>(R.id.coupon_quanity_new).setText("1000")
        findViewById<EditText>(R.id.coupon_memo).setText(coupon?.memo?:"")
        findViewById<EditText>(R.id.coupon_tag).setText(coupon?.tag?:"")
        // Replaces the literal substrings "all", "left" and "used" in the resource text with the
        // counts. For example, a coupon with 1000 total, 940 left and 60 used fills in 1000, 940
        // and 60. With no coupon, all three become 0.
        val quanityStatusText = resources.getString(R.string.coupon_quantity_status)
            .replace("all", "${coupon?.quantityAll?:0}")
            .replace("left", "${coupon?.quantityLeft?:0}")
            .replace("used", "${coupon?.quantityUsed?:0}")
        findViewById<TextView>(R.id.coupon_quantity_status).text = quanityStatusText
        // A null newCustomerOnly is treated like false and selects the "no" button.
        if (coupon?.newCustomerOnly == true) {
            findViewById<RadioButton>(R.id.radio_yes).isChecked = true
        } else {
            findViewById<RadioButton>(R.id.radio_no).isChecked = true
        }
        findViewById<TextView>(R.id.coupon_pick_code).text = coupon?.pickCode?:""
    }

    /**
     * Validates the inputs in this order: name, start date, end date, then the numbers. Each
     * failure shows a toast, restores the save label and clears doing before returning. The dates
     * are only checked for being non-empty; their format is not checked here.
     */
    fun saveCoupon() {
        val name = findViewById<EditText>(R.id.coupon_name).text.toString().trim()
        // Converts the displayed price back through getChinaPrice. A null result is treated below
        // as invalid input.
        val value = MyKotlinHelper.getChinaPrice(findViewById<EditText>(R.id.coupon_value) , model)
        val priceMin = MyKotlinHelper.getChinaPrice(findViewById<EditText>(R.id.coupon_price_min), model)
        val dateStart = findViewById<EditText>(R.id.coupon_date_start).text.toString().trim()
        val dateEnd = findViewById<EditText>(R.id.coupon_date_end).text.toString().trim()
        // toIntOrNull gives null for text that is not an integer or does not fit in an Int, for
        // example "12.5" or "99999999999".
        val addQuanity = findViewById<EditText>(R.id.coupon_quanity_new).text.toString().trim().toIntOrNull()
        val tag = findViewById<EditText>(R.id.coupon_tag).text.toString().trim()
        val memo = findViewById<EditText>(R.id.coupon_memo).text.toString().trim()
        val newCustomerOnly = findViewById<RadioButton>(R.id.radio_yes).isChecked
        if (name.isEmpty()) {
            val s1 = resources.getString(R.string.please_enter)
            val s2 = resources.getString(R.string.coupon_name)
            Toast.makeText(this, "$s1 $s2", Toast.LENGTH_LONG).show()
            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
            doing = false
            return
        }

        if (dateStart.isEmpty()) {
            val s1 = resources.getString(R.string.please_enter)
            val s2 = resources.getString(R.string.coupon_date_start)
            Toast.makeText(this, "$s1 $s2", Toast.LENGTH_LONG).show()
            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
            doing = false
            return
        }

        if (dateEnd.isEmpty()) {
            val s1 = resources.getString(R.string.please_enter)
            val s2 = resources.getString(R.string.coupon_date_end)
            Toast.makeText(this, "$s1 $s2", Toast.LENGTH_LONG).show()
            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
            doing = false
            return
        }

        // The prices and the quantity are checked together, so a single message covers all three.
        if (value == null || priceMin == null || addQuanity == null) {
            Toast.makeText(this, resources.getString(R.string.please_enter_correct_price_or_amount), Toast.LENGTH_LONG).show()
            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
            doing = false
            return
        }

        val nc = NetCall.getInstance()
        // The quantity and the new-customer flag go out as strings, for example "1000" and "true".
        nc.newOrEditCoupon(
            coupon?.id?:0,
            name,
            value,
            priceMin,
            dateStart,
            dateEnd,
            addQuanity.toString(),
            memo,
            tag,
            newCustomerOnly.toString(),
            object : Callback {
                // The label change is posted to the UI thread, but doing is cleared at once on the
                // callback thread.
                override fun onFailure(call: Call?, e: IOException?) {
                    runOnUiThread {
                        findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
                    }
                    doing = false
                    Log.e(TAG, "newOrEditCoupon failure " + e)
                }
                override fun onResponse(call: Call?, response: Response?) {
                    // The response body can be read only once, so it is kept for both parsing and
                    // logging.
                    val body = response?.body()?.string()
                    val replyData =
                        try {
                            // Parses the reply with a yyyy-MM-dd date pattern. Any parse error
                            // restores the label, logs the raw body and returns.
                            Gson().newBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(body,
                                ReplyData::class.java
                            )
                        } catch (e: Exception) {
                            runOnUiThread {
                                findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
                            }
                            Log.e(TAG, body.toString())
                            Log.e(TAG, "newOrEditCoupon json " + e.toString())
                            doing = false
                            return
                        }
                    // The reply message is passed to getStringByName, and the result is shown as
                    // the toast text.
                    if (replyData?.status == ReplyData.Status.fail) {
                        runOnUiThread {
                            val msg = getStringByName(this@NewOrEditCoupon,replyData.message!!)
                            Toast.makeText(this@NewOrEditCoupon,msg, Toast.LENGTH_LONG).show()
                            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
                        }
                        Log.e(TAG, "newOrEditCoupon return fail " + replyData.message!!)
                        doing = false
                        return
                    }
                    if (replyData?.status == ReplyData.Status.success) {
                        //success
                        runOnUiThread {
                            // Stores the coupon returned by the server, not the form values, then
                            // closes the screen.
                            model.putShopCoupon(replyData.coupon!!)
                            findViewById<TextView>(R.id.edit_coupon_save).text = resources.getString(R.string.save)
                            finish()
                        }
                        doing = false
                        return
                    }
                }
            })
    }

    /**
     * Does nothing but clear doing when no coupon was passed in, so nothing is sent for a new
     * coupon.
     */
    fun removeCoupon() {
        if (coupon == null) {
            doing = false
            return
        }
        val nc = NetCall.getInstance()
        // coupon is non-null past the check above, so the id fallback of 0 is not reached.
        nc.removeCoupon(coupon?.id?:0, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    findViewById<TextView>(R.id.edit_coupon_remove).text = resources.getString(R.string.remove_button)
                }
                doing = false
                Log.e(TAG, "removeCoupon failure " + e)
            }
            override fun onResponse(call: Call?, response: Response?) {
                val body = response?.body()?.string()
                val replyData =
                    try {
                        // This parser uses the pattern yyyy-MM-dd HH:mm, unlike the one used when
                        // saving.
                        Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(body,
                            ReplyData::class.java
                        )
                    } catch (e: Exception) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.edit_coupon_remove).text = resources.getString(R.string.remove_button)
                        }
                        Log.e(TAG, body.toString())
                        Log.e(TAG, "removeCoupon json " + e.toString())
                        doing = false
                        return
                    }
                // Mirrors the save path: it shows the message, restores the remove label, clears
                // doing and returns.
                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        val msg = getStringByName(this@NewOrEditCoupon,replyData.message!!)
                        Toast.makeText(this@NewOrEditCoupon, msg, Toast.LENGTH_LONG).show()
                        findViewById<TextView>(R.id.edit_coupon_remove).text = resources.getString(R.string.remove_button)
                    }
                    Log.e(TAG, "removeCoupon return fail " + replyData.message!!)
                    doing = false
                    return
                }
                if (replyData?.status == ReplyData.Status.success) {
                    //success
                    runOnUiThread {
                        // Removes the coupon this screen was opened with, not anything taken from
                        // the reply.
                        model.removeShopCoupon(coupon!!)
                        findViewById<TextView>(R.id.edit_coupon_remove).text = resources.getString(R.string.remove_button)
                        finish()
                    }
                    doing = false
                    return
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so the system UI is hidden again after returning from another
        // screen.
        hideSystemUI(this)
    }
}
