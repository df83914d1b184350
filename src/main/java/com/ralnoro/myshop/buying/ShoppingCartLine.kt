/*
 * Renders one shopping-cart order item as a Groupie row and wires its minus and plus buttons back
 * to the shared view model. bind reads the row's OrderItem, the current shop user and the loaded
 * country to fill in photos, names, price, adjustment, price-drop hint and quantity. Clicks change
 * quantities through MainViewModel, and most paths then persist the cart via the hosting
 * ShoppingCart activity's saveShoppingCartV2. Because Groupie recycles views, every optional field
 * is explicitly set to VISIBLE or GONE on each bind.
 */
package com.ralnoro.myshop.buying

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MainViewModel
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.OrderItem
import com.ralnoro.myshop.domain.Product
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import java.math.BigDecimal

class ShoppingCartLine(val item: OrderItem): Item<ViewHolder>() {
    private val TAG = "ShoppingCartLine"
    val model: MainViewModel = AppController.getInstance().model

    override fun getLayout(): Int {
        return R.layout.buying_shopping_cart_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        // The cast assumes the row is only ever shown inside the ShoppingCart activity; any other
        // host context throws ClassCastException. The local model shadows the field and comes from
        // that activity.
        val shoppingCart = viewHolder.itemView.context as ShoppingCart
        val model = shoppingCart.model
        val productModel = item.model!!
        val user = model.loadShopUser().value
        val asAgent = user?.rights?.indexOf("agent") ?: -1 >=0
        val userType = if(asAgent) "agent" else "retail"

        // Forces full-width rows regardless of the inflated layout; this needs the view to already
        // carry layout params from its parent.
        viewHolder.itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        viewHolder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        //set model photo
        var model_url = GV.cdn_url + GV.products_path +  "/product" + item.productId + "/model"+ productModel.id + ".jpg"
        Log.d(TAG, model_url)

        Picasso.get()
            .load(model_url)
            .placeholder(R.drawable.loading)
            .into(viewHolder.itemView.findViewById<ImageView>(R.id.model_photo))

        //set user photo
        var user_photo_url = GV.cdn_url + GV.users_path + "/head-" + item.userId + ".png" + "?v=" + item.userVersion
        Picasso.get()
            .load(user_photo_url)
            .placeholder(R.drawable.user_photo_default)
            .into(viewHolder.itemView.findViewById<ImageView>(R.id.user_photo))

        viewHolder.itemView.findViewById<TextView>(R.id.user_name).text = item.shopName
        viewHolder.itemView.findViewById<TextView>(R.id.product_name).text = item.productName
        viewHolder.itemView.findViewById<TextView>(R.id.model_name).text = item.modelName
        // A null or blank option is shown as the word "normal".
        viewHolder.itemView.findViewById<TextView>(R.id.model_option).text = if (item.modelOption.isNullOrBlank()) "normal" else item.modelOption

        // The country must already be loaded, since `!!` throws otherwise; its currencySign is
        // used for both price and adjustment.
        val country = model.loadCountry().value!!
        viewHolder.itemView.findViewById<TextView>(R.id.product_price).text =
            shoppingCart.resources.getString(R.string.price_text) +
                    ": " +
                    item.price  +
                    " " +
                    country.currencySign

        // A null adjustment, or one equal to BigDecimal 0, hides the field. Any other value is
        // printed with the currency sign, and shown again on a recycled row that had hidden it.
        if(item.adjust == null || item.adjust == BigDecimal.valueOf(0) )
            viewHolder.itemView.findViewById<TextView>(R.id.product_adjust).visibility = View.GONE
        else {
            viewHolder.itemView.findViewById<TextView>(R.id.product_adjust).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.product_adjust).text =
                "Adjust " + item.adjust + " " + country.currencySign
        }

        // price drop per extra unit: retail buyers also get the profit deduction
        val totalDrop = BigDecimal.valueOf(0)
        val totalDropAsAgent : BigDecimal
        // Retail users sum both per-unit deductions, while agents get only the delivery deduction.
        // For example, delivery 0.50 and profit 0.30 give 0.80 for retail and 0.50 for an agent.
        if (userType == "retail" )
            totalDropAsAgent = productModel.deductDeliverOneMore!!.add(productModel.deductProfitOneMore)
        else
            totalDropAsAgent = productModel.deductDeliverOneMore!!

        // The hint and its icon appear only when that drop is strictly above zero, so a drop of
        // 0.00 hides both.
        if(totalDropAsAgent.compareTo(totalDrop) > 0 ){
            viewHolder.itemView.findViewById<TextView>(R.id.drop_price_buy_extra).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ImageView>(R.id.drop_price_icon).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.drop_price_buy_extra).text = shoppingCart.resources.getString(R.string.model_price_drops_buying_more)

        }else{
            viewHolder.itemView.findViewById<TextView>(R.id.drop_price_buy_extra).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.drop_price_icon).visibility = View.GONE
        }

        viewHolder.itemView.findViewById<TextView>(R.id.quantity).text = item.quantity.toString()

        // The quantity is lowered in the model first, then the model's updated cart is saved
        // without the extra flag.
        viewHolder.itemView.findViewById<ImageView>(R.id.minus).setOnClickListener {
            model.deductItemQuantityInShoppingCart(item)
            shoppingCart.saveShoppingCartV2(model.shoppingCart.value!!, false)
        }


        // With no coupon, plus only asks the model to raise the quantity and shows a toast when it
        // reports CanNotBuyMore.
        if(item.coupon == null) {
            viewHolder.itemView.findViewById<ImageView>(R.id.coupon_logo).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.coupon_value).visibility = View.GONE
            viewHolder.itemView.findViewById<ImageView>(R.id.plus).setOnClickListener {
                val canBuy = model.addItemQuantityInShoppingCart(item)
                if (canBuy == GV.CanNotBuyMore) {
                    Toast.makeText(
                        viewHolder.itemView.context,
                        shoppingCart.resources.getString(R.string.can_not_buy_more),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        } else {
            // Coupon rows show the value in item.currency rather than the country sign;
            // couponValue must be non-null here.
            viewHolder.itemView.findViewById<ImageView>(R.id.coupon_logo).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.coupon_value).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<TextView>(R.id.coupon_value).text =
                item.couponValue!!.toString() + " " + item.currency

            viewHolder.itemView.findViewById<ImageView>(R.id.plus).setOnClickListener {
                // The coupon branch rebuilds a minimal Product from the order item's copied fields
                // so putInShoppingCart can add another unit of the same model and option.
                val product = Product()
                product.userId = item.shopsUsersId
                product.shopId = item.shopId
                product.shopName = item.shopName
                product.id = item.productId
                product.name = item.productName
                product.maxCanBuy = item.productMaxCanBuy

                val canBuy = model.putInShoppingCart(product, productModel, item.modelOption, null)
                if (canBuy == GV.CanNotBuyMore) {
                    Toast.makeText(
                        viewHolder.itemView.context,
                        shoppingCart.resources.getString(R.string.can_not_buy_more),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // This save runs even when CanNotBuyMore was returned.
                shoppingCart.saveShoppingCartV2(model.shoppingCart.value!!, false)
            }
        }
    }

}
