/*
 * Shows a full-screen splash, then one second after each resume opens MainActivity and finishes
 * itself. The activity is its own Runnable: onResume posts it on mHandler with that delay and
 * onPause removes it, so only a resume lasting the full second navigates.
 */
package com.ralnoro.basis

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.ralnoro.myshop.R
import com.ralnoro.myshop.main.MainActivity

class SplashActivity : FragmentActivity() , Runnable{
    private val TAG: String = "SplashActivity"

    val ac = AppController.instance
    val mHandler : Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, hence this order.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.splash)
    }

    override fun onResume(){
        super.onResume()

        hideSystemUI()
        mHandler.postDelayed(this, 1000L)
    }

    override fun onPause() {
        super.onPause()
        // Leaving within the second cancels the post; onResume posts it again.
        mHandler.removeCallbacks(this)
    }

    override fun run(){
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
        // Finishing drops the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    /**
     * As an Activity extension, window is the receiver's; IMMERSIVE_STICKY lets swiped-in bars
     * hide again by themselves.
     */
    fun Activity.hideSystemUI(){
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION// hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
