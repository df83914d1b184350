/*
 * Shows either the user's own orders or the orders a shop received, depending on the "orderType"
 * extra, and filters them by a status tab. onCreate sets the title, wires the tab row in
 * setupMenus, attaches an observer to the shared model's LiveData in updatingOrdersWithMenu, and
 * then fetches from the network only when that LiveData holds nothing. The network callback writes
 * the result back into the same LiveData on the UI thread, which makes the observer rebuild the
 * adapter. A tab click re-posts the cached array, so the observer filters it again without a new
 * request.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.util.Locale

class MyOrder : AppCompatActivity() {

    private val TAG = "MyOrder"
    val adapter = GroupAdapter<ViewHolder>()
    lateinit var current_menu : TextView
    /**
     * Only "buyer" and "shop" select a LiveData; any other value gets the received-orders title
     * and no observer.
     */
    lateinit var orderType : String
    /**
     * The model comes from AppController, so loaded order lists outlive this activity and are
     * reused by getOrderItemsIfNotYet on the next launch.
     */
    val model : MainViewModel = AppController.instance.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_myorder)

        // The extra is required: launching without it throws a NullPointerException here.
        orderType = intent.getStringExtra("orderType")!!
        if(orderType == "buyer"){
            findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.my_orders_title)
            findViewById<TextView>(R.id.menu_cart).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.received_orders_title)
            findViewById<TextView>(R.id.menu_cart).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // setupMenus must run first, because it initializes the lateinit current_menu that the
        // observers read.
        setupMenus()

        updatingOrdersWithMenu()

        getOrderItemsIfNotYet()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the system UI is hidden again after another
        // screen or dialog shows it.
        hideSystemUI()
    }

    fun updatingOrdersWithMenu(){
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.product_recycle).layoutManager = layoutManager
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.product_recycle).adapter = adapter

        Log.d(TAG, "updatingOrdersWithMenu orderType is $orderType")
        if(orderType == "buyer"){
            model.myOrderItems.observe(this, androidx.lifecycle.Observer {
                adapter.clear()

                // The selected tab's tag is lowercased and then compared with the enum constant's
                // name, so an item matches only when that name is entirely lowercase.
                val status = current_menu.tag.toString().lowercase(Locale.getDefault())
                it.forEach {
                    Log.d(TAG, "it status is ${it.status}")
                    when(status){
                        // This single-branch when acts as an equality filter. An item with a null
                        // status yields a null name and never matches the non-null tag string.
                        it.status?.name -> adapter.add(MyOrderLine(it, orderType))
                    }
                }
            })

        }else if(orderType == "shop"){
            model.shopOrderItems.observe(this, androidx.lifecycle.Observer {
                adapter.clear()

                val status = current_menu.tag.toString().lowercase(Locale.getDefault())
                it.forEach {
                    when(status){
                        it.status?.name -> adapter.add(MyOrderLine(it, orderType))
                    }
                }
            })
        }
    }

    /**
     * Returns early when the cached list for this order type has items. A null or empty list falls
     * through to the request, so an empty result is requested again each time.
     */
    fun getOrderItemsIfNotYet(){
        if(orderType == "buyer"){
            if(model.myOrderItems.value.isNullOrEmpty()){
                //turn to net
            }else{
                return
            }
        }else if(orderType == "shop"){
            if(model.shopOrderItems.value.isNullOrEmpty()){
                //turn to net
            }else{
                return
            }
        }

        // The callback runs on an OkHttp background thread, so every LiveData write and Toast
        // below is posted with runOnUiThread.
        NetCall.getInstance().getOrderItems(orderType, object : Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getOrderItems failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                val rd : ReplyData?
                try{
                    // A parse failure logs the raw body and drops the response; the user sees no
                    // message.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                }catch (e: Exception){
                    Log.e(TAG, json)
                    Log.e(TAG, "getOrderItems json ${e.toString()}")
                    return
                }
                // A null reply matches neither branch, so nothing is shown and the list stays
                // unchanged.
                if(rd?.status == ReplyData.Status.fail){
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            val message = getStringByName(this@MyOrder, rd.message!!)
                            Toast.makeText(this@MyOrder, message, Toast.LENGTH_LONG).show()
                        }
                    })
                    Log.e(TAG, "getOrderItems return fail ${rd.message!!}")
                }else if(rd?.status == ReplyData.Status.success){
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            if(orderType == "buyer"){
                                // Setting the value triggers the observer from
                                // updatingOrdersWithMenu, which clears and refills the adapter.
                                model.myOrderItems.value = rd.orderItems
                            }else if(orderType == "shop"){
                                model.shopOrderItems.value = rd.orderItems
                            }
                        }
                    })
                }
            }

        })
    }
    fun setupMenus(){
        val defMenu = intent.getStringExtra("menu")
        // The default tab is the child of the menu row whose tag equals the "menu" extra. If no
        // child has that tag, the cast of null to TextView throws.
        current_menu = findViewById<LinearLayout>(R.id.menu).findViewWithTag<View>(defMenu) as TextView
        current_menu.setTextColor(ContextCompat.getColor(this, R.color.colorRed))

        // Every child of the menu row gets this listener and is cast to TextView when clicked.
        findViewById<LinearLayout>(R.id.menu).children.forEach {
            it.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    current_menu.setTextColor(ContextCompat.getColor(this@MyOrder, R.color.colorGreyDark))
                    current_menu = v as TextView
                    current_menu.setTextColor(ContextCompat.getColor(this@MyOrder, R.color.colorRed))

                    // Re-post the same items so the observer filters them by the newly selected menu
                    if(orderType == "buyer"){
                        // A new array holding the same items is assigned, so LiveData notifies
                        // observers again. If nothing has loaded yet, the click only changes the
                        // tab colours.
                        val old = model.myOrderItems.value?.toMutableList() ?: return
                        model.myOrderItems.value = old.toTypedArray()
                    }else{
                        val old = model.shopOrderItems.value?.toMutableList() ?: return
                        model.shopOrderItems.value = old.toTypedArray()
                    }
                }
            })
        }
    }

}
