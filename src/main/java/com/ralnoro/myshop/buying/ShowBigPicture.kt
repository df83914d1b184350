/*
 * Full-screen viewer that shows a model picture and caption passed in through intent extras. It
 * first loads default_url, then loads url on top of it, and a tap anywhere on the root layout
 * closes it.
 */
package com.ralnoro.myshop.buying

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.squareup.picasso.Picasso

class ShowBigPicture : AppCompatActivity() {
    private val TAG = "PickModel"
    val model: MainViewModel = AppController.getInstance().model
    var default_url: String? = null
    var url:String? = null
    var info:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_show_big_picture)

        // The three extras are read once here. Any of them may be null, and each null case is
        // handled below.
        default_url = intent.getStringExtra("default_url")
        url = intent.getStringExtra("url")
        info = intent.getStringExtra("info")


        // Tapping anywhere on the root layout finishes the activity.
        findViewById<RelativeLayout>(R.id.show_big_picture).setOnClickListener{
            finish()
        }

        Picasso.get()
            .load(default_url)
            .placeholder(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.model_photo))

        // the small picture stays visible while the large one loads
        Picasso.get()
            .load(url)
            .placeholder(findViewById<ImageView>(R.id.model_photo).drawable)
            .into(findViewById<ImageView>(R.id.model_photo))

        // A missing info extra leaves an empty caption.
        findViewById<TextView>(R.id.model_info).text = info ?: ""
    }


    override fun onResume() {
        super.onResume()
        // Called on every resume, not just in onCreate, so it is applied again each time the
        // activity comes back to the front.
        hideSystemUI()
    }
}
