/*
 * Binds up to three products into the three fixed gift slots of a Groupie list item, each with a
 * photo, a price and a click that opens ShowProduct for that product. Products fill slots in array
 * order; a fourth and later product are skipped, a null array binds nothing, and with fewer than
 * three the remaining slots keep whatever they showed before.
 */
package com.ralnoro.myshop.main.home

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.Product
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class NewUserGifts(val products: Array<Product>?): Item<ViewHolder>() {
    private val TAG = "NewUserGifts"

    /**
     * Used only to format each price with its currency sign.
     */
    val model: MainViewModel = AppController.instance.model

    override fun bind(viewHolder: com.xwray.groupie.ViewHolder, position: Int) {
        // what our gift view looks like
        val giftView = viewHolder.itemView
        // The item view's context starts ShowProduct from the click listeners.
        val context = giftView.context

        var count = 1
        for (product in (products ?: arrayOf())) {
            // Photo 1 of the product from the CDN, with the version as a query: id 7 and version 3
            // end in "/product7/photo1.jpg?v=3", so a new version yields a new URL.
            val imageURL = "${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.version}"
            val priceWithSign = MyKotlinHelper.getProductPriceWithSign(model, product)
            if (count == 1) {
                Picasso.get().load(imageURL).into(giftView.findViewById<ImageView>(R.id.photo_1))
                val priceTextView = giftView.findViewById<TextView>(R.id.price_1)
                priceTextView.text = "$priceWithSign"
                giftView.findViewById<LinearLayout>(R.id.gift_1).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    // The product is passed by id under the key "productId".
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            } else if (count == 2) {
                Picasso.get().load(imageURL).into(giftView.findViewById<ImageView>(R.id.photo_2))
                val priceTextView = giftView.findViewById<TextView>(R.id.price_2)
                priceTextView.text = "$priceWithSign"
                giftView.findViewById<LinearLayout>(R.id.gift_2).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            } else if (count == 3) {
                Picasso.get().load(imageURL).into(giftView.findViewById<ImageView>(R.id.photo_3))
                val priceTextView = giftView.findViewById<TextView>(R.id.price_3)
                priceTextView.text = "$priceWithSign"
                giftView.findViewById<LinearLayout>(R.id.gift_3).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            }
            count++
        }
    }

    /**
     * Layout holding the photo_n, price_n and gift_n views that bind fills.
     */
    override fun getLayout(): Int {
        return R.layout.main_home_new_user_gifts
    }
}
