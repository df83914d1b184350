/*
 * Drives the shop owner's Account screens under Robolectric against the stub server's in-memory
 * db. Each test starts MainActivity, reaches a screen through fromAccount, clicks through it, and
 * then checks both the views and the db objects the server changed. Orders are seeded straight
 * into db by order(), which first empties orders and deliveries, so tests sharing one server never
 * count each other's orders. Waits go through waitUntil conditions and main-looper idling.
 * replying() wraps steps during which one endpoint's reply is reshaped, as the inline comments
 * describe.
 */
package com.ralnoro.myshop

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.GV
import com.ralnoro.myshop.account.MyOrder
import com.ralnoro.myshop.buying.DeliveryStatus
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.home.Home
import com.ralnoro.shopadmin.CheckPayment
import com.ralnoro.shopadmin.DeliveryList
import com.ralnoro.shopadmin.DeliverySiteEdit
import com.ralnoro.shopadmin.DeliverySiteList
import com.ralnoro.shopadmin.NewOrEditCoupon
import com.ralnoro.shopadmin.ShopCoupon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Db
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.Duration
import javax.imageio.ImageIO

/** The shop owner's coupons, orders and deliveries from the Account tab, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class OwnerTest : AppTest() {
    /**
     * Read again on every use, so it follows whatever StubServer.current() returns at that moment
     * rather than one db captured at construction.
     */
    private val db get() = server.StubServer.current().db

    /** Clicks the Account tab's entry [id] and sets up the screen it starts. */
    private fun <T : Activity> fromAccount(main: MainActivity, id: Int, cls: Class<T>): T {
        // The cast is nullable, so a Home that isn't attached yet also passes; the wait holds only
        // while a Home exists and is still searching.
        waitUntil { (main.supportFragmentManager.findFragmentByTag("home") as Home?)?.searching != true }
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // Idling after the tab change lets the fragment switch run, so the "account" fragment
        // found next has a view; otherwise requireView or the !! would throw.
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.findFragmentByTag("account")!!.requireView().findViewById<View>(id).performClick()
        return next(main, cls)
    }

    /**
     * Throws when nothing was copied, since both the primary clip and its first item are required;
     * only that item's text is read.
     */
    private fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    /**
     * Types only the name, so every other field keeps what the form shows; waiting for isFinishing
     * lets the save finish before the caller reads db or the list.
     */
    private fun saveCoupon(form: NewOrEditCoupon, name: String) {
        form.findViewById<EditText>(R.id.coupon_name).setText(name)
        form.findViewById<View>(R.id.edit_coupon_save).performClick()
        waitUntil { form.isFinishing }
    }

    @Test
    fun shopCouponsAreListedCopiedAddedEditedAndRemoved() {
        val main = startHome(userId = 1)
        // a success reply without a message lists the coupons all the same
        val coupons = replying("/shop/getShopCoupons", { it.apply { remove("message") } }) {
            fromAccount(main, R.id.shop_coupons, ShopCoupon::class.java).also { rows(it.findViewById(R.id.coupon_recycle), 1) }
        }
        val list = coupons.findViewById<RecyclerView>(R.id.coupon_recycle)
        val welcome = rows(list, 1).single()
        welcome.findViewById<View>(R.id.coupon_pick_code).performClick()
        // The pick-code view copies the bare code, while the copy button copies a longer
        // invitation whose tail wraps the same code.
        assertEquals("1-ZS5K", clipboard())
        welcome.findViewById<View>(R.id.coupon_pick_code_copy).performClick()
        assertTrue(clipboard().endsWith("open the app to get your coupon: ZAB@1-ZS5K@BAZ"))

        // the form's defaults: 4 off from 5, 1000 coupons, today for 100 days
        coupons.findViewById<View>(R.id.shop_coupons_new_coupon).performClick()
        saveCoupon(next(coupons, NewOrEditCoupon::class.java), "Autumn")
        // single() also asserts that exactly one coupon got this name.
        val added = db.coupons.single { it.name == "Autumn" }
        assertEquals(listOf(BigDecimal("4.00"), BigDecimal("5.00")), listOf(added.value, added.priceMin))
        // The generated code gets the same 1- prefix as the seeded code of user 1's shop.
        assertTrue(added.pickCode.startsWith("1-"))
        // The new coupon is expected as the second row, and its code is shown behind a "code: "
        // label.
        assertEquals("code: ${added.pickCode}", text(rows(list, 2)[1], R.id.coupon_pick_code))

        rows(list, 2)[1].findViewById<View>(R.id.coupon_update).performClick()
        saveCoupon(next(coupons, NewOrEditCoupon::class.java), "Autumn deal")
        // The edit reopens the same db object, so added is renamed in place; after this second
        // save its quantityAll reads 2000.
        assertEquals(listOf("Autumn deal", 2000), listOf(added.name, added.quantityAll))
        assertEquals("Autumn deal", text(rows(list, 2)[1], R.id.coupon_name))

        rows(list, 2)[1].findViewById<View>(R.id.coupon_update).performClick()
        // Remove finishes the form just as save does, leaving only the seeded Welcome coupon.
        next(coupons, NewOrEditCoupon::class.java).apply { findViewById<View>(R.id.edit_coupon_remove).performClick(); waitUntil { isFinishing } }
        assertEquals("Welcome", text(rows(list, 1).single(), R.id.coupon_name))
        assertTrue(db.coupons.none { it.name == "Autumn deal" })
    }

    @Test
    fun aUserWithoutAnApprovedShopGetsTheGeneralInviteCouponInsteadOfTheForm() {
        // A fresh user owns no shop, so the new-coupon button serves the general invite coupon
        // instead of opening the form.
        val me = newBuyer()
        val coupons = fromAccount(startHome(userId = me), R.id.shop_coupons, ShopCoupon::class.java)
        // an empty reply leaves the button working
        replying("/shop2/getGeneralInviteCoupon", { server.Api.Text("") }) {
            coupons.findViewById<View>(R.id.shop_coupons_new_coupon).performClick()
            waitUntil { !coupons.doing }
        }
        // With the normal reply the invite coupon is listed under the buyer's own id, e.g. code
        // 5-ZEBRA for user 5, with its edit button hidden.
        coupons.findViewById<View>(R.id.shop_coupons_new_coupon).performClick()
        val row = rows(coupons.findViewById(R.id.coupon_recycle), 1).single()
        assertEquals("code: $me-ZEBRA", text(row, R.id.coupon_pick_code))
        assertEquals(View.GONE, row.findViewById<View>(R.id.coupon_update).visibility)
        // Neither click started an activity, so the coupon form never opened for this user.
        assertEquals(null, shadowOf(coupons).nextStartedActivity)
    }

    /**
     * Takes the next free id among shop users, creates a user "ann" with it, and returns that id.
     */
    private fun newBuyer() = Db.nextId(db.shopUsers) { it.id }.also { newUser(it, "ann") }

    /**
     * An order of the seed shop's summer dress for the buyer, one item a pay method, as the buying flow
     * leaves it. The tests of the class share one server: each starts from no orders.
     */
    private fun order(buyer: Int, vararg payMethods: String) = synchronized(db) {
        // Both lists are emptied under db's monitor before seeding, so leftovers from another test
        // cannot be counted by rows() or by db.deliveries.single().
        db.orders.clear()
        db.deliveries.clear()
        val o = Db.Order().apply {
            // Status "deliver" matches the orders screen's "deliver" tab that the tests read rows
            // from.
            id = Db.nextId(db.orders) { it.id }; userId = buyer; status = "deliver"; paid = true; date = Db.now()
            address = Db.Address().apply { name = "Ann Lee"; mobile = "5550100"; country = "US"; province = "CA"; city = "Fresno"; address = "1 Main St" }
        }
        val p = db.product(1)
        for (pay in payMethods) o.items.add(Db.OrderItem().apply {
            // None of these items is in db yet, so nextId returns the same value each time; adding
            // items.size makes the ids distinct, e.g. 7 and 8 for two pay methods.
            id = Db.nextId(db.orderItems()) { it.id } + o.items.size; orderId = o.id; userId = buyer; userVersion = 1
            shopsUsersId = 1; shopsUsersVersion = 1; shopId = 1; shopName = p.shopName; productId = p.id; productName = p.name
            // Each item is one unit of the first model, so total and paid both equal the model
            // price.
            model = p.models[0]; modelName = model.name; quantity = 1; price = model.price; total = price; currency = "¥"
            paid = price; payMethod = pay; address = "Ann Lee, 1 Main St, Fresno"; date = Db.now(); status = "deliver"
        })
        db.orders.add(o)
        // The items come back in pay-method order, which callers destructure or map by id.
        o.items
    }

    /** The button [tag] of the row's panel that shows. */
    private fun button(row: View, tag: String) =
        row.findViewById<ViewGroup>(R.id.panels).children.single { it.visibility == View.VISIBLE }.findViewWithTag<View>(tag)

    /**
     * Maps the task to a button tag (cancel becomes cancelOrder, deliver becomes confirmDeliver,
     * any other task is used as it is), then confirms the dialog named by the task, typing value
     * first when one is given.
     */
    private fun confirm(orders: MyOrder, row: View, task: String, value: String? = null) {
        button(row, if (task == "cancel") "cancelOrder" else if (task == "deliver") "confirmDeliver" else task).performClick()
        dialog(orders, task).apply { value?.let { findViewById<EditText>(R.id.edit_value).setText(it) } }.findViewById<View>(R.id.text_confirm).performClick()
    }

    @Test
    fun theShopChecksAdjustsDeliversCancelsAndTracksItsOrders() {
        val buyer = newBuyer()
        // One order with two items: the transfer item first, the alipay item second.
        val (transfer, alipay) = order(buyer, "transfer", "alipay")
        // A 30×20 PNG is stored under the order's payment key; its width is what shows below that
        // the picture came from the store.
        val screenshot = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.StubServer.current().store.put(GV.BUCKET_NAME, "weshow/shops/payments/payment-${transfer.orderId}.jpg", screenshot.toByteArray(), "image/jpeg")
        val main = startHome(userId = 1)
        val orders = fromAccount(main, R.id.shop_orders, MyOrder::class.java)
        val list = orders.findViewById<RecyclerView>(R.id.product_recycle)
        // Finds an item's row by its track text, which ends in a dash and the item id; count is
        // how many rows the tab must show.
        fun row(count: Int, item: Db.OrderItem) = rows(list, count).single { text(it, R.id.order_track).endsWith("-${item.id}") }

        button(row(2, transfer), "checkPayment").performClick()
        val payment = next(orders, CheckPayment::class.java).findViewById<ImageView>(R.id.payment_image)
        waitUntil { (payment.drawable as? BitmapDrawable)?.bitmap?.width == 30 }

        // An adjustment of -9 on a price of 89 leaves 80, and the row's info then ends with that
        // sum.
        confirm(orders, row(2, transfer), "adjust", "-9")
        waitUntil { transfer.total.compareTo(BigDecimal(80)) == 0 }
        waitUntil { text(row(2, transfer), R.id.product_order_info).endsWith("Adjust -9 = 80 ¥") }
        confirm(orders, row(2, transfer), "deliver", "SF1234")
        // Delivering with a number moves the item from deliver to pick.
        waitUntil { transfer.status == "pick" }
        // a paid Alipay item is refunded in full, then cancelled
        confirm(orders, row(1, alipay), "cancel")
        waitUntil { alipay.status == "cancel" }
        assertEquals(0, alipay.paid.signum())
        // Both items have now left the deliver tab, so it shows no rows.
        rows(list, 0)

        val deliveries = fromAccount(main, R.id.deliveries, DeliveryList::class.java)
        val parcels = deliveries.findViewById<RecyclerView>(R.id.deliveries_recycle)
        // The number given on delivery created one parcel in the shop's delivery list.
        assertEquals("SF1234", text(rows(parcels, 1).single(), R.id.delivery_number))

        // tracking from the order: a new number, two stops
        orders.findViewById<ViewGroup>(R.id.menu).findViewWithTag<View>("pick").performClick()
        button(row(1, transfer), "checkDeliver").performClick()
        // a success reply without a message shows the delivery all the same
        val sites = replying("/shop/getDelivery", { it.apply { remove("message") } }) {
            next(orders, DeliverySiteList::class.java).also { s -> waitUntil { text(s, R.id.delivery_number) == "SF1234" } }
        }
        val number = sites.findViewById<EditText>(R.id.delivery_number)
        number.setText("SF5678")
        sites.findViewById<View>(R.id.button_save_number).performClick()
        // Saving the number from the site list rewrites the item's delivery number in db.
        waitUntil { transfer.deliveryNumber == "SF5678" }
        for (stop in listOf("Fresno hub", "Wrong hub")) {
            sites.findViewById<View>(R.id.new_delivery_site).performClick()
            next(sites, DeliverySiteEdit::class.java).apply {
                findViewById<EditText>(R.id.site_name).setText(stop)
                findViewById<View>(R.id.save_site).performClick()
                waitUntil { isFinishing }
            }
        }
        // the list shows the stops added from it
        assertEquals(listOf("Fresno hub", "Wrong hub"), rows(sites.findViewById(R.id.delivery_site_recycle), 2).map { text(it, R.id.site_name) }.sorted())

        // from all deliveries: one stop arrives, the other goes
        waitUntil { text(rows(parcels, 1).single(), R.id.delivery_number) == "SF5678" }
        rows(parcels, 1).single().findViewById<View>(R.id.delivery_sites_button).performClick()
        val stops = next(deliveries, DeliverySiteList::class.java).findViewById<RecyclerView>(R.id.delivery_site_recycle)
        // Clicks the edit button of the stop with this name, among count rows.
        fun edit(stop: String, count: Int) = rows(stops, count).single { text(it, R.id.site_name) == stop }.findViewById<View>(R.id.site_button).performClick()
        edit("Wrong hub", 2)
        next(stops.context as Activity, DeliverySiteEdit::class.java).apply { findViewById<View>(R.id.remove_site).performClick(); waitUntil { isFinishing } }
        edit("Fresno hub", 1)
        next(stops.context as Activity, DeliverySiteEdit::class.java).apply {
            // Spinner position 1 is the status that db then records as "arrived".
            findViewById<Spinner>(R.id.site_status).setSelection(1)
            findViewById<View>(R.id.save_site).performClick()
            waitUntil { isFinishing }
        }
        // Exactly one delivery remains, and it holds only the kept stop with its new status.
        assertEquals(listOf("Fresno hub arrived"), db.deliveries.single().sites.map { "${it.name} ${it.status}" })
    }

    @Test
    fun theBuyerFollowsTheShopsDeliveryStopByStop() {
        val buyer = newBuyer()
        // The item is moved to pick with a delivery number and an afternoon time, the case covered
        // by the date check below.
        val item = order(buyer, "transfer").single().apply { status = "pick"; deliveryNumber = "SF5678"; date = "2026-03-02 15:30" }
        db.deliveries.add(Db.Delivery().apply {
            id = 1; shopId = 1; number = "SF5678"; date = Db.now(); status = "deliver"
            for ((i, stop) in listOf("Fresno hub", "Shanghai port").withIndex()) sites.add(Db.DeliverySite().apply {
                // Stop i gets hour 12 − 3i: Fresno hub at 12:30, Shanghai port at 9:30.
                id = i + 1; name = stop; date = "2026-03-01 ${12 - 3 * i}:30"; status = "arrived"
            })
        })
        val mine = fromAccount(startHome(userId = buyer), R.id.myorder_pick, MyOrder::class.java)
        // afternoon and noon times keep their hour on the way from the server to the screen
        assertEquals(item.date, text(rows(mine.findViewById(R.id.product_recycle), 1).single(), R.id.product_order_date))
        button(rows(mine.findViewById(R.id.product_recycle), 1).single(), "viewDeliver").performClick()
        val status = next(mine, DeliveryStatus::class.java)
        // The status screen lists Shanghai port (9:30) above Fresno hub (12:30), the reverse of
        // insertion order.
        assertEquals(listOf("Shanghai port", "Fresno hub"), rows(status.findViewById(R.id.delivery_stops_recycle), 2).map { text(it, R.id.delivery_name) })
        assertEquals("Delivery number: ${item.deliveryNumber}", status.findViewById<TextView>(R.id.delivery_number).text.toString())
    }

    @Test
    fun deliveringWithoutANumberShowsTheServersMessage() {
        val item = order(newBuyer(), "transfer").single()
        val orders = fromAccount(startHome(userId = 1), R.id.shop_orders, MyOrder::class.java)
        // No value is typed, so the delivery number is sent empty.
        confirm(orders, rows(orders.findViewById(R.id.product_recycle), 1).single(), "deliver")
        waitUntil { ShadowToast.getTextOfLatestToast() == orders.getString(R.string.delivery_number_empty) }
        // The refused delivery leaves the item in deliver.
        assertEquals("deliver", item.status)
        // its site list has no delivery: neither a number nor a stop is taken
        val sites = Robolectric.buildActivity(DeliverySiteList::class.java, Intent(orders, DeliverySiteList::class.java).putExtra("orderItemId", item.id)).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() == orders.getString(R.string.delivery_not_found) }
        sites.findViewById<EditText>(R.id.delivery_number).setText("SF1234")
        sites.findViewById<View>(R.id.button_save_number).performClick()
        sites.findViewById<View>(R.id.new_delivery_site).performClick()
        assertEquals(null, shadowOf(sites).nextStartedActivity)
    }

    @Test
    fun backFromAnotherTabOnlyTransferItemsHaveAPaymentButton() {
        // Four items alternate between transfer and alipay, so a row bound with the wrong item's
        // button shows up as a mismatch in either direction.
        val items = order(newBuyer(), "transfer", "alipay", "transfer", "alipay")
        val orders = fromAccount(startHome(userId = 1), R.id.shop_orders, MyOrder::class.java)
        val list = orders.findViewById<RecyclerView>(R.id.product_recycle)
        val tabs = orders.findViewById<ViewGroup>(R.id.menu)
        rows(list, 4)
        tabs.findViewWithTag<View>("pick").performClick()
        rows(list, 0)
        // A second of main-looper time lets delayed work from the tab switch run before switching
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the rows are bound again, each to any row's view
        tabs.findViewWithTag<View>("deliver").performClick()
        // Both maps are keyed by item id, read from the end of the track text, so the comparison
        // ignores row order.
        assertEquals(items.associate { it.id to if (it.payMethod == "transfer") View.VISIBLE else View.GONE },
            rows(list, 4).associate { text(it, R.id.order_track).substringAfterLast('-').toInt() to button(it, "checkPayment").visibility })
    }
}
