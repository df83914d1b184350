/*
 * Shows one shop's rights as text in an edit field and sends the edited text back to the server.
 * onCreate reads the shop id, starts the fetch and wires the confirm button to the update. Both
 * network callbacks run off the main thread. Each parses the reply body into ReplyData with Gson
 * and uses runOnUiThread before it touches any view. A fail status shows the server message in a
 * toast, after passing it through getStringByName. On success, the fetch fills the field and the
 * update closes the screen.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ReplyData.Status
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetUserRights:AppCompatActivity(){
    val TAG = "SetUserInfo"
    val ac = AppController.getInstance()
    /**
     * Set in onCreate from the "shopId" extra, with 0 when the extra is missing, so it is non-null
     * by the time either request uses it.
     */
    var shopId:Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.set_user_rights)
        val  topTitle = findViewById<TextView>(R.id.general_title)
        topTitle.text = "User Rights"


        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        shopId = intent.getIntExtra("shopId",0)

        getShopOwnerRights(shopId!!)

        findViewById<TextView>(R.id.action_set_rights).setOnClickListener {
            setShopOwnerRights()
        }
    }

    /**
     * Requests the current rights for shopId and writes them into edit_rights when the reply
     * status is success.
     */
    fun getShopOwnerRights(shopId: Int) {

        NetCall.getInstance().getShopOwnerRights(shopId.toString(),object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getShopOwnerRights failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var rd: ReplyData? = null
                // The body is read once into a string, so the same text can be parsed and also
                // logged on error. A null response gives null here, and Gson then yields a null
                // rd, so neither status branch runs.
                val string_data = response?.body()?.string()


                try {
                    // The date format applies only to date fields that ReplyData may carry, not to
                    // the rights text.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(string_data, ReplyData::class.java)

                }catch (e:Exception){
                    Log.e(TAG,string_data)
                    Log.e(TAG,"getShopOwnerRights json "+e.toString())
                    return
                }

                // The message is dereferenced with !! both in the toast and in the log, so a fail
                // reply is expected to include one.
                if(rd?.status == Status.fail){
                    runOnUiThread {
                        var message:String = rd!!.message!!
                        message =  getStringByName(this@SetUserRights,message)
                        Toast.makeText(this@SetUserRights,message,Toast.LENGTH_LONG).show()
                    }

                    Log.e(TAG,"set nickname return fail "+ rd!!.message!!)

                }else if(rd?.status ?: null == Status.success){
                    // Show the current rights in the edit field
                    runOnUiThread {
                        // A missing rights value clears the field to "" rather than leaving stale
                        // text.
                        findViewById<EditText>(R.id.edit_rights).setText(rd!!.whatever ?: "")
                    }


                }
            }

        })
    }

    /**
     * Disables the confirm button for the duration of the request. Network failure, unparseable
     * replies and fail replies each re-enable it and restore its label. Success closes the
     * activity instead.
     */
    fun setShopOwnerRights(){
        val tv_set_rights =  findViewById<TextView>(R.id.action_set_rights)
        tv_set_rights.isEnabled = false

        // The value is trimmed, so leading or trailing spaces are never sent.
        val rights = findViewById<EditText>(R.id.edit_rights).text.toString().trim()


        NetCall.getInstance().setShopOwnerRights(shopId.toString(),rights, object : Callback {

            // The UI reset runs on the main thread because OkHttp calls this method on a
            // background thread.
            override fun onFailure(call: Call?, e: IOException?) {
                runOnUiThread {
                    findViewById<TextView>(R.id.action_set_rights).text = resources.getString(R.string.confirm_button)
                    findViewById<TextView>(R.id.action_set_rights).isEnabled = true
                }
                Log.e(TAG, "setShopOwnerRights failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var rd: ReplyData? = null
                val string_data = response?.body()?.string()


                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(string_data, ReplyData::class.java)

                }catch (e:Exception){
                    // This restores the button before returning, so the user can retry after a
                    // malformed reply.
                    runOnUiThread {
                        findViewById<TextView>(R.id.action_set_rights).text = resources.getString(R.string.confirm_button)
                        findViewById<TextView>(R.id.action_set_rights).isEnabled = true
                    }

                    Log.e(TAG,string_data)
                    Log.e(TAG,"setShopOwnerRights json "+e.toString())
                    return
                }

                if(rd?.status == Status.fail){
                    runOnUiThread {
                        var message:String = rd!!.message!!
                        message =  getStringByName(this@SetUserRights,message)
                        Toast.makeText(this@SetUserRights,message,Toast.LENGTH_LONG).show()

                        findViewById<TextView>(R.id.action_set_rights).text = resources.getString(R.string.confirm_button)
                        findViewById<TextView>(R.id.action_set_rights).isEnabled = true
                    }

                    Log.e(TAG,"setShopOwnerRights return fail "+ rd!!.message!!)

                }else if(rd?.status ?: null == Status.success){
                    runOnUiThread {

                        // Closing the screen is the only feedback on success, and the button stays
                        // disabled until then.
                        finish()
                    }

                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the system UI is hidden again after returning from another
        // screen.
        hideSystemUI(this)
    }
}
