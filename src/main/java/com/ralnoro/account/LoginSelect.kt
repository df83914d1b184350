/*
 * Entry screen with two routes: sign up opens the SMS login activity, and log in opens the
 * password login activity. Neither button finishes this screen, so closing either target returns
 * here. The back arrow closes it.
 */
package com.ralnoro.account

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R

class LoginSelect : AppCompatActivity() {
    private val TAG: String = "LoginSelect"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.account_login_login_select)

        //button back
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }

        //login_signup button
        findViewById<TextView>(R.id.sign_up).setOnClickListener {
            Intent(this, LoginSms::class.java).also { intent ->
                startActivity(intent)
            }
        }

        //login_login button
        findViewById<TextView>(R.id.login).setOnClickListener {
            Intent(this, LoginPwd::class.java).also { intent ->
                startActivity(intent)
            }
        }
    }

    /**
     * hideSystemUI runs on every resume, which includes coming back from either login screen.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI(this)
    }
}
