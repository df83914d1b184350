/*
 * Shows the user's saved addresses in a vertical list and limits adding new ones to fewer than
 * four. onCreate first subscribes to the LiveData from the shared model's loadAddresses, then
 * calls getMyAddresses. The list is therefore redrawn through populateAddressList whenever that
 * LiveData emits. The network reply is parsed with Gson in the OkHttp callback. Work on the model
 * and toasts is moved to the UI thread with runOnUiThread.
 */
package com.ralnoro.myshop.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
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
import com.ralnoro.myshop.domain.Address
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MyAddress : AppCompatActivity() {
    val TAG = "MyAddress"
    /**
     * The model is read from this shared controller in onCreate, so the address data is not owned
     * by this activity.
     */
    val ac = AppController.getInstance()
    lateinit var model: MainViewModel
    /**
     * Created once and reused; populateAddressList clears and refills it on every emission instead
     * of building a new adapter.
     */
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_myaddress)

        // model
        model = ac.model
        // title
        val title_view = findViewById<TextView>(R.id.general_title)
        title_view.setText(resources.getString(R.string.address))

        // liveData property
        val address_lv = model.loadAddresses()

        // The observer is bound to this activity's lifecycle, and each emitted array replaces the
        // whole list.
        address_lv.observe(this, Observer<Array<Address>> {
            populateAddressList(it)
        })

        // general back to previous
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        // add new address
        findViewById<TextView>(R.id.myaddress_add_address).setOnClickListener {
            val intent = Intent(this, MyAddressNewOrEdit::class.java)
            startActivity(intent)
        }

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val recycle_view = findViewById<RecyclerView>(R.id.address_recycle)

        recycle_view.layoutManager = layoutManager
        recycle_view.adapter = adapter

        getMyAddresses()
    }

    fun getMyAddresses() {
        NetCall.getInstance().getMyAddresses(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getMyAddresses failure $e")
            }
            override fun onResponse(call: Call?, response: Response?) {
                val rsp = response?.body()?.string()

                // If parsing fails, the raw body is logged and the callback returns without
                // touching the model, so the list keeps what the LiveData already held.
                val replyData = try {
                    Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(rsp, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, rsp)
                    Log.e(TAG, "getMyAddresses json $e")
                    return
                }

                // On a fail status, the server message is resolved through getStringByName and
                // shown as a long toast. A null message would throw at the !! here.
                if (replyData?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        val messageResId = getStringByName(this@MyAddress, replyData!!.message!!)
                        Toast.makeText(this@MyAddress, messageResId, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getMyAddresses return fail ${replyData!!.message!!}")
                    return
                }

                // Any other status, or a null reply, falls through with no update and no message.
                if (replyData?.status == ReplyData.Status.success) {
                    runOnUiThread {
                        model.saveAddresses(replyData!!.addresses)
                    }
                }
            }
        })
    }

    /**
     * Called from the LiveData observer, so it always runs on the UI thread and may touch views
     * directly.
     */
    fun populateAddressList(addresses: Array<Address>) {
        Log.d(TAG, "populateAddressList")
        adapter.clear()
        for (address in addresses) {
            adapter.add(MyAddressLine(address, true))
        }

        // if more than 3 address, add new address button need to disable
        if (addresses.size >= 4) {
            findViewById<TextView>(R.id.myaddress_add_address).isEnabled = false
            findViewById<TextView>(R.id.myaddress_add_address).background = getDrawable(R.drawable.grey_bg_round_corner)
            findViewById<TextView>(R.id.myaddress_add_address).setTextColor(ContextCompat.getColor(this, R.color.colorGreyDark))
        }
        else {
            findViewById<TextView>(R.id.myaddress_add_address).isEnabled = true
            findViewById<TextView>(R.id.myaddress_add_address).background = getDrawable(R.drawable.red_bg_round_corner)
            findViewById<TextView>(R.id.myaddress_add_address).setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so the setting is reapplied each time the
        // activity returns to the foreground.
        hideSystemUI(this)
    }

}
