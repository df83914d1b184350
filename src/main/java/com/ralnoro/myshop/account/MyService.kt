/*
 * Shows a status tab row and a list under it. The "menu" extra picks the tab that starts
 * highlighted, and clicking a tab moves the red highlight to it. The list holds eight
 * MyServiceLine rows built without any data, and its contents do not depend on the selected tab.
 */
package com.ralnoro.myshop.account

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class MyService : AppCompatActivity() {
    private val TAG = "MyService"
    val adapter = GroupAdapter<ViewHolder>()
    lateinit var current_menu : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_mypostsale)

        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        val defMenu = intent.getStringExtra("menu")
        // The "menu" extra must equal the tag of a child of the menu row; otherwise the cast of
        // null to TextView throws.
        current_menu = findViewById<LinearLayout>(R.id.menu).findViewWithTag<View>(defMenu) as TextView
        current_menu.setTextColor(ContextCompat.getColor(this, R.color.colorRed))

        findViewById<LinearLayout>(R.id.menu).children.forEach {
            it.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Only the colours change: the old tab turns grey and the clicked one red. The
                    // list is not touched.
                    current_menu.setTextColor(ContextCompat.getColor(this@MyService, R.color.colorGreyDark))
                    current_menu = v as TextView
                    current_menu.setTextColor(ContextCompat.getColor(this@MyService, R.color.colorRed))
                }

            })
        }
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.product_recycle).layoutManager = layoutManager
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.product_recycle).adapter = adapter
        // The adapter is cleared before the rows are added. The range 1..8 is inclusive, so it
        // adds exactly eight rows.
        adapter.clear()
        for (i in 1.. 8){
            adapter.add(MyServiceLine())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system UI is hidden again whenever this screen returns to
        // the foreground.
        hideSystemUI()
    }

}
