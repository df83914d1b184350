/*
 * Shows the shop's coupons in a vertical list and lets the user add one. onCreate binds a Groupie
 * adapter to the RecyclerView and observes the shared model's shopCoupons LiveData, rebuilding
 * every row on each new array; getShopCoupons then fetches coupons on an OkHttp background thread
 * and posts the result into that LiveData on the main thread, so the list fills through the
 * observer. The new-coupon button either opens NewOrEditCoupon or requests a general invite
 * coupon, depending on whether the shop is approved, and the doing flag stops overlapping invite
 * requests.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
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
import com.ralnoro.myshop.domain.Coupon
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ShopCoupon : AppCompatActivity() {
    private val TAG : String = "ShopCoupon"
    val adapter = GroupAdapter<ViewHolder>()
    /**
     * Taken from the AppController singleton at construction, before onCreate, so this screen and
     * every ShopCouponLine row read the same model instance.
     */
    val model : MainViewModel
    init{
        model = AppController.getInstance().model
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_shop_coupons)
        findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.shop_coupons_title)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.coupon_recycle).layoutManager = manager
        findViewById<RecyclerView>(R.id.coupon_recycle).adapter = adapter

        // Registered with the activity as lifecycle owner, so it fires only while the activity is
        // started; a null array leaves the current rows, otherwise all rows are cleared and
        // re-added from the array.
        model.shopCoupons.observe(this, Observer<Array<Coupon>>{ coupons ->
            if(coupons == null)return@Observer
            adapter.clear()
            for(c in coupons){
                adapter.add(ShopCouponLine(c))
            }
        })

        findViewById<RelativeLayout>(R.id.shop_coupons_new_coupon).setOnClickListener(View.OnClickListener {
            // Reads the current LiveData value synchronously and does not wait for loading.
            val shop = model.loadShop().value
            // approved == false is false when approved is null, so a loaded shop with approved =
            // null opens the editor, while a missing shop or approved = false requests the invite
            // coupon.
            if(shop == null || shop.approved == false){
                getGeneralInviteCoupon()
            }else{
                var intent = Intent(this@ShopCoupon, NewOrEditCoupon::class.java)
                startActivity(intent)
            }
        })
        // Runs after the observer is attached, and again on every onCreate, including activity
        // recreation.
        getShopCoupons()
    }
    fun getShopCoupons(){
        Log.e(TAG, "getShopCoupons call ")
        // OkHttp calls back on a worker thread, so the toast and the LiveData write below are
        // posted with runOnUiThread, because setting value must happen on the main thread.
        NetCall.getInstance().getShopCoupons(object : Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getShopCoupons failure "+e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                val result = response?.body()?.string()
                var json: ReplyData?
                try {
                    // Dates in the reply are parsed as yyyy-MM-dd; if parsing throws, the raw body
                    // is logged and nothing on screen changes.
                    json = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(result, ReplyData::class.java)
                }catch (e: Exception){
                    Log.e(TAG, result)
                    Log.e(TAG, "getShopCoupons json "+e.toString())
                    return
                }
                // A null reply or a status that is neither fail nor success is ignored without any
                // message.
                if(json?.status == ReplyData.Status.fail){
                    runOnUiThread {
                        // The server message is passed to getStringByName before being shown.
                        Toast.makeText(this@ShopCoupon, getStringByName(this@ShopCoupon,json!!.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getShopCoupons return fail "+ json!!.message!!)
                }else if(json?.status == ReplyData.Status.success){
                    Log.e(TAG, "getShopCoupons return success "+json!!.message)
                    runOnUiThread {
                        model.shopCoupons.value = json.coupons
                    }
                }
            }

        })
    }

    /**
     * Set before the invite request and cleared on every outcome (network failure, parse error,
     * fail, success or other status), so taps made while a request is in flight are dropped.
     */
    var doing = false

    override fun onResume() {
        super.onResume()
        // Runs on each resume, including when returning from NewOrEditCoupon.
        hideSystemUI(this)
    }
    fun getGeneralInviteCoupon(){
        if(doing)return
        doing = true
        NetCall.getInstance().getGeneralInviteCoupon(object : Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getGeneralInviteCoupon failure "+e)
                doing = false
            }

            override fun onResponse(call: Call?, response: Response?) {
                val result = response?.body()?.string()
                var json: ReplyData?
                try {
                    json = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(result, ReplyData::class.java)
                }catch (e: Exception){
                    Log.e(TAG, result)
                    Log.e(TAG, "getGeneralInviteCoupon json "+e.toString())
                    doing = false
                    return
                }
                if(json?.status == ReplyData.Status.fail){
                    runOnUiThread {
                        Toast.makeText(this@ShopCoupon, getStringByName(this@ShopCoupon,json!!.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getGeneralInviteCoupon return fail "+ json!!.message!!)
                    doing = false
                }else if(json?.status == ReplyData.Status.success){
                    runOnUiThread {
                        // The single coupon from the reply is handed to the model on the main
                        // thread; this screen does not change its adapter directly.
                        model.putShopCoupon(json.coupon!!)
                    }
                    doing = false
                }else{
                    doing = false
                }
            }

        })
    }
}
