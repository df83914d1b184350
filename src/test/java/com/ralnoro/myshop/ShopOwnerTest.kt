package com.ralnoro.myshop

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.shopadmin.NewOrEditShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Shop owner jobs: open a shop (J20). */
@RunWith(RobolectricTestRunner::class)
class ShopOwnerTest : AppTest() {

    private fun shopForm(userId: Int): NewOrEditShop {
        val main = startHome(userId = userId)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        waitUntil { main.findViewById<View>(R.id.shop_open_or_edit) != null }
        main.findViewById<View>(R.id.shop_open_or_edit).performClick()
        return Robolectric.buildActivity(NewOrEditShop::class.java, started(main)).setup().get()
    }

    private fun fill(form: NewOrEditShop, email: String) = mapOf(R.id.edit_ownername to "Ann Lee", R.id.edit_mobile to "5550100",
        R.id.edit_shopname to "Ann's Corner", R.id.edit_shop_intro to "Hand-made cups", R.id.edit_email to email)
        .forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }

    @Test
    fun aNewShopIsOpenedAndItsEnrolmentProductOpens() {
        newUser(3, "ann")
        val form = shopForm(3)
        assertEquals(View.GONE, form.findViewById<View>(R.id.line_account_number).visibility)
        fill(form, "ann@mail.example")
        form.findViewById<TextView>(R.id.action_set_shopname).performClick()
        val next = started(form)
        assertEquals(ShowProduct::class.java.name, next.component!!.className)
        assertEquals(GV.enroll_product_id, next.getIntExtra("productId", 0))
        val shop = server.StubServer.current().db.shopUserById(3).shop
        assertEquals("Ann's Corner", shop.name)
        assertFalse(shop.approved)
        assertEquals("Ann's Corner", AppController.instance.model.loadShopUser().value!!.shop!!.name)
    }

    @Test
    fun theFormRefusesMissingFieldsAndABadEmail() {
        newUser(4, "bea")
        val form = shopForm(4)
        val save = form.findViewById<TextView>(R.id.action_set_shopname)
        save.performClick()
        assertEquals(form.getString(R.string.all_fields_not_empty), ShadowToast.getTextOfLatestToast())
        fill(form, "ann-at-mail")
        save.performClick()
        assertEquals(form.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(null, server.StubServer.current().db.shopUserById(4).shop)
    }
}
