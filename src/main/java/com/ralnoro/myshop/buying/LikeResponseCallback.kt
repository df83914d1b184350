/*
 * Sets the product page's like icon from a server reply without toggling anything. onResponse
 * parses the body into ReplyData with Gson. A fail status shows the reply message as a long toast.
 * A success status picks the red or plain drawable for like_or_edit_image, depending on whether
 * the reply carries a productLike.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LikeResponseCallback(private val activity: ShowProduct) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG, "setLikeButtonColor failure " + e)
    }

    override fun onResponse(call: Call?, response: Response?) {

        // string() reads the whole body. A null response leaves str null, Gson returns null, and
        // neither status branch runs.
        val str = response?.body()?.string()
        var replyData: ReplyData? = null
        try {
            replyData = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(str, ReplyData::class.java)

        } catch (e: Exception) {
            Log.e(activity.TAG, str)
            Log.e(activity.TAG, "setLikeButtonColor error json $e")
            return
        }
        if (replyData?.status == ReplyData.Status.fail) {
            activity.runOnUiThread {
                val strName = getStringByName(activity, replyData.message!!)
                Toast.makeText(activity, strName, Toast.LENGTH_LONG).show()
            }
            Log.e(activity.TAG, "setLikeButtonColor return fail " + replyData.message!!)
            return
        } else if (replyData?.status == ReplyData.Status.success) {
            // productLike is read before posting, so the UI block only checks whether it is
            // present: null shows the plain like icon, and any value shows like_red.
            val pl = replyData.productLike
            activity.runOnUiThread {
                if (pl == null) {
                    Log.d(activity.TAG, "setLikeButtonColor no like")
                    activity.findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(activity.resources.getDrawable(R.drawable.like))
                } else {
                    Log.d(activity.TAG, "setLikeButtonColor like")
                    activity.findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(activity.resources.getDrawable(R.drawable.like_red))
                }
            }
        }
    }
}
