/*
 * Click listener for removing a product from a ShowProduct screen: it shows a ShowDialog with the
 * warning title and text and a cancel option, and only onConfirm calls showProduct.removeProduct
 * with the product's id.
 */
package com.ralnoro.myshop.buying

import android.view.View
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product

internal class ShowProductRemoveListener(
    private val showProduct: ShowProduct,
    private val product: Product
) : View.OnClickListener {

    override fun onClick(view: View?) {

        val showDialog = ShowDialog.newInstance(
            showProduct.resources.getString(R.string.warn_title),
            showProduct.resources.getString(R.string.warn_explain),
            0
        ).apply {
            showCancel = true
            callback =
                object :
                    ShowDialog.ShowDialogCallback {
                    override fun onConfirm() {
                        showProduct.removeProduct(
                            product.id!!
                        )
                    }

                    // Declining runs no code here, so nothing is removed.
                    override fun onCancel() {
                    }
                }
        }

        showDialog.show(
            showProduct.supportFragmentManager,
            "dialog"
        )
    }
}
