/*
 * Renders one delivery as a Groupie row showing its number, date, status name and a bus icon
 * colored by status. bind fills the row from the delivery held by the item and stretches the row
 * to full width. It also wires the sites button to open DeliverySiteList with this delivery as an
 * extra.
 */
package com.ralnoro.shopadmin

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView

import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Delivery
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import de.hdodenhof.circleimageview.CircleImageView

class DeliveryLine(val delivery: Delivery) : Item<ViewHolder>() {
    private val TAG = "DeliveryLine"
    val model: MainViewModel = AppController.getInstance().model

    override fun bind(viewHolder: ViewHolder, position:Int) {

        val it = viewHolder.itemView
        val context = it.context

        // Visibility is set on every bind, so a reused row view shows the button whatever state it
        // had before.
        it.findViewById<ImageView>(R.id.delivery_sites_button).visibility = View.VISIBLE

        it.findViewById<ImageView>(R.id.delivery_sites_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, DeliverySiteList::class.java)
                // Delivery is Parcelable, so it goes as a Parcelable extra.
                intent.putExtra("delivery", delivery)
                context.startActivity(intent)
            }
        })

        //设置fullwidth, wrap height
        it.layoutParams.width = TableRow.LayoutParams.MATCH_PARENT
        it.layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT

        //设置内容
        it.findViewById<TextView>(R.id.delivery_number).text = delivery.number
        it.findViewById<TextView>(R.id.delivery_time).text = delivery.date
        // status is asserted non-null here, and its enum name is shown as the status text.
        it.findViewById<TextView>(R.id.delivery_status).text = delivery.status!!.name

        // pack gives the red icon and deliver gives the green one. Any other status falls back to
        // the grey icon.
        if (delivery.status == Delivery.Status.pack) {
            it.findViewById<CircleImageView>(R.id.delivery_image).setImageDrawable(context.resources.getDrawable(R.drawable.delivery_bus_red))
        }else if (delivery.status ==Delivery.Status.deliver){
            it.findViewById<CircleImageView>(R.id.delivery_image).setImageDrawable(context.resources.getDrawable(R.drawable.delivery_bus_green))
        }else{
            it.findViewById<CircleImageView>(R.id.delivery_image).setImageDrawable(context.resources.getDrawable(R.drawable.delivery_bus_grey))
        }

    }

    /**
     * Groupie inflates this layout for the row, and bind then fills it.
     */
    override fun getLayout(): Int {
        return R.layout.shopadmin_delivery_line
    }
}
