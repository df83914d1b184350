/*
 * Lets the shopper choose one model of a product, plus an option and a coupon, then puts that
 * choice into the shopping cart and saves the cart to the server. onCreate reads the Product from
 * the intent and shows its main photo. Each time the shared products list emits, the screen
 * rebuilds the model chips and clicks the first one. A model click fills in price and delivery
 * details, rebuilds the option and coupon chips, and resets selectedModel, selectedOption and
 * selectedCoupon. The confirm button reads those three fields; on success the cart is posted as
 * JSON and the ShoppingCart screen opens.
 */
package com.ralnoro.myshop.buying

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.Observer
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.domain.Order
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.squareup.picasso.Picasso
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Selection state lives in the three selected* fields. The chip click listeners write them and the
 * confirm button reads them, so they must be reset whenever a different model is chosen.
 */
class PickModel : AppCompatActivity() {

    private val TAG = "PickModel"
    val model = AppController.getInstance().model
    lateinit var product: Product
    var product_url: String? = null
    var product_drawable: Drawable? = null
    /**
     * Set by a model chip click; null until the first chip is clicked, which makes the confirm
     * button ask for a selection.
     */
    var selectedModel: ProductModel? = null
    var selectedOption: String? = null
    /**
     * Null means no coupon; clicking the selected coupon chip again sets it back to null.
     */
    var selectedCoupon: Coupon? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_pick_model)

        //读取需要显示的数据
        product = intent.getParcelableExtra<Parcelable>("product") as Product

        //后退处理
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener {
            finish()
        }

        //显示商品基本资料，没有款号只显示第一款
        product_url = GV.cdn_url + GV.products_path + "/product" + product.id + "/photo1.jpg?v=" +  product.pvs?.split("-")?.first()
        Picasso.get().load(product_url)
            .placeholder(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.model_photo))
        // Read straight after Picasso starts loading, so this holds either the loading placeholder
        // or an image Picasso already had cached. Model chip clicks reuse it as their placeholder.
        product_drawable = findViewById<ImageView>(R.id.model_photo).drawable

        // The model list observer is registered before the bottom button, so the first emission
        // can pre-select a model before the user can press confirm.
        setupModelListArea()
        setupBottomButton()
    }

    fun setupModelListArea() {
        //按id查找最新的商品数据
        model.products.observe(this, Observer {
            // An emission that lacks this product's id is ignored, and the screen keeps showing
            // the last data it had.
            val p = it.find({ product.id == it.id }) ?: return@Observer
            product = p
            showModels(product.models)

            // Clicking the first chip selects a model and fills in all details after every
            // refresh. With no models, nothing is selected.
            findViewById<FlexboxLayout>(R.id.model_list).children.firstOrNull()?.performClick()
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system bars are hidden again after returning from another
        // screen.
        hideSystemUI(this)
    }

    //显示款式列表
    fun showModels(models: Array<ProductModel>?) {
        // Cleared first so that repeated observer emissions do not stack duplicate chips.
        findViewById<FlexboxLayout>(R.id.model_list).removeAllViews()
        val u = model.loadShopUser().value
        // Agent pricing applies only when the shop user's rights contain "agent". A missing user
        // or missing rights falls back to retail.
        val buyType = if (u?.rights?.contains("agent") == true) "agent" else "retail"

        //显示款式列表
        models?.apply {
            // sortBy reorders the product's own array in place, so chips appear in ascending id
            // order.
            if (size > 1){
                sortBy{
                    it.id
                }
            }
        }

        models?.forEach { model ->
            val tv1 = TextView(this).apply {
                gravity = 4
                maxLines = 1
                text = model.name
                setPadding(8, 8, 8, 8)
                textSize = 15F
                setTextColor(ContextCompat.getColor(this@PickModel, R.color.colorGreyDark))
                setBackgroundResource(R.drawable.grey_bg_round_corner)
            }
            val params = LinearLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)
            findViewById<FlexboxLayout>(R.id.model_list).addView(tv1, params)
            tv1.setOnClickListener {
                // For example, product 12, model 3 and pv 7 give ".../product12/model3.jpg?v=7".
                val url_model = GV.cdn_url + GV.products_path + "/product" + product.id + "/model" + model.id + ".jpg?v=" + model.pv
                Picasso.get().load(url_model)
                    .placeholder(product_drawable!!)
                    .into(findViewById<ImageView>(R.id.model_photo))

                //点击看大图
                findViewById<ImageView>(R.id.model_photo).setOnClickListener {
                    // The big picture screen gets both the product photo and the model photo URLs,
                    // plus a caption made of the model name and price.
                    val intent = Intent(this@PickModel, ShowBigPicture::class.java)
                    intent.putExtra("default_url", product_url)
                    intent.putExtra("url", url_model)
                    //说明1款式名称2价格
                    intent.putExtra("info", model.name + " " + model.price)
                    startActivity(intent)
                }

                //改变选中时的背景色
                findViewById<FlexboxLayout>(R.id.model_list).children.forEach { v ->
                    v.setBackgroundResource(R.drawable.grey_bg_round_corner)
                    (v as TextView).setTextColor(resources.getColor(R.color.colorBlack))
                }
                // Every chip was just reset to grey, so only the clicked chip shows as selected.
                tv1.setBackgroundResource(R.drawable.red_bg_round_corner)
                tv1.setTextColor(resources.getColor(R.color.colorWhite))

                //显示款名
                findViewById<TextView>(R.id.model_name).text = model.name

                //显示款简介
                findViewById<TextView>(R.id.model_intro).text = model.intro

                //获取本国数据
                val country = this@PickModel.model.loadCountry().value

                //显示款价格
                //在动态价格中，这里仅仅显示如果是代理需要显示的零售价格，和实际购买金额无关
                Log.d("PickModel", "buyType is " + buyType)
                // Agents also see the retail price for one unit, for reference only. It does not
                // affect the amount they are charged.
                if (buyType == "agent") {
                    val rp = MyHelper.getProductPrice(model, country, "retail", 1)
                    val price = resources.getString(R.string.price_text_retail) + ": " + rp + " " + country!!.currencySign
                    findViewById<TextView>(R.id.model_retail_price).text = price
                    findViewById<TextView>(R.id.model_retail_price).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.model_retail_price).visibility = View.GONE
                }

                // Price for this buyer type at quantity 1. It is written into model.price below so
                // that showCoupons can compare coupon minimums against it.
                var price = MyHelper.getProductPrice(model, country, buyType, 1)
                var show_price = ""
                if (buyType == "agent") {
                    show_price = resources.getString(R.string.price_text_agent) + ": " + price + " "
                } else {
                    show_price = resources.getString(R.string.price_text) + ": " + price + " "
                }
                show_price += country!!.currencySign
                // The minimum order is added to the price text only when it is above 1; m = 3
                // appends ", <min order text>: 3".
                var m = model.minCanBuy!!
                if (m > 1) {
                    show_price += "," + resources.getString(R.string.min_order_text) + ": " + m
                }
                findViewById<TextView>(R.id.model_price).text = show_price
                //确定配送方式
                if (model.frontStoreCountries?.toUpperCase()?.contains(country.countryCodeIso!!) == true) {
                    // Branch order decides the icon: a country whose ISO code appears in the
                    // upper-cased frontStoreCountries text gets the rocket, even if the model
                    // ships by air. Other air-mode models get the plane, and everything else gets
                    // the ship.
                    findViewById<ImageView>(R.id.model_deliver_icon).setImageDrawable(resources.getDrawable(R.drawable.rocket))
                } else if (model.deliverMode == ProductModel.DeliverMode.air) {
                    findViewById<ImageView>(R.id.model_deliver_icon).setImageDrawable(resources.getDrawable(R.drawable.plane))
                } else {
                    findViewById<ImageView>(R.id.model_deliver_icon).setImageDrawable(resources.getDrawable(R.drawable.ship))
                }

                //确定配送天数
                val deliver = MyHelper.getCountryDays(model, country).toString()
                // replace swaps every "0" in the resource text for the day count, and the clause
                // swaps every "aaaaa"; with 12 days both show 12.
                findViewById<TextView>(R.id.model_deliver_days).text =
                        resources.getString(R.string.deliver_time).replace("0", deliver)
                findViewById<TextView>(R.id.deliver_clause).text =
                        resources.getString(R.string.deliver_clause).replace("aaaaa", deliver)


                //一次多买，降价几元
                val deduct = if (buyType == "retail") {
                    // Retail buyers see a drop when the delivery and profit deductions together
                    // are above zero; for example, 2 plus 3 gives 5. Agents count only the
                    // delivery deduction.
                    model.deductDeliverOneMore!!.add(model.deductProfitOneMore)
                } else {
                    model.deductDeliverOneMore!!
                }

                // The BigDecimal is compared with zero, so a zero or negative deduction hides both
                // the text and the icon.
                if (deduct > 0.toBigDecimal()) {
                    findViewById<TextView>(R.id.model_deduct_one_more).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.model_deduct_one_more).text = resources.getString(R.string.model_price_drops_buying_more)
                    findViewById<ImageView>(R.id.model_deduct_icon).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.model_deduct_one_more).visibility = View.GONE
                    findViewById<ImageView>(R.id.model_deduct_icon).visibility = View.GONE
                }

                //选中一个款式,加入购物车时需要用到
                selectedModel = model

                //显示选项
                findViewById<TextView>(R.id.option_list_title).text = " "
                // Option title, chips and selection are cleared so that the previous model's
                // option cannot carry over.
                findViewById<FlexboxLayout>(R.id.option_list).removeAllViews()
                selectedOption = null
                // A mutable list is needed because showOptions removes the first entry, which is
                // the title.
                var options = model.options?.split(",")?.toMutableList()
                showOptions(options)
                // The coupon selection and chips are reset too, so coupon chips are rebuilt only
                // for the new model.
                selectedCoupon = null
                findViewById<FlexboxLayout>(R.id.coupon_list).removeAllViews()
                //这里需要把价格传进去
                model.price = price
                showCoupons(model)


                // Auto-clicks the first option and the first coupon. Because selectedCoupon was
                // just set to null, the coupon click selects it rather than toggling it off.
                findViewById<FlexboxLayout>(R.id.option_list).children.firstOrNull()?.performClick()
                findViewById<FlexboxLayout>(R.id.coupon_list).children.firstOrNull()?.performClick()
            }
        }
    }

    //显示选项
    fun showOptions(options: MutableList<String>?) {
        // At least two entries are needed: the first is the title and the rest are choices.
        // "Color,Red,Blue" shows "Color" with Red and Blue, while "Color" alone hides the section.
        if (options?.size ?: 0 > 1) {
            findViewById<TextView>(R.id.option_list_title).visibility = View.VISIBLE
            findViewById<FlexboxLayout>(R.id.option_list).visibility = View.VISIBLE
            //显示选项列表,第一个参数是标题
            var optionTitle = options?.first()
            findViewById<TextView>(R.id.option_list_title).text = resources.getString(R.string.select) + " " + optionTitle + ":"
            options?.removeAt(0)
            options?.forEach { s: String ->
                if (s.trim() == "") return@forEach
                val tv1 = TextView(this).apply {
                    gravity = 4
                    maxLines = 1
                    text = s
                    setPadding(8, 8, 8, 8)
                    textSize = 15F
                    setTextColor(ContextCompat.getColor(this@PickModel, R.color.colorGreyDark))
                    setBackgroundResource(R.drawable.grey_bg_round_corner)
                }
                val params = LinearLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)
                findViewById<FlexboxLayout>(R.id.option_list).addView(tv1, params)
                tv1.setOnClickListener {
                    //改变选中时的背景色
                    findViewById<FlexboxLayout>(R.id.option_list).children.forEach { v ->
                        v.setBackgroundResource(R.drawable.grey_bg_round_corner)
                        (v as TextView).setTextColor(resources.getColor(R.color.colorBlack))
                    }
                    tv1.setBackgroundResource(R.drawable.red_bg_round_corner)
                    tv1.setTextColor(resources.getColor(R.color.colorWhite))
                    // Unlike coupons, clicking the selected option again keeps it selected; there
                    // is no way to clear it.
                    selectedOption = s
                }
                findViewById<FlexboxLayout>(R.id.coupon_list).children.firstOrNull()?.performClick()
            }
        } else {
            findViewById<TextView>(R.id.option_list_title).visibility = View.GONE
            findViewById<FlexboxLayout>(R.id.option_list).visibility = View.GONE
        }
    }

    //显示优惠券
    fun showCoupons(pm: ProductModel?) {
        // The coupons come from the product, not the model. Only the title is hidden when there
        // are none, and the chip container is left as it is.
        var cs = product.coupons
        if (pm == null || cs == null || cs.size == 0) {
            findViewById<TextView>(R.id.option_coupon_title).visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.option_coupon_title).visibility = View.VISIBLE
        cs.apply {
            // The sort is in place on the product's array, ascending by value, so lower coupons
            // are listed first.
            if (size > 1) {
                sortBy{
                    it.value
                }
            }
        }
        // A coupon is shown only if the model price is not below its minimum converted by
        // getExportMoney. For example, a price of 80 against a converted minimum of 100 is
        // skipped, and equal values are shown.
        cs.forEach { coupon ->
            //如果价格低于最低价格就不显示
            //这里需要用到价格
            if (pm.price!! < MyHelper.getExportMoney(coupon.priceMin, model.loadCountry().value)) {
                Log.d(TAG, "price to low" )
                return@forEach
            } else {
                Log.d(TAG, "show a coupon")
            }

            val tv1 = TextView(this).apply {
                        // The coupon value is converted the same way as the minimum and shown with
                        // the country's currency sign.
                        val exportMoney = MyHelper.getExportMoney(coupon.value!!,model.loadCountry().value)
                        val text = coupon.name + " " + exportMoney.toString() + " " + model.loadCountry().value!!.currencySign
                        setText(text)
                        maxLines = 1
                        setPadding(8, 8, 8, 8)
                        textSize = 15F
                        setTextColor(ContextCompat.getColor(this@PickModel, R.color.colorGreyDark))
                        setBackgroundResource(R.drawable.grey_bg_round_corner)
                    }
            val params = LinearLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT)
            findViewById<FlexboxLayout>(R.id.coupon_list).addView(tv1, params)
            tv1.setOnClickListener {
                //改变选中时的背景色
                findViewById<FlexboxLayout>(R.id.coupon_list).children.forEach { v ->
                    v.setBackgroundResource(R.drawable.grey_bg_round_corner)
                    (v as TextView).setTextColor(resources.getColor(R.color.colorBlack))
                }
                //如果点击的已经选中了，就要取消选中，并且设置null
                if ((selectedCoupon != null) && (selectedCoupon!!.id == coupon.id)) {
                    // All chips were already greyed above, so returning here leaves the coupon
                    // visibly deselected.
                    selectedCoupon = null
                    return@setOnClickListener
                }

                tv1.setBackgroundResource(R.drawable.red_bg_round_corner)
                tv1.setTextColor(resources.getColor(R.color.colorWhite))
                selectedCoupon = coupon
            }
        }
    }

    //设定底部加入购物车按钮
    @SuppressLint("SetTextI18n")
    fun setupBottomButton() {
        // The title, button text and click listener are reapplied on each user emission; each new
        // listener replaces the old one.
        model.loadUser().observe(this, Observer {
            //设置button文字
            findViewById<TextView>(R.id.general_title).text = resources.getString(R.string.pick_model_title)
            findViewById<TextView>(R.id.pick_model_action_text).text = resources.getString(R.string.confirm_button)
            findViewById<LinearLayout>(R.id.pick_model_action).setOnClickListener {
                //加入购物车
                if (selectedModel != null) {
                    // An option is required only when the model has a non-empty options string.
                    if ((selectedModel!!.options != null) && (selectedModel!!.options != "")) {
                        if ((selectedOption == null) || (selectedOption == "")) {
                            //如果有选项还没有选，不能加入购物车
                            Toast.makeText(this, resources.getString(R.string.pick_model_please_select), Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                    }
                    // putInShoppingCart returns a status code. Success saves the cart and
                    // CanNotBuyMore shows a toast; any other code does nothing visible.
                    val re = model.putInShoppingCart(product,selectedModel!!,selectedOption,selectedCoupon)
                    if (re == GV.succeed) {
                        //保存购物车
                        saveShoppingCartV2(model.shoppingCart.value!!)
                    } else if (re == GV.CanNotBuyMore) {
                        Toast.makeText(this, resources.getString(R.string.can_not_buy_more), Toast.LENGTH_LONG).show()
                    }

                } else {
                    Toast.makeText(this, resources.getString(R.string.pick_model_please_select), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Serializes the whole cart with dates formatted as "yyyy-MM-dd HH:mm" and posts it through
     * NetCall.
     */
    fun saveShoppingCartV2(shoppingCart: Order) {
        //保存购物车
        val gb = Gson().newBuilder()
        gb.setDateFormat("yyyy-MM-dd HH:mm")
        val gson = gb.create()
        //序列化成json文本
        var jsonCart = ""
        try {
            jsonCart = gson.toJson(shoppingCart)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // If serialization fails, nothing is sent and the user stays on this screen.
            return
        }
        NetCall.getInstance().saveShoppingCartV2(jsonCart, object : Callback {
            // A network failure is only logged; the user sees no message and stays here.
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "saveShoppingCart failure " + e)
            }

            @SuppressLint("ShowToast")
            override fun onResponse(call: Call?, response: Response?) {
                // The reply is parsed with the same date format. A null body gives a null string,
                // for which Gson returns null, so neither status branch runs.
                val jsonString = response?.body()?.string()
                var rd: ReplyData? = null
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson<ReplyData>(jsonString, ReplyData::class.java)
                } catch (ex: Exception) {
                    //如果json格式不对，会报异常
                    Log.e(TAG, jsonString)
                    Log.e(TAG, "saveShoppingCart json " + ex.toString())
                    return
                }

                // On fail, the server message is treated as a string resource name and shown as a
                // toast. The view work runs through runOnUiThread.
                if (rd?.status == ReplyData.Status.fail) {
                    runOnUiThread {
                        Toast.makeText(this@PickModel, getStringByName(this@PickModel, rd?.message!!), Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "saveShoppingCart return fail " + rd?.message!!)
                } else if (rd?.status == ReplyData.Status.success) {
                    Log.e(TAG, "saveShoppingCart return success " + rd?.message!!)
                    runOnUiThread {

                        val intent = Intent(this@PickModel, ShoppingCart::class.java)
                        startActivity(intent)
                        // Finishing removes this screen from the back stack, so pressing back in
                        // the cart does not return to model picking.
                        finish()
                    }
                }
            }
        })
    }

}
