/*
 * Starts replacing one product photo from the gallery when the product's owner or an admin taps
 * it. A busy flag on the activity rejects taps while a pick is under way. The tapped photo slot is
 * stored on the activity before the picker opens.
 */
package com.ralnoro.myshop.buying

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ShopUser

class ProductPhotoClickListener(private val photoIndex: Int,
                                private val activity: ShowProduct,
                                private val product: Product,
                                private val shopUser: ShopUser?): View.OnClickListener {

    override fun onClick(v: View?) {
        // only the product owner or an admin may change the photo
        if (product.userId != shopUser?.user?.id
                && shopUser?.rights?.contains("admin") != true) {
            return
        }

        if (activity.doing) {
            // A tap while doing is set only shows a toast, so a second picker never opens.
            Toast.makeText(activity, activity.resources.getString(R.string.doing), Toast.LENGTH_LONG).show()
            return
        } else {
            // doing and modifyPhotoId are set before launching, so both are already on the
            // activity when the result returns with REQUEST_PRODUCT_PHOTO.
            activity.doing = true
            activity.modifyPhotoId = photoIndex
            Log.d(activity.TAG, "product photo clicked")
            val intent = Intent(Intent.ACTION_PICK)
            intent.setType("image/*")
            activity.startActivityForResult(intent, REQUEST_PRODUCT_PHOTO)
        }
    }
}
