/*
 * Stateless singleton View.OnClickListener whose onClick ignores the view and does nothing.
 */
package com.ralnoro.myshop.buying

import android.view.View

object ChatButtonClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
