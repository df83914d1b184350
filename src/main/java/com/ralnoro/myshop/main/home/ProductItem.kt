/*
 * Binds one product as a grid cell: a square-ish image from the CDN, name, price with slogan,
 * coupon and delivery badges, and a rating. Home creates one per product in a reply, passing the
 * product's index within that page. The index picks which side of the cell gets the wider margin.
 * Tapping the cell opens ShowProduct with the product's id. Each badge is set in both states on
 * every bind, so a recycled view does not keep the previous product's badge.
 */
package com.ralnoro.myshop.main.home

import android.content.Intent
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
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
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class ProductItem(val product: Product, val pos: Int) : Item<ViewHolder>() {
    private val TAG = "ProductItem"

    override fun getLayout(): Int {
        return R.layout.main_home_product_item
    }

    val model = AppController.getInstance().model

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // LayoutParams
        var layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.layoutParams = layoutParams

        // Display metrics and margins
        val dm = context.resources.displayMetrics
        val layoutMargin_same_record = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, dm).toInt()
        val layoutMargin_left_right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, dm).toInt()
        val layoutMargin_left_right2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, dm).toInt()
        // An even pos gets 5dp on the left and 2dp on the right, and an odd pos the mirror. The
        // cells then sit with the wider gap at the screen edges when even indexes fall in the left
        // column.
        if (pos % 2 == 0) {
            layoutParams.setMargins(layoutMargin_same_record, layoutMargin_same_record, layoutMargin_left_right2, 0)
        }

        else {
            layoutParams.setMargins(layoutMargin_left_right2, layoutMargin_same_record, layoutMargin_same_record, 0)
        }

        view.layoutParams = layoutParams

        // Image
        var image_view = view.findViewById<ImageView>(R.id.image)
        image_view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Height is (screen width − 3 × 5dp) / 2. Example: 1080 px wide at density 3 gives 5dp =
        // 15 px, so (1080 − 45) / 2 = 517 px.
        image_view.layoutParams.height = (dm.widthPixels - layoutMargin_left_right * 2  - layoutMargin_left_right ) / 2

        // The version query comes from the part of pvs before the first dash, e.g. "2-4" gives
        // v=2.
        var imageUrl = "${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.pvs?.split('-')?.first()}"
        Log.d(TAG, "kkkk" + imageUrl)
        Picasso.get().load(imageUrl).into(view.findViewById<ImageView>(R.id.image))


        // name and price
        view.findViewById<TextView>(R.id.product_item_name).text = product.name
        val priceWithSign = MyKotlinHelper.getProductPriceWithSign(model, product)
        // Shows the price with its sign, then a comma and the product's price slogan.
        view.findViewById<TextView>(R.id.product_item_price).text = priceWithSign + ", " + product.priceSlogan

        // check coupons
        if (MyKotlinHelper.haveCoupons(model, product)) {
            view.findViewById<ImageView>(R.id.product_coupon).visibility = View.VISIBLE
        }
        else {
            view.findViewById<ImageView>(R.id.product_coupon).visibility = View.GONE
        }

        // Deliver mode
        if (MyKotlinHelper.getProductDeliverMode(model, product) == "front") {
            (view.findViewById<ImageView>(R.id.product_deliver_icon)).setImageDrawable(context.resources.getDrawable(R.drawable.rocket))
        }
        else {
            (view.findViewById<ImageView>(R.id.product_deliver_icon)).setImageDrawable(null)
        }

        // Rating
        val ratingBar = view.findViewById<MaterialRatingBar>(R.id.rating)
        // score must not be null; !! throws otherwise.
        ratingBar.rating = product.score!!

        // The listener captures this product, so a recycled view opens the product it was last
        // bound to.
        view.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ShowProduct::class.java)
                intent.putExtra("productId", product.id)
                context.startActivity(intent)
            }
        })
    }

}
