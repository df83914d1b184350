package com.ralnoro.shopadmin

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for saving a product model. Callbacks run on a background thread, so Toasts and
 * finish() go through runOnUiThread. Clearing model.doing lets another save start.
 */
class SaveProductModelCallback(private val model: NewOrEditModel) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        model.runOnUiThread { }
        model.doing = false
        Log.e(model.TAG, "newOrEditProductModel failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonString = response?.body()?.string()
        var replyData: ReplyData? = null
        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()

            replyData = gson.fromJson(jsonString, ReplyData::class.java)
        } catch (e: Exception) {
            model.runOnUiThread { }
            Log.e(model.TAG, jsonString)
            Log.e(model.TAG, "newOrEditProductModel json $e")
            model.doing = false
            return
        }

        // If replyData is null or its status is neither fail nor success, nothing is shown and
        // doing is cleared.
        if (replyData?.status == ReplyData.Status.fail) {
            model.runOnUiThread {
                Toast.makeText(model,
                        getStringByName(model, replyData!!.message!!), Toast.LENGTH_LONG).show()
            }
            Log.e(model.TAG, "newOrEditProductModel return fail ${replyData!!.message!!}")
            model.doing = false
            return
        }

        if (replyData?.status == ReplyData.Status.success) {
            model.runOnUiThread {
                model.model.putProduct(replyData!!.product!!)
                model.finish()
            }
            // This runs before the posted UI block, so doing is cleared before finish().
            model.doing = false
        } else {
            model.doing = false
        }
    }
}
