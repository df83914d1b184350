/*
 * Renders one incoming chat row in a Groupie list: bind sizes the row, loads the sender's avatar
 * from the CDN with Picasso and shows the message text. Tapping the message hides the keyboard
 * through the hosting Chat activity, copies the text to the clipboard and shows a toast. Tapping
 * the avatar copies the other user's mobile number, but only when that user is known. getLayout
 * supplies the row layout whose view ids bind looks up.
 */
package com.ralnoro.myshop.chat

import android.app.ActionBar
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.ShopChat
import com.ralnoro.myshop.domain.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

/**
 * chat supplies the message and the sender's id and version; he is the other party and may be
 * null.
 */
class HisChatLine(val chat: ShopChat, val he:User?) : Item<ViewHolder>() {
    val model = AppController.getInstance().model
    private val TAG = "HisChatLine"

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val width = ActionBar.LayoutParams.MATCH_PARENT
        val height = ActionBar.LayoutParams.WRAP_CONTENT
        // The row fills the parent's width and wraps its height.
        viewHolder.itemView.layoutParams.width=width
        viewHolder.itemView.layoutParams.height=height
        val view=viewHolder.itemView
        // For example, sender id 42 with version 3 gives a path ending "/head-42.png?v=3", so a
        // new version yields a different URL.
        val avatar_url =
            GV.cdn_url + GV.users_path + "/head-" + chat.fromUserId + ".png?v=" + chat.fromUserVersion
        // The default user photo shows until the avatar load completes.
        Picasso
            .get()
            .load(avatar_url!!)
            .placeholder(R.drawable.user_photo_default)
            .into(view.findViewById<CircleImageView>(R.id.his_photo))

        view.findViewById<TextView>(R.id.his_message).text=chat.message
        view.findViewById<TextView>(R.id.his_message).setOnClickListener {

            // The cast requires the row to be hosted by the Chat activity; any other context
            // throws ClassCastException.
            val activity=context as Chat
            activity.hideKeyboard()
            val clipboard: ClipboardManager = context.getSystemService(
                Context.CLIPBOARD_SERVICE) as ClipboardManager

            // A null message is copied as an empty string.
            val clip = ClipData.newPlainText("Label", chat.message?:"")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.resources.getString(R.string.copied), Toast.LENGTH_LONG).show()

        }
        // Tapping the avatar copies the other user's mobile number
        view.findViewById<CircleImageView>(R.id.his_photo).setOnClickListener(View.OnClickListener {
            // With no known user, the tap is ignored and nothing is copied.
            if (he==null) return@OnClickListener

            val clipboard: ClipboardManager = context.getSystemService(
                Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Label", he.mobile)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, he!!.username+" "+ he!!.mobile +" copied", Toast.LENGTH_LONG).show()

        })




    }

    /**
     * This layout must contain his_photo and his_message, or the lookups in bind fail.
     */
    override fun getLayout(): Int {
        return R.layout.chat_his_line
    }
}
