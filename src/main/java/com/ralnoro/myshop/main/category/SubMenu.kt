/*
 * Binds one cell of the sub-category grid in Category. It shows the sub-category name and a CDN
 * image named after its id. A click opens SearchProduct with the whole CatSub passed in the
 * intent. Category computes the size values given to the constructor from the screen width.
 */
package com.ralnoro.myshop.main.category

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.domain.CatSub
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * Category passes myWidth as one third of seven ninths of the display width, and myHeight as that
 * value plus 30.
 */
class SubMenu(val catSub: CatSub, val myWidth: Int, val myHeight: Int): Item<ViewHolder>(){
    private val TAG: String = "SubMenu"
    val model = AppController.getInstance().model

    override fun getLayout(): Int {
        return R.layout.category_sub_menu
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        var context = viewHolder.itemView.context
        viewHolder.itemView.layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        viewHolder.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        // 文字。
        val name: TextView = viewHolder.itemView.findViewById<TextView>(R.id.intro)
        name.setText(catSub.name)
        // 图片。
        var picUrl: String = GV.cdn_url + GV.categories_path + "/cat_sub_" + catSub.id.toString() + ".png"
        // For a sub-category id 12, the URL ends in "/cat_sub_12.png". The placeholder shows until
        // that image loads.
        var creator: RequestCreator = Picasso.get().load(picUrl).placeholder(R.drawable.cat_sub_default)
        creator.into(viewHolder.itemView.findViewById<ImageView>(R.id.image))
        // 点击事件。
        viewHolder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // SearchProduct gets the CatSub under the key "catSub". putExtra can only carry it
                // this way if CatSub is Parcelable or Serializable.
                var childIntent = Intent(context, SearchProduct::class.java)
                // 商品子类目的检索。
                childIntent.putExtra("catSub", catSub)
                context.startActivity(childIntent)
            }
        })
    }
}
