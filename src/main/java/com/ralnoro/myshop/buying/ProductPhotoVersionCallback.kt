/*
 * Handles the server reply to a product photo upload. It uses three fields that ShowProduct holds
 * for the pending change: doing, modifyBitmap and modifyPhotoId. Every path through both methods
 * ends by clearing all three. On a success reply, the stored bitmap is placed in the view for that
 * photo id and the product is stored in the model. On a fail reply, a localized message is shown
 * as a toast.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ProductPhotoVersionCallback(private val activity: ShowProduct):Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        activity.doing=false
        activity.modifyBitmap=null
        activity.modifyPhotoId=null
        Log.e(activity.TAG, "uploadCallBack failure $e")
    }
    override fun onResponse(call: Call?, response: Response?) {
        var responseStr = response?.body()?.string()
        var reply: ReplyData? = null
        Log.i(activity.TAG, responseStr)
        try {
            // Invalid JSON lands in the catch. A null body gives a null reply, so neither status
            // branch matches and the final else clears the state.
            reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(responseStr, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(activity.TAG, "uploadCallBack json $e")
            activity.doing=false
            activity.modifyBitmap=null
            activity.modifyPhotoId=null
            return
        }
        if (reply?.status==ReplyData.Status.fail) {
            activity.runOnUiThread {
                // The server message is used as a string resource name and resolved to display
                // text.
                val text = getStringByName(activity, reply!!.message!!)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
            Log.e(activity.TAG, "uploadCallBack return fail ${reply!!.message!!}")
            activity.doing=false
            activity.modifyBitmap=null
            activity.modifyPhotoId=null
            return
        }
        if (reply?.status==ReplyData.Status.success) {
            Log.e(activity.TAG, "uploadCallBack return succeed ")
            // The view update and the clearing run in the same UI-thread block, so modifyBitmap
            // and modifyPhotoId are still set while the views are updated.
            activity.runOnUiThread {
                // Photo id 1 is the main photo; the others sit in image_list starting at id 2
                if (activity.modifyPhotoId == 1) {
                    val imageView = activity.findViewById<ImageView>(R.id.product_photo)
                    imageView.setImageBitmap(activity.modifyBitmap!!)
                } else {
                    val imageList = activity.findViewById<LinearLayout>(R.id.image_list)
                    // Ids from 2 map to child index id minus 2. For example, id 3 maps to child 1.
                    // If no child exists at that index, the result is null and the update is
                    // skipped.
                    val imageView = imageList.getChildAt(activity.modifyPhotoId!! - 2) as ImageView?
                    if (imageView != null) {
                        (imageView!!.setImageBitmap(activity.modifyBitmap!!))
                    }
                }
                activity.doing=false
                activity.modifyBitmap=null
                activity.modifyPhotoId=null
                // Stores the product in the model after the photo views are updated; product must
                // be non-null here.
                activity.model.putProduct(activity.product!!)
            }
        } else {
            activity.doing=false
            activity.modifyBitmap=null
            activity.modifyPhotoId=null
        }
    }
}
