/*
 * Shows the shop's deliveries in a vertical RecyclerView backed by the `deliveries` LiveData of a
 * shared MainViewModel. onCreate wires the title, back button and list, then registers an observer
 * that turns each posted array into adapter rows. getDeliveries asks NetCall for deliveries only
 * when the model holds none. It parses the OkHttp reply with Gson and posts the array to the
 * LiveData on the main thread, which drives the observer.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Delivery
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DeliveryList : AppCompatActivity() {
    val TAG = "DeliveryList"
    val adapter = GroupAdapter<ViewHolder>()

    /**
     * The model comes from the AppController singleton rather than this activity, so deliveries
     * loaded earlier stay cached after the screen closes; getDeliveries relies on that cache.
     */
    val model: MainViewModel = AppController.instance.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_delivery_list)

        val title: TextView = findViewById(R.id.general_title)
        title.text = resources.getString(R.string.delivery_list_title)

        val leftback: ImageView = findViewById(R.id.general_left_back)
        leftback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val deliverisRecycle: RecyclerView = findViewById(R.id.deliveries_recycle)
        deliverisRecycle.layoutManager = layoutManager
        deliverisRecycle.adapter = adapter
        // A null value is ignored. Any other array replaces every row: the adapter is cleared,
        // then one DeliveryLine is added per Delivery, so an empty array empties the list.
        model.deliveries.observe(this, object : Observer<Array<Delivery>?> {
            override fun onChanged(deliverys: Array<Delivery>?) {
                if (deliverys == null)
                    return
                adapter.clear()
                for (ord in deliverys) {
                    adapter.add(DeliveryLine(ord))
                }
            }
        })
        getDeliveries()
    }


    fun getDeliveries() {
        // Only fetch when nothing is cached yet
        if (model.deliveries.value != null) {
            // Example: a null or zero-length value leads to a network call, while an array of
            // three deliveries returns at once.
            if (model.deliveries.value!!.size != 0) {
                return
            }
        }
        NetCall.getInstance()
            .getDeliveries("", object : Callback {
                // A failed call is only logged, so the list keeps whatever it showed before and no
                // retry is made.
                override fun onFailure(call: Call?, e: IOException?) {
                    Log.e(TAG, "getDeliveries failure ${e}")
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // This callback runs on OkHttp's background thread, so any UI or LiveData
                    // change below has to be posted with runOnUiThread.
                    val jsonString: String? = response?.body()?.string()
                    var rd: ReplyData? = null
                    try {
                        // Dates in the reply must match this pattern. A parse error is logged
                        // along with the raw body, and the method returns without touching the UI.
                        rd = Gson().newBuilder()
                            .setDateFormat("yyyy-MM-dd HH:mm")
                            .create()
                            .fromJson<ReplyData>(jsonString, ReplyData::class.java)

                    } catch (e:Exception) {
                        Log.e(TAG, jsonString)
                        Log.e(TAG, "getDeliveries json ${e.toString()}")
                        return
                    }
                    // If the reply is null or its status is neither fail nor success, nothing
                    // further happens.
                    if (rd?.status == ReplyData.Status.fail) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                // The server message is handed to getStringByName to get the toast
                                // text, and a null message throws here.
                                var text: String = getStringByName(this@DeliveryList, rd!!.message!!)
                                Toast.makeText(
                                    this@DeliveryList,
                                    text,
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        })
                        Log.e(
                            TAG,
                            "getDeliveries return fail ${rd!!.message!!}"
                        )

                    } else if (rd?.status == ReplyData.Status.success) {

                        Log.e(TAG, "getDeliveries return success ${rd!!.message!!}")
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                val arr = rd!!.deliveries
                                // Setting the LiveData value must happen on the main thread, and
                                // it triggers the observer registered in onCreate, which rebuilds
                                // the rows.
                                model.deliveries.value = arr
                            }
                        })

                    }
                }

            })
    }

    override fun onResume() {
        super.onResume()
        // The system UI is hidden again on every resume, including each return to this screen.
        hideSystemUI(this)
    }
}
