/*
 * Singleton View.OnClickListener with an empty onClick, so clicks on any view it is set on have no
 * effect.
 */
package com.ralnoro.myshop.buying

import android.view.View

object LikeButtonClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
