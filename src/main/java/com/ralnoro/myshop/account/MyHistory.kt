/*
 * Shows the user's product viewing history as a vertical list. onCreate sets the title and back
 * button, attaches a vertical RecyclerView to the shared Groupie adapter, and then requests the
 * history. The network callback parses the reply with Gson and only touches views through
 * runOnUiThread. A failure reply shows a toast, and a success reply replaces the adapter's rows
 * with one MyHistoryLine per entry. The adapter is the state shared by setup and the callback, so
 * it must be attached before getViewHistory runs.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyHistory : AppCompatActivity() {

    internal val TAG = "MyHistory"

    /**
     * Created once per activity; each successful load clears and refills this same instance.
     */
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_myhistory)

        this.findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.history)

        this.findViewById<ImageView>(R.id.general_left_back)
            .setOnClickListener { finish() }

        val layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
        this.findViewById<RecyclerView>(R.id.product_recycle).layoutManager = layoutManager
        this.findViewById<RecyclerView>(R.id.product_recycle).adapter = adapter

        // Sent only after the adapter is attached, so rows added by the callback appear in the
        // list.
        getViewHistory()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so it is applied again after returning from
        // another screen.
        hideSystemUI()
    }

    fun getViewHistory() {
        NetCall.getInstance().getViewHistory(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // A transport error is only logged, and the list keeps whatever it showed before.
                Log.e(TAG, "getViewHistory failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val result = response?.body()?.string()
                // Date fields are parsed to minute precision without seconds; an unparsable body
                // logs the raw text and returns, leaving the list unchanged.
                val reply = try { Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm")
                    .create().fromJson(result, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, result)
                    Log.e(TAG, "getViewHistory json $e")
                    return
                }

                // A null reply matches neither status check, so nothing happens.
                if (reply?.status == ReplyData.Status.fail) {
                    // The message is used as a string resource name; the toast is posted to the UI
                    // thread because this callback may run off it.
                    runOnUiThread { Toast.makeText(this@MyHistory, getStringByName(this@MyHistory, reply.message!!), Toast.LENGTH_LONG).show() }
                    Log.e(TAG, "getViewHistory return fail ${reply.message!!}")
                    return
                }

                if (reply?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        // Clearing first keeps a repeated load from duplicating rows; rows follow
                        // the order of views in the reply.
                        adapter.clear()

                        reply.views!!.forEach { view ->
                            adapter.add(MyHistoryLine(view))
                        }
                    }
                }
            }
        })
    }
}
