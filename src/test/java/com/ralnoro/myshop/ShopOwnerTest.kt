/*
 * Drives the shop-owner screens through Robolectric: opening a shop from the profile tab, the shop
 * form's input checks, and adding, editing and removing a product question. Each test reaches a
 * screen by clicking in the one before it, then builds the next activity by hand from the Intent
 * that started(...) returns. Results are checked in the UI (toasts, button state, list row counts)
 * and also in StubServer.current().db, so a test passes only when the request really changed the
 * server's data.
 */
package com.ralnoro.myshop

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.buying.QuestionList
import com.ralnoro.myshop.buying.ShowProduct
import androidx.recyclerview.widget.RecyclerView
import com.ralnoro.shopadmin.NewOrEditQuestion
import com.ralnoro.shopadmin.NewOrEditShop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Shop owner jobs: open a shop, questions. */
@RunWith(RobolectricTestRunner::class)
class ShopOwnerTest : AppTest() {

    /**
     * Opens home as userId, switches to the profile tab, and builds the NewOrEditShop activity
     * that the shop button's click starts.
     */
    private fun shopForm(userId: Int): NewOrEditShop {
        val main = startHome(userId = userId)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // The shop button is not there right after the tab is selected; without this wait
        // findViewById returns null and performClick throws.
        waitUntil { main.findViewById<View>(R.id.shop_open_or_edit) != null }
        main.findViewById<View>(R.id.shop_open_or_edit).performClick()
        return Robolectric.buildActivity(NewOrEditShop::class.java, started(main)).setup().get()
    }

    /**
     * Puts fixed values in the five fields the form requires and lets the caller choose only the
     * email, so one test can reach the email check on its own.
     */
    private fun fill(form: NewOrEditShop, email: String) = mapOf(R.id.edit_ownername to "Ann Lee", R.id.edit_mobile to "5550100",
        R.id.edit_shopname to "Ann's Corner", R.id.edit_shop_intro to "Hand-made cups", R.id.edit_email to email)
        .forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }

    @Test
    fun aNewShopIsOpenedAndItsEnrolmentProductOpens() {
        newUser(3, "ann")
        val form = shopForm(3)
        // A form for a user with no shop hides the account number line.
        assertEquals(View.GONE, form.findViewById<View>(R.id.line_account_number).visibility)
        fill(form, "ann@mail.example")
        // A valid save leads to ShowProduct on GV.enroll_product_id; the server stores the shop
        // unapproved, and the model's shop user already carries the new name.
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
        // An empty form is refused with all_fields_not_empty before the email is looked at; then
        // an email with no @ is refused with email_invalid, and neither save reaches the server,
        // so user 4 still has no shop.
        save.performClick()
        assertEquals(form.getString(R.string.all_fields_not_empty), ShadowToast.getTextOfLatestToast())
        fill(form, "ann-at-mail")
        save.performClick()
        assertEquals(form.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(null, server.StubServer.current().db.shopUserById(4).shop)
        // an empty reply gives the button back
        replying("/shop/newOrEditShop", { server.Api.Text("") }) {
            fill(form, "bea@mail.example")
            save.performClick()
            // Waiting on isEnabled is what shows the button was handed back after the empty reply;
            // without the wait the assertion below could run first.
            waitUntil { save.isEnabled }
        }
        // The label is set back to confirm_button as well, not only the enabled state.
        assertEquals(form.getString(R.string.confirm_button), save.text.toString())
    }

    @Test
    fun theOwnerAddsEditsAndRemovesAQuestion() {
        // Held once so that all later checks read the same store the screens write to.
        val db = server.StubServer.current().db
        val main = startHome(userId = 1)
        val page = Robolectric.buildActivity(ShowProduct::class.java, Intent(main, ShowProduct::class.java).putExtra("productId", 2)).setup().get()
        // The product must be in the model's list before the more button is used.
        waitUntil { AppController.instance.model.products.value?.any { it.id == 2 } == true }
        page.findViewById<TextView>(R.id.show_product_more_button).performClick()
        val list = Robolectric.buildActivity(QuestionList::class.java, started(page)).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.questions_recycle)

        list.findViewById<View>(R.id.new_question).performClick()
        val add = Robolectric.buildActivity(NewOrEditQuestion::class.java, started(list)).setup().get()
        add.findViewById<EditText>(R.id.edit_question_question).setText("Machine washable?")
        add.findViewById<EditText>(R.id.edit_question_answer).setText("Yes, at 30 degrees")
        add.findViewById<TextView>(R.id.edit_question_save).performClick()
        // Both the editor finishing and the list refreshing to one row are waited for, because the
        // row is clicked next.
        waitUntil { add.isFinishing && rows.adapter!!.itemCount == 1 }

        // The RecyclerView has child views only after layout, so getChildAt(0) needs this call; it
        // is repeated before each later row click.
        layOut(rows)
        rows.getChildAt(0).findViewById<ImageView>(R.id.update_button).performClick()
        val edit = Robolectric.buildActivity(NewOrEditQuestion::class.java, started(list)).setup().get()
        assertEquals("Machine washable?", edit.findViewById<EditText>(R.id.edit_question_question).text.toString())
        edit.findViewById<EditText>(R.id.edit_question_answer).setText("Yes, cold only")
        edit.findViewById<TextView>(R.id.edit_question_save).performClick()
        waitUntil { edit.isFinishing }
        // single throws on zero or on two questions for product 2, so this also proves the edit
        // changed the question and did not add a second one.
        assertEquals("Yes, cold only", db.questions.single { it.productId == 2 }.answer)

        layOut(rows)
        rows.getChildAt(0).findViewById<ImageView>(R.id.update_button).performClick()
        val remove = Robolectric.buildActivity(NewOrEditQuestion::class.java, started(list)).setup().get()
        // Removal is reached through the same update button; the editor finishes and the list
        // drops to zero rows.
        remove.findViewById<TextView>(R.id.edit_question_remove).performClick()
        waitUntil { remove.isFinishing && rows.adapter!!.itemCount == 0 }
        assertFalse(db.questions.any { it.productId == 2 })
    }
}
