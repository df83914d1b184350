package com.ralnoro.myshop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.shopadmin.EditModelList
import com.ralnoro.shopadmin.NewOrEditModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.math.BigDecimal
import java.net.URL
import javax.imageio.ImageIO

/** The owner's catalogue: a product's models (J22). */
@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    private val db get() = server.StubServer.current().db

    /** The owner's page of product [id] (seed user 1 owns products 1-3). */
    private fun ownerPage(id: Int): ShowProduct {
        val main = startHome(userId = 1)
        val page = Robolectric.buildActivity(ShowProduct::class.java, Intent(main, ShowProduct::class.java).putExtra("productId", id)).setup().get()
        waitUntil { page.findViewById<TextView>(R.id.chat_or_models_text).text == page.getString(R.string.models) }
        return page
    }

    private fun modelForm(from: Activity) = Robolectric.buildActivity(NewOrEditModel::class.java, started(from)).setup().get()
        .also { form -> waitUntil { AppController.instance.model.countries.value?.isNotEmpty() == true && form.field(R.id.edit_model_min_can_buy).text.isNotEmpty() } }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun j22_theOwnerAddsAModelFromTheLastGivesItAPhotoAndRemovesIt() {
        val page = ownerPage(1)
        page.findViewById<View>(R.id.chat).performClick()
        val list = Robolectric.buildActivity(EditModelList::class.java, started(page)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.product_recycle)
        waitUntil { rows.adapter!!.itemCount == 2 }

        // the last model is the template, in US dollars at 0.14; the model itself keeps its id
        list.findViewById<View>(R.id.pick_model_action).performClick()
        val add = modelForm(list)
        assertEquals("Red", add.field(R.id.edit_model_name).text.toString())
        assertEquals("8.40 $", add.field(R.id.edit_model_in_price).text.toString())
        assertEquals(2, list.product.models!!.last().id)
        add.field(R.id.edit_model_name).setText("Green")
        add.findViewById<View>(R.id.edit_model_save).performClick()
        assertEquals(add.getString(R.string.all_fields_not_empty), ShadowToast.getTextOfLatestToast())
        add.field(R.id.edit_model_intro).setText("Lime green")
        add.field(R.id.edit_model_in_price).setText("14")
        add.findViewById<View>(R.id.edit_model_save).performClick()
        waitUntil { add.isFinishing && rows.adapter!!.itemCount == 3 }
        val green = db.product(1).models.single { it.name == "Green" }
        assertEquals(BigDecimal("129.00"), green.price)
        assertEquals(server.Db.DeliverMode.sea, green.deliverMode)

        layOut(rows)
        rows.getChildAt(2).findViewById<ImageView>(R.id.model_action_image).performClick()
        val edit = modelForm(list)
        val png = File(edit.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png)
        edit.findViewById<View>(R.id.edit_model_image).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult.intent
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil { green.pv == 1 && list.product.models!!.last().pv == 1 }
        val stored = server.StubServer.current().store.get(GV.BUCKET_NAME, "weshow/shops/products/product1/model${green.id}.jpg")
        assertArrayEquals(stored.data, URL(GV.cdn_url + GV.products_path + "/product1/model${green.id}.jpg?v=1").readBytes())

        edit.findViewById<View>(R.id.edit_model_remove).performClick()
        waitUntil { edit.isFinishing && rows.adapter!!.itemCount == 2 }
        assertEquals(listOf(1, 2), db.product(1).models.map { it.id })
    }
}
