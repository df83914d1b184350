/*
 * Renders the header row of a shop page as a Groupie list item: name, contact id, sold and like
 * counts, the owner's photo and a row of sort-menu entries. bind fills these from the Shop and
 * wires the click handlers. It then observes the shop-user LiveData so setCurrentUserInfo can
 * switch the buttons between logged-out, owner and visitor layouts, and finally sets up the like
 * button and the store menu. The like state is read and toggled through NetCall, with ReplyData
 * parsed by Gson and view changes posted through runOnUiThread. View, context and activity live in
 * lateinit fields set at the start of bind, so every other method must run after bind.
 */
package com.ralnoro.myshop.buying

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.ralnoro.myshop.account.MyOrder
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.domain.ShopLike
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.shopadmin.NewOrEditProduct
import com.ralnoro.shopadmin.SetUserRights
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * currentSort is the raw tag of the active sort entry, matched against each menu child's tag;
 * showShop receives the tag of any tapped entry.
 */
class ShowShopHead(val shop: Shop, val showShop: ShowShop, val currentSort: String
) : Item<ViewHolder>() {
    /**
     * Assigned at the start of bind; reading this or activity or v earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var activity: AppCompatActivity
    val ac = AppController.getInstance()
    private val TAG = "ShowShopHead"
    val session = ac.session
    lateinit var v: View
    val model: MainViewModel = ac.model

    /**
     * Called for each (re)binding, so every listener and the LiveData observer are set again on
     * the current item view.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {
        context = viewHolder.itemView.context
        activity = (context as AppCompatActivity)
        v = viewHolder.itemView
        // Overrides the layout params so the header spans the full list width and wraps its
        // content height.
        v.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        v.findViewById<TextView>(R.id.shop_name).text = shop.name?.toString()
        // The id for contacting shop person to buy
        v.findViewById<TextView>(R.id.show_shop_id).text =
            "shop@" + shop.id?.toString()
        v.findViewById<TextView>(R.id.show_shop_sold_count).text =
            context.getResources().getString(R.string.sold) + " " + shop.numOfSolds?.toString()
        v.findViewById<TextView>(R.id.show_shop_like_count).text =
            context.getResources().getString(R.string.like) + " " + shop.numOfLikes?.toString()
        // The version query makes a new URL when the owner's photo changes, so Picasso's URL-keyed
        // cache does not serve the old image; for example userId 42 and userVersion 3 give
        // ".../head-42.png?v=3".
        val url = GV.cdn_url + GV.users_path + "/head-" +
                shop.userId.toString() + ".png?v=" + shop.userVersion

        // The default user image shows until the download finishes, and stays if it fails.
        val requestCreator = Picasso.get().load(url)
            .placeholder(R.drawable.user_photo_default)

        requestCreator.into(v.findViewById<ImageView>(R.id.shop_photo))

        // can talk to the shop owner to buy
        v.findViewById<TextView>(R.id.show_shop_chat)
            .setOnClickListener {
                // Guests are sent to SMS login instead of the chat, and the click ends there.
                if (!session.isLoggedIn()) {
                    session.loginSms()
                    return@setOnClickListener
                }
                val intent = Intent(context, Chat::class.java)

                // A nullable id goes to the Serializable overload of putExtra.
                intent.putExtra("shopId", shop.id)
                // The chat is addressed to the owner's user id, with the shop name as its topic.
                intent.putExtra("chatToId", shop.userId)
                intent.putExtra("topic", shop.name)

                context.startActivity(intent)
                return@setOnClickListener
            }

        // copy the shop's mobile number to the clipboard
        v.findViewById<TextView>(R.id.show_shop_id)
            .setOnClickListener{
                val clipboard: ClipboardManager = context.getSystemService(
                    Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip holds the shop's mobile number, not the displayed "shop@" text; a null
                // mobile copies an empty string and the toast still shows.
                val clip: ClipData = ClipData.newPlainText("Label",shop.mobile?:"")
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context,context.resources.getString(R.string.copied),
                    Toast.LENGTH_LONG).show()
            }

        // Opens the product editor with no extras; the button is only made visible for the shop's
        // own owner in setCurrentUserInfo.
        v.findViewById<TextView>(R.id.show_shop_new_product)
            .setOnClickListener {
                val intent = Intent(context, NewOrEditProduct::class.java)

                context.startActivity(intent)
            }
        // can see the orders of this shop
        v.findViewById<TextView>(R.id.show_shop_shop_orders)
            .setOnClickListener {
                // The two extras tell MyOrder which order list to open for this shop.
                val intent = Intent(context, MyOrder::class.java)
                intent.putExtra("menu", "deliver")
                intent.putExtra("orderType", "shop")

                context.startActivity(intent)
            }

        // if user has rights then can set the rights for another
        val shopUserNow = model.loadShopUser().value
        val hasRights = shopUserNow?.rights?.contains("admin") ?: false
        // Only the logged-out branch of setCurrentUserInfo hides this button again; the owner and
        // visitor branches leave it as set here.
        if (hasRights) {
            v.findViewById<TextView>(R.id.show_shop_shop_rights).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_shop_rights)
                .setOnClickListener {
                    val intent = Intent(context, SetUserRights::class.java)
                    // A null shop id is sent as 0.
                    intent.putExtra("shopId", shop.id ?: 0)

                    context.startActivity(intent)
                }
        } else
            v.findViewById<TextView>(R.id.show_shop_shop_rights).visibility = View.GONE

        // different appearance for user, updated whenever the live data changes
        val liveDataCS = model.loadShopUser()
        // LiveData hands an active observer the current value and then each change. The observer
        // is dropped when the activity is destroyed, or replaced when a header is bound again.
        liveDataCS.removeObservers(activity)
        liveDataCS.observe(activity, Observer { shopUser -> setCurrentUserInfo(shopUser) })

        // Both calls read v, so they must stay after v is assigned above.
        setupLikeButtonAction()
        setupStoreMenu()
    }

    /**
     * Every child of store_menu must be a TextView with a tag, or the cast throws. The lowercased
     * tag names the string resource for its label, while the raw tag is compared with currentSort.
     * For example, tag "Price" with currentSort "Price" shows the string named "price" in bold and
     * underlined.
     */
    fun setupStoreMenu() {
        val storeMenu = v.findViewById<LinearLayout>(R.id.store_menu)
        for (view in storeMenu.children) {
            val textView = view as TextView
            val tag = textView.tag.toString().toLowerCase()
            val s = activity.getStringByName(tag)
            if (textView.tag.toString() == currentSort)
                textView.text =
                    Html.fromHtml("<u>" + "<b>" + s + "</b>" + "</u>")
            else
                textView.text = s
            // The raw tag, not the lowercased one, is passed on to ShowShop.
            view.setOnClickListener {
                showShop.menuTouched(it.tag.toString())
            }

        }
    }

    /**
     * Called with the LiveData's current value and on each change; the three branches are logged
     * out (null), owner of this shop, and any other user.
     */
    fun setCurrentUserInfo(shopUser: ShopUser?) {
        // Logged-out users get the grey like look and return early, so no like request is sent for
        // them.
        if (shopUser == null) {
            // default grey like
            v.findViewById<TextView>(R.id.show_shop_chat).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_like).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_new_product).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_shop_orders).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_bought_before).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_shop_rights).visibility = View.GONE

            v.findViewById<TextView>(R.id.show_shop_like).setBackgroundDrawable(context.getResources().
            getDrawable(R.drawable.white_bg_red_round_corner));
            v.findViewById<TextView>(R.id.show_shop_like).setTextColor(context.getResources().
            getColor(R.color.colorGreyDark))

            return
        } else if (shopUser.shop?.id == this.shop.id) {
            // shop obj is current user shop
            v.findViewById<TextView>(R.id.show_shop_chat).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_like).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_new_product).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_shop_orders).visibility = View.VISIBLE

        } else {

            // display the chat and like buttons
            v.findViewById<TextView>(R.id.show_shop_chat).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_like).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_new_product).visibility = View.GONE
            v.findViewById<TextView>(R.id.show_shop_shop_orders).visibility = View.GONE

            // display when user has bought before
            v.findViewById<TextView>(R.id.show_shop_bought_before).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.show_shop_bought_before).text =
                    "" // init before call sth
        }
        // Whatever the branches above set, the bought-before label ends up hidden for any non-null
        // user.
        v.findViewById<TextView>(R.id.show_shop_bought_before).visibility = View.GONE


        // get shop like by shop id and current user
        NetCall.getInstance().getShopLike(shop.id.toString(), object : Callback {
            // On a network failure the like button keeps whatever look it already had.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getShopLike failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                // With a null body, Gson returns null for rd, so neither status branch matches and
                // nothing changes.
                val jstr = response?.body()?.string()
                val gson = Gson()
                val rd: ReplyData?
                try {
                    // The date pattern only matters for date fields inside ReplyData.
                    rd = gson.newBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm")
                        .create()
                        .fromJson<ReplyData>(jstr, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, jstr)
                    Log.e(TAG, "getShopLike error json $e")
                    return
                }

                // result can be success or fail
                if (rd?.status == ReplyData.Status.fail) {
                    (context as Activity).runOnUiThread {
                        // The server's message is used as the name of a string resource to show as
                        // the toast text.
                        val tip =
                            (context as Activity).getStringByName(rd!!.message!!)
                        Toast.makeText(context, tip, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getShopLike return fail ${rd!!.message!!}")
                    return
                } else if (rd?.status == ReplyData.Status.success) {

                    // by now we know the info about like
                    val shopLike: ShopLike? = rd!!.shopLike
                    (context as Activity).runOnUiThread {
                        if (shopLike == null) {
                            Log.d(TAG, "getShopLike no like")
                            // default grey like
                            v.findViewById<TextView>(R.id.show_shop_like)
                            .setBackgroundDrawable(
                                context.getResources().
                                getDrawable(R.drawable.white_bg_red_round_corner)
                            );
                            v.findViewById<TextView>(R.id.show_shop_like)
                                .setTextColor(context.getResources().
                                getColor(R.color.colorGreyDark));
                        } else {
                            // display Liked Yes
                            Log.d(TAG, "getShopLike like")
                            // "ShowShopHead@" is only a label on the expression and does not
                            // change which v is used.
                            ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                .setBackgroundDrawable(
                                context.getResources().
                                getDrawable(R.drawable.red_bg_round_corner));
                            ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                .setTextColor(context.getResources().
                                getColor(R.color.colorWhite));
                        }
                    }
                }

            }
        }
        )
    }

    /**
     * Every tap asks the server to flip the like, and the button look follows the state the reply
     * reports, not a local guess.
     */
    fun setupLikeButtonAction() {

        // click like to switch like for the shop
        v.findViewById<TextView>(R.id.show_shop_like)
            .setOnClickListener {
                // Guests are sent to login, and no toggle request is made.
                if (!session.isLoggedIn()) {
                    session.loginSms()
                    return@setOnClickListener
                }
                NetCall.getInstance().switchLikeShop(shop.id.toString(), object : Callback {
                    // On a failed request only a log entry is written, and the button look stays
                    // unchanged.
                    override fun onFailure(call: Call?, e: IOException?) {
                        Log.e(TAG, "switchLikeShop failure $e")
                    }

                    override fun onResponse(call: Call?, response: Response?) {
                        val jstr = response?.body()?.string()
                        val gson = Gson()
                        val rd: ReplyData?

                        try {
                            rd = gson.newBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm")
                                .create()
                                .fromJson<ReplyData>(jstr, ReplyData::class.java)
                        } catch (e: Exception) {
                            Log.e(TAG, jstr)
                            Log.e(TAG, "switchLikeShop error json $e")
                            return
                        }

                        // result can be success or fail
                        if (rd?.status == ReplyData.Status.fail) {
                            // activity and context are the same object here, both set in bind.
                            activity.runOnUiThread {
                                val tip =
                                    activity.getStringByName(rd!!.message!!)
                                Toast.makeText(context, tip, Toast.LENGTH_LONG).show()
                            }
                            Log.e(TAG, "switchLikeShop return fail ${rd!!.message!!}")
                            return

                        } else if (rd?.status == ReplyData.Status.success) {

                            // rd.message is "liked" when the shop is now liked
                            activity.runOnUiThread {
                                // Any success message other than "liked" is treated as unliked,
                                // giving the grey look.
                                if (rd?.message == "liked") {
                                    ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                        .setBackgroundDrawable(
                                            context.getResources().
                                            getDrawable(R.drawable.red_bg_round_corner));
                                    ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                        .setTextColor(context.getResources().
                                        getColor(R.color.colorWhite));
                                } else {
                                    ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                        .setBackgroundDrawable(
                                            context.getResources().
                                            getDrawable(R.drawable.white_bg_red_round_corner));
                                    ShowShopHead@ v.findViewById<TextView>(R.id.show_shop_like)
                                        .setTextColor(context.getResources().
                                        getColor(R.color.colorGreyDark));
                                }
                            }
                        }
                    }
                }
                )

            }

    }

    /**
     * This layout must contain every view id looked up in this class; a missing one makes
     * findViewById return null and the calls on it throw.
     */
    override fun getLayout(): Int {
        return R.layout.buying_show_shop_head
    }
}
