/*
 * Shows one review as a Groupie row built from an OrderItem: the reviewer's round avatar, their
 * name and their first comment. The avatar URL is built from GV's CDN and user paths plus the user
 * id and userVersion, and Picasso loads the image.
 */
package com.ralnoro.myshop.buying

import android.view.ViewGroup
import android.widget.TextView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class ReviewLine(val item: OrderItem) : Item<ViewHolder>() {

    private val TAG = "ReviewLine"
    val model = AppController.instance.model

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val rootView = viewHolder.itemView
        val context = viewHolder.itemView.context

        // Makes the row span the list's width and fit its content.
        rootView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        rootView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // find head picture
        val imgURL = GV.cdn_url + GV.users_path + "/head-${item.userId}.png?v=${item.userVersion}"

        // The URL is cdn_url + users_path + "/head-<userId>.png?v=<userVersion>". For user 42 at
        // version 3 it ends in "/head-42.png?v=3". A new version changes the URL, and Picasso
        // caches by URL, so the new image is fetched.
        val userIcon = rootView.findViewById<CircleImageView>(R.id.user_photo)
        Picasso.get()
                .load(imgURL)
                .into(userIcon)

        // name
        val userName = rootView.findViewById<TextView>(R.id.user_name)
        userName.text = item.shopUserName

        // review
        val tComment = rootView.findViewById<TextView>(R.id.comment)
        // A null comment becomes empty text, which also clears text left on a recycled row.
        tComment.text = item.firstComment ?: ""
    }

    override fun getLayout(): Int {
        return R.layout.buying_review_line
    }

}
