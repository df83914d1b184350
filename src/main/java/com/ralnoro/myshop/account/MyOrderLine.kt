/*
 * Binds one order item into a row of the account order list for a Groupie adapter, shown from the
 * buyer's or the shop's side according to orderType. bind takes the hosting MyOrder activity from
 * the row's context and uses its model, its current_menu tag and its fragment manager. The row's
 * panel is chosen from orderType and the current menu tag, and each tagged button in that panel is
 * wired to an order dialog or another activity. The rest of the row shows the counterpart's
 * avatar, a tracking code, the order date, admin-only helper text, an average score for complete
 * orders, the product photo, a price line and an address that copies on tap. Because rows are
 * recycled, bind sets both the shown and the hidden state of the help text, the score bar, the
 * panels and the payment-related buttons.
 */
package com.ralnoro.myshop.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.children
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.DeliveryStatus
import com.ralnoro.myshop.buying.GiveRate
import com.ralnoro.myshop.buying.HandleOrderItem
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.OrderItem
import com.ralnoro.shopadmin.CheckPayment
import com.ralnoro.shopadmin.DeliverySiteList
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.io.Serializable
import java.math.BigDecimal
import java.text.SimpleDateFormat
import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * orderType is compared with "buyer" and "shop". Any other value gives an empty photo URL, and it
 * matches only a panel whose tag starts with that value.
 */
