/*
 * Exercises the product page's share, coupon, removal and push-up actions and the admin's rights
 * screen, each time starting from SplashActivity into MainActivity as a given user, against the
 * stub server's db. open() keeps at most one MainActivity alive, and openProduct() goes from a
 * Home product card to ShowProduct. Each later screen is built by hand from the intent the one
 * before it started. Assertions read clipboard text, started intents and the records the server
 * writes. user() and the shop-2 guard create data only when it is missing, since db state persists
 * between tests.
 */
package com.ralnoro.myshop

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.account.LoginSms
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyHelper
import com.ralnoro.basis.MyLocation
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.buying.DialogChooseThreeLines
import com.ralnoro.myshop.buying.ShowMavensActivity
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.SplashActivity
import com.ralnoro.myshop.main.home.Home
import com.ralnoro.shopadmin.SetUserRights
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Db

/** Sharing, removing and pushing up a product, shop owner rights, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : AppTest() {
    private val db get() = server.StubServer.current().db

    /**
     * Creates the user only when it is absent, so repeated calls reuse it; the id is returned for
     * inline use.
     */
    private fun user(id: Int) = id.also { if (db.shopUserById(id) == null) newUser(id, "user$id") }

    /**
     * The MainActivity controller from the last open(), which the next open() destroys.
     */
    private var opened: ActivityController<MainActivity>? = null

    /**
     * startHome, closing the MainActivity opened before (a second one alive beside it fails: its user
     * observers do not capture the activity, so they are one object); [link] is the data it opens with.
     */
    private fun open(userId: Int? = null, link: Uri? = null): MainActivity {
        // Pause, stop and destroy run in lifecycle order; on the first call there is nothing to
        // close.
        opened?.pause()?.stop()?.destroy()
        val ac = AppController.instance
        if (userId != null) ac.session.createLoginSession(userId.toString(), db.newToken(userId))
        // The saved location names the US, and the worth check below expects amounts converted for
        // the loaded country.
        ac.model.saveLocation(MyLocation(db.countryByCode("US").countryName, "City", "Street 1", "US"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // MainActivity gets the intent the splash started, with link set as its data; a null link
        // leaves it without data.
        opened = Robolectric.buildActivity(MainActivity::class.java, started(splash).setData(link)).setup()
        // Ready only once Home is attached and a country is loaded; for a signed-in user, the
        // loaded user must also match.
        waitUntil { opened!!.get().supportFragmentManager.findFragmentByTag("home") != null && ac.model.loadCountry().value != null }
        if (userId != null) waitUntil { ac.model.loadUser().value?.id == userId }
        return opened!!.get()
    }

    /** Home → the product card named [name] → ShowProduct, shown once the product arrived. */
    private fun openProduct(main: MainActivity, name: String): ShowProduct {
        val home = main.supportFragmentManager.findFragmentByTag("home") as Home
        val list = home.view!!.findViewById<RecyclerView>(R.id.home_content_views)
        // Home's products must arrive before the list is laid out, so that the card exists among
        // its children.
        waitUntil { home.products.any { it.product.name == name } }
        layOut(list)
        children(list).first { it.findViewById<TextView>(R.id.product_item_name)?.text == name }.performClick()
        // Robolectric does not launch started activities, so the page is built from the intent the
        // click started.
        val page = Robolectric.buildActivity(ShowProduct::class.java, started(main)).setup().get()
        waitUntil { page.findViewById<TextView>(R.id.product_name).text == name }
        return page
    }

    /** The share button, then one line of its menu. */
    private fun share(page: ShowProduct, line: Int) {
        page.findViewById<View>(R.id.product_share).performClick()
        var menu: DialogChooseThreeLines? = null
        // The menu fragment counts as open only once its view exists, since the line button is
        // looked up in that view.
        waitUntil { menu = page.supportFragmentManager.findFragmentByTag(DialogChooseThreeLines.TAG) as DialogChooseThreeLines?; menu?.view != null }
        menu!!.requireView().findViewById<View>(line).performClick()
    }

    /**
     * Returns an empty string when nothing was copied, so polling it never throws.
     */
    private fun clip(context: Context) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString() ?: ""

    /** The coupon menu of the product page, and one of its buttons. */
    private fun couponMenu(page: ShowProduct, button: Int) {
        // The coupon button opens an AlertDialog, taken as Robolectric's latest dialog; the button
        // constant chooses the action.
        page.findViewById<View>(R.id.product_coupon).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun aLinkWithACouponIsSharedAndItsReceiverPicksTheCouponAndSeesTheProduct() {
        // a copy of the general invite coupon (of no shop), made before the shop coupon, comes first
        db.coupons.add(0, Db.GSON.fromJson(Db.GSON.toJson(db.generalInviteCoupon), Db.Coupon::class.java).apply { id = 9; pickCode = "4-ZEBRA" })
        val page = openProduct(open(user(2)), "Summer dress")
        share(page, R.id.text_line3)
        waitUntil { clip(page).contains("link=") }
        val link = Uri.parse(clip(page))
        val deep = Uri.parse(link.getQueryParameter("link"))
        // The deep link carries product 1, the new coupon code 2-ZS5K and the sharer's id 2.
        assertEquals(listOf("1", "2-ZS5K", "2"), listOf("pid", "couponCode", "sid").map { deep.getQueryParameter(it) })
        assertEquals("2-ZS5K", db.coupons.last().pickCode)
        // the coupon's worth (kept in yuan) is told in dollars
        val worth = MyHelper.getExportMoney(db.coupons.last().value, AppController.instance.model.loadCountry().value)
        // The intro text holds the converted worth followed by a period.
        assertTrue(deep.getQueryParameter("intro")!!.contains(" $worth."))
        // a friend opens the app with the link: the coupon is theirs, the sharer their inviter, then the product
        val linked = open(user(3), link)
        var grabbed: ShowDialog? = null
        waitUntil { grabbed = linked.supportFragmentManager.findFragmentByTag("dialog") as ShowDialog?; grabbed?.view != null }
        grabbed!!.requireView().findViewById<View>(R.id.text_confirm).performClick()
        // Confirming the grab dialog starts the page for product 1 and records the pick for user
        // 3.
        assertEquals(1, started(linked).getIntExtra("productId", 0))
        assertTrue(db.pickedCoupons.any { it.userId == 3 && it.couponId == db.coupons.last().id })
        assertEquals(2, db.shopUserById(3).inviterId)
    }

    @Test
    fun aNewLinkRecordsTheShareAndThePublicLinkTextOpensTheProduct() {
        // No user is signed in for this test.
        val page = openProduct(open(), "Summer dress")
        share(page, R.id.text_line1)
        waitUntil { db.shares.any { it.productId == 1 } }
        assertTrue(Uri.parse(clip(page)).getQueryParameter("link")!!.startsWith("https://www.shop.example"))
        waitUntil { page.findViewById<TextView>(R.id.product_feature).text == page.getString(R.string.best_value) }
        share(page, R.id.text_line3)
        assertEquals(LoginSms::class.java.name, started(page).component!!.className)
        share(page, R.id.text_line2)
        val mavens = Robolectric.buildActivity(ShowMavensActivity::class.java, started(page)).setup().get()
        mavens.findViewById<View>(R.id.text_confirm).performClick()
        assertEquals("${GV.brandName}#1", clip(page))
        val main = open()
        // A fresh open() without a link still starts product 1 while that text is on the
        // clipboard.
        assertEquals(1, started(main).getIntExtra("productId", 0))
    }

    @Test
    fun theCouponMenuCopiesAPickedCodeAndTiesItToTheProductAndOpensTheChat() {
        // User 5 holds an unused pick of coupon 1 before the page opens.
        db.pickedCoupons.add(Db.PickedCoupon().apply { userId = user(5); couponId = 1; status = "unused" })
        val page = openProduct(open(5), "Summer dress")
        // The neutral button copies the picked code and ties coupon 1 to this product for user 5;
        // the negative button then opens a chat with id 1.
        couponMenu(page, DialogInterface.BUTTON_NEUTRAL)
        waitUntil { clip(page) == "1-ZS5K" }
        waitUntil { ShadowToast.getTextOfLatestToast() == "success" }
        assertTrue(db.productCoupons.any { it.productId == 1 && it.couponId == 1 && it.userId == 5 })
        couponMenu(page, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, started(page).getIntExtra("chatToId", 0))
    }

    @Test
    fun auditRemovesAProductWithItsPhotosAndAdminPushesOneUp() {
        val store = server.StubServer.current().store
        // Product 3's two photo keys are stored, so that the removal has objects to delete.
        val photos = listOf("photo1.jpg", "photo2.jpg").map { "weshow/shops/products/product3/$it" }
        photos.forEach { store.put(GV.BUCKET_NAME, it, byteArrayOf(1), "image/jpeg") }
        val main = open(1)
        val page = openProduct(main, "Dried mango")
        // The storage client must exist before removal, because the photo deletions are checked in
        // the store afterwards.
        waitUntil { com.ralnoro.basis.AppController.instance.ossClient != null }
        page.findViewById<View>(R.id.product_remove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { page.isFinishing }
        assertNull(db.product(3))
        assertTrue(photos.all { store.get(GV.BUCKET_NAME, it) == null })

        val up = openProduct(main, "Summer dress")
        // The product date before the push-up; afterwards it must compare greater.
        val before = db.product(1).date
        up.findViewById<View>(R.id.push_up).performClick()
        waitUntil { up.findViewById<View>(R.id.push_up).visibility == View.GONE }
        assertTrue(db.product(1).date > before)
    }

    @Test
    fun adminSetsAShopOwnersRightsAndTheOwnerMayThenDeleteTheirProduct() {
        // The guard keeps a run on the shared db from adding shop 2's owner and product a second
        // time.
        if (db.shop(2) == null) {
            db.shopUsers.add(Db.GSON.fromJson(Db.GSON.toJson(db.shopUserById(1)), Db.ShopUser::class.java).apply {
                // Shop user 4 is a JSON copy of user 1 with its own ids and mobile, only the
                // "online" right, and shop 2.
                id = 4; user.id = 4; user.mobile = "13800000004"; rights = "online"; shop.id = 2; shop.userId = 4; shop.name = "Tea House"
            })
            db.products.add(Db.GSON.fromJson(Db.GSON.toJson(db.product(1)), Db.Product::class.java).apply {
                id = 9; shopId = 2; userId = 4; name = "Tea set"; numOfSolds = 100
            })
        }
        val owner = openProduct(open(4), "Tea set")
        // With only the online right, the owner sees no remove button.
        assertEquals(View.GONE, owner.findViewById<View>(R.id.product_remove).visibility)
        val admin = openProduct(open(1), "Tea set")
        admin.findViewById<View>(R.id.store).performClick()
        val shop = Robolectric.buildActivity(ShowShop::class.java, started(admin)).setup().get()
        val head = shop.findViewById<RecyclerView>(R.id.shop_recycle)
        // The rights button sits in the shop list's header, so the list is laid out on each poll
        // until the button appears.
        waitUntil { layOut(head); head.findViewById<View>(R.id.show_shop_shop_rights)?.visibility == View.VISIBLE }
        head.findViewById<View>(R.id.show_shop_shop_rights).performClick()
        val rights = Robolectric.buildActivity(SetUserRights::class.java, started(shop)).setup().get()
        waitUntil { rights.findViewById<EditText>(R.id.edit_rights).text.toString() == "online" }
        rights.findViewById<EditText>(R.id.edit_rights).setText("online, delete")
        rights.findViewById<View>(R.id.action_set_rights).performClick()
        waitUntil { rights.isFinishing }
        // The server stores the rights with the space after the comma dropped.
        assertEquals("online,delete", db.shopUserById(4).rights)

        val again = openProduct(open(4), "Tea set")
        // Once the delete right is added, the owner's page shows the remove button.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.product_remove).visibility)
    }
}
