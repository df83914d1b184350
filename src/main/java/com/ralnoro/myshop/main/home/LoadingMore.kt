/*
 * Sizes its root view to the given cellWidth and cellHeight, in pixels, on every bind, logs the
 * size, and sets a click listener with an empty body.
 */
package com.ralnoro.myshop.main.home

import android.util.Log
import com.ralnoro.myshop.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class LoadingMore(val cellWidth: Int,
                  val cellHeight: Int) : Item<ViewHolder>() {

    private val TAG = "LoadingMore"

    override fun getLayout(): Int {
        return R.layout.main_home_loading_more
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        view.layoutParams.width = cellWidth
        view.layoutParams.height = cellHeight

        Log.d(TAG, "${view.layoutParams.width} - ${view.layoutParams.height}")

        viewHolder.itemView.setOnClickListener {

        }

    }

}
