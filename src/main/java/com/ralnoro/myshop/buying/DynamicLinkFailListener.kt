/*
 * When building the share link fails, shows the fail dialog and re-enables the given button on the
 * UI thread.
 */
package com.ralnoro.myshop.buying

import android.widget.ImageView
import com.google.android.gms.tasks.OnFailureListener
import com.ralnoro.basis.showFailDialog

class DynamicLinkFailListener(private val activity:ShowProduct,
                              private val button: ImageView
): OnFailureListener {
    override fun onFailure(e: Exception) {
        showFailDialog(activity)
        activity.runOnUiThread {
            button.isEnabled=true
        }
    }
}
