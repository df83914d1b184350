/*
 * Shows the uploaded payment image for one order. Picasso loads it from a URL built from the CDN
 * base, the payments path and the order id. The back arrow and the OK button both just close the
 * screen. The system UI is hidden again on each resume.
 */
package com.ralnoro.shopadmin

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.squareup.picasso.Picasso

class CheckPayment : AppCompatActivity() {
    private val TAG = "NewOrEditModel"

    val ac = AppController.getInstance()
    val model: MainViewModel = ac.model

    var orderId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shopadmin_check_payment)

        //标题设置
        val tv_title = findViewById(R.id.general_title) as TextView
        tv_title.text = resources.getString(R.string.check_payment_title)

        // If the orderId extra is missing, the id defaults to 0, and the URL then ends in
        // payment-0.jpg.
        orderId =intent.getIntExtra("orderId",0)

        val button_back:ImageView = findViewById(R.id.general_left_back)
        button_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.button_ok).setOnClickListener {
            finish()
        }

        // For order 42 the URL is the two GV prefixes followed by /payment-42.jpg.
        var url = GV.cdn_url + GV.payments_path + "/payment-" + orderId + ".jpg"
        Log.d(TAG,"check payment url is $url")
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.payment_image))

    }

    override fun onResume() {
        super.onResume()

        hideSystemUI(this)
    }
}
