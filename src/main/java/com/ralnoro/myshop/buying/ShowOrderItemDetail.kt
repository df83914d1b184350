/*
 * Shows one ordered item's photo and name and lets the user send a star rating with a comment for
 * it. onCreate reads the item from the launching intent, and the score button then calls
 * rateOrderItem, which posts the rating through NetCall. The reply arrives in an OkHttp callback
 * off the main thread, so each UI and model change is pushed back through runOnUiThread. On
 * success the shared model's order item list marks the item complete and the screen closes.
 */
package com.ralnoro.myshop.buying

import android.os.Bundle
import android.util.Log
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
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ShowOrderItemDetail : AppCompatActivity() {
    val TAG = "ShowOrderItemDetail"
    val adapter = GroupAdapter<ViewHolder>()
    val model = AppController.getInstance().model
    lateinit var orderItem: OrderItem
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_show_order_item_detail)
        val title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.give_rate_title)
        // Set here before any click handler can run; rateOrderItem relies on it for the item id.
        orderItem = intent.getParcelableExtra<OrderItem>("orderItem")
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.score_button).setOnClickListener { rateOrderItem() }
        // For productId 5 and model id 7 this ends in "/product5/model7.jpg"; the model must be
        // non-null here.
        val photoUrl = GV.cdn_url + GV.products_path + "/product" + orderItem.productId + "/model" + orderItem.model!!.id + ".jpg"
        Log.d(TAG, photoUrl)
        Picasso.get().load(photoUrl)
                .placeholder(R.drawable.loading).into(findViewById<ImageView>(R.id.model_photo))
        val modelName = findViewById<TextView>(R.id.model_name)
        // The two names are joined with no separator between them.
        modelName.text = orderItem.productName + orderItem.modelName
    }

    fun rateOrderItem() {
        val starValue = findViewById<MaterialRatingBar>(R.id.score_star).rating
        val comment = findViewById<EditText>(R.id.comment).text.toString()
        // Only an empty comment stops the request; the rating value is sent as read.
        if (comment=="") {
            Toast.makeText(this,"please give a score and enter comment", Toast.LENGTH_LONG).show()
            return
        }
        NetCall.getInstance().rateOrderItem(orderItem.id, starValue, comment, object : Callback {
            // A failure is only logged; the user gets no message and the screen stays open.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "rateOrderItem failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val body = response?.body()?.string()
                var replyData: ReplyData? = null
                // Unparseable replies are logged with the raw body and dropped without telling the
                // user.
                try {
                    replyData = Gson()
                            .newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm")
                            .create()
                            .fromJson(body, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, body)
                    Log.e(TAG, "rateOrderItem json $e")
                    return
                }
                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        // The message holds a string resource name, which getStringByName turns
                        // into display text.
                        val alertMsg = getStringByName(this@ShowOrderItemDetail, replyData.message!!)
                        Toast.makeText(this@ShowOrderItemDetail, alertMsg, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "rateOrderItem return fail ${replyData.message!!}")
                    return
                }
                if (replyData?.status == ReplyData.Status.success) {
                    Log.e(TAG, "rateOrderItem return success ${replyData.message!!}")
                    runOnUiThread {
                        // mark the rated item as complete in the cached order list
                        val orderItems = model.myOrderItems.value?.toMutableList()
                        orderItems?.find { t: OrderItem -> t.id == orderItem.id }?.status= OrderItem.Status.complete
                        model.myOrderItems.value = orderItems?.toTypedArray()
                        // The screen closes only on success; after a fail reply the user stays
                        // here to try again.
                        finish()
                    }
                }
            }
        })
    }

}
