/*
 * Binds a row of five category tiles. Each tile calls showPopularProducts on the Home fragment it
 * holds, passing one of the GV menu tags. Home then resets paging and replaces the product list
 * with that tag's first page. Tapping the same tile again still fetches again, because
 * showPopularProducts clears the record of the last load.
 */
package com.ralnoro.myshop.main.home

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class HomeIconRow(val home: Home) : Item<ViewHolder>() {

    private val TAG = "HomeIconRow"

    override fun getLayout(): Int {
        return R.layout.main_home_icon_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Each bind sets fresh listeners, replacing any from an earlier bind of a recycled view.
        view.findViewById<RelativeLayout>(R.id.ladies).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "women clicked")
                home.showPopularProducts(GV.menu_ladies)
            }
        })

        view.findViewById<RelativeLayout>(R.id.gents).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "men clicked")
                home.showPopularProducts(GV.menu_gents)
            }
        })

        view.findViewById<RelativeLayout>(R.id.kids).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                home.showPopularProducts(GV.menu_kids)
            }
        })

        view.findViewById<LinearLayout>(R.id.yummy).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                home.showPopularProducts(GV.menu_yummy)
            }
        })

        view.findViewById<LinearLayout>(R.id.gadgets).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                home.showPopularProducts(GV.menu_gadgets)
            }
        })

    }

}
