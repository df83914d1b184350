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
 * finish() go through runOnUiThread. Clearing owner.doing lets another save start.
 */
class SaveProductModelCallback(private val owner: NewOrEditModel) : Callback {

    override fun onFailure(call: Call?, e: IOException?) {
        owner.runOnUiThread { }
        owner.doing = false
        Log.e(owner.TAG, "newOrEditProductModel failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val jsonString = response?.body()?.string()
        var replyData: ReplyData? = null
        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()

            replyData = gson.fromJson(jsonString, ReplyData::class.java)
        } catch (e: Exception) {
            owner.runOnUiThread { }
            Log.e(owner.TAG, jsonString)
            Log.e(owner.TAG, "newOrEditProductModel json $e")
            owner.doing = false
            return
        }

        // If replyData is null or its status is neither fail nor success, nothing is shown and
        // doing is cleared.
        if (replyData?.status == ReplyData.Status.fail) {
            owner.runOnUiThread {
                Toast.makeText(owner,
                        getStringByName(owner, replyData!!.message!!), Toast.LENGTH_LONG).show()
            }
            Log.e(owner.TAG, "newOrEditProductModel return fail ${replyData!!.message!!}")
            owner.doing = false
            return
        }

        if (replyData?.status == ReplyData.Status.success) {
            owner.runOnUiThread {
                owner.model.putProduct(replyData!!.product!!)
                owner.finish()
            }
            // This runs before the posted UI block, so doing is cleared before finish().
            owner.doing = false
        } else {
            owner.doing = false
        }
    }
}
