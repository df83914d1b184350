/*
 * Handles the server's reply to a model photo upload on the OkHttp callback thread. The body is
 * parsed as ReplyData. A fail status shows the server message as a toast. A success status raises
 * the owner's photo version and copies it into the matching model of the owner's product, which is
 * then republished on the UI thread. Network failures and unparsable replies are only logged, so
 * the screen state stays as it was.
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

class AddModelPhotoVersionCallback(val owner: NewOrEditModel) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(owner.TAG, "uploadCallBack failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {
        val replyBody = response?.body()?.string()
        var rd: ReplyData? = null
        Log.i(owner.TAG, replyBody)

        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(replyBody, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(owner.TAG, "uploadCallBack json $e")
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
            Log.e(owner.TAG, "uploadCallBack return fail ${rd.message!!}")
            return
        }
        if (rd?.status == ReplyData.Status.success) {
            // pm and product must already be set, and pv must be non-null. For example, pv 3
            // becomes 4, and the loop copies 4 into the product model whose id equals pm's id.
            owner.pm!!.apply { pv = pv!! + 1 }
            owner.product!!.apply {
                models?.forEach {
                    if (it.id == owner.pm?.id) {
                        it.pv = owner.pm?.pv
                    }
                }
            }
            owner.runOnUiThread {
                owner.model.putProduct(owner.product!!)
            }
        }
    }
}
