/*
 * Renders one history entry as a Groupie row. bind fills the photo, name, intro and price from the
 * wrapped ProductView's product, then makes the whole row open ShowProduct for that product. The
 * price is formatted with the model taken from AppController.
 */
package com.ralnoro.myshop.account

import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.ProductView
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import java.io.Serializable

class MyHistoryLine(val myview: ProductView) : Item<ViewHolder>() {

    private val TAG = "MyHistoryLine"

    /**
     * Read once when the item is constructed, not on each bind.
     */
    val model = AppController.getInstance().model

    override fun getLayout(): Int {
        return R.layout.account_myhistory_line
    }

    /**
     * Can run again for recycled views, so every view and the click listener are reset here each
     * time.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Forces full width and content height on the row root, whatever the inflated layout
        // declared.
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // 取得該商品
        val product = myview.product!!

        // 取得商品大圖
        val homepage_photo = "${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.pvs?.split('-')?.first()}"
        Log.d(TAG, homepage_photo)
        // The v query takes the part of pvs before the first '-'. For example, pvs "3-7" gives
        // v=3, and a null pvs puts the text null in the URL.
        Picasso.get().load(homepage_photo).into(view.findViewById<ImageView>(R.id.product_photo))

        view.findViewById<TextView>(R.id.product_name).text = product.name
        view.findViewById<TextView>(R.id.product_intro).text = product.intro
        view.findViewById<TextView>(R.id.product_price).text = MyKotlinHelper.getProductPriceWithSign(model, product)

        view.setOnClickListener {
            val nextPage = Intent(context, ShowProduct::class.java)
            // The cast selects the Serializable overload of putExtra for the id.
            nextPage.putExtra("productId", product.id as Serializable)
            context.startActivity(nextPage)
        }
    }
}
