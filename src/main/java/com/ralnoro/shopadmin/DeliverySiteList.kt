/*
 * Shows one delivery's tracking number and its sites in date order, and lets the user save a new
 * number or open DeliverySiteEdit to add or edit sites. The delivery comes either as a Parcelable
 * extra or from the server by order item id. Either way it reaches showDelivery, which stores it
 * in delivery and rebuilds the list. Saved changes come back through the shared model:
 * saveDelivery puts the server's copy into model.deliveries, and the observer in onCreate re-shows
 * the entry with the same id. Network replies arrive on OkHttp's background thread, so all view
 * work in them goes through runOnUiThread.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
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

class DeliverySiteList : AppCompatActivity() {

    val TAG = "DeliverySiteList"
    /**
     * Holds one DeliverySiteLine per site; showDelivery clears and refills it.
     */
    val adapter = GroupAdapter<ViewHolder>()
    val model: MainViewModel = AppController.instance.model
    /**
     * Set only when the delivery is shown. Saving or adding a site before then does nothing.
     */
    lateinit var delivery: Delivery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_delivery_site_list)

        // Defaults to 0 when the extra is absent; that 0 is then used for the fetch if no delivery
        // extra was passed either.
        val currentOrderItemId = intent.getIntExtra("orderItemId",0)
        Log.d(TAG,"orderItemId is $currentOrderItemId")
        findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.site_list_title)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {finish()}
        findViewById<TextView>(R.id.button_save_number).setOnClickListener { saveDelivery() }
        findViewById<TextView>(R.id.new_delivery_site).visibility = View.VISIBLE
        findViewById<TextView>(R.id.new_delivery_site).setOnClickListener {
            if (!::delivery.isInitialized) return@setOnClickListener
            // Only the delivery is sent, with no site, unlike a row's edit button, which also
            // sends its site.
            val i = Intent(this, DeliverySiteEdit::class.java).putExtra("delivery",delivery)
            startActivity(i)
        }

        // A vertical list, top to bottom, not reversed.
        val layoutmanage = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.delivery_site_recycle).layoutManager = layoutmanage
        findViewById<RecyclerView>(R.id.delivery_site_recycle).adapter = adapter

        // DeliveryList's rows pass the delivery itself; the order rows pass the order item's id.
        val passed = intent.getParcelableExtra<Delivery>("delivery")
        if (passed != null) showDelivery(passed) else getDelivery(currentOrderItemId)
        // DeliverySiteEdit and the number save put the changed delivery in the model: show it again.
        model.deliveries.observe(this) { all ->
            val changed = all?.firstOrNull { ::delivery.isInitialized && it.id == delivery.id }
            if (changed != null) showDelivery(changed)
        }
    }

    // 得到订单项对应的快递信息
    fun getDelivery(orderItemId: Int){
        // The callback runs off the main thread, so both the toast and showDelivery are posted
        // with runOnUiThread.
        NetCall.getInstance().getDelivery(orderItemId,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG,"getDelivery failure $e")
            }
            override fun onResponse(call: Call?, response: Response?) {
                // Null when there is no response or no body.
                val json = response?.body()?.string()
                var backData : ReplyData ?= null
                try {
                    // Date fields in the reply are parsed as "yyyy-MM-dd HH:mm"; on a parse error
                    // the raw JSON is logged and the user sees nothing.
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    backData = gson.fromJson<ReplyData>(json, ReplyData::class.java)
                }catch (e:Exception){
                    Log.e(TAG,json)
                    Log.e(TAG,"getDelivery json ${e.toString()}")
                    return
                }
                // On fail, the reply's message is used as the name of a string resource, and the
                // text found that way is shown in a toast.
                if(backData?.status == ReplyData.Status.fail){
                    runOnUiThread {
                        Toast.makeText(this@DeliverySiteList, getStringByName(this@DeliverySiteList,backData.message!!),
                            Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG,"getDelivery return fail ${backData.message!!}")
                    return
                }
                // With any other status, or a null reply, nothing is shown and delivery stays as
                // it was.
                if(backData?.status == ReplyData.Status.success){
                    Log.e(TAG,"getDelivery return success ${backData.message}")
                    runOnUiThread { showDelivery(backData.delivery!!) }
                }
            }
        })
    }

    fun showDelivery(shown: Delivery) {
        // Set before the views are filled, so the number save, the new-site button and the
        // observer's id match all use this delivery.
        delivery = shown
        findViewById<EditText>(R.id.delivery_number).setText(delivery.number)

        // Cleared first so that showing again, for example from the observer, replaces the rows
        // instead of appending to them.
        adapter.clear()
        val lineList = delivery.sites
        if(lineList != null && lineList.size > 1) {
            // Sorts the delivery's own list in place, oldest first: sites dated the 5th, 2nd and
            // 9th become 2nd, 5th, 9th.
            lineList.sortBy { it.date }
        } // 按照时间排序
        // A null site list leaves the list empty.
        if(lineList != null ){
            for ( line in lineList){
                adapter.add(DeliverySiteLine(line,delivery))
            }
        }
    }

    // 保存快递号码
    fun saveDelivery(){

        // Input is trimmed, and a blank number, or one before the delivery is shown, is silently
        // ignored.
        val number = findViewById<EditText>(R.id.delivery_number).text.toString().trim()
        if(number.isBlank() || !::delivery.isInitialized)
            return

        // Sends the shown delivery's id with the trimmed number; the reply is handled the same way
        // as in getDelivery.
        NetCall.getInstance().saveDelivery(delivery.id!!,number,object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG,"saveDelivery failure $e")
            }
            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                var backData : ReplyData ?= null
                try {
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                    backData = gson.fromJson<ReplyData>(json, ReplyData::class.java)
                }catch (e:Exception){
                    Log.e(TAG,json)
                    Log.e(TAG,"saveDelivery json ${e.toString()}")
                    return
                }
                if(backData?.status == ReplyData.Status.fail){
                    runOnUiThread {
                        Toast.makeText(this@DeliverySiteList, getStringByName(this@DeliverySiteList,backData.message!!),
                            Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG,"saveDelivery return fail ${backData.message!!}")
                    return
                }
                if(backData?.status == ReplyData.Status.success){
                    Log.e(TAG,"saveDelivery return success ${backData.message}")
                    runOnUiThread {
                        // The saved delivery from the server is stored in the shared model, whose
                        // observer shows it here.
                        model.putDelivery(backData.delivery!!)
                        // The toast shows only after a success reply; failures show the server's
                        // message instead.
                        Toast.makeText(this@DeliverySiteList, resources.getString(R.string.save_succeed),
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()

        // Applied on every resume, so the system UI is hidden again each time the screen comes
        // back, for example from DeliverySiteEdit.
        hideSystemUI(this)
    }
}
