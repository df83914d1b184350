/*
 * Robolectric tests of the Account tab's screens for a buyer newly created in the stub server's
 * data: liked products and shops, view history, addresses and their use in the cart, bonus
 * withdrawals, and coupons picked from the clipboard or by code. Each test seeds db under
 * synchronized(db) before starting Home, then reaches a screen through fromAccount, which waits
 * out Home's feed request and idles the main looper around the tab switch. Assertions compare the
 * rows shown with the server's db and the shared model. The coupon tests also put text on the
 * clipboard and mark Home as loaded before they check what was picked.
 */
package com.ralnoro.myshop

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.myshop.account.LikeProduct
import com.ralnoro.myshop.account.LikeStore
import com.ralnoro.myshop.account.MyAddress
import com.ralnoro.myshop.account.MyAddressNewOrEdit
import com.ralnoro.myshop.account.MyBonus
import com.ralnoro.myshop.account.MyCoupon
import com.ralnoro.myshop.account.MyHistory
import com.ralnoro.myshop.buying.SearchProduct
import com.ralnoro.myshop.buying.ShoppingCart
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.home.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Db
import java.math.BigDecimal
import java.time.Duration

/** The user's own lists from the Account tab, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MineTest : AppTest() {
    private val db get() = server.StubServer.current().db
    private val model get() = AppController.instance.model

    /** A new buyer (no shop) in the server's data; returns the user id. */
    private fun newBuyer(): Int = synchronized(db) {
        // The id is the next free one among shop users; the user gets version 1, the name
        // buyer<id>, and empty rights.
        val id = Db.nextId(db.shopUsers) { it.id }
        db.shopUsers.add(Db.ShopUser().apply {
            this.id = id; rights = ""
            user = Db.User().apply { this.id = id; version = 1; username = "buyer$id" }
        })
        id
    }

    /** Clicks the Account tab's entry [id] and sets up the screen it starts. */
    private fun <T : Activity> fromAccount(main: MainActivity, id: Int, cls: Class<T>): T {
        // Home's feed request is answered first: its answer must not reach a Home that has gone
        waitUntil { (main.supportFragmentManager.findFragmentByTag("home") as Home?)?.searching != true }
        // Runs pending main-thread work before the tab switch.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // Idles again so the account fragment has a view before requireView is called on it.
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.findFragmentByTag("account")!!.requireView().findViewById<View>(id).performClick()
        return next(main, cls)
    }

    /** The intent of the next screen [from] starts, which must be [cls]. */
    private fun opens(from: Activity, cls: Class<*>) = started(from).also { assertEquals(cls.name, it.component!!.className) }

    @Test
    fun likedProductsLikedShopsAndViewsOpenTheirPages() {
        val me = newBuyer()
        synchronized(db) {
            db.productLikes.add(Db.ProductLike().apply { id = 1; userId = me; product = db.product(2) })
            db.shopLikes.add(Db.ShopLike().apply { id = 1; userId = me; shop = db.shop(1) })
            // Products 1, 3 and 1 are viewed in that order, so the history should show product 1
            // first and only once.
            for (p in listOf(1, 3, 1)) db.recordView(me, db.product(p))
        }
        val main = startHome(userId = me)

        val likes = fromAccount(main, R.id.like_products, LikeProduct::class.java)
        // The only liked product is product 2, shown as "Cotton shirt".
        rows(likes.findViewById(R.id.product_recycle), 1).single().apply { assertEquals("Cotton shirt", text(this, R.id.product_name)) }.performClick()
        assertEquals(2, opens(likes, ShowProduct::class.java).getIntExtra("productId", 0))

        val shops = fromAccount(main, R.id.my_stores, LikeStore::class.java)
        rows(shops.findViewById(R.id.store_recycle), 1).single().apply { assertEquals("Zebra Select", text(this, R.id.user_name)) }.performClick()
        assertEquals(1, opens(shops, ShowShop::class.java).getIntExtra("shopId", 0))

        // the latest view first, one row a product
        val history = fromAccount(main, R.id.my_histories, MyHistory::class.java)
        val viewed = rows(history.findViewById(R.id.product_recycle), 2)
        // The views 1, 3, 1 collapse to two rows, product 1 ("Summer dress") as the latest, then
        // product 3 ("Dried mango").
        assertEquals(listOf("Summer dress", "Dried mango"), viewed.map { text(it, R.id.product_name) })
        viewed[1].performClick()
        assertEquals(3, opens(history, ShowProduct::class.java).getIntExtra("productId", 0))
    }

    @Test
    fun addressesAreAddedEditedMadeDefaultRemovedAndUsedForTheCart() {
        val main = startHome(userId = newBuyer())
        val book = fromAccount(main, R.id.my_addresses, MyAddress::class.java)
        val list = book.findViewById<RecyclerView>(R.id.address_recycle)
        val add = book.findViewById<TextView>(R.id.myaddress_add_address)
        // the first one becomes the address of the cart, which had none; the add button is off at four
        for (n in 1..4) {
            assertTrue(add.isEnabled)
            add.performClick()
            // Only the first address is saved as default.
            saveAddress(next(book, MyAddressNewOrEdit::class.java), "Ann $n", default = n == 1)
            rows(list, n)
        }
        assertFalse(add.isEnabled)

        // Edits the second row, "Ann 2", which the form must show prefilled.
        rows(list, 4)[1].findViewById<View>(R.id.edit_address).performClick()
        val form = next(book, MyAddressNewOrEdit::class.java)
        assertEquals("Ann 2", form.findViewById<EditText>(R.id.new_address_name).text.toString())
        saveAddress(form, "Bob", default = false)
        // The row shows name and phone, so "Bob 5550100" in position 2 means the edit replaced
        // that address in place.
        waitUntil { text(rows(list, 4)[1], R.id.user_name_phone) == "Bob 5550100" }

        rows(list, 4)[2].findViewById<View>(R.id.check_default).performClick()
        // The third row, "Ann 3", becomes the single default.
        waitUntil { model.loadAddresses().value!!.single { it.defaultUse!! }.name == "Ann 3" }
        rows(list, 4)[3].findViewById<View>(R.id.remove_address).performClick()
        // Removing the fourth row drops "Ann 4"; the phone suffix is cut off before comparing
        // names.
        assertEquals(listOf("Ann 1", "Bob", "Ann 3"), rows(list, 3).map { text(it, R.id.user_name_phone).substringBefore(" 555") })
        assertTrue(add.isEnabled)

        // the cart shows the first address and takes the one picked from its arrow
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_cart
        val cart = next(main, ShoppingCart::class.java)
        // Ann 1, not the later default Ann 3, because the cart took the first address saved.
        assertEquals("Ann 1", cart.findViewById<TextView>(R.id.shopping_cart_address_name).text)
        cart.findViewById<View>(R.id.shopping_cart_address_right_arrow).performClick()
        val picker = next(cart, MyAddress::class.java)
        // The second row in the picker is Bob, which the cart then shows.
        rows(picker.findViewById(R.id.address_recycle), 3)[1].findViewById<View>(R.id.use_me_button).performClick()
        assertTrue(picker.isFinishing)
        assertEquals("Bob", cart.findViewById<TextView>(R.id.shopping_cart_address_name).text)
    }

    @Test
    fun anAddressWithABlankFieldIsNotSent() {
        val me = newBuyer()
        val main = startHome(userId = me)
        val book = fromAccount(main, R.id.my_addresses, MyAddress::class.java)
        book.findViewById<View>(R.id.myaddress_add_address).performClick()
        val form = next(book, MyAddressNewOrEdit::class.java)
        form.findViewById<EditText>(R.id.new_address_name).setText("Ann")
        // Only the name is filled, so the save must be refused.
        form.findViewById<Button>(R.id.btn_save_deliver_adress).performClick()
        assertEquals(form.getString(R.string.all_fields_not_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        // Nothing reached the server for this buyer.
        assertTrue(db.addresses.none { it.userId == me })
    }

    private fun bonusOf(balance: String): MyBonus {
        val me = newBuyer()
        synchronized(db) {
            db.shopUserById(me).balance = BigDecimal(balance)
            // The two bonuses, 50 and 200, add up to the 250 balance used by the first bonus test.
            db.bonuses.add(Db.Bonus().apply { id = 1; shopUserId = me; value = BigDecimal(50); business = "inviter_bonus"; userId = 1; userVersion = 1; date = "2024-02-01 10:00" })
            db.bonuses.add(Db.Bonus().apply { id = 2; shopUserId = me; value = BigDecimal(200); business = "inviter_order_bonus"; productId = 1; date = "2024-02-02 10:00" })
        }
        // user_info is the Account entry that opens MyBonus.
        return fromAccount(startHome("0", userId = me), R.id.user_info, MyBonus::class.java)
    }

    @Test
    fun bonusShowsBalanceFrozenAndHistoryAndWithdrawsTheWholeBalance() {
        val bonus = bonusOf("250")
        val list = bonus.findViewById<RecyclerView>(R.id.bonus_recycle)
        // Newest first: the 2024-02-02 order bonus comes before the 2024-02-01 inviter bonus.
        assertEquals(listOf("inviter_order_bonus", "inviter_bonus"), rows(list, 2).map { text(it, R.id.bonus_business) })
        val status = bonus.findViewById<TextView>(R.id.bonus_status)
        assertEquals("${bonus.getString(R.string.total)} 250 ${bonus.getString(R.string.frozen)} 0", status.text)

        bonus.findViewById<View>(R.id.bonus_withdraw).performClick()
        dialog(bonus, "withdraw_confirm").findViewById<View>(R.id.text_confirm).performClick()
        // The withdrawal adds a third row, shown on top.
        assertEquals("withdraw", text(rows(list, 3)[0], R.id.bonus_business))
        val me = model.loadShopUser().value!!.id
        // The whole 250 moves from balance to frozen.
        assertEquals(BigDecimal(250), db.shopUserById(me).frozen)
        assertEquals(BigDecimal.ZERO, db.shopUserById(me).balance)

        // while the money is frozen, no second withdrawal
        bonus.findViewById<View>(R.id.bonus_withdraw).performClick()
        // With money frozen, the second tap shows a different dialog, and no bonus row is added.
        dialog(bonus, "withdraw_after_transfer")
        assertEquals(3, db.bonuses.count { it.shopUserId == me })
    }

    @Test
    fun aBalanceUnderTheMinimumIsNotWithdrawn() {
        val bonus = bonusOf("99.99")
        bonus.findViewById<View>(R.id.bonus_withdraw).performClick()
        // 99.99 is below the withdrawal minimum, so a dialog appears and the balance stays as it
        // was.
        dialog(bonus, "withdraw_too_small")
        assertEquals(BigDecimal("99.99"), db.shopUserById(model.loadShopUser().value!!.id).balance)
    }

    private fun copy(code: String) = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("", "Get a coupon: ZAB@$code@BAZ"))

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .primaryClip!!.getItemAt(0).text.toString()

    /** Home's first page has shown: Home sets this once its feed arrives. */
    private fun homeLoaded() {
        // Set only when not already true, so observers are not notified again with the same value.
        if (model.homeLoadingDone.value != true) model.homeLoadingDone.value = true
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun coupon(id: Int, code: String, dateEnd: String) =
        Db.GSON.fromJson(Db.GSON.toJson(db.coupons[0]), Db.Coupon::class.java).apply { this.id = id; name = "Deal $id"; pickCode = code; this.dateEnd = dateEnd }

    @Test
    fun couponsArePickedFromTheClipboardAndByCodeListedByStatusAndUsedInSearch() {
        val me = newBuyer()
        synchronized(db) {
            // Coupons 2 and 3 end in 2099, and coupon 4 ended 2024-06-30; 3 is picked as used and
            // 4 as unused, so they should land under the used and expired tabs.
            db.coupons.addAll(listOf(coupon(2, "1-Q8WM", "2099-12-31"), coupon(3, "1-U5ED", "2099-12-31"), coupon(4, "1-OLD1", "2024-06-30")))
            db.pickedCoupons.add(Db.PickedCoupon().apply { userId = me; couponId = 3; status = "used" })
            db.pickedCoupons.add(Db.PickedCoupon().apply { userId = me; couponId = 4; status = "unused" })
        }
        copy("1-ZS5K")
        val main = startHome("0", userId = me)
        homeLoaded()
        // The grab dialog's title names the coupon's value, 10¥.
        val grabbed = main.getString(R.string.grab_coupon_title) + ": 10¥"
        waitUntil { main.supportFragmentManager.fragments.any { it.view?.findViewById<TextView>(R.id.text_title)?.text == grabbed } }
        // The picked code begins with 1-, and the buyer's inviter becomes user 1.
        assertEquals(1, model.loadShopUser().value!!.inviterId)
        // A successful pick empties the clipboard.
        assertEquals("", clipboard())

        val coupons = fromAccount(main, R.id.my_coupons, MyCoupon::class.java)
        val list = coupons.findViewById<RecyclerView>(R.id.coupon_recycle)
        assertEquals(listOf("Welcome"), rows(list, 1).map { text(it, R.id.coupon_name) })
        coupons.findViewById<View>(R.id.pick_a_coupon).performClick()
        dialog(coupons, "pick_a_coupon").apply {
            // Picking by code adds coupon 2 as "Deal 2" to the unused list.
            findViewById<EditText>(R.id.pick_code).setText("1-Q8WM")
            findViewById<View>(R.id.text_confirm).performClick()
        }
        assertEquals(listOf("Welcome", "Deal 2"), rows(list, 2).map { text(it, R.id.coupon_name) })
        // main has also started ShowShop for shop 1.
        assertEquals(1, opens(main, ShowShop::class.java).getIntExtra("shopId", 0))

        val tabs = coupons.findViewById<View>(R.id.menu)
        tabs.findViewWithTag<View>("used").performClick()
        assertEquals(listOf("Deal 3"), rows(list, 1).map { text(it, R.id.coupon_name) })
        // a used coupon's button opens nothing, though its row view may have shown an unused one
        rows(list, 1)[0].findViewById<View>(R.id.coupon_use_it).performClick()
        assertEquals(null, shadowOf(coupons).nextStartedActivity)
        tabs.findViewWithTag<View>("expired").performClick()
        assertEquals(listOf("Deal 4"), rows(list, 1).map { text(it, R.id.coupon_name) })
        // Lets main-looper work queued within one second run before switching back to the unused
        // tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tabs.findViewWithTag<View>("unused").performClick()
        // Every unused row's button has the red rounded background.
        rows(list, 2).forEach { assertEquals(R.drawable.red_bg_round_corner, shadowOf(it.findViewById<View>(R.id.coupon_use_it).background).createdFromResId) }
        rows(list, 2)[1].findViewById<View>(R.id.coupon_use_it).performClick()
        // The second unused row is Deal 2, and its button opens a search for "coupon@2".
        assertEquals("coupon@2", opens(coupons, SearchProduct::class.java).getStringExtra("keyword"))
    }

    @Test
    fun aCouponCodeCarryingOnesOwnIdIsNotPickedFromTheClipboard() {
        val me = newBuyer()
        synchronized(db) { db.coupons.add(coupon(5, "$me-MINE", "2099-12-31")) }
        // The code starts with the buyer's own id, which the test expects to be ignored.
        copy("$me-MINE")
        startHome("0", userId = me)
        homeLoaded()
        // The clipboard keeps its text and no pick is recorded on the server.
        assertEquals("Get a coupon: ZAB@$me-MINE@BAZ", clipboard())
        assertTrue(db.pickedCoupons.none { it.userId == me })
    }

    @Test
    fun aPickReplyWithAnEmptyBodyOrNoCouponLetsTheNextPickGo() {
        val me = newBuyer()
        // The first reply has an empty body; the clipboard is still emptied and doing returns to
        // false.
        val main = answering("/shop2/pickCoupon", { server.Api.Text("") }) {
            copy("1-ZS5K")
            val main = startHome("0", userId = me)
            homeLoaded()
            assertEquals("", clipboard())
            waitUntil { !main.doing }
            main
        }
        answering("/shop2/pickCoupon", { server.Api.Reply.ok() }) {
            copy("1-ZS5K")
            // A second check with a plain ok reply and no coupon starts at once, setting doing,
            // and clears it again, so a failed pick does not block the next one.
            main.checkClipBoard()
            assertTrue(main.doing)
            waitUntil { !main.doing }
        }
    }
}
