/*
 * Each time the product array changes, this observer picks the product whose id equals
 * showProduct.productId and stores it on showProduct. It then fills the info, share and review
 * sections from that product and observes the shop user.
 */
package com.ralnoro.myshop.buying

import androidx.lifecycle.Observer
import com.ralnoro.myshop.domain.Product

class ProductsObserver(private val showProduct: ShowProduct): Observer<Array<Product>> {
    override fun onChanged(t: Array<Product>?) {
        // A null array throws here. If no id matches, product becomes null and nothing else is
        // done.
        showProduct.product = t!!.find { it.id == showProduct.productId }
        if (showProduct.product == null) {
            return
        }
        showProduct.setupProductInfo(showProduct.product!!)
        showProduct.setupProductShare(showProduct.product!!)
        showProduct.setupReviews(showProduct.product!!)
        showProduct.model.loadShopUser().observe (showProduct, ShopUserObserver(this))
    }
}
