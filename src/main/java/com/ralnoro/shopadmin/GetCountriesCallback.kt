/*
 * Receives the country list reply on the OkHttp callback thread and parses it as ReplyData. On
 * success, it publishes rd.countries to owner.model.countries on the UI thread. A fail status
 * shows the server message as a toast. Network errors and unparsable bodies are only logged.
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

class GetCountriesCallback(val owner: NewOrEditModel) : Callback {
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(owner.TAG, "getCountries failure $e")
    }

    override fun onResponse(call: Call?, response: Response?) {

        val replyBody = response?.body()?.string()
        var rd: ReplyData? = null
        // When parsing fails, the raw body is logged first so a malformed reply can be inspected.
        try {
            val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
            rd = gson.fromJson(replyBody, ReplyData::class.java)
        } catch (e: Exception) {
            Log.e(owner.TAG, replyBody)
            Log.e(owner.TAG, "getCountries json $e")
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
            Log.e(owner.TAG, "getCountries return fail ${rd.message!!}")
            return
        }
        // A null rd, or a status that is neither fail nor success, is ignored without any logging.
        if (rd?.status == ReplyData.Status.success) {
            owner.runOnUiThread {
                Log.d(owner.TAG, "222222")
                owner.model.countries.value = rd.countries
            }
        }
    }
}
