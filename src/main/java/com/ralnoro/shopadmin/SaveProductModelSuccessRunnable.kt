/*
 * Applies a successful save on the UI thread. The returned product replaces the owner's product
 * and is republished. pm becomes the model whose id equals rd.myId, or null if none matches. The
 * photo controls are then revealed. For shops with export set to true, country prices are shown
 * once pm has been found.
 */
package com.ralnoro.shopadmin

import android.widget.Toast
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.ralnoro.basis.ReplyData
import com.ralnoro.myshop.R

class SaveProductModelSuccessRunnable(val owner: NewOrEditModel, val rd: ReplyData?): Runnable {
    override fun run() {
        owner.product = rd!!.product!!
        owner.model.putProduct(owner.product!!)
        owner.pm = owner.product!!.models!!.find {
            it.id == rd.myId
        }

        owner.findViewById<ImageView>(R.id.edit_model_image).visibility = View.VISIBLE
        owner.findViewById<TextView>(R.id.tap_instruction).visibility = View.VISIBLE

        // A visible remove button means the model already existed, so only a success toast is
        // shown. Otherwise the button is revealed, the user is asked to add a picture, and the
        // scroll view returns to the top.
        if (owner.findViewById<TextView>(R.id.edit_model_remove).visibility == View.VISIBLE) {
            Toast.makeText(owner, owner.resources.getString(R.string.save_succeed), Toast.LENGTH_LONG).show()
        } else {
            owner.findViewById<TextView>(R.id.edit_model_remove).visibility = View.VISIBLE
            Toast.makeText(owner, owner.resources.getString(R.string.upload_model_picture), Toast.LENGTH_LONG).show()
            owner.findViewById<ScrollView>(R.id.edit_model_scroll).smoothScrollTo(0, 0)
        }

        if (owner.model.loadShop().value!!.export == true && owner.pm != null) {
            owner.showCountryPrices()
        }
    }
}
