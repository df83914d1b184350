/*
 * Drives the account screens through MainActivity against server.StubServer and checks both the
 * app's state and the server's db. Each test starts Home, reaches a screen by tapping, and follows
 * every started activity with open, which checks the launched class and builds it from that same
 * intent. Network replies arrive asynchronously, so every check that depends on the server waits
 * with waitUntil first, and answering replaces one endpoint's reply for a block to test empty or
 * failing answers.
 */
package com.ralnoro.myshop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.account.Feedback
import com.ralnoro.account.LoginPwd
import com.ralnoro.account.LoginSms
import com.ralnoro.account.SetPwd
import com.ralnoro.account.SetUserInfo
import com.ralnoro.basis.AppController
import com.ralnoro.basis.GV
import com.ralnoro.myshop.main.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Logins, the profile tab and feedback, from the app's start against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * A getter, so each use reads the server current at that moment rather than one held since the
     * test object was made.
     */
    private val db get() = server.StubServer.current().db
    private val ac get() = AppController.instance

    private fun tab(main: MainActivity, id: Int) {
        // Setting selectedItemId runs the navigation listener just as a tap on the item would.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
    }

    /**
     * Checks that from started cls next, then builds the activity from that intent so its extras
     * arrive; setup runs it through create, start and resume.
     */
    private fun <T : Activity> open(cls: Class<T>, from: Activity): T {
        val intent = started(from)
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The send button counts down the 60 s before another code can be asked for. */
    private fun countingDown(login: LoginSms) {
        // The label is not a number until the countdown starts, so toIntOrNull keeps the wait
        // going until it has ticked below 60.
        waitUntil { text(login, R.id.btn_send_sms).toIntOrNull()?.let { it < 60 } ?: false }
        assertFalse(login.findViewById<View>(R.id.btn_send_sms).isEnabled)
    }

    /** The profile tab once logged in: the Account fragment's view. */
    private fun profile(main: MainActivity): View {
        tab(main, R.id.navigation_profile)
        // The fragment's view is created after the tab change is processed, so requireView is only
        // called once it exists.
        waitUntil { main.supportFragmentManager.findFragmentByTag("account")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("account")!!.requireView()
    }

    @Test
    fun smsLoginInChinaCreatesTheUserAndTheProfileTabShowsIt() {
        val main = startHome("0")
        tab(main, R.id.navigation_profile) // logged out: SMS login opens
        val login = open(LoginSms::class.java, main)
        type(login, R.id.edit_mobile, "13900000007")
        click(login, R.id.btn_send_sms)
        countingDown(login)
        // The code is the one the server stored for this number when the send button was tapped.
        type(login, R.id.edit_sms, db.smsCodes["13900000007"]!!)
        click(login, R.id.btn_enter)
        waitUntil { login.isFinishing }

        assertTrue(ac.session.isLoggedIn)
        val user = db.shopUserByMobile("13900000007").user
        // The app keeps the user id as a string in the session, and the server maps the session
        // token to the same id.
        assertEquals(user.id.toString(), ac.session.id)
        assertEquals(user.id, db.sessions[ac.session.token])
        val root = profile(main)
        // A new user has no username yet, so the name line starts with the prompt to set one.
        assertTrue(root.findViewById<TextView>(R.id.user_name).text.startsWith(main.getString(R.string.tap_to_change_username)))
    }

    @Test
    fun smsLoginElsewhereVerifiesThePhoneThroughFirebase() {
        val main = startHome("US")
        tab(main, R.id.navigation_profile)
        val login = open(LoginSms::class.java, main)
        type(login, R.id.edit_mobile, "+15550000008")
        click(login, R.id.btn_send_sms)
        countingDown(login) // once the code is sent for the verification id
        // The code is taken from the newest PhoneAuthProvider log line for this number, after its
        // last ": ".
        val code = ShadowLog.getLogsForTag("PhoneAuthProvider").last { it.msg.startsWith("verification code for +15550000008") }.msg.substringAfterLast(": ")
        type(login, R.id.edit_sms, code)
        click(login, R.id.btn_enter)
        waitUntil { login.isFinishing }

        assertEquals("+15550000008", ac.model.loadUser().value!!.mobile)
        assertEquals(db.shopUserByMobile("+15550000008").user.id, db.sessions[ac.session.token])
    }

    @Test
    fun passwordLoginByUsername() {
        // The user is put into the db before the app starts, with a username, so LoginPwd can be
        // given "nine" instead of the number.
        db.newShopUser("13900000009").user.apply { username = "nine"; password = "secret9"; hasPassword = true }
        val main = startHome("0")
        tab(main, R.id.navigation_profile)
        click(open(LoginSms::class.java, main), R.id.login_with_pwd)
        val login = open(LoginPwd::class.java, main)
        type(login, R.id.edit_mobile, "nine")
        type(login, R.id.edit_password, "secret9")
        click(login, R.id.btn_enter)
        waitUntil { login.isFinishing }

        assertEquals("13900000009", ac.model.loadUser().value!!.mobile)
        // Only the start of the name line is checked: the username followed by a space.
        assertTrue(profile(main).findViewById<TextView>(R.id.user_name).text.startsWith("nine "))
    }

    @Test
    fun profileInfoPasswordAvatarAndLogout() {
        val main = startHome("0", userId = 1)
        var root = profile(main)
        // User 1 in the db is "admin", with mobile 13800000000.
        assertTrue(root.findViewById<TextView>(R.id.user_name).text.startsWith("admin "))
        assertTrue(root.findViewById<TextView>(R.id.user_info).text.startsWith(main.getString(R.string.earned)))

        root.findViewById<View>(R.id.action_settings).performClick()
        val info = open(SetUserInfo::class.java, main)
        assertEquals("13800000000", text(info, R.id.edit_mobile))
        type(info, R.id.edit_username, "boss")
        type(info, R.id.edit_messenger, "boss@chat")
        click(info, R.id.action_set_nickname)
        waitUntil { info.isFinishing }
        assertEquals("boss@chat", db.shopUserById(1).user.messenger)
        // root is the view read before SetUserInfo opened, so the new name shows without reopening
        // the tab.
        assertTrue(root.findViewById<TextView>(R.id.user_name).text.startsWith("boss "))

        root.findViewById<View>(R.id.action_set_pwd).performClick()
        val pwd = open(SetPwd::class.java, main)
        type(pwd, R.id.edit_password, "secret1")
        type(pwd, R.id.edit_password_again, "secret1")
        click(pwd, R.id.action_set_pwd)
        waitUntil { pwd.isFinishing }
        assertEquals("secret1", db.shopUserById(1).user.password)
        assertTrue(ac.model.loadUser().value!!.hasPassword!!)

        // a picked image goes to the object store, then the head version goes up and the CDN serves it
        val png = File(main.cacheDir, "picked.png")
        // Written to the cache dir and then returned as the picked image.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png)
        root.findViewById<View>(R.id.user_photo).performClick()
        // The photo tap starts an ACTION_PICK for a result; receiveResult answers it with the
        // file's uri.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The db's version for user 1 reaching 2 is the sign that the upload finished.
        waitUntil { db.shopUserById(1).user.version == 2 }
        val stored = server.StubServer.current().store.get(GV.BUCKET_NAME, "weshow/users/head-1.png")
        // The CDN url carries ?v=2, the new version, and must serve the same bytes the object
        // store holds under head-1.png.
        assertArrayEquals(stored.data, URL(GV.cdn_url + GV.users_path + "/head-1.png?v=2").readBytes())

        root.findViewById<View>(R.id.action_logout).performClick()
        // After logout, Main switches back to the home tab.
        waitUntil { main.supportFragmentManager.findFragmentByTag("home")?.isVisible ?: false }
        assertFalse(ac.session.isLoggedIn)
        assertEquals(null, ac.model.loadUser().value)
    }

    @Test
    fun feedbackClosesOnTextAndStaysWhenBlank() {
        val main = startHome("0", userId = 1)
        profile(main).findViewById<View>(R.id.feedback).performClick()
        val feedback = open(Feedback::class.java, main)
        // Whitespace alone counts as blank: the activity stays open and send stays enabled.
        type(feedback, R.id.edit_feedback, "   ")
        click(feedback, R.id.action_send)
        assertFalse(feedback.isFinishing)
        assertTrue(feedback.findViewById<View>(R.id.action_send).isEnabled)
        type(feedback, R.id.edit_feedback, "Nice shop")
        click(feedback, R.id.action_send)
        // With text, Feedback finishes right on the click, with no wait.
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun aWrongCodeOrPasswordShowsTheServersMessage() {
        val main = startHome("0")
        tab(main, R.id.navigation_profile)
        val sms = open(LoginSms::class.java, main)
        type(sms, R.id.edit_mobile, "13900000010")
        click(sms, R.id.btn_send_sms)
        waitUntil { db.smsCodes["13900000010"] != null }
        // Chooses whichever of "111111" and "222222" differs from the real code, so the code typed
        // is always wrong.
        type(sms, R.id.edit_sms, if (db.smsCodes["13900000010"] == "111111") "222222" else "111111")
        click(sms, R.id.btn_enter)
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.login_failed) }
        assertFalse(sms.isFinishing)

        click(sms, R.id.login_with_pwd)
        val pwd = open(LoginPwd::class.java, main)
        type(pwd, R.id.edit_mobile, "13900000010")
        type(pwd, R.id.edit_password, "guess")
        click(pwd, R.id.btn_enter)
        // A wrong password gets its own toast, different from the wrong-code one.
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.login_pwd_wrong) }
        assertFalse(pwd.isFinishing)
        assertFalse(ac.session.isLoggedIn)
    }

    @Test
    fun aMobileNumberOfAnotherUserIsRefused() {
        // Another user already owns the number that user 1 tries to take.
        db.newShopUser("13900000011")
        val main = startHome("0", userId = 1)
        profile(main).findViewById<View>(R.id.action_settings).performClick()
        val info = open(SetUserInfo::class.java, main)
        type(info, R.id.edit_messenger, "admin@chat")
        type(info, R.id.edit_mobile, "13900000011")
        click(info, R.id.action_set_nickname)
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.username_or_mobile_taken) }
        assertFalse(info.isFinishing)
        // The refused number is not written to the db.
        assertEquals("13800000000", db.shopUserById(1).user.mobile)
    }

    @Test
    fun anEmptyReplyOrAFailWithoutMessageGivesTheButtonBack() {
        val main = startHome("0")
        // Login must still work when the location has neither city nor address.
        ac.model.loadLocation().value!!.apply { city = null; address = null } // a fix without city or address
        tab(main, R.id.navigation_profile)
        val sms = open(LoginSms::class.java, main)
        type(sms, R.id.edit_mobile, "13900000012")
        // An empty reply to sendSms must still re-enable the send button.
        answering("/shop2/sendSms", { server.Api.Text("") }) { click(sms, R.id.btn_send_sms); waitUntil { sms.findViewById<View>(R.id.btn_send_sms).isEnabled } }
        click(sms, R.id.login_with_pwd)
        val pwd = open(LoginPwd::class.java, main)
        type(pwd, R.id.edit_mobile, "13900000012")
        type(pwd, R.id.edit_password, "guess")
        // Both an empty body and a fail status without message must give the enter button back.
        for (body in listOf("", "{\"status\":\"fail\"}")) answering("/shop/loginWithPwd", { server.Api.Text(body) }) {
            click(pwd, R.id.btn_enter)
            waitUntil { pwd.findViewById<View>(R.id.btn_enter).isEnabled }
        }
        assertEquals(main.getString(R.string.login_enter), text(pwd, R.id.btn_enter))
        // With no message from the server, the toast falls back to login_exception.
        assertEquals(main.getString(R.string.login_exception), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSessionTheServerDoesNotKnowShowsTheProfileLoggedOut() {
        // The session holds token "stale", which the db does not know, so the profile shows the
        // prompt as for a logged-out user.
        ac.session.createLoginSession("1", "stale")
        val root = profile(startHome("0"))
        assertTrue(text(root, R.id.user_name).startsWith(root.context.getString(R.string.tap_to_change_username)))
    }
}
