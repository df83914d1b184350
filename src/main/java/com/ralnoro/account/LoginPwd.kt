/*
 * Signs a user in with a mobile number or username and a password. The enter button checks both
 * fields on the UI thread, then passes them to NetCall.loginWithPwd, whose OkHttp callback runs
 * off the main thread and posts every view change back through runOnUiThread. On success it stores
 * the user id and token in the shared session, fills the shared model, emits a socket join for the
 * user and opens any pending target class held by AppController before closing. Each failure path
 * handled here re-enables the button.
 */
package com.ralnoro.account

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.SessionManager
import com.ralnoro.myshop.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LoginPwd : AppCompatActivity() {
    private val TAG: String = "LoginPwd"
    /**
     * The AppController singleton supplies the session and the view model, so login results
     * written here are seen by the rest of the app.
     */
    val ac: AppController = AppController.getInstance()
    val session: SessionManager = ac.session
    val model: MainViewModel = ac.model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.account_login_pwd)

        // Outside the china server the hint shows the expected number form, so a country code of
        // 44 gives +44XXXXXXXXXXX.
        if (GV.app_server == "china") {
            findViewById<EditText>(R.id.edit_mobile).hint = ""
        } else {
            findViewById<EditText>(R.id.edit_mobile).hint =
                "+" + model.loadCountry().value?.countryCodePhone + "XXXXXXXXXXX"
        }

        //button enter
        findViewById<TextView>(R.id.btn_enter).setOnClickListener {
            // Disabling the button before validation stops repeat taps from starting parallel
            // login requests, so each early return below has to restore the label and the enabled
            // state.
            findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.wait)
            findViewById<TextView>(R.id.btn_enter).isEnabled = false

            // Both fields are trimmed, so surrounding spaces are never sent and a password made
            // only of spaces counts as blank.
            val username = findViewById<EditText>(R.id.edit_mobile).text.toString().trim()
            val password = findViewById<EditText>(R.id.edit_password).text.toString().trim()

            if (username.isBlank()) {
                Toast.makeText(
                    this.applicationContext,
                    resources.getString(R.string.login_mobile_username_check),
                    Toast.LENGTH_LONG
                ).show()

                findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.login_enter)
                findViewById<TextView>(R.id.btn_enter).isEnabled = true

                return@setOnClickListener
            }

            if (password.isBlank()) {
                Toast.makeText(
                    this.applicationContext,
                    resources.getString(R.string.login_pwd_check),
                    Toast.LENGTH_LONG
                ).show()

                findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.login_enter)
                findViewById<TextView>(R.id.btn_enter).isEnabled = true

                return@setOnClickListener
            } else {
                //login
                NetCall.getInstance().loginWithPwd(username, password, object : Callback {
                    // A network error only resets the button and writes the exception to the log,
                    // with no toast for the user.
                    override fun onFailure(call: Call?, e: IOException?) {
                        runOnUiThread {
                            //enter button
                            findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.login_enter)
                            findViewById<TextView>(R.id.btn_enter).isEnabled = true
                        }
                        Log.e(TAG, "loginpwd failure $e")
                    }

                    @SuppressLint("SimpleDateFormat")
                    @Throws(IOException::class)
                    override fun onResponse(call: Call?, response: Response?) {
                        val returnStr = response?.body()?.string()

                        // Gson is set to read dates in yyyy-MM-dd HH:mm form, so any date field in
                        // the reply must arrive in that format.
                        val gson: Gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                        var rd: ReplyData? = null
                        try {
                            // Malformed JSON goes to the catch block, which logs the raw reply and
                            // re-enables the button without telling the user.
                            rd = gson.fromJson(returnStr, ReplyData::class.java)
                        } catch (e: Exception) {
                            runOnUiThread {
                                //enter button
                                findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.login_enter)
                                findViewById<TextView>(R.id.btn_enter).isEnabled = true
                            }
                            Log.e(TAG, returnStr)
                            Log.e(TAG, "loginpwd json $e")
                            return
                        }
                        // The fail message is used as a string resource name and looked up through
                        // getStringByName. An empty body, another status or no message shows
                        // login_exception.
                        if (rd?.status != ReplyData.Status.success) {
                            //fail
                            runOnUiThread {
                            Toast.makeText(
                                this@LoginPwd,
                                getStringByName(this@LoginPwd,rd?.message ?: "login_exception"),
                                Toast.LENGTH_LONG
                            ).show()

                                //enter button
                                findViewById<TextView>(R.id.btn_enter).text = resources.getString(R.string.login_enter)
                                findViewById<TextView>(R.id.btn_enter).isEnabled = true
                            }
                            Log.e(TAG, "loginpwd return fail ${rd?.message}")
                            return
                        } else {
                            // A success reply is expected to carry both a user and a token. The
                            // non-null assertions throw on this background thread if either is
                            // missing.
                            val user = rd.user!!
                            val token = rd.token!!

                            //user data come from json
                            session.createLoginSession(user.id.toString(), token)

                            runOnUiThread {
                                //initial model
                                ac.model.initModel(rd)

                                //emit join
                                val mainActivity = ac.mainActivity
                                Log.d(TAG, "socket.io login-join user.id is ${user.id}")
                                // The join event is sent only when a main activity and its socket
                                // both exist, and it is tagged with the user id.
                                mainActivity?.socket?.emit("join", user.id)

                                //if have gotoActivityClass for jump
                                if (ac.gotoActivityClass != null) {
                                    this@LoginPwd.let {
                                        val intent = Intent(this@LoginPwd, ac.gotoActivityClass)
                                        this@LoginPwd.startActivity(intent)
                                    }
                                    ac.gotoActivityClass = null
                                }
                            }

                            //finish Login(userhome)
                            runOnUiThread {
                                // Finishing happens in a second posted block, so it runs after the
                                // model and navigation block; both go to the main thread in order.
                                finish()
                            }
                        }
                    }
                });
            }
        }

        //button go to sms login
        findViewById<TextView>(R.id.login_with_sms).setOnClickListener {
            // Switching to SMS login replaces this screen rather than stacking a new one on top of
            // it.
            startActivity(Intent(this, LoginSms::class.java))

            //finish
            finish()
        }

        //button back
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Backing out drops any pending target class, so an unrelated later login will not open it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ac.gotoActivityClass = null
        this.finish()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }
}
