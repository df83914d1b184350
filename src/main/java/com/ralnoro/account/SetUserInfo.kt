/*
 * Lets the user edit their username, email, mobile and messenger details, with the form filled in
 * from the stored user and sent to the server on confirm. Pressing confirm disables the button and
 * checks that all four fields are filled before NetCall.setUserInfo sends them. The OkHttp
 * callback runs off the main thread, so every UI change in it goes through runOnUiThread. A
 * network error, an unparsable reply or a reply whose status is not success each restore the
 * button. A successful reply saves the returned user and shop user into the shared model and
 * closes the activity.
 */
package com.ralnoro.account

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SetUserInfo : AppCompatActivity() {
    private val TAG = "SetUserInfo"
    /**
     * Shared singleton whose model supplies the current user at start and receives the updated
     * user and shop user after a successful save.
     */
    val ac = AppController.getInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_set_user_info)
        val title = findViewById<TextView>(R.id.general_title)
        title.text = resources.getString(R.string.user_title)
        val back = findViewById<ImageView>(R.id.general_left_back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@SetUserInfo.finish()
            }
        })
        // The !! throws if no user is loaded, so a user must already be in the model before this
        // activity is opened.
        val user =  ac.model.loadUser().value!!
        val usernameEdit = findViewById<EditText>(R.id.edit_username)
        // Null fields appear as empty text rather than the word null.
        usernameEdit.setText(user.username ?: "")
        val emailEdit = findViewById<EditText>(R.id.edit_email)
        emailEdit.setText(user.email?: "")
        val mobileEdit = findViewById<EditText>(R.id.edit_mobile)
        mobileEdit.setText(user.mobile?: "")
        val messengerEdit = findViewById<EditText>(R.id.edit_messenger)
        messengerEdit.setText(user.messenger?: "")
        val confirm = findViewById<TextView>(R.id.action_set_nickname)
        confirm.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                //set loading
                findViewById<TextView>(R.id.action_set_nickname).text = resources.getString(R.string.wait)
                // Disabling the button stops a second request while one is pending. Each path that
                // does not finish the activity enables it again.
                findViewById<TextView>(R.id.action_set_nickname).isEnabled = false
                //get fields
                val username= findViewById<EditText>(R.id.edit_username).text.toString().trim()
                val email= findViewById<EditText>(R.id.edit_email).text.toString().trim()
                val messenger= findViewById<EditText>(R.id.edit_messenger).text.toString().trim()
                val mobile= findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
                // Every field must contain a non-whitespace character. If any one is blank,
                // nothing is sent and the else branch shows a message and resets the button.
                if (username.isNotBlank() && email.isNotBlank() && messenger.isNotBlank() && mobile.isNotBlank()) {
                    NetCall.getInstance().setUserInfo(username, email, messenger, mobile,object: Callback{
                        // OkHttp calls this on a background thread, so the button reset is posted
                        // to the UI thread.
                        override fun onFailure(call: Call?, e: IOException?) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<TextView>(R.id.action_set_nickname).text = resources.getString(R.string.confirm_button)
                                    findViewById<TextView>(R.id.action_set_nickname).isEnabled = true
                                }
                            })
                            Log.e(TAG, "set nickname failure " + e)
                        }
                        override fun onResponse(call: Call?, response: Response?) {
                            // The body can be read only once, so it is kept as a string for both
                            // parsing and logging. A missing response or body leaves str null.
                            val str = response?.body()?.string()
                            var rd: ReplyData? = null
                            try {
                                // Date fields in the reply are parsed with this pattern. A date
                                // such as 2020-01-05 14:30 matches it, while one with seconds
                                // added would fail and take the catch branch.
                                val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                                rd = gson.fromJson(str, ReplyData::class.java)
                            }catch(e:Exception){
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        findViewById<TextView>(R.id.action_set_nickname).text = resources.getString(R.string.confirm_button)
                                        findViewById<TextView>(R.id.action_set_nickname).isEnabled = true
                                    }
                                })
                                Log.e(TAG, str)
                                Log.e(TAG, "set nickname json " + e.toString())
                                // Returning here skips the status check, since rd was never set.
                                return
                            }
                            // A null rd also takes this branch, because its status reads as null
                            // rather than success.
                            if (rd?.status != ReplyData.Status.success) {
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // The server's message is a string resource name, resolved
                                        // here into localized text. An empty body, another status
                                        // or no message shows operation_failed_try_again.
                                        val message = this@SetUserInfo.getStringByName(rd?.message ?: "operation_failed_try_again")
                                        Toast.makeText(this@SetUserInfo, message, Toast.LENGTH_LONG).show()
                                        findViewById<TextView>(R.id.action_set_nickname).text = resources.getString(R.string.confirm_button)
                                        findViewById<TextView>(R.id.action_set_nickname).isEnabled = true
                                    }
                                })
                                Log.e(TAG, "set nickname return fail " + rd?.message)
                            }else {
                                // On this branch the status equals success, so rd is non-null and
                                // the !! cannot throw. The button is not reset because finish
                                // closes the activity.
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        ac.model.saveUser(rd!!.user)
                                        ac.model.saveShopUser(rd!!.shopUser)
                                        finish()
                                    }
                                })
                            }
                        }
                    })
                }else{
                    Toast.makeText(applicationContext,resources.getString(R.string.all_fields_not_empty), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.action_set_nickname).text = resources.getString(R.string.confirm_button)
                    findViewById<TextView>(R.id.action_set_nickname).isEnabled = true
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only at creation, so hideSystemUI is applied again each
        // time the activity returns to the foreground.
        hideSystemUI(this)
    }
}
