/*
 * Shows the service request layout; the only behaviour attached is the back arrow, which finishes
 * this activity and returns to whichever screen started it.
 */
package com.ralnoro.myshop.service

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.myshop.R

class RequestService : AppCompatActivity() {

    private val TAG = "RequestService"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.service_requestservice)

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

    }
}
