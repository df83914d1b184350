/*
 * Toggles the like state of one product when the like view is tapped, but only for a logged-in
 * session. The click sends the product id to NetCall.switchLikeProduct. The callback parses the
 * JSON reply with Gson into ReplyData, then on the main thread either shows the reply message as a
 * toast (fail) or swaps the like_or_edit_image drawable (success).
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LikeClickListener(private val activity: ShowProduct
                        , private val product: Product) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Logged-out users are sent to SMS login and no request is made.
        if (!activity.session.isLoggedIn()) {
            activity.session.loginSms()
            return
        }

        NetCall.getInstance().switchLikeProduct(product.id.toString(), object :
                Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(activity.TAG, "switchLikeProduct failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {

                // A null response or body leaves str null, Gson then returns null replyData, which
                // matches neither status branch, so nothing is shown.
                val str = response?.body()?.string()
                var replyData: ReplyData? = null
                try {
                    replyData = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(str, ReplyData::class.java)

                } catch (e: Exception) {
                    Log.e(activity.TAG, str)
                    Log.e(activity.TAG, "error json $e")
                    return
                }
                if (replyData?.status == ReplyData.Status.fail) {
                    // Toasts and view changes need the main thread, so they are posted through
                    // runOnUiThread.
                    activity.runOnUiThread {
                        // The reply message is passed to getStringByName, and the result becomes
                        // the long toast text.
                        val strName = getStringByName(activity, replyData.message!!)
                        Toast.makeText(activity, strName, Toast.LENGTH_LONG).show()
                    }
                    Log.e(activity.TAG, "switchLikeProduct return fail " + replyData.message!!)
                    return
                } else if (replyData?.status == ReplyData.Status.success) {
                    activity.runOnUiThread {
                        //change red
                        if (replyData.message == "liked")
                            activity.findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(activity.resources.getDrawable(R.drawable.like_red))
                        else
                            activity.findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(activity.resources.getDrawable(R.drawable.like))
                    }
                }
            }
        })
    }
}
