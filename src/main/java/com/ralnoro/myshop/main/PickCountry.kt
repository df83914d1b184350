/*
 * Shows the country list screen. onCreate wires the back button, the list and an observer on the
 * shared view model's countries, then fetches over the network only when the model holds none. The
 * fetch callback parses the reply with Gson and returns to the main thread. A fail status becomes
 * a toast. A success sets model.countries, and the observer turns it into PickCountryLine rows in
 * the adapter. The model comes from AppController, so a list already present in it is reused
 * without a new request.
 */
package com.ralnoro.myshop.main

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
import com.ralnoro.myshop.domain.Country
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PickCountry() : AppCompatActivity() {

    internal val TAG = "MyHistory"
    val model: MainViewModel = AppController.getInstance().model
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pick_country)
        findViewById<TextView>(R.id.general_title).text = getResources().getString(R.string.pick_country_title)
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        // A missing hasLocation extra counts as false and sets pickCountryFlag to 1;
        // PickCountryLine.chooseCountry resets it to 0 once a country is chosen.
        if( intent.getBooleanExtra("hasLocation",false) != true){
            model.pickCountryFlag.value = 1
        }
        model.countries.observe(this, object : Observer<Array<Country>> {
            override fun onChanged(countrys: Array<Country>?) {
                // A null or empty emission leaves the current rows in place rather than clearing
                // the list.
                if(countrys != null && countrys.isNotEmpty()) {
                    adapter.clear()
                    for (country in countrys) {
                        adapter.add(PickCountryLine(country))
                    }
                }
            }
        })
        val manager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.country_recycle).layoutManager = manager
        findViewById<RecyclerView>(R.id.country_recycle).adapter = adapter

        // The fetch runs only when the model holds nothing; otherwise the observer registered
        // above delivers the existing array to the adapter.
        if(model.countries.value == null || model.countries.value?.size == 0 ) {

            getCountries()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()

    }

    fun getCountries(){
        Log.e(TAG,"getCountries calling")
        val net = NetCall.getInstance()
        net.getCountries(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG,"getCountries failure " + e)
            }
            override fun onResponse(call: Call?, response: Response?) {
                // The whole body is read on OkHttp's callback thread; data is null when the
                // response or body is null, and Gson then yields a null reply, so neither branch
                // below runs.
                val data = response?.body()?.string()
                val reply : ReplyData?
                try {
                    // Dates in the reply are parsed with the pattern yyyy-MM-dd HH:mm; any parse
                    // error logs the raw body and ends the callback without touching the UI.
                    reply = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(data, ReplyData::class.java)
                }catch(e : Exception){
                    Log.e(TAG, data)
                    Log.e(TAG,"getCountries json " + e.toString())
                    return
                }

                // On a fail status, message is asserted non-null and looked up as a string
                // resource name through getStringByName for the toast.
                if( reply != null && reply.status == ReplyData.Status.fail){
                    runOnUiThread(Runnable {
                        Toast.makeText(this@PickCountry,this@PickCountry.getStringByName(reply.message!!),Toast.LENGTH_LONG).show()
                    })
                    Log.e(TAG,"getCountries return fail " + reply.message!!)
                }
                else if( reply != null && reply.status == ReplyData.Status.success) {
                    // setValue must run on the main thread, hence runOnUiThread; the observer in
                    // onCreate then rebuilds the rows.
                    runOnUiThread(Runnable {
                        model.countries.setValue(reply.countries)
                    })


                }
            }
        })

    }
}
