/*
 * Shows the outcome of an operation from the intent extras "result" and "message". A success image
 * appears only when result is exactly "good". Anything else, including a missing extra, shows the
 * fail image. The back arrow returns RESULT_CANCELED with the incoming intent, while the quit
 * button just finishes.
 */
package com.ralnoro.basis

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ralnoro.myshop.R

/**
 * 1. 传入String result and message
 * 2. 展示成功或失败图片和重要的信息.
 */
class ShowResult : Activity() {
    private val TAG = "ShowResult"
    var ac: AppController = AppController.getInstance()
    var result: String? = null
    var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.basis_show_result)
        result = intent.getStringExtra("result")
        message = intent.getStringExtra("message")


        findViewById<TextView>(R.id.general_title).text = "操作结果"

        // The string comparison is null-safe, so a null result falls to the fail branch.
        if (result == "good") {
            findViewById<ImageView>(R.id.result_image).setImageDrawable(getDrawable(R.drawable.succeed))
        } else {
            findViewById<ImageView>(R.id.result_image).setImageDrawable(getDrawable(R.drawable.fail))
        }

        findViewById<TextView>(R.id.result_message).text = message
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            // The incoming intent is returned as the result data.
            setResult(RESULT_CANCELED, intent)
            finish()
        }
        // Finishing without setResult leaves the caller with the default result.
        findViewById<Button>(R.id.btn_quit_show_result).setOnClickListener { finish() }
    }
}
