/*
 * Draws one stop of the delivery timeline from a DeliverySite, the index of the last row, the
 * delivery number and the city. Bind puts the real values in place of the placeholders in the
 * stop's name and formats the date to the day. It shows a grey dot for an estimated stop and a
 * green dot otherwise, and hides the note when it is blank. It whitens the connector above the
 * first row and below the last, so the line starts and ends at those dots.
 */
package com.ralnoro.myshop.buying

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout

import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.DeliverySite
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.buying_delivery_status_line.view.*

import java.text.SimpleDateFormat

class DeliveryStatusLine(
    val item: DeliverySite, val lastPos: Int,
    val deliveryNumber: String, val city: String
) : Item<ViewHolder>() {
    private val TAG = DeliveryStatusLine::class.java.simpleName


    override fun getLayout(): Int {
        return R.layout.buying_delivery_status_line
    }

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val dataItem = viewHolder.itemView

        dataItem.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        dataItem.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        // Replaces every literal "deliveryNumber" first, then every "city". For example, "Arrived
        // in city" with city "Lyon" becomes "Arrived in Lyon". The name and status must not be
        // null.
        dataItem.delivery_name.text = item.name!!
            .replace("deliveryNumber", deliveryNumber).replace("city", city)

        /* show date */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        // Only the day is shown; the time of day from the parsed date is dropped.
        dataItem.delivery_date.text = dateFormat.format(item.date)

        /* delivery site status */
        if (item.status!!.name == DeliverySite.Status.estimate.name) {
            dataItem.delivery_line_dot.setImageDrawable(
                context.resources.getDrawable(R.drawable.dot_grey)
            )
        } else {
            dataItem.delivery_line_dot.setImageDrawable(
                context.resources.getDrawable(R.drawable.dot_green)
            )
        }

        /* show note if any */
        if (item.note.isNullOrBlank()) {
            dataItem.delivery_note.visibility = View.GONE
        } else {
            dataItem.delivery_note.visibility = View.VISIBLE
            dataItem.delivery_note.text = item.note
        }

        // Position 0 is the earliest stop after sorting, so hiding its upper connector makes the
        // timeline begin at this dot.
        if (position == 0) {
            dataItem.delivery_line_above.setBackgroundColor(context.resources.getColor(R.color.colorWhite))
        }

        // Matches lastPos from the caller, so only the final stop loses its lower connector.
        if (position == lastPos) {
            dataItem.delivery_line_below.setBackgroundColor(context.resources.getColor(R.color.colorWhite))
        }
    }
}
