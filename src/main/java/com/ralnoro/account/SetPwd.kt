/*
 * Lets the user set a new password. Both fields are trimmed and checked, then the password is sent
 * through NetCall.setPwd with an OkHttp callback. The reply body is parsed with Gson into
 * ReplyData. A fail status shows the server message and re-enables the confirm button. A success
 * status marks the model's user as having a password and closes the screen. While a request is
 * pending, the confirm button is disabled and shows the wait text, so each path that does not
 * finish the activity restores its label and enabled state.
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
import com.ralnoro.myshop.domain.User

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetPwd : AppCompatActivity() {
    private val TAG = "SetPwd"
    /**
     * Application-wide model from AppController; the success path reads the current user from it.
     */
    val model = AppController.getInstance().model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_set_pwd)
        val generalTitle: TextView = findViewById(R.id.general_title)
        generalTitle.text = resources.getString(R.string.change_pwd_title)
        // Kept so the anonymous listener and callback objects can use the activity as a Context,
        // because inside them this refers to the object expression.
        val thisCxt = this
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.action_set_pwd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The button is disabled before validation so repeated taps cannot start a second
                // request; each early return below undoes this.
                findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.wait)
                findViewById<TextView>(R.id.action_set_pwd).isEnabled = false
                var pwd: String =  findViewById<EditText>(R.id.edit_password).text.toString()
                // Both fields are trimmed before comparing, so " abc " and "abc" both become
                // "abc", count as equal, and the trimmed value is what gets sent; a field holding
                // only spaces counts as empty.
                pwd = pwd.trim()
                var pwdAgain: String =  findViewById<EditText>(R.id.edit_password_again).text.toString()
                pwdAgain = pwdAgain.trim()
                if (pwd.isEmpty()) {
                    Toast.makeText(applicationContext, resources.getString(R.string.pwd_empty), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.confirm_button)
                    findViewById<TextView>(R.id.action_set_pwd).isEnabled = true
                    return
                }
                if (pwd != pwdAgain) {
                    Toast.makeText(applicationContext, resources.getString(R.string.pwd_not_same), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.confirm_button)
                    findViewById<TextView>(R.id.action_set_pwd).isEnabled = true
                    return
                }

                NetCall.getInstance().setPwd(pwd, object: Callback {
                    override fun onFailure(call: Call?, e: IOException?) {
                        // OkHttp runs its callbacks off the main thread, so view changes and
                        // finish() are posted with runOnUiThread, while logging runs directly on
                        // the callback thread.
                        runOnUiThread {
                            findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.confirm_button)
                            findViewById<TextView>(R.id.action_set_pwd).isEnabled = true
                        }
                        Log.e(TAG, "setpwd failure $e")
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        // A response body can be read as a string only once; bodyStr is kept so it
                        // can be both parsed and logged when parsing throws.
                        val bodyStr: String? = response?.body()?.string()
                        var rd: ReplyData? = null
                        try {
                            val gson = Gson()
                            val gb = gson.newBuilder()
                            // The pattern uses HH, the 24-hour hour field.
                            gb.setDateFormat("yyyy-MM-dd HH:mm")
                            rd = gb.create().fromJson(bodyStr, ReplyData::class.java)
                        } catch (e: Exception) {
                            runOnUiThread {
                                findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.confirm_button)
                                findViewById<TextView>(R.id.action_set_pwd).isEnabled = true
                            }
                            Log.e(TAG, bodyStr)
                            Log.e(TAG, "setpwd json " + e.toString())
                            return
                        }
                        // On fail the message is passed with the context to getStringByName, and
                        // that result is shown in the toast.
                        if (rd?.status == ReplyData.Status.fail) {
                            runOnUiThread {
                                Toast.makeText(thisCxt, getStringByName(thisCxt, rd.message!!), Toast.LENGTH_LONG).show()
                                findViewById<TextView>(R.id.action_set_pwd).text = resources.getString(R.string.confirm_button)
                                findViewById<TextView>(R.id.action_set_pwd).isEnabled = true
                            }
                            Log.e(TAG, "setpwd return fail ${rd.message!!}")
                            return
                        }
                        // On success the model's loaded user gets hasPassword set to true before
                        // the activity closes; the button is not restored because the screen is
                        // finishing.
                        if (rd?.status ?: null == ReplyData.Status.success) {
                            runOnUiThread {
                                val user: User = model.loadUser().value!!
                                user.hasPassword = true
                                finish()
                            }
                        }
                    }
                })
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Called on each resume, so hideSystemUI is applied again whenever the activity returns to
        // the foreground.
        hideSystemUI(this)
    }

}
