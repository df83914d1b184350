/*
 * Handles the server reply to removing a product model. On success, the returned product replaces
 * the stored one and the screen closes on the UI thread. On a fail status, the server message is
 * shown as a toast. owner.doing is cleared after a network failure, a parse failure, a fail status
 * or a success. A reply with neither status leaves it set.
 */
package com.ralnoro.shopadmin

import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class RemoveProductModelCallback(val owner: NewOrEditModel) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        owner.runOnUiThread {}
        owner.doing = false
        Log.e(owner.TAG, "removeProductModel failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val replyBody = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(replyBody, ReplyData::class.java)
        } catch (e: Exception) {
            owner.runOnUiThread {}
            Log.e(owner.TAG, replyBody)
            Log.e(owner.TAG, "removeProductModel json $e")
            owner.doing = false
            return
        }
        if (rd?.status == ReplyData.Status.fail) {
            owner.runOnUiThread {
                Toast.makeText(
                    owner,
                    owner.getStringByName(rd.message!!),
                    Toast.LENGTH_LONG
                ).show()
            }
            Log.e(owner.TAG, "removeProductModel return fail ${rd.message!!}")
            owner.doing = false
            return
        }
        if (rd?.status == ReplyData.Status.success) {
            owner.runOnUiThread {
                owner.model.putProduct(rd.product!!)
                owner.finish()
            }
            // doing is cleared on the callback thread, so it can be false before the posted
            // putProduct and finish have run.
            owner.doing = false
        }
    }
}
