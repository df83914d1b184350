/*
 * Offers three after-sale choices for one order item. Each choice opens RequestService with that
 * item plus a serviceType string naming it: return_and_refund, not_receive_and_refund or replace.
 * The back arrow simply finishes the screen.
 */
package com.ralnoro.myshop.service

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem

class ChooseService : AppCompatActivity() {

    private val TAG = "ChooseService"

    lateinit var orderItem: OrderItem

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.service_chooseservice)

        // This is read before any listener is set, and every option handler below forwards this
        // same object, so the extra key must match the one the launching screen used.
        orderItem = intent.getParcelableExtra("orderItem")

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        // RequestService is started on top, so this menu stays on the back stack and the back
        // arrow there returns here.
        findViewById<LinearLayout>(R.id.return_and_return).setOnClickListener {
            val intent = Intent(this, RequestService::class.java)
            intent.putExtra("orderItem", orderItem)
            intent.putExtra("serviceType", "return_and_refund")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.refund_without_return).setOnClickListener {
            val intent = Intent(this, RequestService::class.java)
            intent.putExtra("orderItem", orderItem)
            intent.putExtra("serviceType", "not_receive_and_refund")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.replace_without_refund).setOnClickListener {
            val intent = Intent(this, RequestService::class.java)
            intent.putExtra("orderItem", orderItem)
            intent.putExtra("serviceType", "replace")
            startActivity(intent)
        }
    }
}
