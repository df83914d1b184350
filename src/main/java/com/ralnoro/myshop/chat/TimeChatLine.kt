/*
 * Shows a timestamp divider row in the chat list, formatting the given Date into the layout's time
 * view. bind sizes the row like the other chat lines and writes the text; getLayout names the
 * layout holding that view.
 */
package com.ralnoro.myshop.chat

import android.app.ActionBar
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.myshop.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.text.SimpleDateFormat
import java.util.Date

class TimeChatLine(val time: Date) : Item<ViewHolder>() {
    val model = AppController.getInstance().model
    private val TAG = "TimeChatLine"
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val width = ActionBar.LayoutParams.MATCH_PARENT
        val height = ActionBar.LayoutParams.WRAP_CONTENT
        viewHolder.itemView.layoutParams.width=width
        viewHolder.itemView.layoutParams.height=height
        val view=viewHolder.itemView
        // The pattern gives 24-hour time with zero-padded fields, in the device's default time
        // zone.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        view.findViewById<TextView>(R.id.time).text=simpleDateFormat.format(time)

    }

    override fun getLayout(): Int {
        return R.layout.chat_time_line
    }
}
