/*
 * Runs the buying flow end to end under Robolectric against the stub server: each test seeds the
 * server's data, starts the app as a new user, drives the real screens, and checks both what shows
 * and what the server stored. The helpers build that data. buyer adds a user with the next free id
 * and, by default, a default address. line builds an order item from a seeded product's first
 * model. numbered gives lines ids after those already in the server's data. Seeding holds db's
 * monitor. Because the server is started once per class, data seeded by one test remains for the
 * tests that follow.
 */
package com.ralnoro.myshop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.myshop.account.MyAddressNewOrEdit
import com.ralnoro.myshop.account.MyOrder
import com.ralnoro.myshop.buying.DeliveryStatus
import com.ralnoro.myshop.buying.GiveRate
import com.ralnoro.myshop.buying.MakePayment
import com.ralnoro.myshop.buying.PickModel
import com.ralnoro.myshop.buying.ShoppingCart
import com.ralnoro.myshop.buying.ShowBigPicture
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.main.home.Home
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Db
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Buying (pick a model, cart and payment, orders as buyer), from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BuyTest : AppTest() {
    /**
     * Looked up on each use, so it follows the stub server that is current.
     */
    private val db get() = server.StubServer.current().db
    /**
     * The app's model, read anew on each use rather than held by the test.
     */
    private val model get() = AppController.instance.model

    /** A new user with [rights] and, unless told otherwise, a default address; returns the user id. */
    private fun buyer(rights: String = "", withAddress: Boolean = true): Int = synchronized(db) {
        // A free id is taken each time, so several buyers made in one class, on the one server the
        // class shares, get different ids; if nextId gives 3, the user is "buyer3".
        val id = Db.nextId(db.shopUsers) { it.id }
        db.shopUsers.add(Db.ShopUser().apply {
            this.id = id; this.rights = rights
            user = Db.User().apply { this.id = id; version = 1; username = "buyer$id" }
        })
        // The default address is what the cart shows at first; the transfer test leaves it out to
        // start from an empty address.
        if (withAddress) db.addresses.add(Db.Address().apply {
            this.id = Db.nextId(db.addresses) { it.id }; userId = id; defaultUse = true
            name = "Ann"; mobile = "5550100"; country = "US"; province = "CA"; city = "Fresno"; address = "1 Main St"
        })
        id
    }

    /** An order line of the product's first model, as the app builds it. */
    private fun line(productId: Int, quantity: Int, status: String = "cart") = db.product(productId).let { p ->
        Db.OrderItem().apply {
            // The product's maxCanBuy is copied onto the line; in the transfer test, plus is
            // refused on the line of product 853.
            this.productId = p.id; productName = p.name; productMaxCanBuy = p.maxCanBuy
            shopId = p.shopId; shopName = p.shopName; shopsUsersId = p.userId; shopsUsersVersion = 1
            // Inside apply, model names the item's own field just set, not the test's model
            // getter, so modelName comes from the product's first model.
            model = p.models[0]; modelName = model.name; this.quantity = quantity; this.status = status
        }
    }

    /** The lines, numbered after the order items in the server's data. */
    private fun numbered(vararg items: Db.OrderItem): MutableList<Db.OrderItem> {
        // Ids count up by one from nextId, e.g. three lines get n, n+1 and n+2.
        var id = Db.nextId(db.orderItems()) { it.id }
        // onEach changes the given items in place and returns them, so the list holds the caller's
        // own objects; the orders test later reads server changes through those same objects.
        return items.onEach { it.id = id++ }.toMutableList()
    }

    @Test
    fun pickModelShowsPriceDaysCouponAndPutsTheItemInTheCart() {
        val me = buyer()
        synchronized(db) {
            // An unused picked coupon of id 1 for this buyer, which the pick screen offers and the
            // cart later marks used.
            db.pickedCoupons.add(Db.PickedCoupon().apply { userId = me; couponId = 1; status = "unused" })
            db.product(1).pvs = "12-3"
            db.product(1).models[1].options = "Size" // Red: an option title without choices
        }
        val main = startHome("US", userId = me)
        val home = main.supportFragmentManager.findFragmentByTag("home") as Home
        val feed = home.requireView().findViewById<RecyclerView>(R.id.home_content_views)
        waitUntil { home.products.any { it.product.name == "Summer dress" } }
        layOut(feed)
        children(feed).first { it.findViewById<TextView>(R.id.product_item_name)?.text == "Summer dress" }.performClick()
        val page = Robolectric.buildActivity(ShowProduct::class.java, started(main)).setup().get()
        waitUntil { text(page, R.id.product_name) == "Summer dress" }

        page.findViewById<View>(R.id.show_product_buy_button).performClick()
        val pick = next(page, PickModel::class.java)
        val models = pick.findViewById<FlexboxLayout>(R.id.model_list)
        waitUntil { models.childCount == 2 }
        val country = model.loadCountry().value!!
        val blue = pick.product.models!![0]
        // The expected price comes from the same helper and arguments the screen uses ("retail",
        // quantity 1), so the assert holds whatever the formula is.
        val price = MyHelper.getProductPrice(blue, country, "retail", 1)
        assertEquals("${pick.getString(R.string.price_text)}: $price ${country.currencySign}", text(pick, R.id.model_price))
        // The expected days text is the deliver_time string with its "0" replaced by the country's
        // days for this model.
        assertEquals(pick.getString(R.string.deliver_time).replace("0", "${MyHelper.getCountryDays(blue, country)}"), text(pick, R.id.model_deliver_days))
        assertEquals(3, pick.findViewById<FlexboxLayout>(R.id.option_list).childCount)
        // the coupon (10 ¥ off from 50 ¥) is offered and charged in dollars
        val couponValue = MyHelper.getExportMoney(java.math.BigDecimal.TEN, country)
        assertEquals("Welcome $couponValue $", (pick.findViewById<FlexboxLayout>(R.id.coupon_list).getChildAt(0) as TextView).text)

        // the big picture: the model's photo over the product's first photo, of the first version in pvs
        pick.findViewById<View>(R.id.model_photo).performClick()
        val big = started(pick)
        assertEquals(ShowBigPicture::class.java.name, big.component!!.className)
        assertTrue(big.getStringExtra("default_url")!!.endsWith("/product1/photo1.jpg?v=12"))
        assertTrue(big.getStringExtra("url")!!.endsWith("/product1/model1.jpg?v=1"))

        // a model with an options text but no option picked is not put in the cart
        models.getChildAt(1).performClick()
        pick.findViewById<View>(R.id.pick_model_action).performClick()
        assertEquals(pick.getString(R.string.pick_model_please_select), ShadowToast.getTextOfLatestToast())
        // The refused add leaves the app's cart with no items.
        assertTrue(model.shoppingCart.value!!.items!!.isEmpty())

        // No option is tapped for the first model, yet the saved line carries option "S".
        models.getChildAt(0).performClick()
        pick.findViewById<View>(R.id.pick_model_action).performClick()
        val cart = next(pick, ShoppingCart::class.java)
        val saved = db.cart(db.shopUserById(me)).items.single()
        assertEquals(listOf(1, "S", 1, price, couponValue), listOf(saved.model.id, saved.modelOption, saved.coupon.id, saved.price, saved.couponValue))
        // Putting the item in the cart turns the buyer's only coupon to used in the app's model.
        assertEquals(Coupon.Status.used, model.myCoupons.value!!.single().status)
        assertEquals(1, rows(cart.findViewById(R.id.product_recycle), 1).size)
    }

    @Test
    fun cartLinesTotalAndPaymentByTransferApproveTheEnrolledShop() {
        // No address, so the cart opens with an empty address and Confirm leads to the address
        // form.
        val me = buyer(withAddress = false)
        val cartId = synchronized(db) {
            val su = db.shopUserById(me)
            // The buyer's own shop, not yet approved; paying for the enrolment product is expected
            // to approve it at the end.
            su.shop = Db.Shop().apply { id = 2; userId = me; name = "Ann's"; approved = false }
            db.cart(su).apply { items = numbered(line(3, 1), line(853, 1)) }.id // 853: the oversea server's GV.enroll_product_id
        }
        val main = startHome("US", userId = me)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_cart
        val cart = next(main, ShoppingCart::class.java)
        val list = cart.findViewById<RecyclerView>(R.id.product_recycle)
        assertEquals("", text(cart, R.id.shopping_cart_address_address))

        // rows is called again before each tap so the list is laid out after the last change.
        rows(list, 2)[0].findViewById<View>(R.id.plus).performClick()
        assertEquals("2", text(rows(list, 2)[0], R.id.quantity))
        rows(list, 2)[1].findViewById<View>(R.id.plus).performClick()
        assertEquals(cart.getString(R.string.can_not_buy_more), ShadowToast.getTextOfLatestToast())
        rows(list, 2)[0].findViewById<View>(R.id.minus).performClick()
        // The quantity change reaches the server's cart, not only the screen.
        waitUntil { db.cart(db.shopUserById(me)).items[0].quantity == 1 }

        val country = model.loadCountry().value!!
        val total = model.shoppingCart.value!!.total!!
        val prices = model.shoppingCart.value!!.items!!.map { MyHelper.getProductPrice(it.model, country, "retail", 1) }
        // compareTo ignores scale, so a sum such as 2.0 matches a total of 2.00, which equals
        // would reject.
        assertEquals(0, prices.reduce { a, b -> a.add(b) }.compareTo(total))
        assertEquals("${cart.getString(R.string.total_text)}: $total", text(cart, R.id.total_price))

        // a first address, from Confirm: the form opens on the cart's empty address, and the cart takes the saved one
        cart.findViewById<View>(R.id.shopping_cart_confirm).performClick()
        val form = next(cart, MyAddressNewOrEdit::class.java)
        saveAddress(form, "Ann", default = false)
        assertEquals("Ann", text(cart, R.id.shopping_cart_address_name))
        cart.findViewById<View>(R.id.shopping_cart_confirm).performClick()
        // A second Confirm, now that the cart has an address, goes on to payment.
        val pay = next(cart, MakePayment::class.java)
        assertEquals("$total$", text(pay, R.id.payment_amount))
        assertEquals(country.payAccount, text(pay, R.id.payment_details))

        // an earlier upload in this run (a product's photos) left the upload counter at 0
        AppController.instance.totalUploads = 0
        // A 100×150 PNG in the cache directory stands as the picked screenshot of the transfer.
        val png = File(pay.cacheDir, "screen.png")
        ImageIO.write(BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB), "png", png)
        pay.findViewById<View>(R.id.payment_confirm_button).performClick()
        val picker = shadowOf(pay).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // The picker's result is delivered by hand with the file's URI, as a gallery would return
        // it.
        shadowOf(pay).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The cart id changes once payment is done, because the buyer is given a new cart.
        waitUntil { model.shoppingCart.value!!.id != cartId }

        assertNotNull(server.StubServer.current().store.get(GV.BUCKET_NAME, "weshow/shops/payments/payment-$cartId.jpg"))
        // The order keeps the paid cart's id, and its payment picture is stored under that id.
        val order = db.order(cartId)
        assertEquals(listOf("deliver", "transfer"), listOf(order.status, order.payMethod))
        // The line's address is the address fields joined, name and mobile spaced and the rest run
        // together.
        assertTrue(order.items.all { it.status == "deliver" && it.address == "Ann 5550100 USCAFresno1 Main St" })
        assertTrue(model.shoppingCart.value!!.items!!.isEmpty())
        assertEquals(listOf(3, 853), model.myOrderItems.value!!.map { it.productId })
        assertTrue(db.shopUserById(me).shop.approved)
        dialog(main, "dialog")
    }

    /** The visible panel [panel] of an order row, and its button tagged [tag]. */
    private fun button(row: View, panel: String, tag: String) = row.findViewWithTag<ViewGroup>(panel).findViewWithTag<View>(tag)

    @Test
    fun ordersAsBuyerCancelConfirmTrackRateAndChat() {
        val me = buyer()
        val items = synchronized(db) {
            // One order holding three lines, one at each buyer stage: deliver, pick and rate.
            val o = Db.Order().apply {
                id = Db.nextId(db.orders) { it.id }; userId = me; status = "deliver"; date = Db.now()
                address = db.addresses.last()
            }
            o.items = numbered(line(3, 1, "deliver"), line(2, 1, "pick"), line(1, 1, "rate"))
            o.items.forEach { it.orderId = o.id; it.userId = me; it.paid = java.math.BigDecimal.ZERO; it.date = o.date }
            o.items[1].deliveryNumber = "SF100"
            db.orders.add(o)
            db.deliveries.add(Db.Delivery().apply {
                this.id = 1; shopId = 1; number = "SF100"; status = "deliver"
                // The stops are stored newest first, with the higher id first.
                sites = mutableListOf(Db.DeliverySite().apply { this.id = 2; name = "city hub"; date = "2024-03-02 10:00"; status = "estimate" },
                    Db.DeliverySite().apply { this.id = 1; name = "deliveryNumber packed"; date = "2024-03-01 10:00"; status = "arrived" })
            })
            o.items
        }
        // Country code "0" starts the app on the China side.
        val main = startHome("0", userId = me)
        // Home's search finishes and the looper is drained before the tab switch.
        waitUntil { (main.supportFragmentManager.findFragmentByTag("home") as Home?)?.searching != true }
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        shadowOf(Looper.getMainLooper()).idle()
        // The account tab's deliver entry opens MyOrder.
        main.supportFragmentManager.findFragmentByTag("account")!!.requireView().findViewById<View>(R.id.myorder_deliver).performClick()
        val orders = next(main, MyOrder::class.java)
        val list = orders.findViewById<RecyclerView>(R.id.product_recycle)
        val tabs = orders.findViewById<View>(R.id.menu)

        // an unpaid item is cancelled
        button(rows(list, 1)[0], "buyer_deliver_panel", "cancelOrder").performClick()
        dialog(orders, "cancel").findViewById<View>(R.id.text_confirm).performClick()
        // rows with 0 waits for the list to empty.
        rows(list, 0)
        // items[0] is the object held in the server's order, so it shows the status the server
        // set.
        assertEquals("cancel", items[0].status)

        // a delivered item: its tracking, receipt confirmed, chat with the shop
        tabs.findViewWithTag<View>("pick").performClick()
        button(rows(list, 1)[0], "buyer_pick_panel", "viewDeliver").performClick()
        val track = next(orders, DeliveryStatus::class.java)
        waitUntil { text(track, R.id.delivery_address_name) == "Ann" }
        val stops = rows(track.findViewById(R.id.delivery_stops_recycle), 2)
        // The stored names "deliveryNumber packed" and "city hub" show as "SF100 packed" and
        // "Fresno hub", and the stop stored second shows first.
        assertEquals(listOf("SF100 packed", "Fresno hub"), stops.map { text(it, R.id.delivery_name) })
        button(rows(list, 1)[0], "buyer_pick_panel", "chat").performClick()
        // The chat is opened to user 1, the shop owner of the line.
        started(orders).apply { assertEquals(Chat::class.java.name, component!!.className); assertEquals(1, getSerializableExtra("chatToId")) }
        button(rows(list, 1)[0], "buyer_pick_panel", "pick").performClick()
        dialog(orders, "pick").findViewById<View>(R.id.text_confirm).performClick()
        rows(list, 0)
        // Confirming receipt moves the line from pick to rate.
        assertEquals("rate", items[1].status)

        // a rating needs a score and a comment
        tabs.findViewWithTag<View>("rate").performClick()
        button(rows(list, 2)[0], "buyer_rate_panel", "rate").performClick()
        val rate = next(orders, GiveRate::class.java)
        rate.findViewById<EditText>(R.id.comment).setText("Sweet")
        rate.findViewById<View>(R.id.score_button).performClick()
        // A comment without a score is refused with a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == rate.getString(R.string.score_and_comment_required) }
        rate.findViewById<MaterialRatingBar>(R.id.score_star).rating = 4f
        rate.findViewById<View>(R.id.score_button).performClick()
        waitUntil { rate.isFinishing }
        assertEquals(listOf(4f, "Sweet", "complete"), listOf(items[2].firstScore, items[2].firstComment, items[2].status))
        // The rated line leaves the rate tab, so one of its two rows remains.
        assertEquals(1, rows(list, 1).size)
        tabs.findViewWithTag<View>("complete").performClick()
        assertEquals("Summer dress", text(rows(list, 1)[0], R.id.product_name))
    }

    @Test
    fun theCartShowsTheAdjustOfARecycledLineAndItsConfirmOutlivesAnEmptyOrMessagelessReply() {
        val me = buyer()
        // Twenty-four lines of product 3, the last twelve with an adjust of one, so rows scrolled
        // into view are reused from lines without one.
        val lines = (0 until 24).map { i -> line(3, 1).apply { if (i >= 12) adjust = java.math.BigDecimal.ONE } }
        synchronized(db) { db.cart(db.shopUserById(me)).items = numbered(*lines.toTypedArray()) }
        val main = startHome("US", userId = me)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_cart
        val cart = next(main, ShoppingCart::class.java)
        val list = cart.findViewById<RecyclerView>(R.id.product_recycle)
        // scrolled down, the lines with an adjust show it on the rows recycled from lines without one
        waitUntil { list.adapter!!.itemCount == 24 }
        layOut(list)
        // Laid out first, then scrolled far past the end, so the list's last rows are the ones on
        // screen.
        list.scrollBy(0, 100000)
        val adjusted = children(list).filter { list.getChildAdapterPosition(it) >= 12 }
        assertTrue(adjusted.isNotEmpty() && adjusted.all { it.findViewById<View>(R.id.product_adjust).visibility == View.VISIBLE })
        // an empty reply to the save gives the confirm button back; a success without a message goes on to payment
        replying("/shop/saveShoppingCartV2", { server.Api.Text("") }) {
            cart.findViewById<View>(R.id.shopping_cart_confirm).performClick()
            waitUntil { text(cart, R.id.shopping_cart_confirm_text) == cart.getString(R.string.confirm_button) }
        }
        // The usual success reply with its message removed still leads to MakePayment.
        replying("/shop/saveShoppingCartV2", { it.apply { remove("message") } }) {
            cart.findViewById<View>(R.id.shopping_cart_confirm).performClick()
            next(cart, MakePayment::class.java)
        }
    }
}
