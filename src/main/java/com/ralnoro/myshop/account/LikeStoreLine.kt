/*
 * Binds one liked shop into a list row showing its owner's head image, its name, and its sold and
 * like counts. Tapping the row opens ShowShop with the shop's id.
 */
package com.ralnoro.myshop.account

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.domain.ShopLike
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class LikeStoreLine(val like: ShopLike) : Item<ViewHolder>() {
    private val TAG = "LikeStoreLine"
    val model = AppController.getInstance().model
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        // A like without a shop throws here when the row is bound.
        val shop = like.shop!!
        itemView.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        // The image is keyed by the shop's userId, not its id, and versioned by shop.version. For
        // example, userId 7 with version 3 gives .../head-7.png?v=3.
        val url = GV.cdn_url +  GV.users_path + "/head-" + shop.userId + ".png" + "?v=" + shop.version
        Log.d(TAG, url)
        Picasso.get().load(url).placeholder(R.drawable.user_photo_default).into(itemView.findViewById<ImageView>(R.id.user_photo))
        itemView.findViewById<TextView>(R.id.user_name).text = shop.name
        // The text is the sold label, the sold count, the like label and the like count, each
        // separated by a space.
        itemView.findViewById<TextView>(R.id.quantity_of_sold_and_like).text = "${context.resources.getString(R.string.sold)} ${shop.numOfSolds} ${context.resources.getString(R.string.like)} ${shop.numOfLikes}"
        itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, ShowShop::class.java)
                intent.putExtra("shopId", shop.id)
                context.startActivity(intent)
            }
        })
    }

    override fun getLayout(): Int {
        return R.layout.account_like_store_line
    }
}
