/*
 * Shows one product's detail screen and the actions around it: sharing through coupon links,
 * liking, chatting, editing, replacing photos, pushing up and removing. onCreate fetches the
 * product with getProductWithRelates, which writes the parsed list into the shared model's
 * products LiveData. The observer then takes the first product and calls each setup method with
 * the current shop user, so every section is rebuilt after each fetch. The doing flag lets only
 * one long action run at a time; with modifyPhotoId and modifyBitmap it carries a photo
 * replacement from the image picker through onActivityResult, the upload and
 * addProductPhotoVersionCallback. Network replies arrive off the main thread and switch to it with
 * runOnUiThread before touching views.
 */
package com.ralnoro.myshop.buying

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.component1
import com.google.firebase.dynamiclinks.ktx.component2
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.googleAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.itunesConnectAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyCallback
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.MyKotlinHelper
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ShowDialog
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.basis.setStatusBarFullTransparentInAndroid9
import com.ralnoro.myshop.R
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.shopadmin.EditModelList
import com.ralnoro.shopadmin.NewOrEditProduct
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// 打开相册请求标识
val REQUEST_PRODUCT_PHOTO = 77

class ShowProduct : AppCompatActivity() {
    val TAG = "ShowProduct"
    /**
     * Filled in onCreate with the display size; its x is later used as the width of the main
     * product photo.
     */
    var displaySize = Point()
    val ac = AppController.getInstance()
    val session = ac.session

    /**
     * Read from the launching intent, with 0 when the extra is missing; used for the fetch, the
     * upload path and the photo-version call.
     */
    var productId: Int? = null
    /**
     * Last product delivered by the products observer; the upload success in onActivityResult
     * reads it to bump that photo's version.
     */
    var product: Product? = null
    /**
     * Groupie adapters attached once in prepareQuestionRecycle and prepareReviewRecycle, then
     * cleared and refilled by setupQuestions and setupReviews on every fetch.
     */
    val questionsAdapter = GroupAdapter<ViewHolder>()
    val reviewsAdapter = GroupAdapter<ViewHolder>()
    /**
     * App-wide model from AppController: its products LiveData drives this screen, and its
     * myCoupons, buyingDone, shop user, user and country values feed the setup methods.
     */
    val model = AppController.getInstance().model

