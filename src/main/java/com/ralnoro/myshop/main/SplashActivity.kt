package com.ralnoro.myshop.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import androidx.fragment.app.FragmentActivity
import com.ralnoro.basis.AppController
import com.ralnoro.myshop.R

class SplashActivity: FragmentActivity(), Runnable {


    private val TAG = "SplashActivity"

    val ac = AppController.getInstance()
    val mHandler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must come before setContentView, because requestFeature throws once content has
        // been added.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.splash)
    }
    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Scheduled in onResume, so MainActivity opens one second (1000 ms) after each resume;
        // a pause within that second drops it.
        mHandler.postDelayed(this, 1000)
    }

    override fun onPause() {
        super.onPause()
        mHandler.removeCallbacks(this)
    }

    override fun run() {
        val intent = Intent(this, MainActivity::class.java)

        startActivity(intent)
        finish()

    }

    fun Activity.hideSystemUI() {
        // Enables sticky immersive mode.
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
