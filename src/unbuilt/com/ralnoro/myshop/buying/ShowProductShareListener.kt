/*
 * Click listener that requests a share link through ShowProduct.getDynamicLink for the product,
 * passing the activity's share button, an empty coupon code and value, and a ShareCallback built
 * around this listener.
 */
package com.ralnoro.myshop.buying

import android.view.View
import android.widget.ImageView
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product

internal class ShowProductShareListener(
    private val showProduct: ShowProduct,
    private val product: Product?
) : View.OnClickListener {

    override fun onClick(view: View?) {

        val shareCallback = ShareCallback(this)

        val v = showProduct.findViewById<ImageView>(
            R.id.product_share
        )

        showProduct.getDynamicLink(
            v,
            product!!,
            "",
            "",
            shareCallback
        )
    }

}
