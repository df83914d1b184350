package com.ralnoro.myshop.buying

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralnoro.basis.GV
import com.ralnoro.myshop.R

/**
 * Shows the public link of one product ("<brand>#<productId>") and copies it on tap. Anyone who
 * copies that text and opens the app is taken to the product (MainActivity / Home read the
 * clipboard for "<brand>#").
 */
class ShowMavensActivity : AppCompatActivity() {
    private val TAG = "ShowMavensActivity"

    companion object {
        @JvmStatic
        fun launch(context: Context, productId: Int) {
            val intent = Intent(context, ShowMavensActivity::class.java)
            intent.putExtra("productId", productId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_show_mavens)

        val productId = intent.getIntExtra("productId", 0)
        val link = "${GV.brandName}#$productId"
        findViewById<TextView>(R.id.public_link).text = link

        findViewById<TextView>(R.id.text_confirm).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("", link))
            Toast.makeText(this, resources.getString(R.string.copied), Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