    /**
     * Set by photo picking, removeProduct and pushUpProduct, and cleared when each one finishes or
     * fails; while set, new photo picks, removals and push-ups are refused.
     */
    var doing = false
    /**
     * 1-based slot of the photo being replaced, where 1 is the main photo; it names the local and
     * uploaded file and picks the pvs entry to bump.
     */
    var modifyPhotoId: Int? = null
    /**
     * Scaled replacement photo, held until the version update returns so it can be put on screen
     * without reloading; cleared on every exit path.
     */
    var modifyBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buying_show_product)

        productId = intent.getIntExtra("productId", 0)

        // Must run before the observer fires, because setupProductPhotos sizes the main photo from
        // displaySize.x.
        windowManager?.defaultDisplay?.getSize(displaySize)
        setStatusBarFullTransparentInAndroid9(this)
        setupTopbarTransparentAndChangingWhenScroll()

        // Asynchronous: the result reaches the screen later through model.products and the
        // observer registered below, not through a return value.
        getProductWithRelates(productId.toString(), true)

        findViewById<ImageView>(R.id.show_product_left_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.left_back_alone).setOnClickListener {
            finish()
        }

        // Adapters are attached before any data arrives, so the setup methods only need to clear
        // and fill them.
        prepareQuestionRecycle()
        prepareReviewRecycle()

        model.products.observe(this, Observer { products ->
            if (products != null && products.size > 0) {
                // Reached only for a non-empty array, so the empty array set at the start of each
                // fetch never clears the screen; only the first product is shown.
                product = products.first()
                setupProductInfo(products.first())
                setupProductShare(products.first())
                setupProductUp(products.first(), model.loadShopUser().value)
                setupProductCoupon(products.first(), model.loadShopUser().value)
                setupProductAdminNote(products.first(), model.loadShopUser().value)
                setupProductPhotos(products.first(), model.loadShopUser().value)
                // Runs before setupBuyButton, and it stores the filtered coupons on the same
                // Product object that the buy button later passes to PickModel.
                setupButtons(products.first(), model.loadShopUser().value)
                setupReviews(products.first())
                setupQuestions(products.first(), model.loadShopUser().value)
                setupLikeButton(products.first(), model.loadShopUser().value)
                setupChatButton(products.first(), model.loadShopUser().value)
                setupRemoveButton(products.first(), model.loadShopUser().value)
                setupBuyButton(products.first(), model.loadShopUser().value)
            }
        })

        // The flag is set back to false before the dialog is shown, so the success dialog appears
        // once per purchase; the observer fires again for false and ignores it.
        model.buyingDone.observe(this, Observer {
            if (it == true) {
                model.buyingDone.value = false
                val title = resources.getString(R.string.buy_succeed)
                val content = resources.getString(R.string.buy_thanks)
                val dialog = ShowDialog.newInstance(title, content, R.drawable.succeed_big)
                dialog.show(supportFragmentManager, "dialog")
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation.
        hideSystemUI(this)
    }


    fun setupTopbarTransparentAndChangingWhenScroll() {
        // Toolbar starts fully transparent; the scroll listener fades it in while the lone back
        // arrow fades out.
        findViewById<View>(R.id.toolbar).alpha = 0f
        (findViewById<View>(R.id.scroll_content) as NestedScrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, x, y, oldx, oldy ->
            Log.d(TAG, "$x$y$oldx oldy $oldy")
            // Only positions up to 150 change the alphas, and 80 to 150 clamp to 100. For y = 40
            // the toolbar gets 0.4 and the lone arrow 0.6; for y = 100 they get 1.0 and 0.0.
            // Beyond 150 the last values set are kept.
            if (y <= 150) {
                val a1 = if (y in 80..150)
                    100
                else
                    y
                findViewById<View>(R.id.toolbar).setAlpha(a1 / 100.0f)
                findViewById<ImageView>(R.id.left_back_alone).setAlpha((100 - a1) / 100.0f)
                Log.d(TAG, "scrollY is $y alpha is ${findViewById<View>(R.id.toolbar).alpha} - ${findViewById<ImageView>(R.id.left_back_alone).alpha}")
            }
        })
    }


    fun setupProductInfo(product: Product?) {

        // A null product leaves every view untouched.
        if (product == null) {
            return
        }

        // The title keeps the first 12 characters of the name plus the id: a name of "Wireless
        // Headphones" with id 42 shows "Wireless Hea #42".
        findViewById<TextView>(R.id.show_product_title).text = "${product.name?.take(12)} #${product!!.id}"

        val country = model.loadCountry().value
        // The price text comes from MyKotlinHelper with the model, and the currency sign comes
        // from the model's country, which must already be loaded for the !! to pass.
        val price = MyKotlinHelper.getProductPrice(model, product!!)
        findViewById<TextView>(R.id.price).text = price
        findViewById<TextView>(R.id.currency_symbol).text = country!!.currencySign
        findViewById<TextView>(R.id.price_slogan).text = product!!.priceSlogan
        findViewById<TextView>(R.id.product_name).text = product!!.name

        // Tapping the name copies it to the clipboard as plain text.
        findViewById<TextView>(R.id.product_name).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("product", product!!.name)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, resources.getString(R.string.copied), Toast.LENGTH_LONG).show()
        }

        findViewById<TextView>(R.id.product_intro).text = product!!.intro
        findViewById<TextView>(R.id.show_product_buy_slogan).text = product!!.buySlogan

        // The sold count wins over the like count; with neither above zero the label is blank.
        // Both counts must be non-null for the !! checks.
        if (product!!.numOfSolds!! > 0) {
            findViewById<TextView>(R.id.show_product_sold_or_like).text = resources.getString(R.string.sold) + " " + product!!.numOfSolds.toString()
        } else if (product!!.numOfLikes!! > 0) {
            findViewById<TextView>(R.id.show_product_sold_or_like).text = resources.getString(R.string.like) + " " + product!!.numOfLikes.toString()
        } else {
            findViewById<TextView>(R.id.show_product_sold_or_like).text = ""
        }

        findViewById<MaterialRatingBar>(R.id.rating).rating = (product!!.score!!)
        // The store row opens ShowShop for the product's shopId.
        findViewById<LinearLayout>(R.id.store).setOnClickListener {
            val intent = Intent(this, ShowShop::class.java)
            intent.putExtra("shopId", product!!.shopId)
            startActivity(intent)
        }

    }

    fun setupProductShare(product: Product?) {
        // When the server setting is "china" the share icon is hidden, but the method goes on and
        // still sets its listener.
        if (GV.app_server == "china") {
            findViewById<ImageView>(R.id.product_share).visibility = View.GONE
        }
        if (product == null) {
            return
        }
        // Each tap offers three choices: a link without a coupon, the ShowMavensActivity screen,
        // or a link carrying a freshly created coupon.
        findViewById<ImageView>(R.id.product_share).setOnClickListener { view ->


                val shareDialog = DialogChooseThreeLines.newInstance(resources.getString(R.string.choose_share), null, resources.getString(R.string.generate_new_link), resources.getString(R.string.generate_public_link), resources.getString(R.string.generate_permanent_link), null)

                // The dialog result is read inside a main-thread coroutine, and the dialog is
                // dismissed once the choice is returned.
                GlobalScope.launch(Dispatchers.Main) {

                    shareDialog.show(supportFragmentManager, DialogChooseThreeLines.TAG)
                    val choose = shareDialog.getResult()
                    shareDialog.dismiss()

                    when (choose) {
                        // First choice: a null coupon code makes getDynamicLink use the plain site
                        // link, and its listener runs only after the short link is on the
                        // clipboard.
                        DialogChooseThreeLines.ChooseResult.SELECT_LINE1 ->
                            getDynamicLink(view as ImageView, product, null, null) {

                                // Records the share; a positive result relabels the feature as
                                // best value in red and, for a logged-in session, refetches the
                                // product so every section updates.
                                session.addProductShared(product.id!!) { result ->
                                    if (result > 0) {
                                        findViewById<TextView>(R.id.product_feature).text = resources.getString(R.string.best_value)
                                        findViewById<TextView>(R.id.product_feature).setTextColor(Color.RED)
                                        if (session.isLoggedIn()) {
                                            getProductWithRelates(productId.toString(), true)
                                        }
                                    }
                                }
                            }
                        // Second choice opens ShowMavensActivity for this product id.
                        DialogChooseThreeLines.ChooseResult.SELECT_LINE2 ->
                            ShowMavensActivity.launch(this@ShowProduct, product!!.id!!)
                        // Third choice needs a login; it creates a coupon for this shop and
                        // product, and when one comes back it builds a link with its code and its
                        // value converted by MyHelper.getExportMoney for the current country.
                        DialogChooseThreeLines.ChooseResult.SELECT_LINE3 ->
                            if (!session.isLoggedIn()) {
                                session.loginSms()
                            } else {
                                session.createProductCoupon(product.shopId!!, product.id!!) {
                                    if (it != null) {
                                        getDynamicLink(view as ImageView, product, it.code, it.value?.let { v -> MyHelper.getExportMoney(v, model.loadCountry().value).toString() })
                                    }
                                }
                            }
                    }
                }

        }
    }

    fun setupProductCoupon(product: Product?, shopUser: ShopUser?) {
        // Same "china" rule as the share icon: hidden, but the listener is still attached.
        if (GV.app_server == "china") {
            findViewById<ImageView>(R.id.product_coupon).visibility = View.GONE
        }
        if (product == null) {
            return
        }
        // The dialog offers three buttons: copy a coupon to the clipboard, open a chat with the
        // seller, or share a new coupon link.
        findViewById<ImageView>(R.id.product_coupon).setOnClickListener { view ->
            AlertDialog.Builder(this).run {
                setMessage(resources.getString(R.string.create_coupon) + " " + product!!.name)
                // Copies the first unused coupon this user holds for the product's shop and
                // attaches it to the product on the server. With no coupons loaded the button does
                // nothing; with none matching, a toast asks the user to create one.
                setNeutralButton(resources.getString(R.string.copy2clip)) { _, _ ->
                    val coupons = model.myCoupons.value ?: return@setNeutralButton

                    val shopOwned = coupons.filter {
                        it.status == Coupon.Status.unused && it.shopId == product.shopId
                    }
                    if (shopOwned != null && shopOwned.isNotEmpty()) {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("", shopOwned.first().code)
                        clipboard.setPrimaryClip(clip)

                        // A blank reply is shown as a failure; any other reply text is shown as it
                        // is.
                        session.addProductCoupon(product.id!!, shopOwned.first().code) {
                            if (it.isBlank()) {
                                Toast.makeText(this@ShowProduct, "add product coupon failed: $it", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@ShowProduct, it, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        Toast.makeText(applicationContext, resources.getString(R.string.need_to_create_coupon), Toast.LENGTH_LONG).show()
                    }
                }
                // Opens Chat about this product, addressed to its owner; product.userId must be
                // non-null.
                setNegativeButton(resources.getString(R.string.chat)) { _, _ ->
                    Intent(this@ShowProduct, Chat::class.java).also {
                        it.putExtra("productId", product.id)
                        it.putExtra("shopId", product.shopId)
                        it.putExtra("chatToId", product.userId!!)
                        it.putExtra("topic", product.name)
                        startActivity(it)
                    }
                }
                // Same flow as the third share choice, plus a failure toast when no coupon comes
                // back.
                setPositiveButton(resources.getString(R.string.share)) { _, _ ->
                    if (!session.isLoggedIn()) {
                        session.loginSms()
                    } else {
                        session.createProductCoupon(product.shopId!!, product.id!!) {
                            if (it != null) {
                                getDynamicLink(view as ImageView, product, it.code, it.value?.let { v -> MyHelper.getExportMoney(v, model.loadCountry().value).toString() })
                            } else {
                                Toast.makeText(this@ShowProduct, "add product coupon failed: $it", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                show()
            }
        }
    }

    /**
     * Builds a short Firebase Dynamic Link for the product, copies it to the clipboard and then
     * calls listener. With a coupon code the link leads to a share page carrying the code, the
     * discounted price, the title, the image and the intro text; without one it is the plain site
     * link.
     */
    fun getDynamicLink(button: ImageView, product: Product, couponCode: String?, couponValue: String?, listener: (() -> Unit)? = null) {
        // Only the failure listener turns the button back on, so after a successful share the
        // button stays disabled on this screen.
        button.isEnabled = false
        val country = model.loadCountry().value
        var price = "****"
        price = MyKotlinHelper.getProductPrice(model, product!!)
        // The share image is photo 1, with the first pvs entry as its version: pvs "3-1" gives
        // v=3.
        val uri = Uri.parse("${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.pvs?.split('-')?.first()}")
        // Without a loaded shop user the id is 0, and that value goes into the link's sid and the
        // analytics campaign.
        val shopUserId = model.loadShopUser().value?.id ?: 0

        Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
            link = if (couponCode == null || product == null) {
                Uri.parse("https://www.shop.example")
            } else {
                val promotionPrice = MyKotlinHelper.getProductDiscountedPrice(model, product, couponValue)
                // A development country code, when set, takes the place of the user's country in
                // the deep link path.
                val countryCode = GV.development_country_code ?: country?.countryCodeIso
                val u = Uri.parse("https://www.shop.example/product/${countryCode}/${product!!.id}/${couponCode}?pid=${product.id}&couponCode=${couponCode}&sid=${shopUserId}")
                // Turns every query parameter of u into a suffix for the share link: pid=5,
                // couponCode=AB and sid=9 become "&pid=5&couponCode=AB&sid=9".
                val queryParameters = u.queryParameterNames.fold(StringBuilder()) { acc, next ->
                    acc.run {
                        append("&")
                        append(next)
                        append("=")
                        append(u.getQueryParameter(next))
                    }
                }.toString()
                // The intro text places the coupon value between the two share slogans.
                val youCanGetCode = resources.getString(R.string.share_slogan1) + " $couponValue" + ". " + resources.getString(R.string.share_slogan)
                Uri.parse("https://share.shop.example?&code=$couponCode&desc=${promotionPrice}&title=${product.name}&image=$uri&intro=$youCanGetCode${queryParameters}")
            }
            domainUriPrefix = "https://test.shop.example"
            androidParameters {
                minimumVersion = 22
            }
            iosParameters("YOUR_IOS_BUNDLE_ID") {
                appStoreId = "YOUR_APP_STORE_ID"
                minimumVersion = "2.2.2"
            }

            // Analytics uses the app version as medium and the shop user id as campaign.
            googleAnalyticsParameters {
                source = "google_analytics_source"		//Campaign source
                medium = GV.appVersion
                campaign = "${shopUserId}"
            }
            // Preview text is the product price without a coupon, and the coupon slogan with its
            // value otherwise.
            socialMetaTagParameters {
                title = product.name
                imageUrl = uri
                if (couponCode == null || product == null) {
                    description = price
                } else {
                    description = "${resources.getString(R.string.share_slogan1)} $couponValue. ${resources.getString(R.string.share_slogan)}"
                }
            }
            itunesConnectAnalyticsParameters {
                providerToken = "test_provider"
            }

        }.addOnSuccessListener { (shortLink, flowchartLink) ->
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Only the short link is used; the flowchart link is ignored. The listener runs after
            // the clipboard is set.
            val clip = ClipData.newPlainText("", shortLink.toString())
            clipboard.setPrimaryClip(clip)
            listener?.invoke()
        }.addOnFailureListener {
            // On failure the button is enabled again and the exception text is shown in a toast.
            button.isEnabled = true
            Log.d(TAG, it.stackTraceToString())
            Toast.makeText(this, "$it", Toast.LENGTH_LONG).show()
        }
    }

    fun setupProductAdminNote(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            return
        }
        // Only the product's owner sees the admin note; tapping it copies the note, or reports
        // that it is empty when it is null or blank.
        if (product!!.userId == shopUser?.user?.id) {
            findViewById<TextView>(R.id.admin_note).setOnClickListener {
                if (product!!.adminNote.isNullOrBlank()) {
                    Toast.makeText(this, resources.getString(R.string.itsempty), Toast.LENGTH_LONG).show()
                } else {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("product", product!!.adminNote)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, resources.getString(R.string.copied), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            findViewById<TextView>(R.id.admin_note).visibility = View.GONE
        }
    }

    fun setupProductUp(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            return
        }

        // Only shop users whose rights contain "admin" see the push-up action.
        if (shopUser?.rights?.contains("admin") == true) {
            findViewById<TextView>(R.id.push_up).visibility = View.VISIBLE
            findViewById<TextView>(R.id.push_up).setOnClickListener {
                pushUpProduct(product.id!!)
            }
        } else {
            findViewById<TextView>(R.id.push_up).visibility = View.GONE
        }
    }

    fun setupProductPhotos(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            return
        }

        // The main photo is as wide as the screen.
        findViewById<ImageView>(R.id.product_photo).layoutParams.width = displaySize.x

        val url = "${GV.cdn_url}${GV.products_path}/product${product.id}/photo1.jpg?v=${product.pvs?.split('-')?.first()}"
        Log.d(TAG, "url")
        // The cached entry for this exact URL is dropped before loading, so Picasso fetches it
        // again instead of showing a stored copy.
        Picasso.get().invalidate(url)
        Picasso.get()
            .load(url)
            .into(findViewById<ImageView>(R.id.product_photo))


        // Only the owner can replace a photo, one at a time; the slot is stored in modifyPhotoId
        // and the picked image comes back in onActivityResult.
        findViewById<ImageView>(R.id.product_photo).setOnClickListener {
            if (product!!.userId == shopUser?.user?.id) {
                if (doing) {
                    Toast.makeText(this, resources.getString(R.string.doing), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                doing = true
                modifyPhotoId = 1
                Log.d(TAG, "product photo clicked")
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_PRODUCT_PHOTO)
            }
        }
        // Cleared first because the observer runs this again after each fetch; otherwise the extra
        // photos would pile up.
        findViewById<LinearLayout>(R.id.image_list).removeAllViews()
        // pvs holds one version per photo, separated by '-': "3-1-2" gives three photos, so the
        // loop adds views for photos 2 and 3, loading photo2.jpg?v=1 and photo3.jpg?v=2. A single
        // entry adds nothing.
        product.pvs?.split('-')?.size?.let { count ->
            if (count >= 2)
                for (i in 2..count) {
                    val view = ImageView(this)
                    view.adjustViewBounds = true
                    view.scaleType = ImageView.ScaleType.FIT_CENTER
                    val lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    findViewById<LinearLayout>(R.id.image_list).addView(view, lp)

                    val url =
                        "${GV.cdn_url}${GV.products_path}/product${product.id}/photo$i.jpg?v=${product.pvs?.split('-')?.get(i - 1)}"
                    Log.d(TAG, url)
                    Picasso.get().invalidate(url)
                    Picasso.get()
                        .load(url)
                        .into(view)
                    // Same owner-only replacement as the main photo, with this view's slot number
                    // i.
                    view.setOnClickListener {
                        if (product.userId == shopUser?.user?.id) {
                            if (doing) {
                                Toast.makeText(
                                    this,
                                    resources.getString(R.string.doing),
                                    Toast.LENGTH_LONG
                                ).show()
                                return@setOnClickListener
                            }
                            doing = true
                            modifyPhotoId = i
                            Log.d(TAG, "product photo $i clicked")
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.type = "image/*"
                            startActivityForResult(intent, REQUEST_PRODUCT_PHOTO)
                        }
                    }
                }
        }
    }

    fun setupReviews(product: Product?) {
        // The block is hidden for a null product, null reviews or an empty review list.
        if (product == null || product.reviews == null || product.reviews?.size == 0) {
            findViewById<LinearLayout>(R.id.review_block).visibility = View.GONE
            return
        } else {
            findViewById<LinearLayout>(R.id.review_block).visibility = View.VISIBLE
        }
        // Cleared before refilling so a refetch does not duplicate the rows.
        reviewsAdapter.clear()
        for (review in product.reviews!!) {
            reviewsAdapter.add(ReviewLine(review))
        }
        // The "more" button hands the whole product to ReviewList.
        findViewById<TextView>(R.id.show_review_more_button).setOnClickListener {
            val intent = Intent(this, ReviewList::class.java)
            intent.putExtra("product", product)
            startActivity(intent)
        }
    }


    /**
     * Shows the coupon hint and the feature label. Both depend on the product, and the coupon hint
     * also depends on the user's coupons that apply to it today.
     */
    fun setupButtons(product: Product?, shopUser: ShopUser?) {

        val myCoupons = model.myCoupons.value

        val coupons = mutableListOf<Coupon>()

        findViewById<TextView>(R.id.pickable_coupon).visibility = View.GONE
        // A coupon applies when it is for any shop (null shopId) or for this shop, is unused, is
        // untagged or has a tag that the product's tags contain, and today lies between its start
        // and end dates parsed as yyyy-MM-dd. product.tags is only dereferenced for tagged
        // coupons.
        if (product != null && myCoupons != null && myCoupons.isNotEmpty()) {
            myCoupons.forEach {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                val start = dateFormat.parse(it.dateStart)
                val end = dateFormat.parse(it.dateEnd)
                val today = Date()
                if ((it.shopId == null || it.shopId == product.shopId) && it.status == Coupon.Status.unused && (it.tag.isNullOrBlank() || product.tags!!.contains(it.tag.toString())) && start <= today && today <= end) {
                    coupons.add(it)
                }
            }

            // product.coupons is only replaced when the user has coupons loaded; otherwise it
            // keeps whatever it held before.
            product.coupons = coupons.toTypedArray()


            if (coupons.size > 0) {
                findViewById<TextView>(R.id.pickable_coupon).visibility = View.VISIBLE
                findViewById<TextView>(R.id.pickable_coupon).text = resources.getString(R.string.your_coupons)
            } else {
                findViewById<TextView>(R.id.pickable_coupon).visibility = View.GONE
            }
        }

            // the feature label tells the delivery, with or without coupons
            if (product != null) when (MyKotlinHelper.getProductDeliverMode(model, product)) {
                "front" -> findViewById<TextView>(R.id.product_feature).text = resources.getString(R.string.fast_deliver)
                "" -> findViewById<TextView>(R.id.product_feature).text = resources.getString(R.string.best_value)
                else -> findViewById<TextView>(R.id.product_feature).text = resources.getString(R.string.factory_price)
            }
    }

    fun setupQuestions(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            return
        }

        // Hidden only when there are no questions and the viewer is not the owner, so owners
        // always see the block, even when it is empty.
        if ((product!!.questions == null || product!!.questions!!.isEmpty()) && product!!.userId != shopUser?.user?.id) {
            findViewById<LinearLayout>(R.id.questions_block).visibility = View.GONE
            return
        } else {
            findViewById<LinearLayout>(R.id.questions_block).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.show_product_more_button).setOnClickListener {
            val intent = Intent(this, QuestionList::class.java)
            intent.putExtra("product", product)
            startActivity(intent)
        }

        // Cleared before refilling so a refetch does not duplicate the rows.
        questionsAdapter.clear()
        if (product!!.questions != null) {
            product!!.questions!!.forEach {
                questionsAdapter.add(QuestionLine(it))
            }
        }
    }


    fun prepareQuestionRecycle() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.questions_recycle).apply {
            layoutManager = linearLayoutManager
            adapter = questionsAdapter
        }
        // Nested scrolling is off so the list moves with the outer NestedScrollView.
        findViewById<RecyclerView>(R.id.questions_recycle).isNestedScrollingEnabled = false
    }

    fun prepareReviewRecycle() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.reviews_recycle).apply {
            layoutManager = linearLayoutManager
            adapter = reviewsAdapter
        }
        findViewById<RecyclerView>(R.id.reviews_recycle).isNestedScrollingEnabled = false
    }

    /**
     * Fetches the product and its related data through NetCall, passing online through, then
     * parses the reply with the Moshi adapter for Product.ProductAndRelates on the main thread. A
     * successful reply is published to model.products, where the observer picks it up.
     */
    fun getProductWithRelates(productId: String, online: Boolean) {
        NetCall.getInstance().getProductWithRelates(productId, online, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // Network failures show the exception text; products keeps its earlier value.
                    Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                }
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's callback thread before switching; a null body fails
                // the !! there.
                val string = response.body()!!.string()
                Log.d(TAG, string)

                runOnUiThread {
                    try {

                        // Cleared first, so after an error reply or a parse failure products stays
                        // as an empty array, which the observer ignores.
                        model.products.value = emptyArray()

                        val adapter = MyKotlinHelper.getMoshi().adapter(Product.ProductAndRelates::class.java)
                        val pr = adapter.fromJson(string)

                        // Any value other than 1, including a null parse result, is treated as
                        // failure and shows the server message.
                        if (pr?.successful != 1) {
                            Toast.makeText(
                                this@ShowProduct,
                                pr?.message,
                                Toast.LENGTH_LONG
                            )
                                .show()
                            Log.d(TAG, "${pr?.message}")
                            return@runOnUiThread
                        }

                        Log.d(TAG, "products ${pr!!.payload.products.takeLast(20)}")
                        model.products.value = pr.payload.products

                    } catch (e: Exception) {
                        // Parse or view errors show both the exception and the raw reply text.
                        Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                        Toast.makeText(this@ShowProduct, string, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    /**
     * Picks one of three modes for the left action: like for guests (a tap asks to log in), edit
     * for owners and auditors, and a server-backed like toggle for everyone else.
     */
    fun setupLikeButton(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.like))
            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.like)
            findViewById<LinearLayout>(R.id.show_product_buy_button).setOnClickListener {

            }
        } else if (shopUser == null) {

            // Without a shop user the button looks like "like", and a tap starts the SMS login.
            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.like))
            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.like)
            findViewById<LinearLayout>(R.id.like).setOnClickListener {
                session.loginSms()
            }

        } else {
            // Owners and shop users whose rights contain "audit" get an edit action that opens
            // NewOrEditProduct with this product.
            if (product!!.userId == shopUser.user!!.id || shopUser.rights?.contains("audit") == true) {

                findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.update))
                findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.edit)
                findViewById<LinearLayout>(R.id.like).setOnClickListener {
                    val intent = Intent(this, NewOrEditProduct::class.java)
                    intent.putExtra("product", product)
                    startActivity(intent)
                }
            } else {
                // Loads the current like state: the reply "failed" or "0" means not liked, and any
                // other text means liked. Failures are ignored, which leaves the views as they
                // were.
                NetCall.getInstance().getProductLike(product!!.id.toString(), object : Callback {
                    override fun onFailure(call: Call, e: IOException) {}
                    override fun onResponse(call: Call, response: Response) {
                        val string = response.body()!!.string()

                        runOnUiThread {
                            try {

                                if (string == "failed" || string == "0") {
                                    findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.like))
                                    findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.like)

                                } else {
                                    findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.liked))
                                    findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.liked)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    }
                })

                // The current label only decides which branch logs the reply; both call
                // switchLikeProduct and then show the state the reply reports, with the same
                // "failed"/"0" rule.
                findViewById<LinearLayout>(R.id.like).setOnClickListener {
                    if (findViewById<TextView>(R.id.like_or_edit_text).text == resources.getString(R.string.like)) {
                        NetCall.getInstance().switchLikeProduct(product!!.id.toString(), object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                                e.printStackTrace()
                            }

                            override fun onResponse(call: Call, response: Response) {
                                val string = response.body()!!.string()
                                runOnUiThread {
                                    try {
                                        Log.d(TAG, "setProductLike $string")
                                        if (string == "failed" || string == "0") {
                                            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.like))
                                            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.like)

                                        } else {
                                            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.liked))
                                            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.liked)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Toast.makeText(
                                            applicationContext,
                                            e.toString(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        })
                    } else {
                        NetCall.getInstance().switchLikeProduct(product!!.id.toString(), object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                                e.printStackTrace()
                            }

                            override fun onResponse(call: Call, response: Response) {
                                val string = response.body()!!.string()
                                runOnUiThread {
                                    try {
                                        Log.d(TAG, "clearProductLike $string")
                                        if (string == "failed" || string == "0") {
                                            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.like))
                                            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.like)
                                        } else {
                                            findViewById<ImageView>(R.id.like_or_edit_image).setImageDrawable(resources.getDrawable(R.drawable.liked))
                                            findViewById<TextView>(R.id.like_or_edit_text).text = resources.getString(R.string.liked)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Toast.makeText(
                                            applicationContext,
                                            e.toString(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Picks between chat and the model editor for the second action button, using the same
     * owner-or-audit rule as setupLikeButton.
     */
    fun setupChatButton(product: Product?, shopUser: ShopUser?) {
        Log.d(TAG, "rights is ${shopUser?.rights}")
        if (product == null) {
            findViewById<TextView>(R.id.chat_or_models_text).text = resources.getString(R.string.chat)
            findViewById<ImageView>(R.id.chat_or_models_image).setImageDrawable(
                    resources.getDrawable(R.drawable.chat))
            findViewById<LinearLayout>(R.id.show_product_buy_button).setOnClickListener {

            }
        } else {
            // Owners and auditors get the models editor (EditModelList) for this product.
            if (shopUser != null && (product!!.userId == shopUser.user!!.id || shopUser.rights?.contains("audit") == true)) {
                findViewById<TextView>(R.id.chat_or_models_text).text = resources.getString(R.string.models)
                findViewById<ImageView>(R.id.chat_or_models_image).setImageDrawable(
                        resources.getDrawable(R.drawable.product_models))
                findViewById<LinearLayout>(R.id.chat).setOnClickListener {
                    val intent = Intent(this, EditModelList::class.java)
                    intent.putExtra("product", product)
                    startActivity(intent)
                }
            } else {

                findViewById<TextView>(R.id.chat_or_models_text).text = resources.getString(R.string.chat)
                findViewById<ImageView>(R.id.chat_or_models_image).setImageDrawable(
                        resources.getDrawable(R.drawable.chat))
                // Everyone else chats with the product's owner, and guests are sent to the SMS
                // login first.
                findViewById<LinearLayout>(R.id.chat).setOnClickListener {
                    if (shopUser == null) {
                        session.loginSms()
                    } else {
                        val intent = Intent(this, Chat::class.java)
                        intent.putExtra("productId", product.id)
                        intent.putExtra("shopId", product.shopId)
                        intent.putExtra("chatToId", product.userId)
                        intent.putExtra("topic", product.name)
                        startActivity(intent)
                    }
                }
            }
        }
    }


    /**
     * Shown only when both the product and the shop user exist and the user either has "audit"
     * rights, or owns the product and has "delete" rights; in every other case it is hidden.
     */
    fun setupRemoveButton(product: Product?, shopUser: ShopUser?) {
        if (product == null || shopUser == null ||
                (product!!.userId != shopUser!!.user!!.id || !(shopUser?.rights?.contains("delete")
                        ?: false)) && (shopUser?.rights?.contains("audit") != true)) {
            findViewById<TextView>(R.id.product_remove).visibility = View.GONE
            return
        }

        findViewById<TextView>(R.id.product_remove).visibility = View.VISIBLE
        // Asks for confirmation; only the delete button calls removeProduct, and cancel does
        // nothing.
        findViewById<TextView>(R.id.product_remove).setOnClickListener(View.OnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("${resources.getString(R.string.delete)} ${product.name}")
                .setNeutralButton(resources.getString(R.string.cancel)) { dialog, which ->
                }
                .setPositiveButton(resources.getString(R.string.delete)) { dialog, which ->
                    removeProduct(product.id!!)
                }
            val dialog = builder.create()
            dialog.show()
        })
    }

    /**
     * Three cases: without a product a tap shows an offline toast, without a shop user it starts
     * the SMS login, and otherwise PickModel opens with the product.
     */
    fun setupBuyButton(product: Product?, shopUser: ShopUser?) {
        if (product == null) {
            findViewById<LinearLayout>(R.id.show_product_buy_button).setOnClickListener {
                Toast.makeText(this@ShowProduct, "this product is offline", Toast.LENGTH_LONG).show()
            }
        } else if (shopUser == null) {
            findViewById<LinearLayout>(R.id.show_product_buy_button).setOnClickListener {
                session.loginSms()
            }
        } else {
            findViewById<LinearLayout>(R.id.show_product_buy_button).setOnClickListener {
                val intent = Intent(this, PickModel::class.java)
                intent.putExtra("product", product)
                startActivity(intent)
            }
        }
    }

    /**
     * Handles the image picker result for a photo replacement: it scales the image, writes it as a
     * JPEG, uploads it and then reports the bumped photo version to the server.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "upload requestcode is $requestCode, resultCode is $resultCode data is $data")
        super.onActivityResult(requestCode, resultCode, data)

        val user = model.loadUser().value

        // Evaluated as (photo request and not OK) or no user: a cancelled pick, or any result
        // while no user is loaded, clears the replacement state and releases doing.
        if (requestCode == REQUEST_PRODUCT_PHOTO && resultCode != RESULT_OK || user == null) {
            doing = false
            modifyBitmap = null
            modifyPhotoId = null
            return
        }
        if (requestCode == REQUEST_PRODUCT_PHOTO) {

            if (resultCode == RESULT_OK && data != null) {

                val selectedImage = data.data
                // Loads the full-size picked image from its content URI.
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
                val intendedWidth = GV.widthOfUploadProductPhoto
                // Keeps the aspect ratio at the configured upload width: a 3000x2000 image with
                // width 1000 gives factor 3.0 and height 666.
                val factor = bitmap.width.toFloat() / intendedWidth.toFloat()
                val intendedHeight = (bitmap.height / factor).toInt()
                modifyBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        intendedWidth,
                        intendedHeight,
                        false
                )
                // The local file is named after the slot, like photo2.jpg, in the app's external
                // files directory, so each replacement of that slot overwrites it.
                val file = File(getExternalFilesDir(null), "photo${modifyPhotoId}.jpg")
                val fOut = FileOutputStream(file)
                modifyBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, fOut)
                Log.d(TAG, "compress modifyBitmap ${modifyBitmap!!.byteCount}")
                fOut.flush()
                fOut.close()

                val ossPath = "shops/products/product${productId}"
                Log.d(TAG, "upload photo${modifyPhotoId}.jpg to ${ossPath}")
                // Remote path under the app and products paths, with the same file name as the
                // local copy.
                val ossFile = "${GV.app_path}${GV.products_path}/product${productId}/photo${modifyPhotoId}.jpg"

                ac.totalUploads = 1
                // Only after the upload succeeds is the photo version bumped and sent.
                ac.uploadFileToAliyunOss(ossFile, file.absolutePath, object : MyCallback {
                    override fun onSuccess() {
                        Log.d(TAG, "oss upload success")
                        val product = product!!
                        // Adds 1 to the pvs entry of the replaced slot: "3-1-2" with slot 2
                        // becomes "3-2-2". The new version changes that photo's URL on the next
                        // load.
                        product!!.pvs = product.pvs?.split('-')?.mapIndexed { index, version ->
                            var v = version
                            if (index + 1 == modifyPhotoId) {
                                v = (v.toInt() + 1).toString()
                            }
                            v
                        }?.joinToString("-")
                        Log.d(TAG, "product pvs is ${product.pvs}")
                        // The reply goes to addProductPhotoVersionCallback, which finishes the
                        // replacement.
                        NetCall.getInstance().addProductPhotoVersion(productId.toString(), product!!.pvs, addProductPhotoVersionCallback)
                    }

                    // A failed upload clears the replacement state and releases doing without
                    // telling the server.
                    override fun onFail(message: String?) {
                        Log.d(TAG, message)
                        doing = false
                        modifyBitmap = null
                        modifyPhotoId = null
                    }

                })
            }
        }
    }

    /**
     * Ends a photo replacement. On a reply it shows modifyBitmap in the main photo view and toasts
     * the server text; on failure it toasts the error. Both paths release doing and clear the
     * replacement state on the main thread.
     */
    private var addProductPhotoVersionCallback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            val text = response.body()!!.string()
            Log.d(TAG, "addProductPhotoVersion called ok $text")
            runOnUiThread {
                doing = false
                modifyBitmap?.let {
                    findViewById<ImageView>(R.id.product_photo).setImageBitmap(it)
                }
                modifyBitmap = null
                modifyPhotoId = null
                Toast.makeText(this@ShowProduct, text, Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            runOnUiThread {
                doing = false
                modifyBitmap = null
                modifyPhotoId = null
                Log.d(TAG, e.toString())
                Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Removal order matters: the product's remote photo folder is deleted first, then the server
     * record, and only the reply "ok" closes the screen. A second call while doing is set returns
     * at once.
     */
    fun removeProduct(productId: Int) {
        if (doing) return
        doing = true
        // The button shows the wait text until the outcome restores it or the screen closes.
        findViewById<TextView>(R.id.product_remove).text = "${resources.getString(R.string.wait)}"
        val path = "${GV.app_path}${GV.products_path}/product${productId}/"
        ac.deleteFolderFromAliyunOss(path, object : MyCallback {
            override fun onSuccess() {
                // The server removal needs a loaded user; without one only a toast is shown.
                val user = model.loadUser().value
                if (user == null) {
                    Toast.makeText(this@ShowProduct, "please login before remove a product", Toast.LENGTH_LONG).show()

                } else {
                    NetCall.getInstance().removeProduct(productId.toString(), object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                doing = false
                                Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                                e.printStackTrace()
                                findViewById<TextView>(R.id.product_remove).text = "${resources.getString(R.string.delete)}"
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            runOnUiThread {
                                doing = false
                                val string = response.body()!!.string()
                                Log.d(TAG, "removeProductToServer $string")

                                // Any reply other than "ok" restores the delete label and shows
                                // the reply text.
                                if (string == "ok") {
                                    modifyPhotoId = null
                                    Toast.makeText(this@ShowProduct, "commodity has been removed", Toast.LENGTH_LONG).show()
                                    finish()
                                } else {
                                    findViewById<TextView>(R.id.product_remove).text = "${resources.getString(R.string.delete)}"
                                    Toast.makeText(this@ShowProduct, "removeProductToServer $string", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    })
                }
            }

            // A failed folder deletion restores the label, releases doing and shows the message on
            // the main dispatcher.
            override fun onFail(message: String?) {
                findViewById<TextView>(R.id.product_remove).text = "${resources.getString(R.string.delete)}"
                doing = false
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(this@ShowProduct, message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Asks the server to push the product up, with the button disabled while the request runs;
     * doing blocks repeat calls.
     */
    fun pushUpProduct(productId: Int) {
        if (doing) return
        doing = true
        findViewById<TextView>(R.id.push_up).isEnabled = false
        NetCall.getInstance().pushProductUp(productId.toString(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    doing = false
                    findViewById<TextView>(R.id.push_up).isEnabled = true
                    e.printStackTrace()
                    Toast.makeText(this@ShowProduct, e.toString(), Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val string = response.body()!!.string()
                runOnUiThread {
                    doing = false
                    findViewById<TextView>(R.id.push_up).isEnabled = true
                    Log.d(TAG, "pushUpProduct $string")
                    // Any reply, whatever its text, hides the action and reports success.
                    findViewById<TextView>(R.id.push_up).visibility = View.GONE
                    Toast.makeText(this@ShowProduct, resources.getString(R.string.push_up_success), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

}
