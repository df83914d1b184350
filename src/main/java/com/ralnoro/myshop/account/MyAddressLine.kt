/*
 * Shows one saved address as a Groupie list row inside the MyAddress activity, and wires the row's
 * controls. bind fills in the name, phone and address text. It shows the use button only when
 * picking is true, and sets the default checkbox image. Edit opens MyAddressNewOrEdit with the
 * address. Use puts the address on the shopping-cart order in the activity's model and closes the
 * activity. The checkbox and remove controls send requests through NetCall. Their callbacks either
 * show a toast for a fail reply or pass the returned address list to the activity's model, on the
 * UI thread.
 */
package com.ralnoro.myshop.account

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Address
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * picking is true when the list is opened to choose an address for an order. It decides whether
 * the row offers the use button.
 */
class MyAddressLine(val address: Address, val picking: Boolean): Item<ViewHolder>() {
    val TAG = "MyAddressLine"
    /**
     * context and myAddress are only set in bind, so the request methods below must run after
     * bind. They are reached only from click listeners that bind installs.
     */
    lateinit var context: Context
    lateinit var myAddress: MyAddress

    override fun bind(viewHolder: ViewHolder, position: Int) {
        context = viewHolder.itemView.context
        // Assumes the row is hosted by a MyAddress activity; any other host makes this cast throw
        // ClassCastException.
        myAddress = context as MyAddress
        viewHolder.itemView.apply {
            // Forces each row to full width and content height, whatever the inflated layout
            // params were.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            findViewById<TextView>(R.id.user_name_phone).text = address.name+" "+address.mobile
            findViewById<TextView>(R.id.user_address).text = address.country+" "+
                    address.province+" "+address.city+" "+address.address
            findViewById<TextView>(R.id.edit_address).setOnClickListener {
                val intent = Intent(context, MyAddressNewOrEdit::class.java)
                // The edit screen reads it back under the "address" key.
                intent.putExtra("address", address)
                context.startActivity(intent)
            }
            // Groupie reuses row views, so both branches set the visibility explicitly. Otherwise
            // a recycled view could keep the other row's button state.
            if (picking) {
                findViewById<TextView>(R.id.use_me_button).visibility = View.VISIBLE
                // Use this address for the order in the shopping cart and close the picker
                findViewById<TextView>(R.id.use_me_button).setOnClickListener {
                    val myAddressPage = context as MyAddress
                    val model = myAddressPage.model
                    // Both the current cart order and the model must be non-null here, or the !!
                    // operators throw.
                    val order = model.shoppingCart.value!!
                    order!!.address = address
                    // The mutated order is assigned back to value rather than only changed in
                    // place.
                    model!!.shoppingCart.value = order
                    myAddressPage.finish()
                }
            }
            else {
                findViewById<TextView>(R.id.use_me_button).visibility = View.GONE
            }
            // defaultUse must not be null when a row is bound.
            if (address.defaultUse!!) {
                findViewById<ImageView>(R.id.check_default).setImageDrawable(context.getDrawable(R.drawable.checkbox_checked))
            }
            else {
                findViewById<ImageView>(R.id.check_default).setImageDrawable(context.getDrawable(R.drawable.checkbox_unchecked))
            }
            findViewById<ImageView>(R.id.check_default).setOnClickListener {
                setAddressDefault(address!!.id!!)
            }
            findViewById<TextView>(R.id.remove_address).setOnClickListener {
                removeAddress(address!!.id!!)
            }
        }
    }

    fun setAddressDefault(id: Int) {
        // OkHttp runs these callbacks off the main thread, so every UI or model update is posted
        // through runOnUiThread.
        val callback = object: Callback {
            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                var ref: ReplyData? = null
                try {
                    // Dates in the reply are read as "yyyy-MM-dd HH:mm". If parsing throws, the
                    // raw JSON is logged and the reply is dropped without telling the user.
                    ref = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                }
                catch (e: Exception) {
                    Log.e(TAG, json)
                    Log.e(TAG, "setAddressDefault json " + e.toString())
                    return
                }
                // A fail status shows a toast with the text getStringByName returns for the reply
                // message. Any other status, or a null reply, falls through to the success check.
                if (ref?.status == ReplyData.Status.fail) {
                    myAddress.runOnUiThread (object: Runnable{
                        override fun run() {
                            val hint = getStringByName(myAddress, ref!!.message!!)
                            Toast.makeText(context, hint, Toast.LENGTH_LONG).show()
                        }
                    })
                    Log.e(TAG, "setAddressDefault return fail " + ref!!.message!!)
                    return
                }
                if (ref?.status == ReplyData.Status.success) {
                    myAddress.runOnUiThread(object : Runnable {
                        override fun run() {
                            // The row does not flip its own checkbox image; the returned address
                            // list is handed to the model instead.
                            myAddress.model.saveAddresses(ref!!.addresses)
                        }
                    })
                }
            }

            // Network errors are only logged; the user sees no message.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "setAddressDefault failure " + e)
            }
        }
        NetCall.getInstance().setAddressDefault(id, callback)
    }

    fun removeAddress(id: Int) {
        // Parses and handles the reply exactly as setAddressDefault does. On success, the address
        // list returned by the server goes to the model.
        val callback = object: Callback {
            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                var ref: ReplyData? = null
                try {
                    ref = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                }
                catch (e: Exception) {
                    Log.e(TAG, json)
                    Log.e(TAG, "setAddressDefault json " + e.toString())
                    return
                }
                if (ref?.status == ReplyData.Status.fail) {
                    myAddress.runOnUiThread (object: Runnable{
                        override fun run() {
                            val hint = getStringByName(myAddress, ref!!.message!!)
                            Toast.makeText(context, hint, Toast.LENGTH_LONG).show()
                        }
                    })
                    Log.e(TAG, "setAddressDefault return fail " + ref!!.message!!)
                    return
                }
                if (ref?.status == ReplyData.Status.success) {
                    myAddress.runOnUiThread(object : Runnable {
                        override fun run() {
                            myAddress.model.saveAddresses(ref!!.addresses)
                        }
                    })
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "setAddressDefault failure " + e)
            }
        }
        NetCall.getInstance().removeAddress(id, callback)
    }

    /**
     * Groupie inflates this layout for every row built from this item.
     */
    override fun getLayout(): Int {
        return R.layout.account_myaddress_line
    }
}
