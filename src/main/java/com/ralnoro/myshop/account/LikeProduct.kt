/*
 * Fetches the liked products from the server and shows them as a vertical list. onCreate sets up
 * the title, the back button and a Groupie adapter, then calls getLikeProducts. Its callback
 * parses the JSON reply with Gson, shows a toast on a fail status, and on success fills the
 * adapter with one LikeProductLine per productLikes entry. Both UI updates go through
 * runOnUiThread because the network callback may run off the main thread.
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

class LikeProduct : AppCompatActivity() {
    val TAG = "LikeProduct"
    val adapter = GroupAdapter<ViewHolder>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_like_product)
        val titleTextView = findViewById<TextView>(R.id.general_title)
        titleTextView.text = resources.getString(R.string.product_likes)
        val backButton = findViewById<ImageView>(R.id.general_left_back)
        backButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.product_recycle).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.product_recycle).adapter = adapter
        // Only onCreate starts the fetch, so the list is loaded once per activity instance and
        // coming back to the screen does not refresh it.
        getLikeProducts()
    }

    fun getLikeProducts(){
        NetCall.getInstance().getLikeProducts(object: Callback{
            // A network error is only logged, so the list stays empty and the user sees no
            // message.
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
                // This branch returns early, so the success check below never sees a fail status.
                // The message must be non-null here or the !! throws.
                if(replyData?.status == ReplyData.Status.fail){
                    this@LikeProduct.runOnUiThread{
                        val message = getStringByName(this@LikeProduct, replyData.message!!)
                        Toast.makeText(this@LikeProduct, message, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getLikeProducts return fail ${replyData.message!!}")
                    return
                }
                if(replyData?.status ?: null == ReplyData.Status.success){
                    this@LikeProduct.runOnUiThread{
                        // Clearing first makes each successful reply replace the rows rather than
                        // add to them.
                        adapter.clear()
                        replyData.productLikes!!.forEach{
                            adapter.add(LikeProductLine(it))
                        }
                    }

                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }

}
