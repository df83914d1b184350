/*
 * Robolectric tests that drive the shop owner's catalogue screens against the stub server:
 * creating and editing a product with photo upload, replacing one photo from the product page,
 * adding, editing and removing a model, and a failed upload. Most steps build the next screen from
 * the intent the previous one started, so a test follows the taps a user makes. saveAndUpload
 * chains the product form, the content picker and UploadProductPhotos, then hands the result back
 * to the form. Assertions read both the UI and the stub server's db and object store, where photos
 * sit under weshow/shops/products/product<id>/. Seed data such as user rights and stored objects
 * is changed before a screen opens, so that order has to stay.
 */
package com.ralnoro.myshop

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.buying.ShowShop
import com.ralnoro.shopadmin.EditModelList
import com.ralnoro.shopadmin.NewOrEditModel
import com.ralnoro.shopadmin.NewOrEditProduct
import com.ralnoro.shopadmin.UploadProductPhotos
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.math.BigDecimal
import java.net.URL
import javax.imageio.ImageIO

/** The owner's catalogue: products and their photos, a product's models. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    /**
     * Goes through StubServer.current() on every access instead of keeping one reference, so it
     * always reads the server of the running test.
     */
    private val db get() = server.StubServer.current().db

    /** The owner's page of product [id] (seed user 1 owns products 1-3). */
    private fun ownerPage(id: Int): ShowProduct {
        // Home is started as user 1 first, and its activity serves as the context of the
        // ShowProduct intent.
        val main = startHome(userId = 1)
        val page = Robolectric.buildActivity(ShowProduct::class.java, Intent(main, ShowProduct::class.java).putExtra("productId", id)).setup().get()
        // The page counts as ready only once this label shows R.string.models; callers then click
        // owner entries such as the models list.
        waitUntil { page.findViewById<TextView>(R.id.chat_or_models_text).text == page.getString(R.string.models) }
        return page
    }

    /**
     * Builds NewOrEditModel from the intent that from last started, and returns only once the
     * shared model has countries and the minimum-buy field is filled, so tests read prefilled
     * values.
     */
    private fun modelForm(from: Activity) = Robolectric.buildActivity(NewOrEditModel::class.java, started(from)).setup().get()
        .also { form -> waitUntil { AppController.instance.model.countries.value?.isNotEmpty() == true && form.field(R.id.edit_model_min_can_buy).text.isNotEmpty() } }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Writes an all-black 1000x600 PNG into the app cache under name and returns its file URI, so
     * picker results point at a real image; a repeated name overwrites the file.
     */
    private fun picked(name: String) = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name)
        .also { ImageIO.write(BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", it) })

    /**
     * key is relative to the products prefix, for example "product2/photo1.jpg"; the tests use
     * assertNull on the result when an object should be gone.
     */
    private fun stored(key: String) = server.StubServer.current().store.get(GV.BUCKET_NAME, "weshow/shops/products/$key")

    /** The next intent started for a result that [wanted] (Robolectric lists plain starts there too). */
    private fun startedForResult(from: Activity, wanted: (Intent) -> Boolean): Intent {
        // Reassigned on every check. Robolectric's nextStartedActivityForResult pops the queue, so
        // non-matching intents seen on the way are dropped.
        var next: Intent? = null
        waitUntil { next = shadowOf(from).nextStartedActivityForResult?.intent; next?.let(wanted) == true }
        // Reached only after wanted returned true for this intent, so the !! cannot fail here.
        return next!!
    }

    /** Saves the form with upload, picks [photos] in the picker, uploads them and hands the result back to the form. */
    private fun saveAndUpload(form: NewOrEditProduct, vararg photos: Uri) {
        // Granted before the click, because the next step expects the form to start an
        // ACTION_GET_CONTENT picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        form.findViewById<View>(R.id.save_and_upload).performClick()
        val pick = startedForResult(form) { it.action == Intent.ACTION_GET_CONTENT }
        // All photos go into one ClipData, the first as its initial item and the rest appended, so
        // two photos give a clip with two items, as a multi-select picker returns.
        val clip = ClipData.newRawUri("", photos[0]).apply { photos.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The form answers the picker result by starting UploadProductPhotos for a result; that
        // same intent builds the upload screen and later carries its result back.
        val next = startedForResult(form) { it.component?.className == UploadProductPhotos::class.java.name }
        val upload = Robolectric.buildActivity(UploadProductPhotos::class.java, next).setup().get()
        // The confirm view's tag "succeed" marks a finished upload; the last test waits for "fail"
        // instead.
        waitUntil { upload.findViewById<View>(R.id.text_confirm).tag == "succeed" }
        upload.findViewById<View>(R.id.text_confirm).performClick()
        // Uses the upload screen's own result code and intent, so the form gets exactly what
        // UploadProductPhotos set on finishing.
        shadowOf(form).receiveResult(next, shadowOf(upload).resultCode, shadowOf(upload).resultIntent)
    }

    @Test
    fun theOwnerOpensAProductFromTheShopPageAndUploadsItsPhotos() {
        // Only "admin", without an online right, which the later check on the offline product
        // depends on.
        db.shopUserById(1).rights = "admin"
        val page = ownerPage(1)
        page.findViewById<View>(R.id.store).performClick()
        val shop = Robolectric.buildActivity(ShowShop::class.java, started(page)).setup().get()
        val rows = shop.findViewById<RecyclerView>(R.id.shop_recycle)
        waitUntil { layOut(rows); rows.findViewById<View>(R.id.show_shop_new_product) != null }
        rows.findViewById<View>(R.id.show_shop_new_product).performClick()
        val form = Robolectric.buildActivity(NewOrEditProduct::class.java, started(shop)).setup().get()
        // The name is repeated four times, giving 44 characters, so the first save must be
        // rejected.
        mapOf(R.id.name to "Linen scarf".repeat(4), R.id.intro to "Soft washed linen", R.id.tags to "scarf,ladies", R.id.brand to "Zebra")
            .forEach { (id, text) -> form.field(id).setText(text) }
        form.findViewById<View>(R.id.save_and_upload).performClick()
        // The toast is the field label followed by the too-long text; the name is then shortened
        // and saved for real.
        assertEquals(form.getString(R.string.product_name) + form.getString(R.string.text_too_long), ShadowToast.getTextOfLatestToast())
        form.field(R.id.name).setText("Linen scarf")

        saveAndUpload(form, picked("a.png"), picked("b.png"))
        // The dialog appearing marks that the save reached the server, so the product can be
        // looked up with single.
        waitUntil { form.supportFragmentManager.findFragmentByTag("dialog") != null }
        val p = db.products.single { it.name == "Linen scarf" }
        // With two uploaded photos, pvs reads "1-1".
        assertEquals("1-1", p.pvs)
        assertEquals(false, p.online)
        // Each stored photo must equal the bytes fetched through the CDN URL with ?v=1.
        for (i in 1..2) assertArrayEquals(stored("product${p.id}/photo$i.jpg").data,
            URL(GV.cdn_url + GV.products_path + "/product${p.id}/photo$i.jpg?v=1").readBytes())
        // the owner, without the online right, sees the offline product on the shop page and opens it
        page.findViewById<View>(R.id.store).performClick()
        val again = Robolectric.buildActivity(ShowShop::class.java, started(page)).setup().get()
        val list = again.findViewById<RecyclerView>(R.id.shop_recycle)
        // Looks the card up again on every call, because rows can be rebound between layouts.
        fun card() = children(list).firstOrNull { it.findViewById<TextView>(R.id.product_item_name)?.text == "Linen scarf" }
        waitUntil { layOut(list); card() != null }
        card()!!.performClick()
        val opened = Robolectric.buildActivity(ShowProduct::class.java, started(again)).setup().get()
        waitUntil { opened.findViewById<TextView>(R.id.product_name).text == "Linen scarf" }
    }

    @Test
    fun anEditedProductKeepsItsCategoryAndModelPhotosAndOnePhotoIsReplacedFromItsPage() {
        // showCats is added so that the category spinners below are filled.
        db.shopUserById(1).rights = "admin,audit,showCats"
        val page = ownerPage(2)
        // Seeds a model photo and a second product photo, so the end can check that the save
        // removes photo2 and keeps model3.
        server.StubServer.current().store.put(GV.BUCKET_NAME, "weshow/shops/products/product2/model3.jpg", byteArrayOf(1), "image/jpeg")
        server.StubServer.current().store.put(GV.BUCKET_NAME, "weshow/shops/products/product2/photo2.jpg", byteArrayOf(2), "image/jpeg")

        // the owner taps the first photo on the product page and picks another
        page.findViewById<View>(R.id.product_photo).performClick()
        // A single pick comes back as data rather than clipData.
        val pick = shadowOf(page).nextStartedActivityForResult.intent
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked("c.png")))
        // Replacing the first photo moves the product's pvs to "2".
        waitUntil { db.product(2).pvs == "2" }
        assertNotNull(stored("product2/photo1.jpg"))

        // On the owner's page this view starts NewOrEditProduct, which is built next.
        page.findViewById<View>(R.id.like).performClick()
        val form = Robolectric.buildActivity(NewOrEditProduct::class.java, started(page)).setup().get()
        // The sub-category is awaited first; the main category is then asserted directly as
        // "Gents".
        waitUntil { form.findViewById<Spinner>(R.id.cat_sub).selectedItem?.toString() == "Shirts" }
        assertEquals("Gents", form.findViewById<Spinner>(R.id.cat_main).selectedItem.toString())
        // an advertising fee above the balance is not charged, the rest is saved
        form.field(R.id.adv_fee).setText("7")
        form.field(R.id.brand).setText("Zebra Home")
        form.field(R.id.buy_slogan).setText("Buy now")
        AppController.instance.delcount = 1 // left by a photo delete that failed earlier
        // A single photo is uploaded, so afterwards pvs holds one value, "3", and photo2 is no
        // longer stored.
        saveAndUpload(form, picked("d.png"))
        assertTrue(ShadowToast.showedToast(form.getString(R.string.product_adv_balance_not_enough)))
        // compareTo is used instead of equals so that the scale of the stored zero does not
        // matter.
        assertEquals(0, BigDecimal.ZERO.compareTo(db.product(2).advFee))
        assertEquals("Zebra Home", db.product(2).brand)
        assertEquals("3", db.product(2).pvs)
        assertNull(stored("product2/photo2.jpg"))
        assertNotNull(stored("product2/model3.jpg"))
    }

    @Test
    fun theOwnerAddsAModelFromTheLastGivesItAPhotoAndRemovesIt() {
        val page = ownerPage(1)
        page.findViewById<View>(R.id.chat).performClick()
        val list = Robolectric.buildActivity(EditModelList::class.java, started(page)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.product_recycle)
        // Product 1 starts with two models, so the new one makes three.
        waitUntil { rows.adapter!!.itemCount == 2 }

        // the last model is the template, in US dollars at 0.14; the model itself keeps its id
        list.findViewById<View>(R.id.pick_model_action).performClick()
        val add = modelForm(list)
        assertEquals("Red", add.field(R.id.edit_model_name).text.toString())
        assertEquals("8.40 $", add.field(R.id.edit_model_in_price).text.toString())
        // Checks that copying the template left the last model's id at 2.
        assertEquals(2, list.product.models!!.last().id)
        add.field(R.id.edit_model_name).setText("Green")
        add.findViewById<View>(R.id.edit_model_save).performClick()
        // The intro is still empty, so the save is refused with the all-fields toast.
        assertEquals(add.getString(R.string.all_fields_not_empty), ShadowToast.getTextOfLatestToast())
        add.field(R.id.edit_model_intro).setText("Lime green")
        add.field(R.id.edit_model_in_price).setText("14")
        add.findViewById<View>(R.id.edit_model_save).performClick()
        // Saving finishes the form and the list grows to three rows.
        waitUntil { add.isFinishing && rows.adapter!!.itemCount == 3 }
        val green = db.product(1).models.single { it.name == "Green" }
        // The server stores 129.00 as the price for the in price of 14 entered above.
        assertEquals(BigDecimal("129.00"), green.price)
        assertEquals(server.Db.DeliverMode.sea, green.deliverMode)

        layOut(rows)
        // The third row is the new Green model, so its action image opens the edit form for Green.
        rows.getChildAt(2).findViewById<ImageView>(R.id.model_action_image).performClick()
        val edit = modelForm(list)
        val png = File(edit.cacheDir, "picked.png")
        // A smaller 300x200 PNG is written into the edit screen's cache as the picked model photo.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png)
        edit.findViewById<View>(R.id.edit_model_image).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // Both the server's Green model and the app's copy, the last in list.product.models, must
        // reach photo version 1.
        waitUntil { green.pv == 1 && list.product.models!!.last().pv == 1 }
        val stored = server.StubServer.current().store.get(GV.BUCKET_NAME, "weshow/shops/products/product1/model${green.id}.jpg")
        // The stored object is named after the model id, and the CDN copy at ?v=1 must match it
        // byte for byte.
        assertArrayEquals(stored.data, URL(GV.cdn_url + GV.products_path + "/product1/model${green.id}.jpg?v=1").readBytes())

        edit.findViewById<View>(R.id.edit_model_remove).performClick()
        waitUntil { edit.isFinishing && rows.adapter!!.itemCount == 2 }
        // After removal, only the two seeded ids remain, in their order.
        assertEquals(listOf(1, 2), db.product(1).models.map { it.id })
    }

    @Test
    fun aPhotoVersionReplyOfAnotherStatusEndsTheUploadAsFailed() {
        ownerPage(1)
        // The product comes from the shared model's products, which ownerPage filled.
        val intent = Intent(RuntimeEnvironment.getApplication(), UploadProductPhotos::class.java).putStringArrayListExtra("photos", arrayListOf(picked("e.png").toString()))
            .putExtra("product", AppController.instance.model.products.value!!.single { it.id == 1 })
        // The upload screen is built inside the block, so its version request gets the reply
        // changed to status "pending", and the upload ends tagged "fail".
        replying("/shop2/addProductPhotoVersion", { it.apply { put("status", "pending") } }) {
            val upload = Robolectric.buildActivity(UploadProductPhotos::class.java, intent).setup().get()
            waitUntil { upload.findViewById<View>(R.id.text_confirm).tag == "fail" }
        }
    }
}