class MyOrderLine(val orderItem: OrderItem, val orderType: String) : Item<ViewHolder>() {
    /**
     * Inside bind this field is shadowed by a local model taken from the hosting MyOrder activity,
     * so bind reads that one instead.
     */
    val model: MainViewModel = AppController.instance.model
    private val TAG = "MyOrderLine"
    /**
     * Assigned at the start of every bind and read later by the click listeners; reading it before
     * the first bind throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun getLayout(): Int {
        return R.layout.account_myorder_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        context = viewHolder.itemView.context

        // The cast succeeds only when the list is hosted by a MyOrder activity; any other host
        // throws ClassCastException here.
        val myContext = context as MyOrder
        val productModel = orderItem.model
        val model = myContext.model

        // Sets the width and height on the item view's existing layout params, so the row always
        // fills the list's width and wraps its content.
        viewHolder.itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        val userChecked = (orderType == "buyer")

        // Picks the other party's avatar. A buyer sees the shop user's head image, and a shop sees
        // the buyer's. The version is added as a query value, so userId 42 with version 3 ends in
        // "head-42.png?v=3".
        val userPhotoUrl = if (userChecked)
            "${GV.cdn_url}${GV.users_path}/head-${orderItem.shopsUsersId}.png?v=${orderItem.shopsUsersVersion}"
        else if (orderType == "shop")
            "${GV.cdn_url}${GV.users_path}/head-${orderItem.userId}.png?v=${orderItem.userVersion}"
        else
            ""

        Log.d(TAG, "orderline his url is $userPhotoUrl")

        Picasso.get().load(userPhotoUrl).placeholder(R.drawable.user_photo_default)
                .into(viewHolder.itemView.findViewById<ImageView>(R.id.user_photo))

        val userName = viewHolder.itemView.findViewById<TextView>(R.id.user_name)
        userName.text = orderItem.shopName

        val orderTrack = viewHolder.itemView.findViewById<TextView>(R.id.order_track)
        // Builds the tracking code from the user, order and item ids, so userId 7, orderId 15 and
        // item id 3 give "XU7XO15-3".
        orderTrack.text = "XU${orderItem.userId}XO${orderItem.orderId}-${orderItem.id}"

        val user_line = viewHolder.itemView.findViewById<LinearLayout>(R.id.user_line)
        user_line.visibility = View.VISIBLE

        // The pattern uses the device's default locale and timezone, so a date is shown as
        // "2024-01-05 14:30" in local time.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
        val productOrderDate = viewHolder.itemView.findViewById<TextView>(R.id.product_order_date)
        productOrderDate.text = sdf.format(orderItem.date)

        // 为管理员显示帮助信息
        val shopUser = model.loadShopUser().value!!
        // The shop user is read with !! on the line above, so bind throws if the model has not
        // loaded one yet; rights are tested only as a substring.
        val rights = shopUser.rights
        val helperInfo = orderItem.helperInfo

        // The help text is shown only when rights contain "admin" and helperInfo is not blank
        // after trimming. Both branches set the visibility, so a recycled row never keeps another
        // order's help text.
        if (rights?.contains("admin") == true && helperInfo != null && helperInfo.trim() != "") {
            val helpInfo = viewHolder.itemView.findViewById<TextView>(R.id.help_info)
            helpInfo.visibility = View.VISIBLE
            val info = "order placed by ${helperInfo.trim()}"
            helpInfo.text = info
        } else {
            val helpInfo = viewHolder.itemView.findViewById<TextView>(R.id.help_info)
            helpInfo.visibility = View.GONE
        }

        // 显示评分
        if ( orderItem.status== OrderItem.Status.complete ) {
            // The score bar is shown only for complete orders, and the else branch hides it again
            // on recycled rows.
            val scoreStar = viewHolder.itemView.findViewById<MaterialRatingBar>(R.id.score_star)
            scoreStar.visibility = View.VISIBLE
            // 求平均分
            var score = orderItem.firstScore ?: 0.toFloat()
            // A missing first score counts as 0, and a second score, if present, is averaged with
            // it. So 4 and 5 give 4.5, a null first score and 5 give 2.5, and 4 alone stays 4.
            if (orderItem.secondScore != null) {
                score += orderItem.secondScore!!
                score /= 2
            }
            scoreStar.setRating(score)
        } else {
            val scoreStar = viewHolder.itemView.findViewById<MaterialRatingBar>(R.id.score_star)
            scoreStar.visibility = View.GONE
        }

        // 找到panel，显示UI
        val panels = viewHolder.itemView.findViewById<LinearLayout>(R.id.panels)

        // Only the child whose tag equals orderType, the current menu tag in lower case and
        // "panel", joined by "_", is shown. For example, "shop" with a menu tag of "Paid" matches
        // "shop_paid_panel"; every other child is set to GONE.
        for ( view in panels.children ) {

            val type = view.tag.toString()

            // Read again for each child, so the panel reflects the menu selected at the time of
            // this bind.
            val menuTag = myContext.current_menu.tag.toString().toLowerCase()

            if ( type == "${orderType}_${menuTag}_panel" ) {

                view.visibility = View.VISIBLE

                val theContainer = view as ViewGroup // 现在可以用children, get了
                // 为每个button 赋予操作
                for ( button in theContainer.children ) {

                    // Buttons are matched by substring of their tag, and the checks below are not
                    // exclusive. A tag that contains two keys runs both checks, and the later
                    // one's listener replaces the earlier one.
                    if ( button.tag.toString().contains("confirmDeliver") ) {
                        button.setOnClickListener {
                            val title = context.resources.getString(R.string.deliver_order_title)
                            val message = context.resources.getString(R.string.deliver_order_message)
                            // The action key passed to HandleOrderItem is also used as the
                            // fragment tag, here and in the cancel, pick and adjust dialogs.
                            val operate_dia = HandleOrderItem.newInstance("deliver", title, message, orderItem )
                            operate_dia.show(myContext.supportFragmentManager, "deliver")
                        }
                    }

                    if ( button.tag.toString().contains("checkDeliver") ) {
                        button.setOnClickListener {
                            val intent = Intent(context, DeliverySiteList::class.java)
                            // orderItem.id is unwrapped with !! only when the button is clicked,
                            // so a null id throws at that point, not during bind.
                            intent.putExtra("orderItemId", orderItem.id!! )
                            Log.d(TAG, "orderItemId is ${orderItem.id!!}")
                            context.startActivity(intent)
                        }
                    }

                    if ( button.tag.toString().contains("cancelOrder") ) {
                            // 店铺可随时取消，买家只能取消未付款的订单
                            if ( orderType == "shop" || (orderItem.paid!= null && orderItem.paid!!.compareTo(BigDecimal.valueOf(0)) == 0 ) ) {
                                // A shop can always cancel. A buyer can cancel only when paid is
                                // non-null and numerically zero, and compareTo makes 0.00 count as
                                // zero. Clearing the background undoes the grey set on a disabled
                                // recycled row.
                                button.background = null
                                button.setOnClickListener {
                                    val title = context.resources.getString(R.string.cancel_order_title)
                                    val message = context.resources.getString(R.string.cancel_order_message)
                                    val operate_dia = HandleOrderItem.newInstance("cancel", title, message, orderItem )
                                    operate_dia.show(myContext.supportFragmentManager, "cancel")
                                }
                            } else {
                                // The button is disabled by giving it an empty listener and a grey
                                // background rather than by making it unclickable.
                                button.setOnClickListener { }
                                button.setBackgroundColor(context.resources.getColor(R.color.colorGrey))
                            }
                    }

                    if ( button.tag.toString().contains("checkPayment") ) {
                        // Payment checking applies only to the "transfer" pay method; for any
                        // other method the button is hidden (and shown again when a recycled row
                        // is bound to a transfer order).
                        if ( orderItem.payMethod != "transfer" ) {
                            button.setBackgroundColor(context.resources.getColor(R.color.colorGrey))
                            button.setOnClickListener { }
                            button.visibility = View.GONE
                        } else {
                            button.background = null
                            button.visibility = View.VISIBLE
                            button.setOnClickListener {
                                // CheckPayment receives the order-level orderId, while
                                // checkDeliver passes the item's own id.
                                val intent = Intent(context, CheckPayment::class.java)
                                intent.putExtra("orderId", orderItem.orderId as Serializable)
                                context.startActivity(intent)
                            }
                        }
                    }

                    if ( button.tag.toString().contains("viewDeliver") ) {
                        button.setOnClickListener {
                            val intent = Intent(context, DeliveryStatus::class.java)
                            // The whole OrderItem is passed as an extra, here and in the rate
                            // button.
                            intent.putExtra("orderItem", orderItem)
                            context.startActivity(intent)
                        }
                    }

                    if ( button.tag.toString().contains("rate") ) {
                        button.setOnClickListener {
                            val intent = Intent(context, GiveRate::class.java)
                            intent.putExtra("orderItem", orderItem)
                            context.startActivity(intent)
                        }
                    }

                    if ( button.tag.toString().contains("pick") ) {
                        button.setOnClickListener {
                            val title = context.resources.getString(R.string.pick_order_title)
                            val message = context.resources.getString(R.string.pick_order_message)
                            val operate_dia = HandleOrderItem.newInstance("pick", title, message, orderItem )
                            operate_dia.show(myContext.supportFragmentManager, "pick")
                        }
                    }

                    if ( button.tag.toString().contains("adjust") ) {
                        button.setOnClickListener {
                            val title = context.resources.getString(R.string.adjust_title)
                            val message = context.resources.getString(R.string.adjust_message)
                            val operate_dia = HandleOrderItem.newInstance("adjust", title, message, orderItem )
                            operate_dia.show(myContext.supportFragmentManager, "adjust")
                        }
                    }

                    if ( button.tag.toString().contains("chat") ) {
                        button.setOnClickListener {
                            val intent = Intent(context, Chat::class.java)
                            // The current user is read only on click, and it must already be
                            // loaded. If that user placed the order, the chat goes to the shop
                            // user; otherwise it goes to the buyer.
                            val user = model.loadUser().value!!
                            // 这里对方，有两种情况，是customer or owner,
                            if (user.id == orderItem.userId) {
                                // 对方是owner
                                intent.putExtra("chatToId", orderItem.shopsUsersId as Serializable)
                            } else {
                                // 对方是buyer
                                intent.putExtra("chatToId", orderItem.userId as Serializable)
                            }

                            intent.putExtra("orderItemId", orderItem.id as Serializable)
                            intent.putExtra("productId", orderItem.productId as Serializable)
                            intent.putExtra("shopId", orderItem.shopId as Serializable)

                            // The chat topic combines the product and model names, so "Lamp" and
                            // "Red" give "order: Lamp Red".
                            intent.putExtra("topic", "order: ${orderItem.productName} ${orderItem.modelName}")
                            context.startActivity(intent)
                        }
                    }

                }
            } else {
                view.visibility = View.GONE
            }
        }

        // 显示交易的产品和地址
        val country = model.loadCountry().value
        // productModel is unwrapped with !!, so an order item without a model throws here. Product
        // 12 with model 5 and pv 2 gives a path ending in "product12/model5.jpg?v=2".
        val model_photo_url = "${GV.cdn_url}${GV.products_path}/product${orderItem.productId}/model${productModel!!.id}.jpg?v=${productModel.pv}"
        Log.d(TAG, model_photo_url)
        Picasso.get().load(model_photo_url).placeholder(R.drawable.loading).into(viewHolder.itemView.findViewById<ImageView>(R.id.model_photo))

        val productName = viewHolder.itemView.findViewById<TextView>(R.id.product_name)
        productName.text = orderItem.productName

        val modelName = viewHolder.itemView.findViewById<TextView>(R.id.model_name)
        // A null modelOption leaves a trailing space after the model name instead of the text
        // "null".
        modelName.text = "${orderItem.modelName} ${orderItem.modelOption ?: ""}"

        // The label shows couponValue whenever a coupon is set, even if couponValue itself is
        // null.
        val coupon = if (orderItem.coupon != null)
            " Coupon ${orderItem.couponValue}"
        else
            ""

        val adjusted = if (orderItem.adjust != null && orderItem.adjust!! != BigDecimal.valueOf(0))
            " Adjust ${orderItem.adjust}"
        else ""

        val productOrderInfo = viewHolder.itemView.findViewById<TextView>(R.id.product_order_info)
        // The total is shown as stored on the order item and is not computed from the price,
        // quantity, coupon or adjust. With no coupon or adjust, the empty labels leave extra
        // spaces, as in "10 X 2   = 20 USD".
        productOrderInfo.text = "${orderItem.price} X ${orderItem.quantity} $coupon $adjusted = ${orderItem.total} ${orderItem.currency}"

        val productOrderAddress = viewHolder.itemView.findViewById<TextView>(R.id.product_order_address)
        productOrderAddress.text = orderItem.address

        // 点击地址就copy地址
        viewHolder.itemView.findViewById<TextView>(R.id.product_order_address).setOnClickListener {
            // Tapping the address copies it as plain text to the system clipboard and confirms
            // with a long toast.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", orderItem.address)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.resources.getString(R.string.copied), Toast.LENGTH_LONG).show()
        }


        // Tapping the product photo or the product name opens ShowProduct with the same productId.
        viewHolder.itemView.findViewById<ImageView>(R.id.model_photo).setOnClickListener {
            val intent = Intent(context, ShowProduct::class.java)
            intent.putExtra("productId", orderItem.productId as Serializable)
            context.startActivity(intent)
        }

        viewHolder.itemView.findViewById<TextView>(R.id.product_name).setOnClickListener {
            val intent = Intent(context, ShowProduct::class.java)
            intent.putExtra("productId", orderItem.productId as Serializable)
            context.startActivity(intent)
        }

    }
}
