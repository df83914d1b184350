/*
 * Drives the admin tools of the Account tab for the logged-in user 1 through real screens under
 * Robolectric, against the stub server, and checks both what shows and what the server stored.
 * Both tests start from accountTab. One test goes from the list of system values to the edit
 * screen and back, once to add a value and once to change one. The other gives one product a high
 * sales count, asks for a maneuver, and expects that product at the front of the server's product
 * list.
 */
package com.ralnoro.myshop

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.shopadmin.SysValueEdit
import com.ralnoro.shopadmin.SysValueList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Admin tools from the Account tab: system values, maneuver products. */
@RunWith(RobolectricTestRunner::class)
class AdminTest : AppTest() {
    /**
     * Read through a getter, so each use sees the data of whichever stub server is current at that
     * moment.
     */
    private val db get() = server.StubServer.current().db

    private fun accountTab(): MainActivity {
        val main = startHome(userId = 1)
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        // The wait is on the admin action's own view, so a caller can click it as soon as this
        // returns.
        waitUntil { main.findViewById<TextView>(R.id.action_sysValues) != null }
        return main
    }

    @Test
    fun systemValuesAreListedAddedAndEdited() {
        val main = accountTab()
        main.findViewById<TextView>(R.id.action_sysValues).performClick()
        // a success reply without a message lists the values all the same
        val list = replying("/sysvalue/getSysValuesByApp", { it.apply { remove("message") } }) {
            // The list is built from the intent the tap started, and two rows are waited for, the
            // count the seeded data gives; the assert on db.sysValues further down rests on that
            // count too.
            Robolectric.buildActivity(SysValueList::class.java, started(main)).setup().get()
                .also { l -> waitUntil { l.findViewById<RecyclerView>(R.id.sysvalues_recycle).adapter!!.itemCount == 2 } }
        }
        // Kept so the list can be checked again after the edit screens have closed.
        val rows = list.findViewById<RecyclerView>(R.id.sysvalues_recycle)

        list.findViewById<android.view.View>(R.id.new_sysvalue).performClick()
        val add = Robolectric.buildActivity(SysValueEdit::class.java, started(list)).setup().get()
        mapOf(R.id.sv_name to "banner_count", R.id.sv_value to "4", R.id.sv_type to "int", R.id.sv_region to "ALL", R.id.sv_weight to "heavy")
            .forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        // a weight that is not a number is refused and leaves no record
        add.findViewById<TextView>(R.id.sv_save).performClick()
        // The refused save is waited out both by doing and by the toast, so the count below is
        // read after it ended.
        waitUntil { !add.doing && ShadowToast.getTextOfLatestToast() == add.getString(R.string.wrong_parameters) }
        assertEquals(2, db.sysValues.size)
        add.findViewById<EditText>(R.id.sv_weight).setText("1")
        add.findViewById<TextView>(R.id.sv_save).performClick()
        waitUntil { add.isFinishing }
        assertEquals("4", db.sysValue("banner_count"))
        // The list reaches three rows without the test reloading it, so the list screen takes up
        // the saved value itself once the edit screen closes.
        waitUntil { rows.adapter!!.itemCount == 3 }

        // The rows arrived after the first layout pass; without this, childCount stays 0 and first
        // throws NoSuchElementException.
        layOut(rows)
        val colorRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.sysvalue_name).text == "color" }
        colorRow.findViewById<TextView>(R.id.sysvalue_edit).performClick()
        val edit = Robolectric.buildActivity(SysValueEdit::class.java, started(list)).setup().get()
        assertEquals("#FFE53935", edit.findViewById<EditText>(R.id.sv_value).text.toString())
        edit.findViewById<EditText>(R.id.sv_value).setText("#FF1E88E5")
        edit.findViewById<TextView>(R.id.sv_save).performClick()
        waitUntil { edit.isFinishing }
        // Saving an edit replaces the value and leaves the count at three, so an edit never adds a
        // record.
        assertEquals("#FF1E88E5", db.sysValue("color"))
        assertEquals(3, db.sysValues.size)
    }

    @Test
    fun maneuverReranksTheFeed() {
        val main = accountTab()
        val last = db.products.last()
        last.numOfSolds = 1000
        main.findViewById<TextView>(R.id.action_maneuverProducts).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "succeed" }
        // === demands the same object, so the server reordered its own product objects rather than
        // rebuilding the list from copies.
        assertTrue(db.products.first() === last)
    }
}
