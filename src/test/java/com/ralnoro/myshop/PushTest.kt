/*
 * Checks how push ids, Firebase tokens and notifications travel between the app's messaging
 * services, the stub server's db and the app model, under Robolectric with a faked device
 * manufacturer. The tests call the services directly through Robolectric.setupService and then
 * wait until db or the loaded shop user reflects the token. The update test changes a shared sys
 * value and restores it in finally.
 */
package com.ralnoro.myshop

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.basis.MyFirebaseMessagingService
import com.ralnoro.basis.ShowDialog
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.push.MyPush
import com.ralnoro.push.huawei.DemoHmsMessageService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Push registration, Firebase token and notifications, the update prompt. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    /**
     * Read again on each use, so it follows the current stub server.
     */
    private val db get() = server.StubServer.current().db

    @Test
    fun aShopUserRegistersThroughItsVendorAndTheIdReachesTheServer() {
        // The manufacturer is set before any push code runs, so the first registration is made as
        // an OPPO device.
        ShadowBuild.setManufacturer("OPPO")
        // a Huawei token that arrives before the main screen is MyPush's first use
        Robolectric.setupService(DemoHmsMessageService::class.java).onNewToken("hms-early")
        startHome(userId = 1)
        val shopUser = db.shopUserById(1)
        // The server's record and the locally loaded shop user must hold the same non-empty id
        // before the test goes on.
        waitUntil { !shopUser.registerId.isNullOrEmpty() && AppController.instance.model.loadShopUser().value!!.registerId == shopUser.registerId }
        // the signed-in user's Firebase token is saved too
        waitUntil { shopUser.firebaseToken == FirebaseInstanceId.getInstance().getInstanceId().result.token }
        // on a Huawei ROM the id comes through HMS, with the app id that the app ships
        val oppoId = shopUser.registerId
        // After the manufacturer change and the reset of timeRegistered, the second register()
        // must yield an id that differs from the OPPO one, on both the server and the local side.
        ShadowBuild.setManufacturer("HUAWEI")
        MyPush.timeRegistered = null
        MyPush.register()
        waitUntil { shopUser.registerId != oppoId && AppController.instance.model.loadShopUser().value!!.registerId == shopUser.registerId }
    }

    @Test
    fun aNewFirebaseTokenIsSavedWhenLoggedIn() {
        val ac = AppController.instance
        // A login session and a saved country are set up by hand, with no activity running.
        ac.session.createLoginSession("1", db.newToken(1))
        ac.model.saveCountry(Country(countryCodeIso = "us"))
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-token-1")
        waitUntil { db.shopUserById(1).firebaseToken == "fcm-token-1" }
    }

    @Test
    fun aForegroundNotificationOpensMainActivity() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Your order")
            putString("gcm.n.body", "has shipped")
        }))
        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("has shipped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aNewerServerVersionPromptsTheUpdateAndConfirmOpensTheMarket() {
        // The db's app_version becomes 2.0 for this test only; finally restores 1.0 even when a
        // wait or an assertion fails, so later tests on the same db see the old value.
        val version = db.sysValues.first { it.name == "app_version" }
        version.value = "2.0"
        try {
            val main = startHome()
            var dialog: ShowDialog? = null
            // The prompt is found by its title among the ShowDialog fragments and counts as shown
            // only once it has a view.
            waitUntil {
                dialog = main.supportFragmentManager.fragments.filterIsInstance<ShowDialog>().firstOrNull { it.title == main.getString(R.string.new_version_title) }
                dialog?.view != null
            }
            dialog!!.requireView().findViewById<TextView>(R.id.text_confirm).performClick()
            // Confirm starts an intent whose data is the market prefix followed by the package
            // name.
            assertEquals(GV.app_market + "com.ralnoro.myshop", started(main).data.toString())
        } finally {
            version.value = "1.0"
        }
    }
}
