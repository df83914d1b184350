/*
 * Shows one stop of a delivery's tracking as a Groupie row: the site's name, its date as
 * year-month-day, its status name, and a bus icon whose colour depends on the status.
 * DeliverySiteList.showDelivery builds one of these per site. The row's button opens
 * DeliverySiteEdit with both this site and its delivery as extras.
 */
package com.ralnoro.shopadmin

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Delivery
import com.ralnoro.myshop.domain.DeliverySite
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat

// 快递物流信息中的一个站点
class DeliverySiteLine(val site: DeliverySite,val delivery: Delivery): Item<ViewHolder>() {

    private val TAG = "DeliverySiteLine"
    val model: MainViewModel = AppController.instance.model

    /**
     * The layout that bind looks up its views in by id.
     */
    override fun getLayout(): Int {
        return R.layout.shopadmin_delivery_site_line
    }

    @SuppressLint("SimpleDateFormat")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val ll = viewHolder.itemView
        val ctx = viewHolder.itemView.context

        val button = ll.findViewById<ImageView>(R.id.site_button)
        // Made visible on every bind, so each row shows its edit button whatever visibility the
        // layout starts with.
        button.visibility = View.VISIBLE
        ll.findViewById<ImageView>(R.id.site_button)
            .setOnClickListener {
                // 编辑物流信息
                val i = Intent(ctx,DeliverySiteEdit::class.java).putExtra("site",site).putExtra("delivery",delivery)
                // Both extras are sent, unlike the new-site button in DeliverySiteList, which
                // sends only the delivery.
                ctx.startActivity(i)
            }

        // The row takes the full parent width and is as tall as its content.
        ll.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        ll.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        ll.findViewById<TextView>(R.id.site_name).text = site.name
        // Only the day is shown; any time of day in the site's date is dropped.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        ll.findViewById<TextView>(R.id.site_time).text = dateFormat.format(site.date)
        ll.findViewById<TextView>(R.id.site_status).text = site.status!!.name
        // Only the estimate status gets the grey icon; every other status gets the green one.
        if(site.status == DeliverySite.Status.estimate){
            ll.findViewById<CircleImageView>(R.id.site_image).setImageResource(R.drawable.delivery_bus_grey)
        }else{
            ll.findViewById<CircleImageView>(R.id.site_image).setImageResource(R.drawable.delivery_bus_green)
        }
    }
}
