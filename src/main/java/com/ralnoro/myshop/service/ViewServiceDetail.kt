/*
 * Shows the detail of an after-sale service, with a back arrow that finishes it and a
 * need-service-again link that opens RequestService.
 */
package com.ralnoro.myshop.service

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.myshop.R

class ViewServiceDetail : AppCompatActivity() {

    private val TAG = "ViewServiceDetail"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.service_viewservicedetail)

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.need_service_again).setOnClickListener {
            // No extras are attached on this path; pressing back in RequestService returns to this
            // detail screen.
            val intent = Intent(this, RequestService::class.java)
            startActivity(intent)
        }
    }
}
