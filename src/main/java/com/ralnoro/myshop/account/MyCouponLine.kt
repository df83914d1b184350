/*
 * Renders one coupon as a Groupie list row. It shows the shop owner's photo, the coupon name, the
 * shop name and a label for the coupon's time window, worked out from the start and end dates. It
 * also shows the coupon value and minimum price, formatted for the model's current country.
 * Tapping the photo opens ShowShop for the coupon's shop. Only unused coupons get an active
 * button, which starts SearchProduct with a keyword built from the coupon id.
 */
package com.ralnoro.myshop.account

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.domain.Coupon
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.text.SimpleDateFormat
import java.util.Date

class MyCouponLine(val coupon: Coupon): Item<ViewHolder>() {

    private val TAG = "ShopProductItem"
    val model = AppController.instance.model

    override fun getLayout(): Int {
        return R.layout.account_mycoupon_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val couponItem = viewHolder.itemView

        val context = couponItem.context
        couponItem.layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT
        couponItem.layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT


        // The owner's version number is added as a query, so a changed version gives a new URL.
        val photoUrl = GV.cdn_url + GV.users_path + "/head-${coupon.shopOwnerId}.png?v=${coupon.shopOwnerVersion}"
        Picasso.get().load(photoUrl)
            .placeholder(R.drawable.user_photo_default)
            .into(couponItem.findViewById<ImageView>(R.id.coupon_shop_photo))


        val couponName = coupon.name
        couponItem.findViewById<TextView>(R.id.coupon_name).text = couponName


        // A coupon without a shop name is labelled with the app's own name.
        val shopName = coupon.shopName ?: context.resources.getString(R.string.app_name)
        couponItem.findViewById<TextView>(R.id.coupon_shop).text = shopName


        // Both dates are parsed with day precision in the device's default time zone, so each
        // stands for midnight of its day.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val dateStart = sdf.parse(coupon.dateStart)
        val dateEnd = sdf.parse(coupon.dateEnd)
        val now = Date()
        // The end date is exclusive. With a start of yesterday and an end of tomorrow, the label
        // shows the time left until the end. With a start of tomorrow, it shows the time until the
        // start. Once now has reached the end, it reads "just expired".
        val timeLine = if (dateStart <= now && now < dateEnd) {
            "${MyHelper.getTimeLeft(now, dateEnd)} left"
        } else if (dateStart > now) {
            "start after ${MyHelper.getTimeLeft(now, dateStart)}"
        } else {
            "just expired"
        }
        couponItem.findViewById<TextView>(R.id.coupon_time).text = timeLine


        //Model Info
        val currentCountry = model.loadCountry().value
        // The coupon value, the minimum price and the country must be non-null, because !! throws
        // while binding otherwise.
        val couponValue = MyHelper.getExportMoney(coupon.value!!, currentCountry).toString() + " " + currentCountry!!.currencySign
        couponItem.findViewById<TextView>(R.id.coupon_value).text = couponValue

        val price_min = MyHelper.getExportMoney(coupon.priceMin!!, currentCountry)
        // The minimum price follows the label string and, unlike the value, has no currency sign.
        couponItem.findViewById<TextView>(R.id.coupon_limit).text = "${context.resources.getString(R.string.coupon_price_min)} $price_min"


        couponItem.findViewById<ImageView>(R.id.coupon_shop_photo).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val showShop = Intent(context, ShowShop::class.java)
                    // ShowShop receives the coupon's shop id under the "shopId" extra.
                    showShop.putExtra("shopId", coupon.shopId)
                    context.startActivity(showShop)
                }
            }
        )


        // Only unused coupons get a working button in the red style. Other statuses get the grey
        // style and no click handler. Both are set each bind, as the row view may be recycled.
        if (coupon.status == Coupon.Status.unused) {
            couponItem.findViewById<TextView>(R.id.coupon_use_it).background = context.resources.getDrawable(R.drawable.red_bg_round_corner)
            couponItem.findViewById<TextView>(R.id.coupon_use_it).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(context, SearchProduct::class.java)
                        // The search keyword is "coupon@" followed by the coupon id. For example,
                        // id 42 gives "coupon@42".
                        intent.putExtra("keyword", "coupon@${coupon.id}")
                        context.startActivity(intent)
                    }
                }
            )
        } else {
            couponItem.findViewById<TextView>(R.id.coupon_use_it).setOnClickListener(null)
            couponItem.findViewById<TextView>(R.id.coupon_use_it).background = context.resources.getDrawable(R.drawable.grey_bg_round_corner)
            couponItem.findViewById<TextView>(R.id.coupon_use_it).setTextColor(context.resources.getColor(R.color.colorWhite))
        }

    }
}
