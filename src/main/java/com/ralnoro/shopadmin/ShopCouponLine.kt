/*
 * Binds one Coupon into a list row: it fills the text fields, formats money amounts with
 * MyHelper.getExportMoney and the country read from the shared model, and attaches two clipboard
 * actions plus an edit button. Binding requires the model's country to be loaded and the coupon's
 * value and priceMin to be non-null, since each is force-unwrapped.
 */
package com.ralnoro.shopadmin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.MyHelper
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Coupon
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ShopCouponLine(val coupon: Coupon) : Item<ViewHolder>() {
    private val TAG : String = "ShopCouponLine"
    val model : MainViewModel
    init{
        model = AppController.getInstance().model
    }

    override fun getLayout() = R.layout.shopadmin_shop_coupon_line

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        val context = view.context

        // Forces the row to fill the list width and wrap its content height, whatever params the
        // inflated layout had.
        view.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        view.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

        // Throws if the country has not been loaded before rows are bound.
        val country = model.loadCountry().value!!

        view.findViewById<TextView>(R.id.coupon_name).text = coupon.name
        view.findViewById<TextView>(R.id.coupon_date_range).text = coupon.dateStart+" - "+coupon.dateEnd
        view.findViewById<TextView>(R.id.coupon_memo).text = "Memo: "+coupon.memo
        // Every occurrence of the words all, left and used in the resource template is replaced,
        // and null counts show as 0; for example, all 10, left null and used 3 become 10, 0 and 3.
        var text = context.getResources().getString(R.string.coupon_quantity_status)
        text = text.replace("all", (coupon.quantityAll ?: 0).toString())
        text = text.replace("left", (coupon.quantityLeft ?: 0).toString())
        text = text.replace("used", (coupon.quantityUsed ?: 0).toString())
        view.findViewById<TextView>(R.id.coupon_quantity_status).text = text
        view.findViewById<TextView>(R.id.coupon_tag).text = "Tag: "+coupon.tag
        // The coupon value has a space before the currency sign, while the minimum price below has
        // none.
        var text2 = MyHelper.getExportMoney(coupon.value!!, country).toString()+" "+country.currencySign
        view.findViewById<TextView>(R.id.coupon_value).text = text2
        var text3 = context.getResources().getString(R.string.coupon_price_min)+" "+MyHelper.getExportMoney(coupon.priceMin!!, country)+country.currencySign
        view.findViewById<TextView>(R.id.coupon_price_min).text = text3
        view.findViewById<TextView>(R.id.coupon_pick_code).text = "code: "+coupon.pickCode
        // Tapping the code copies the bare pickCode.
        view.findViewById<TextView>(R.id.coupon_pick_code).setOnClickListener(View.OnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", coupon.pickCode)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getResources().getString(R.string.copied), Toast.LENGTH_LONG).show()
        })
        // The copy button copies share text instead: the invite_coupon_send string with xxxxx
        // replaced by pickCode between fixed markers, so pickCode A1 gives ZAB@A1@BAZ.
        view.findViewById<TextView>(R.id.coupon_pick_code_copy).setOnClickListener(View.OnClickListener {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val code = "ZAB@"+coupon.pickCode+"@BAZ"
            val clip = ClipData.newPlainText(
                "",
                context.getResources().getString(R.string.invite_coupon_send)
                    .replace("xxxxx", code))
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getResources().getString(R.string.copied), Toast.LENGTH_LONG).show()
        })
        // Visibility is set on both branches because ViewHolders are recycled, and a row that hid
        // the button for an earlier coupon must show it again.
        if(coupon.shopId == null){
            view.findViewById<ImageView>(R.id.coupon_update).visibility = View.GONE
        }else{
            view.findViewById<ImageView>(R.id.coupon_update).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.coupon_update).setOnClickListener(View.OnClickListener {
                val intent = Intent(context, NewOrEditCoupon::class.java)
                // Passes the whole coupon to NewOrEditCoupon as an extra, which depends on Coupon
                // matching a Parcelable or Serializable putExtra overload.
                intent.putExtra("coupon", coupon)
                context.startActivity(intent)
            })
        }
    }
}
