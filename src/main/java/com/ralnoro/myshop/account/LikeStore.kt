/*
 * Fetches the liked shops from the server and lists them vertically. onCreate sets up the title,
 * the back button and a Groupie adapter on store_recycle before getLikeShops sends the request.
 * The reply is parsed with Gson. A fail status shows a long toast, and a success status rebuilds
 * the list from shopLikes as LikeStoreLine rows; both happen on the UI thread because the network
 * callback may run elsewhere.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.util.Log
import android.view.View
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LikeStore : AppCompatActivity() {
    lateinit var current_menu: TextView
    val TAG: String = "LikeStore"
    val adapter = GroupAdapter<ViewHolder>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_like_store)
        val titleTextView = findViewById<TextView>(R.id.general_title)
        titleTextView.text = resources.getString(R.string.shop_likes)
        val backButton = findViewById<ImageView>(R.id.general_left_back)
        backButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        val linearLayoutManager =  LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.store_recycle).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.store_recycle).adapter = adapter
        // The fetch runs only from onCreate, so each activity instance loads the list once and
        // onResume does not reload it.
        getLikeShops()
    }

    fun getLikeShops(){
        NetCall.getInstance().getLikeShops(object : Callback {
            // Failures such as no connection are only logged; the list stays empty and the user is
            // not told.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getLikeProducts failure ${e}")
            }

            override fun onResponse(call: Call?, response: Response?) {
                val jsonString = response?.body()?.string()
                val replyData: ReplyData?
                val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                try {
                    replyData = gson.fromJson(jsonString, ReplyData::class.java)
                } catch (ex: Exception){
                    Log.e(TAG, "${jsonString}")
                    Log.e(TAG, "getLikeProducts json ${ex.toString()}")
                    return
                }
                if(replyData?.status == ReplyData.Status.fail){
                    this@LikeStore.runOnUiThread{
                        val message = getStringByName(this@LikeStore, replyData.message!!)
                        Toast.makeText(this@LikeStore, message, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getLikeProducts return fail ${replyData.message!!}")
                    return
                }
                // Only non-fail statuses reach this check. A null reply or any status other than
                // success leaves the list unchanged.
                if(replyData?.status ?: null == ReplyData.Status.success){
                    this@LikeStore.runOnUiThread{
                        // Clearing before adding keeps one row per liked shop. shopLikes must be
                        // non-null, or the !! throws on the UI thread.
                        adapter.clear()
                        replyData.shopLikes!!.forEach{
                            adapter.add(LikeStoreLine(it))
                        }
                    }
                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // This is re-applied on every resume, including after returning from a shop opened from
        // this list.
        hideSystemUI(this)
    }

}
