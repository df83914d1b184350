/*
 * Handles the server reply that loads a product's full data along with its reviews and questions.
 * A network failure, an unparseable reply or a fail reply each show a ShowDialog on the UI thread.
 * A success reply replaces the activity's product, attaches the reviews and questions, and stores
 * the product in the model. Any other status does nothing.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ProductRelatesCallback(private val activity: ShowProduct):Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(activity.TAG,e.toString())
        activity.runOnUiThread {
            val dialog=ShowDialog.newInstance(activity.resources.getString(R.string.net_work_error),
                activity.resources.getString(R.string.net_work_error_explain), 0)
            dialog.show(activity.supportFragmentManager,"dialog")
        }
    }

    override fun onResponse(call: Call?, response: Response?) {
        var responseStr = response?.body()?.string()
        var reply: ReplyData? = null
        try {
            // Dates here are parsed as yyyy-MM-dd only, while the photo upload reply also has
            // hours and minutes.
            reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(responseStr,ReplyData::class.java)
        }catch (e: Exception){
            Log.e(activity.TAG,e.toString())
            Log.e(activity.TAG,responseStr)
            activity.runOnUiThread {
                if(activity.supportFragmentManager!=null){
                    val dialog= ShowDialog.newInstance(activity.resources.getString(R.string.program_error),
                        activity.resources.getString(R.string.program_error_explain), 0)
                    dialog.show(activity.supportFragmentManager,"dialog")
                }
            }
            return
        }
        if (reply?.status==ReplyData.Status.fail) {
            Log.e(activity.TAG,"appController return fail ${reply!!.message!!}")
            activity.runOnUiThread {
                val dialog= ShowDialog.newInstance(activity.resources.getString(R.string.program_error),
                    reply!!.message!!, 0)
                dialog.show(activity.supportFragmentManager,"dialog")
            }
            return
        }
        if(reply?.status==ReplyData.Status.success){
            activity.runOnUiThread {
                // Reviews and questions arrive beside the product in the reply. They are copied
                // onto it before model.putProduct, so the model receives them together.
                activity.product = reply!!.product!!
                activity!!.product!!.reviews = reply!!.reviews
                activity!!.product!!.questions = reply!!.questions
                activity.model.putProduct(activity.product!!)
            }
        }
    }
}
