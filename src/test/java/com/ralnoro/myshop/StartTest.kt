/*
 * Runs the app's start against the stub server: splash timing, the main screen's tabs, choosing a
 * server from a location fix or a picked country, a failure reply shown as a toast, login with a
 * known token, back-to-quit, and teardown. Location comes from Robolectric's LocationManager and
 * Geocoder shadows. With no fix the main screen opens PickCountry. A fix geocoded to CN selects
 * the "china" server. Outcomes are read from GV values and from AppController.instance.model.
 */
package com.ralnoro.myshop

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.PickCountry
import com.ralnoro.myshop.main.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** The app's start, run as the manifest joins it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun splashOpensMainActivityWithFourTabs() {
        // The controller is kept so that the splash can be paused and resumed.
        val start = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = start.get()
        // left within its second, the splash opens nothing; back on it, it opens the main screen
        start.pause()
        // idleFor moves the main looper clock one second ahead and runs what fell due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        start.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // The main screen is built from the Intent the splash started; its bottom tabs must be
        // these four, in this order.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_cart, R.id.navigation_chat_room, R.id.navigation_profile),
            (0 until tabs.size()).map { tabs.getItem(it).itemId })
    }

    @Test
    fun withoutLocationFixAPickedCountryChoosesTheServerAndHomeShows() {
        // Permission is granted but no last known location is set, so no fix is found.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, started(splash)).setup().get()
        // the Baidu stand-in finds no fix: after 2 s the country picker opens
        val pickIntent = started(main)
        assertEquals(PickCountry::class.java.name, pickIntent.component!!.className)
        val picker = Robolectric.buildActivity(PickCountry::class.java, pickIntent).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.country_recycle)
        // The picker is filled from the server's two countries; the wait matters because rows
        // arrive asynchronously, and layOut then gives the list child views to click.
        waitUntil { list.adapter!!.itemCount == 2 }
        layOut(list)
        children(list).first { it.findViewById<TextView>(R.id.country_code).text == "us" }.performClick()
        assertTrue(picker.isFinishing)

        waitUntil { main.supportFragmentManager.findFragmentByTag("home") != null }
        println("screen: home tab (${main.supportFragmentManager.findFragmentByTag("home")!!.javaClass.name})")
        val model = AppController.instance.model
        // Picking "us" selects the "oversea" server and loads the country, the main categories,
        // the cdn url from the server, the socket and the OSS client.
        assertEquals("oversea", GV.app_server)
        assertEquals("us", model.loadCountry().value!!.countryCodeIso)
        assertTrue(model.loadCatMains().value!!.isNotEmpty())
        assertEquals(server.StubServer.current().cdnUrl(), GV.cdn_url)
        assertTrue(main.socket != null && AppController.instance.ossClient != null)
    }

    /** Robolectric's Geocoder answers per instance, so this one places every fix in China. */
    @Implements(Geocoder::class)
    class ChinaGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one Hangzhou address with
         * country code CN.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(Address(Locale.CHINA).apply { countryCode = "CN"; countryName = "China"; locality = "Hangzhou" })

        companion object {
            @JvmStatic @Implementation
            fun isPresent() = true
        }
    }

    @Test
    @Config(shadows = [ChinaGeocoder::class])
    fun aLocationFixInChinaChoosesTheChinaServer() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The coordinates do not matter to ChinaGeocoder. locate takes the newest fix from the
        // enabled providers and turns CN into country code "0", which the app maps to the "china"
        // server and "cn".
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15 })
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, started(splash)).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag("home") != null }
        assertEquals("china", GV.app_server)
        assertEquals("cn", AppController.instance.model.loadCountry().value!!.countryCodeIso)
    }

    @Test
    fun aFailureReplyIsShownByItsStringName() {
        val countries = server.StubServer.current().db.countries
        // The countries are copied first and restored in finally, so that later tests find the
        // list whole even when an assertion here fails.
        val kept = ArrayList(countries)
        countries.clear()
        try {
            Robolectric.buildActivity(PickCountry::class.java).setup()
            // The failure arrives asynchronously, so the test waits for any toast and then checks
            // that it is the no_countries string.
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_countries), ShadowToast.getTextOfLatestToast())
        } finally {
            countries.addAll(kept)
        }
    }

    @Test
    fun aKnownTokenLogsInSilently() {
        // The test drives no login screen; the model still ends up holding user 1 on the "china"
        // server.
        startHome("0", userId = 1)
        assertEquals("china", GV.app_server)
        assertEquals(1, AppController.instance.model.loadShopUser().value!!.user!!.id)
    }

    @Test
    fun twoBackPressesWithinTwoSecondsQuit() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One down event is reused for both presses. The first press only shows
        // double_hit_to_quit; the second comes at once, with no clock advance, so it falls inside
        // the two seconds and finishes the activity.
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertFalse(main.isFinishing)
        assertEquals(main.getString(R.string.double_hit_to_quit), ShadowToast.getTextOfLatestToast())
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aStoredUserNeedsNoSocketToStartOrClose() {
        // No assertion: with a user already stored, the test passes if creating and destroying
        // MainActivity throws nothing.
        AppController.instance.model.saveUser(com.ralnoro.myshop.domain.User(1, 1, null, "ann", null, null, city = null, headPhoto = false, hasPassword = false))
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
    }
}
