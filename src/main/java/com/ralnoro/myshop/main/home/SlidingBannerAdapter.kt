/*
 * Supplies the banner's four pages, each an ImageView that Picasso fills from a CDN path built
 * from GV values and the page index. Tapping a page opens an informational dialog chosen by
 * keywords in that page's banner_text string. getGeneralInviteCoupon runs a separate flow: it
 * makes a NetCall request guarded by the doing flag and parses the reply with Gson. On success it
 * stores the coupon in the shared model, copies a message with the pick code to the clipboard and
 * shows a dialog. The context is cast to Activity in the constructor and to FragmentActivity for
 * dialogs, so it must be a FragmentActivity.
 */
package com.ralnoro.myshop.main.home

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.PagerAdapter
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.getStringByName
import com.ralnoro.myshop.R
import com.squareup.picasso.Picasso
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SlidingBannerAdapter(ctx: Context): PagerAdapter() {
    private val TAG = "SlidingBannerAdapter"
    /**
     * Model shared through the AppController singleton; the coupon success path stores its coupon
     * here.
     */
    val model = AppController.getInstance().model
    var context: Context = ctx
    /**
     * The cast throws at construction if ctx is not an Activity.
     */
    var activity: Activity? = ctx as Activity
    var layoutInflater: LayoutInflater? = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Set while an invite-coupon request is in flight so repeat calls return early; cleared on
     * failure, parse error, fail, success and any other reply.
     */
    var doing: Boolean = false

    /**
     * instantiateItem returns the inflated view itself as the page key, so a page matches only its
     * own view; the cast assumes that view is an ImageView.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == (`object` as ImageView)
    }

    /**
     * SlidingBanner builds four dots and indexes them by page position, so this count and the dot
     * count go together.
     */
    override fun getCount(): Int {
        return 4
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater?.inflate(R.layout.main_home_sliding_banner_item, container, false)
        val slideItem = view?.findViewById(R.id.slide_item) as ImageView
        // For position 2 this gives cdn_url + slides_path + "/banner2.jpg"; adding 0 leaves the
        // index unchanged, so the pages map to banner0 through banner3.
        val url = "${GV.cdn_url}${GV.slides_path}/banner${position + 0}.jpg"
        // The banner_default drawable shows while the image loads.
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.banner_default)
            .into(slideItem)
        container.addView(view)
        slideItem.setOnClickListener {
            // The text is read at click time by page position, so banner_text needs at least four
            // entries.
            val txtArray = context.resources.getStringArray(R.array.banner_text)
            val txt = txtArray[position]
            Log.d(TAG, txt)
            // English or Chinese keywords pick the dialog, so both locales' texts work; text with
            // neither keyword opens nothing.
            if (txt.contains("world") || txt.contains("全球")) {
                val title = context.resources.getString(R.string.sell_to_world_title)
                val message = context.resources.getString(R.string.sell_to_wrold_message)

                val dialog = ShowDialog.newInstance(title, message, R.drawable.coupon_red)
                val fm = (context as FragmentActivity).supportFragmentManager
                dialog.show(fm,"be_associate" )
            } else if (txt.contains("associate") || txt.contains("合伙人")) {
                val title = context.resources.getString(R.string.associate_title)
                val message = context.resources.getString(R.string.associate_message)

                val dialog = ShowDialog.newInstance(title, message, R.drawable.location_world)
                val fm = (context as FragmentActivity).supportFragmentManager
                dialog.show(fm,"be_associate" )
            }
        }
        // inflate is called with a non-null inflater in practice, so the view is returned as the
        // page key used by isViewFromObject and destroyItem.
        return view!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ImageView)
    }

    fun showCoupon() {
        val title = context.resources.getString(R.string.associate_title)
        val message = context.resources.getString(R.string.associate_message)

        val dialog = ShowDialog.newInstance(title, message, R.drawable.coupon_red)
        val fm = (context as FragmentActivity).supportFragmentManager
        dialog.show(fm,"be_associate" )
    }

    fun getGeneralInviteCoupon() {
        // A call made while a request is still in flight returns without sending a second request.
        if (doing)
            return
        doing = true
        NetCall.getInstance().getGeneralInviteCoupon(object : Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getGeneralInviteCoupon failure ${e}")
                doing = false
            }

            override fun onResponse(call: Call?, response: Response?) {
                // A missing response or body leaves jsonText null.
                val jsonText = response?.body()?.string()
                var reply: ReplyData? = null

                try {
                    // Dates in the reply JSON are parsed with the yyyy-MM-dd pattern.
                    val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd").create()
                    reply = gson.fromJson(jsonText, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, jsonText)
                    Log.e(TAG, "getGeneralInviteCoupon json ${e.toString()}")
                    doing = false
                    return
                }

                // A null reply, which Gson returns for null input, and any status other than fail
                // or success fall to the else branch that only clears doing.
                when (reply?.status) {
                    ReplyData.Status.fail -> {
                        activity?.runOnUiThread {
                            // The server's message is passed to getStringByName to get the toast
                            // text.
                            val msg = activity?.getStringByName(reply!!.message!!)
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                        }
                        // doing is cleared on the callback thread, possibly before the posted
                        // toast runs.
                        Log.e(TAG, "getGeneralInviteCoupon return fail ${reply!!.message!!}")
                        doing = false
                        return
                    }

                    ReplyData.Status.success -> {
                        activity?.runOnUiThread {
                            // The coupon is stored on the UI thread together with the dialog work.
                            model.putShopCoupon(reply!!.coupon!!)

                            // The pick code is wrapped in fixed markers; a pickCode of K7 gives
                            // ZAB@K7@BAZ, which then replaces the "xxxxx" placeholder in both
                            // strings.
                            val cp = "ZAB@${reply!!.coupon!!.pickCode!!}@BAZ"
                            val msg = context.resources.getString(R.string.invite_coupon_send)
                                .replace("xxxxx", cp)  // copy to clipboard value
                            val msgshow = context.resources.getString(R.string.invite_coupon_show)
                                .replace("xxxxx", cp)  // dialog show value
                            // The clipboard gets the invite_coupon_send text, while the dialog
                            // shows the invite_coupon_show text.
                            val clipbData = ClipData.newPlainText("", msg)
                            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboardManager.setPrimaryClip(clipbData)

                            // show the message dialog
                            val title = context.resources.getString(R.string.invite_coupon_title)
                            val message = msgshow
                            val extra = context.resources.getString(R.string.invite_coupon_extra)
                            val extraPositive = context.resources.getString(R.string.invite_coupon_copy)

                            val dialog = ShowDialog.newInstanceExtra(title, message, extra, extraPositive, R.drawable.coupon_red)
                            val fm = (context as FragmentActivity).supportFragmentManager
                            dialog.show(fm,"invite_coupon_how" )
                        }
                        // doing is cleared as soon as the UI work is posted, so a new request can
                        // start before the dialog appears.
                        doing = false
                        return
                    }
                    else -> doing = false
                }
            }
        })
    }
}
