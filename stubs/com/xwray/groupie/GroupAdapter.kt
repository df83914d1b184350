// Stand-in for groupie (com.xwray.groupie), which no registry here serves: a RecyclerView adapter
// over a list of Items. Each row's view type is its item's layout; the adapter inflates that layout
// and has the item bind it.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>() {

    private val items = ArrayList<Item<VH>>()

    fun add(item: Item<VH>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun add(position: Int, item: Item<VH>) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    fun removeGroup(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun removeAll(groups: Collection<Item<VH>>) {
        for (group in groups) {
            val position = items.indexOf(group)
            if (position >= 0) {
                removeGroup(position)
            }
        }
    }

    fun clear() {
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = items.first { it.getLayout() == viewType }
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return item.createViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        items[position].bind(holder, position)
    }
}
