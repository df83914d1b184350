// Stand-in for groupie (com.xwray.groupie), which no registry here serves: one row of a
// GroupAdapter. Its layout is inflated by the adapter (the layout id is also the row's view type)
// and bind fills the inflated view.
package com.xwray.groupie

import android.view.View

abstract class Item<VH : ViewHolder> {

    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    @Suppress("UNCHECKED_CAST")
    fun createViewHolder(itemView: View): VH = ViewHolder(itemView) as VH
}
