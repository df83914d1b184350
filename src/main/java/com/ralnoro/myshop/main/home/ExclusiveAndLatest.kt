/*
 * Fills a layout that has three fixed slots from the first three products of the array, in order.
 * Each slot gets a Picasso image from the CDN, a formatted price, and a tap target that opens
 * ShowProduct for that product. Any products after the third are iterated but ignored. A null
 * array leaves all slots as the layout draws them. Home adds this item once, with the freebies
 * from its first successful product reply.
 */
package com.ralnoro.myshop.main.home

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.Product
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ExclusiveAndLatest(val products: Array<Product>?) : Item<ViewHolder>() {

    private val TAG = "ExclusiveAndLatest"
    val model = AppController.getInstance().model

    override fun getLayout(): Int {
        return R.layout.main_home_exclusive_and_latest
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Slot counter from 1: the first product fills the _1 views, the second the _2 views, and
        // the third the _3 views. From 4 onward no branch matches.
        var idx = 1

        // Image URL example: id 42 with pvs "5-9" gives …/product42/photo1.jpg?v=5. Only the part
        // before the first dash is used as the version.
        products?.forEach { product ->
            var imageUrl = "${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.pvs?.split('-')?.first()}"

            val price = MyKotlinHelper.getProductPriceWithSign(model, product)

            if (idx == 1) {
                Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.photo_1))

                val priceTextView = view.findViewById<TextView>(R.id.price_1)
                priceTextView.text = price

                // The listener captures this product, so each slot opens its own product id.
                // Rebinding replaces the old listener.
                view.findViewById<LinearLayout>(R.id.gift_1).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            }
            else if (idx == 2) {
                Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.photo_2))

                val priceTextView = view.findViewById<TextView>(R.id.price_2)
                priceTextView.text = price

                view.findViewById<LinearLayout>(R.id.gift_2).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            }
            else if (idx == 3) {
                Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.photo_3))

                val priceTextView = view.findViewById<TextView>(R.id.price_3)
                priceTextView.text = price

                view.findViewById<LinearLayout>(R.id.gift_3).setOnClickListener {
                    val intent = Intent(context, ShowProduct::class.java)
                    intent.putExtra("productId", product.id)
                    context.startActivity(intent)
                }
            }

            idx += 1;
        }
    }

}
