/*
 * Shows a titled screen with a back arrow that closes it and a vertical list backed by a Groupie
 * adapter, and requests data from the server once at creation. The reply arrives on an OkHttp
 * callback thread and is parsed by Gson into ReplyData with the "yyyy-MM-dd HH:mm" date format.
 * Only the UI work is posted back with runOnUiThread: a fail status is logged, and a success
 * status clears the adapter before iterating productLikes.
 */
package com.ralnoro.basis

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.myshop.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PickCountry : AppCompatActivity() {

    private val TAG = "PickCountry"
    /**
     * Shared between onCreate, which attaches it to the list, and the reply callback, which clears
     * it.
     */
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.basis_pick_country)
        val titleTv = findViewById<TextView>(R.id.general_title)
        titleTv.text = resources.getString(R.string.pick_country_title)
        val back = findViewById<ImageView>(R.id.general_left_back)
        back.setOnClickListener {
            finish()
        }
        val productsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val productsRecycleView = findViewById<RecyclerView>(R.id.product_recycle)
        productsRecycleView.layoutManager = productsLayoutManager
        productsRecycleView.adapter = adapter

        // Called after the adapter is attached, so clearing it in the reply acts on the visible
        // list.
        getLikeProducts()
    }

    fun getLikeProducts() {
        NetCall.getInstance().getLikeProducts(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getLikeProducts failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body can be read only once; a null response leaves body null, Gson then
                // returns null, and neither status branch below runs.
                val body = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    rd = Gson()
                            .newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm")
                            .create()
                            .fromJson(body, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, body)
                    Log.e(TAG, "getLikeProducts json " + e.toString())
                    return
                }
                // A fail reply must carry a message, because both uses of it below go through !!.
                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        getStringByName(this@PickCountry, rd.message!!)
                    }
                    Log.e(TAG, "getLikeProducts return fail " + rd.message!!)
                    return
                }
                // With a null rd the elvis yields "", which never equals success, so nothing is
                // cleared.
                if (rd?.status ?: "" == ReplyData.Status.success) {
                    runOnUiThread {
                        // productLikes must be non-null here or !! throws on the UI thread.
                        adapter.clear()
                        for (like in rd.productLikes!!) {
                        }
                    }
                }
            }

        })
    }
}
