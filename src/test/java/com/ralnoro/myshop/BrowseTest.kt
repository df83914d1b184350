package com.ralnoro.myshop

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.flexbox.FlexboxLayout
import com.ralnoro.account.LoginSms
import com.ralnoro.myshop.account.MyCoupon
import com.ralnoro.basis.AppController
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.buying.QuestionList
import com.ralnoro.myshop.buying.ReviewList
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.CatSub
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.PickCountry
import com.ralnoro.myshop.main.home.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.Db
import java.time.Duration

/** Browsing (home feed, search, product page, shop page), from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    private val db get() = server.StubServer.current().db

    /** A buyer (no rights, no shop), with a review and a question on product 1 from them; returns the buyer's id. */
    private fun buyer(): Int {
        if (db.shopUserById(2) == null) db.shopUsers.add(Db.GSON.fromJson("""{"id":2,"rights":"","keywords":"","balance":0,"frozen":0,
            "user":{"id":2,"version":1,"mobile":"13800000002","username":"buyer","headPhoto":false,"hasPassword":false}}""", Db.ShopUser::class.java))
        if (db.orders.isEmpty()) db.orders.add(Db.Order().apply { id = 1; userId = 2; status = "complete" })
        if (db.orderItems().isEmpty()) db.orders[0].items.add(Db.GSON.fromJson("""{"id":1,"userId":2,"userVersion":1,"shopUserName":"buyer",
            "shopId":1,"productId":1,"firstScore":5,"firstComment":"Fits well"}""", Db.OrderItem::class.java))
        if (db.questions.isEmpty()) db.questions.add(Db.GSON.fromJson("""{"id":1,"productId":1,"userId":2,"question":"Cotton?","answer":"Yes"}""", Db.ProductQuestion::class.java))
        return 2
    }

    /** The names on a list's product cards, top to bottom. */
    private fun names(list: RecyclerView): List<String> {
        layOut(list)
        return children(list).mapNotNull { it.findViewById<TextView>(R.id.product_item_name)?.text?.toString() }
    }

    /** Reaches the bottom of a list: its scroll listener asks for the next page. */
    private fun scrollDown(list: RecyclerView) {
        layOut(list)
        list.smoothScrollBy(0, 100000)
    }

    private fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("home") as Home

    /** Home → the product card named [name] → ShowProduct, shown once the product arrived. */
    private fun openProduct(main: MainActivity, name: String): ShowProduct {
        val list = home(main).view!!.findViewById<RecyclerView>(R.id.home_content_views)
        waitUntil { home(main).products.any { it.product.name == name } }
        layOut(list)
        children(list).first { it.findViewById<TextView>(R.id.product_item_name)?.text == name }.performClick()
        val page = Robolectric.buildActivity(ShowProduct::class.java, started(main)).setup().get()
        waitUntil { page.findViewById<TextView>(R.id.product_name).text == name }
        return page
    }

    private fun openShop(page: ShowProduct): ShowShop {
        page.findViewById<View>(R.id.store).performClick()
        val shop = Robolectric.buildActivity(ShowShop::class.java, started(page)).setup().get()
        waitUntil { names(shop.findViewById(R.id.shop_recycle)).size == 3 }
        return shop
    }

    @Test
    fun homeFeedShowsBannersIconsFreebiesAndPagesAndItsEntriesOpenTheirScreens() {
        val main = startHome("US")
        val home = home(main)
        val list = home.view!!.findViewById<RecyclerView>(R.id.home_content_views)
        waitUntil { home.products.size == 3 }
        layOut(list)
        // banner pages; the text of page 0 names the dialog its tap opens
        val pager = list.findViewById<ViewPager>(R.id.slide_banner)
        assertEquals(4, pager.adapter!!.count)
        waitUntil { list.findViewById<TextView>(R.id.banner_text).text == main.resources.getStringArray(R.array.banner_text)[0] }
        pager.getChildAt(0).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("be_associate") != null }
        assertEquals(main.getString(R.string.sell_to_world_title), (main.supportFragmentManager.findFragmentByTag("be_associate") as ShowDialog).title)
        // freebies: the three latest products, newest first
        assertTrue(list.findViewById<TextView>(R.id.price_1).text.endsWith("$"))
        list.findViewById<View>(R.id.gift_1).performClick()
        assertEquals(3, started(main).getIntExtra("productId", 0))
        // the grid, most popular first (ties newest first), pages on scroll
        assertEquals(listOf("Summer dress", "Dried mango", "Cotton shirt"), home.products.map { it.product.name })
        // a card shows its product's photo, seeded in the store (400 px square)
        val card = children(list).first { it.findViewById<TextView>(R.id.product_item_name)?.text == "Summer dress" }
        waitUntil { (card.findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.width == 400 }
        scrollDown(list)
        waitUntil { home.products.size == 4 }
        // an icon shows the popular products of its tag
        list.findViewById<View>(R.id.ladies).performClick()
        waitUntil { home.products.map { it.product.name } == listOf("Summer dress") }
        layOut(list)
        children(list).first { it.findViewById<TextView>(R.id.product_item_name)?.text == "Summer dress" }.performClick()
        assertEquals(1, started(main).getIntExtra("productId", 0))
        // a card's view comes back for other products: only the shirt, sent from a US store, shows the rocket
        for ((icon, name) in listOf(R.id.gents to "Cotton shirt", R.id.yummy to "Dried mango", R.id.ladies to "Summer dress")) {
            list.findViewById<View>(icon).performClick()
            waitUntil { home.products.map { it.product.name } == listOf(name) }
            layOut(list)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val card = children(list).first { it.findViewById<TextView>(R.id.product_item_name)?.text == name }
            assertEquals(name == "Cotton shirt", card.findViewById<ImageView>(R.id.product_deliver_icon).drawable != null)
        }
        // flag, search box and coupons (logged out: the login screen)
        for ((id, screen) in listOf(R.id.home_location to PickCountry::class, R.id.search_box_button to SearchProduct::class, R.id.home_topbar_my_coupons to LoginSms::class)) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, started(main).component!!.className)
        }
    }

    @Test
    fun searchByKeywordSortsPagesKeepsTheKeywordAndLogoutSignsOut() {
        val main = startHome("US", userId = 1)
        main.findViewById<View>(R.id.home_topbar_my_coupons).performClick()
        assertEquals(MyCoupon::class.java.name, started(main).component!!.className)
        main.findViewById<View>(R.id.search_box_button).performClick()
        val search = Robolectric.buildActivity(SearchProduct::class.java, started(main)).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.search_recycle)
        assertEquals(listOf("dress", "phone case", "snacks"), children(search.findViewById(R.id.hot_keywords_list)).map { (it as TextView).text.toString() })
        // a hot keyword searches at once
        children(search.findViewById(R.id.hot_keywords_list))[2].performClick()
        waitUntil { names(results) == listOf("Dried mango") }
        // a typed keyword, sorted by price, paged on scroll; the keywords are kept
        search.findViewById<EditText>(R.id.search_box).setText("zebra")
        search.findViewById<View>(R.id.search_button).performClick()
        waitUntil { names(results).size == 3 }
        children(search.findViewById<LinearLayout>(R.id.search_menu)).first { it.tag == "Price" }.performClick()
        waitUntil { names(results) == listOf("Dried mango", "Cotton shirt", "Summer dress") }
        scrollDown(results)
        waitUntil { names(results).size == 4 }
        assertEquals(listOf("zebra", "snacks"), children(search.findViewById<FlexboxLayout>(R.id.my_keywords_list)).map { (it as TextView).text.toString() })
        // a sort tapped while the last one's page is on its way: only the new sort's page shows
        children(search.findViewById<LinearLayout>(R.id.search_menu)).first { it.tag == "Newest" }.performClick()
        children(search.findViewById<LinearLayout>(R.id.search_menu)).first { it.tag == "Sales" }.performClick()
        repliesIn()
        assertEquals(listOf("Summer dress", "Dried mango", "Cotton shirt"), names(results))
        // a sub-category's products
        val sub = Intent(main, SearchProduct::class.java).putExtra("catSub", CatSub(201, "Shirts"))
        val cat = Robolectric.buildActivity(SearchProduct::class.java, sub).setup().get()
        assertEquals("Shirts", cat.findViewById<TextView>(R.id.search_title).text)
        waitUntil { names(cat.findViewById(R.id.search_recycle)) == listOf("Cotton shirt") }
        // the coupon mode (MyCoupon's "use it"): the products a coupon of shop 1 tagged "gents" applies to
        db.coupons.first { it.id == 1 }.tag = "gents"
        val coupon = Robolectric.buildActivity(SearchProduct::class.java, Intent(main, SearchProduct::class.java).putExtra("keyword", "coupon@1")).setup().get()
        waitUntil { names(coupon.findViewById(R.id.search_recycle)) == listOf("Cotton shirt") }
        // "logout" signs out
        search.findViewById<EditText>(R.id.search_box).setText("logout")
        search.findViewById<View>(R.id.search_button).performClick()
        assertTrue(search.isFinishing)
        assertFalse(AppController.instance.session.isLoggedIn)
    }

    @Test
    fun productPageShowsTheProductAndItsRelatesAndLikesPerUser() {
        val main = startHome("US", userId = buyer())
        val page = openProduct(main, "Summer dress")
        assertEquals("Summer dress #1", page.findViewById<TextView>(R.id.show_product_title).text)
        assertEquals("$", page.findViewById<TextView>(R.id.currency_symbol).text)
        assertTrue(page.findViewById<TextView>(R.id.price).text.toString().toBigDecimal() > java.math.BigDecimal.ZERO)
        assertEquals(1, page.findViewById<LinearLayout>(R.id.image_list).childCount)
        assertEquals("${main.getString(R.string.sold)} 12", page.findViewById<TextView>(R.id.show_product_sold_or_like).text)
        assertEquals(main.getString(R.string.factory_price), page.findViewById<TextView>(R.id.product_feature).text)
        assertEquals(1, page.reviewsAdapter.itemCount)
        assertEquals(1, page.questionsAdapter.itemCount)
        // copy the name
        page.findViewById<View>(R.id.product_name).performClick()
        assertEquals("Summer dress", (page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // reviews, questions and the store
        for ((id, screen) in listOf(R.id.show_review_more_button to ReviewList::class, R.id.show_product_more_button to QuestionList::class, R.id.store to ShowShop::class)) {
            page.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, started(page).component!!.className)
        }
        // chat with the seller: the message is stored for them
        page.findViewById<View>(R.id.chat).performClick()
        val chat = Robolectric.buildActivity(Chat::class.java, started(page)).setup().get()
        chat.findViewById<EditText>(R.id.chat_message).setText("Any in blue?")
        chat.findViewById<View>(R.id.chat_send).performClick()
        waitUntil { db.chats.any { it.fromUserId == 2 && it.toUserId == 1 && it.message == "Any in blue?" } }
        // like, then unlike: the server keeps the buyer's like and the product's count
        val like = page.findViewById<TextView>(R.id.like_or_edit_text)
        waitUntil { like.text == main.getString(R.string.like) }
        page.findViewById<View>(R.id.like).performClick()
        waitUntil { like.text == main.getString(R.string.liked) }
        assertEquals(1, db.product(1).numOfLikes)
        assertEquals(1, db.productLikes.count { it.userId == 2 && it.product.id == 1 })
        page.findViewById<View>(R.id.like).performClick()
        waitUntil { like.text == main.getString(R.string.like) }
        assertEquals(0, db.product(1).numOfLikes)
        assertTrue(db.views.any { it.userId == 2 && it.product.id == 1 })
    }

    @Test
    fun shopPageShowsItsHeadLikesTheShopAndSortsAndPagesItsProducts() {
        val main = startHome("US", userId = buyer())
        val shop = openShop(openProduct(main, "Summer dress"))
        val list = shop.findViewById<RecyclerView>(R.id.shop_recycle)
        assertEquals("Zebra Select", list.findViewById<TextView>(R.id.shop_name).text)
        assertEquals("${main.getString(R.string.sold)} 12", list.findViewById<TextView>(R.id.show_shop_sold_count).text)
        assertEquals("${main.getString(R.string.like)} 0", list.findViewById<TextView>(R.id.show_shop_like_count).text)
        // like the shop once the page and the user's like state (grey: not liked) have loaded: the server keeps it, the button turns white on red
        waitUntil { names(list).size == 3 }
        val likeButton = { list.findViewById<TextView>(R.id.show_shop_like) }
        waitUntil { likeButton().currentTextColor == main.getColor(R.color.colorGreyDark) }
        likeButton().performClick()
        waitUntil { likeButton().currentTextColor == main.getColor(R.color.colorWhite) }
        assertEquals(1, db.shop(1).numOfLikes)
        assertEquals(1, db.shopLikes.count { it.userId == 2 && it.shop.id == 1 })
        likeButton().performClick()
        waitUntil { likeButton().currentTextColor == main.getColor(R.color.colorGreyDark) }
        assertEquals(0, db.shop(1).numOfLikes)
        // by price, then the next page on scroll
        children(list.findViewById<LinearLayout>(R.id.store_menu)).first { it.tag == "Price" }.performClick()
        waitUntil { names(list) == listOf("Dried mango", "Cotton shirt", "Summer dress") }
        scrollDown(list)
        waitUntil { names(list) == listOf("Dried mango", "Cotton shirt", "Summer dress", "Shop enrolment") }
        // a sort tapped while the last one's page is on its way: only the new sort's page shows
        children(list.findViewById<LinearLayout>(R.id.store_menu)).first { it.tag == "Newest" }.performClick()
        children(list.findViewById<LinearLayout>(R.id.store_menu)).first { it.tag == "Sales" }.performClick()
        repliesIn()
        assertEquals(listOf("Summer dress", "Dried mango", "Cotton shirt"), names(list))
        // the head, made anew with each sort, leaves one observer of the user: a user change asks for the like state once
        repliesIn()
        val likeAsked = java.util.concurrent.atomic.AtomicInteger()
        replying("/shop/getShopLike", { likeAsked.incrementAndGet(); it }) {
            AppController.instance.model.run { saveShopUser(loadShopUser().value) }
            repliesIn()
        }
        assertEquals(1, likeAsked.get())
        // a fail without a message shows the error dialog
        replying("/shop/getShopWithProducts", { server.Api.Reply().with("status", "fail") }) {
            children(list.findViewById<LinearLayout>(R.id.store_menu)).first { it.tag == "Popularity" }.performClick()
            dialog(shop, "dialog")
        }
    }

    @Test
    fun tappingTheCurrentShopSortAgainKeepsThePagingGoing() {
        val shop = openShop(openProduct(startHome("US"), "Summer dress"))
        val list = shop.findViewById<RecyclerView>(R.id.shop_recycle)
        children(list.findViewById<LinearLayout>(R.id.store_menu)).first { it.tag == "Popularity" }.performClick()
        scrollDown(list)
        waitUntil { names(list).size == 4 }
    }

    @Test
    fun aFrontStoreProductIsLabelledFastDelivery() {
        val page = openProduct(startHome("US"), "Cotton shirt")
        assertEquals(page.getString(R.string.fast_deliver), page.findViewById<TextView>(R.id.product_feature).text)
    }

    @Test
    fun theOwnerTappingTheSecondPhotoPicksPhotoTwoOfTheShownProduct() {
        val page = openProduct(startHome("US", userId = 1), "Summer dress")
        page.findViewById<LinearLayout>(R.id.image_list).getChildAt(0).performClick()
        assertEquals(Intent.ACTION_PICK, started(page).action)
        assertEquals(2, page.modifyPhotoId)
        assertEquals(1, page.product!!.id)
    }

    @Test
    fun loggedOutLikeOpensTheLoginScreen() {
        val page = openProduct(startHome("US"), "Summer dress")
        page.findViewById<View>(R.id.like).performClick()
        assertEquals(LoginSms::class.java.name, started(page).component!!.className)
    }
}
