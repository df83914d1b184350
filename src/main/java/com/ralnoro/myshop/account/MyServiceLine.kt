/*
 * Builds one Groupie list row for the post-sale service list. The row shows placeholder images and
 * text numbered by list position, since no data object is bound. It also wires three tap areas
 * that each open a different screen: the shop, the product or the service detail.
 */
package com.ralnoro.myshop.account

import android.annotation.SuppressLint
import android.content.Intent
import android.widget.LinearLayout

import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.service.ViewServiceDetail
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.account_mypostsale_line.view.*

class MyServiceLine : Item<ViewHolder>() {

    private val TAG = MyServiceLine::class.java.simpleName

    override fun getLayout(): Int {
        return R.layout.account_mypostsale_line
    }

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val item = viewHolder.itemView

        // Overrides the size the list gave the row, so the row spans the parent's width and is
        // only as tall as its content.
        item.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        item.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        Picasso.get().load(R.drawable.user_photo_default).into(item.user_photo)
        Picasso.get().load(R.drawable.loading).into(item.product_photo)
        // The label comes only from the position. For example, position 2 shows "ShowShop 2" and
        // "ShowProduct 2 ".
        item.user_name.text = "ShowShop $position"
        item.product_name.text = "ShowProduct $position "

        item.user_line.setOnClickListener {
            // The intent carries no extras, so the started screen is not told which row was
            // tapped.
            val intent = Intent(context, ShowShop::class.java)
            context.startActivity(intent)
        }

        item.product_line.setOnClickListener {
            val intent = Intent(context, ShowProduct::class.java)
            context.startActivity(intent)
        }

        item.view_detail.setOnClickListener {
            val intent = Intent(context, ViewServiceDetail::class.java)
            context.startActivity(intent)
        }
    }
}
