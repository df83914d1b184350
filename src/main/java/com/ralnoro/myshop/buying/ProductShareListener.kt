/*
 * Function object that shows the product-link dialog built from string resources, with 0 passed as
 * its image, and then re-enables the product_coupon view.
 */
package com.ralnoro.myshop.buying

import android.widget.ImageView
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R

class ProductShareListener(private val activity: ShowProduct) : () -> Unit {

    override fun invoke() {
        val titlef = activity.resources.getString(R.string.product_link_title)
        val messagef = activity.resources.getString(R.string.product_link_message)
        val showDialog = ShowDialog.newInstance(titlef, messagef, 0)
        showDialog.show(activity.supportFragmentManager, "productlinkok")
        // ProductCouponClickListener disables this same view on click, and this is one place that
        // turns it back on.
        val productCouponBut = activity.findViewById<ImageView>(R.id.product_coupon)
        productCouponBut.isEnabled = true
    }
}
