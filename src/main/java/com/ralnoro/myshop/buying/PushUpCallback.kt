/*
 * Handles the OkHttp reply to a push-up request made from the ShowProduct screen. onFailure and
 * onResponse run off the main thread, so every outcome posts a Runnable with runOnUiThread. A
 * transport error or an unparsable body shows an error dialog, a fail status shows the server's
 * message in a dialog, and success shows a toast. Each path clears showProduct.doing and
 * re-enables the push_up view, so another request can be started.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PushUpCallback(private val showProduct: ShowProduct): Callback {
    /**
     * There is no reply body on a network or I/O failure, so only the network error dialog is
     * shown.
     */
    override fun onFailure(call: Call?, e: IOException?) {
        Log.e(showProduct.TAG, e.toString())
        showProduct.runOnUiThread(object : Runnable {
            override fun run() {
                val title = showProduct.resources.getString(R.string.net_work_error)
                val message = showProduct.resources.getString(R.string.operation_failed_try_again)
                ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                showProduct.doing = false
                showProduct.findViewById<TextView>(R.id.push_up).isEnabled = true
            }
        })
        return
    }

    override fun onResponse(call: Call?, response: Response?) {
        // string() consumes the body, so it is read once and kept for both parsing and error
        // logging.
        val jsonReturn = response?.body()?.string()
        var rd: ReplyData? = null
        try {
            // Dates in the reply are parsed as year-month-day. A null or empty body makes Gson
            // return null, so rd stays null, both status checks fail and only the final else
            // branch runs.
            rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create()
                    .fromJson(jsonReturn, ReplyData::class.java)
        } catch (e: Exception) {
            // Malformed JSON lands here; the raw body is logged after the exception.
            Log.e(showProduct.TAG, e.toString())
            Log.e(showProduct.TAG, jsonReturn)
            showProduct.runOnUiThread(object : Runnable {
                override fun run() {
                    val title = showProduct.resources.getString(R.string.program_error)
                    val message = showProduct.resources.getString(R.string.operation_failed_try_again)
                    ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                    showProduct.doing = false
                    showProduct.findViewById<TextView>(R.id.push_up).isEnabled = true
                }
            })
            return
        }
        // A fail reply must carry a message; it is logged here and becomes the dialog text.
        if (rd?.status == ReplyData.Status.fail) {
            Log.e(showProduct.TAG, "deleteProduct return fail ${rd.message!!}")
            showProduct.runOnUiThread(object : Runnable {
                override fun run() {
                    val title = showProduct.resources.getString(R.string.program_error)
                    val message = rd?.message!!
                    ShowDialog.newInstance(title, message, 0).show(showProduct.supportFragmentManager, "dialog")
                    showProduct.doing = false
                    showProduct.findViewById<TextView>(R.id.push_up).isEnabled = true
                }
            })
            return
        }
        // A reply whose status is neither fail nor success, or a null reply, only restores the
        // button state and tells the user nothing.
        if (rd?.status == ReplyData.Status.success) {
            showProduct.runOnUiThread(object : Runnable {
                override fun run() {
                    showProduct.doing = false
                    showProduct.findViewById<TextView>(R.id.push_up).isEnabled = true
                    Toast.makeText(showProduct, "succeed", Toast.LENGTH_LONG).show()
                }
            })
        } else {
            showProduct.runOnUiThread(object : Runnable {
                override fun run() {
                    showProduct.doing = false
                    showProduct.findViewById<TextView>(R.id.push_up).isEnabled = true
                }
            })
        }
    }
}
