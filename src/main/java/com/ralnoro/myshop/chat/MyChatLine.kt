/*
 * Renders one outgoing chat row in a Groupie list, with the sender's avatar and the message text.
 * A tap anywhere on the row first checks for a product inquiry: when the text has both marker
 * phrases and a valid numeric id, it opens ShowProduct for that id; any other message hides the
 * keyboard through the hosting Chat activity. In both cases the text is then copied to the
 * clipboard and a toast is shown.
 */
package com.ralnoro.myshop.chat

import android.app.ActionBar
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.ShopChat
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class MyChatLine(val chat: ShopChat) : Item<ViewHolder>() {
    val model = AppController.getInstance().model
    private val TAG = "MyChatLine"
    override fun bind(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val width = ActionBar.LayoutParams.MATCH_PARENT
        val height = ActionBar.LayoutParams.WRAP_CONTENT
        viewHolder.itemView.layoutParams.width=width
        viewHolder.itemView.layoutParams.height=height
        val view=viewHolder.itemView
        val avatar_url =
            GV.cdn_url + GV.users_path + "/head-" + chat.fromUserId + ".png?v=" + chat.fromUserVersion
        Picasso
            .get()
            .load(avatar_url!!)
            .placeholder(R.drawable.user_photo_default)
            .into(view.findViewById<CircleImageView>(R.id.my_photo))
        view.findViewById<TextView>(R.id.my_message).text=chat.message
        // The listener covers the whole row, not just the message view.
        view.setOnClickListener{
            val message=chat.message
            // A product inquiry message carries the product id between '#' marks
            if(message!=null&&message.contains("hi, about")&&message.contains("id is")) {
                // Example: "hi, about #17# id is" splits into ["hi, about ", "17", " id is"], so
                // sid is "17"; any other number of '#' marks gives a size other than 3 and nothing
                // opens.
                val s =  message.split("#")
                if(s.size==3){
                    val sid = s[1]
                    Log.d(TAG,"productId is $sid")
                    // A non-numeric middle part such as "abc" is skipped instead of throwing.
                    if(sid.toIntOrNull()!=null){
                        val intent=Intent(context,ShowProduct::class.java)
                        intent.putExtra("productId",sid.toInt())
                        context.startActivity(intent)
                    }
                }

            }else{
                // Only messages failing the phrase check reach this cast, which needs Chat as the
                // host.
                val activity=context as Chat
                activity.hideKeyboard()
            }
            // Copying happens after either branch, so inquiry messages are copied too.
            val clipboard: ClipboardManager = context.getSystemService(
                Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Label", message?:"")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context,context.resources.getString(R.string.copied), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This layout must contain my_photo and my_message.
     */
    override fun getLayout(): Int {
        return R.layout.chat_my_line
    }
}
