/*
 * Binds one liked product into a list row showing its photo, name, intro and lowest price. Tapping
 * the row opens ShowProduct with that product's id.
 */
package com.ralnoro.myshop.account

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.ProductLike
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class LikeProductLine(val like: ProductLike) : Item<ViewHolder>() {
    private val TAG = "LikeProductLine"
    val model = AppController.getInstance().model
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        // The like must carry a product, or this throws when the row is bound.
        val product = like.product!!
        // These are set on every bind so the row fills the list's width and wraps its content
        // height.
        itemView.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        // The v value is the part of pvs before the first dash, or all of pvs if it has no dash.
        // For example, id 42 with pvs 3-1-2 gives .../product42/photo1.jpg?v=3. A new v makes a
        // new URL, so Picasso does not reuse the image cached for the old one.
        val url = GV.cdn_url +  GV.products_path + "/product" + product.id + "/photo1.jpg"  + "?v=" + product.pvs?.split('-')?.first()
        Log.d(TAG, url)
        Picasso.get().load(url).placeholder(R.drawable.user_photo_default).into(itemView.findViewById<ImageView>(R.id.product_photo))
        itemView.findViewById<TextView>(R.id.product_name).text = product.name
        itemView.findViewById<TextView>(R.id.product_intro).text = product.intro
        // A null lowestPrice is shown as 0 after the currency symbol.
        itemView.findViewById<TextView>(R.id.product_price).text = "${context.resources.getString(R.string.currency_symbol)} ${product.lowestPrice ?: 0}"
        itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, ShowProduct::class.java)
                intent.putExtra("productId", product.id)
                context.startActivity(intent)
            }
        })
    }

    override fun getLayout(): Int {
        return R.layout.account_like_product_line
    }
}
