// Stand-in for groupie (com.xwray.groupie), which no registry here serves: the holder GroupAdapter
// makes for the view it inflated from an Item's layout.
package com.xwray.groupie

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
