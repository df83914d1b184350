package com.ralnoro.myshop

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Base of the app's tests: the stub server on a free loopback port, the app pointed at it by myshop.server. */
abstract class AppTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("myshop.server", server.StubServer.start(port, port + 1))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.StubServer.stop()

        /** NetCall's singleton field. */
        private val netCallInstance = com.ralnoro.basis.NetCall::class.java.getDeclaredField("instance").apply { isAccessible = true }
    }

    /**
     * Each test is a new start of the app: Robolectric keeps static fields across the tests of a class,
     * so NetCall's singleton (it holds the AppController it was made with) is dropped. Robolectric starts
     * no content providers: Picasso's is started, as Android does when the app starts.
     */
    @Before
    fun startApp() {
        netCallInstance.set(null, null)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        org.robolectric.RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ScreenLog)
    }

    /**
     * Robolectric leaves a test's activities alive, so their sockets would still take the chat messages
     * of a later test: they are closed.
     */
    @After
    fun closeSockets() = ScreenLog.mains.onEach { it.socket?.off(); it.socket?.disconnect() }.clear()

    /** A reply still on its way would land in the next test, under that test's AppController: it lands in its own. */
    @After
    fun letRepliesLand() {
        val netCall = netCallInstance.get(null) ?: return
        val client = netCall.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(netCall) as okhttp3.OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Prints the name of each screen the app reaches, and keeps the MainActivities. */
    object ScreenLog : android.app.Application.ActivityLifecycleCallbacks {
        val mains = mutableListOf<com.ralnoro.myshop.main.MainActivity>()
        override fun onActivityResumed(activity: android.app.Activity) = println("screen: ${activity.javaClass.name}")
        override fun onActivityCreated(activity: android.app.Activity, state: android.os.Bundle?) {
            if (activity is com.ralnoro.myshop.main.MainActivity) mains.add(activity)
        }
        override fun onActivityStarted(activity: android.app.Activity) {}
        override fun onActivityPaused(activity: android.app.Activity) {}
        override fun onActivityStopped(activity: android.app.Activity) {}
        override fun onActivitySaveInstanceState(activity: android.app.Activity, state: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: android.app.Activity) {}
    }

    /**
     * Starts the app from SplashActivity with a known location ([countryCode] is the Baidu code: "US"
     * for the oversea server, "0" for China) and, with [userId], that user's session (a token issued by
     * the stub server; getInitialValues then logs in silently). Returns MainActivity once Home shows.
     */
    fun startHome(countryCode: String = "US", userId: Int? = null): com.ralnoro.myshop.main.MainActivity {
        val ac = com.ralnoro.basis.AppController.instance
        if (userId != null) ac.session.createLoginSession(userId.toString(), server.StubServer.current().db.newToken(userId))
        val country = server.StubServer.current().db.countryByCode(countryCode)
        ac.model.saveLocation(com.ralnoro.basis.MyLocation(country.countryName, "City", "Street 1", countryCode))
        val splash = Robolectric.buildActivity(com.ralnoro.myshop.main.SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(com.ralnoro.myshop.main.MainActivity::class.java, started(splash)).setup().get()
        waitUntil { main.supportFragmentManager.findFragmentByTag("home") != null && ac.model.loadCountry().value != null }
        if (userId != null) waitUntil { ac.model.loadUser().value?.id == userId }
        return main
    }

    /** Adds a user without a shop or rights to the stub server's data. */
    fun newUser(id: Int, name: String) = server.StubServer.current().db.shopUsers.add(server.Db.ShopUser().apply {
        this.id = id
        user = server.Db.User().apply { this.id = id; username = name; version = 1 }
        rights = ""
    })

    /** Runs the main looper (network replies and timers arrive on their own threads) until [done] holds. */
    fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** The next activity [from] starts, waited for. */
    fun started(from: android.app.Activity): Intent {
        var next: Intent? = null
        waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Lays out a list whose rows arrived after the first layout pass. */
    fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 1600)
    }

    /** Runs [block] while the stub server answers [path] through [handler], then gives the path its usual handler back. */
    fun <T> answering(path: String, handler: server.Api.Handler, block: () -> T): T {
        val usual = server.Api.TABLE.put(path, handler)!!
        try { return block() } finally { server.Api.TABLE[path] = usual }
    }

    /** Runs [block] while the stub server answers [path] with what [change] makes of its usual reply. */
    fun <T> replying(path: String, change: (server.Api.Reply) -> server.Api.Reply, block: () -> T): T {
        val usual = server.Api.TABLE[path]!!
        return answering(path, { change(usual.handle(it)) }, block)
    }

    fun children(group: ViewGroup) = (0 until group.childCount).map { group.getChildAt(it) }

    /** The next screen [from] starts, which must be [cls], set up. */
    fun <T : android.app.Activity> next(from: android.app.Activity, cls: Class<T>): T {
        val intent = started(from)
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The first [count] rows of a list, once it has that many. */
    fun rows(list: androidx.recyclerview.widget.RecyclerView, count: Int): List<View> {
        waitUntil { list.adapter!!.itemCount == count }
        layOut(list)
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun text(view: View, id: Int) = view.findViewById<android.widget.TextView>(id).text.toString()
    fun text(activity: android.app.Activity, id: Int) = activity.findViewById<android.widget.TextView>(id).text.toString()

    /** The view of the dialog fragment tagged [tag], once it shows. */
    fun dialog(activity: androidx.fragment.app.FragmentActivity, tag: String): View {
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment?)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** Fills the address form with [name] and a fixed address, sets its default box, saves, and waits for it to close. */
    fun saveAddress(form: com.ralnoro.myshop.account.MyAddressNewOrEdit, name: String, default: Boolean) {
        mapOf(R.id.new_address_name to name, R.id.new_address_mobile to "5550100", R.id.new_address_country to "US",
            R.id.new_address_province to "CA", R.id.new_address_city to "Fresno", R.id.new_address_address to "1 Main St")
            .forEach { (id, text) -> form.findViewById<android.widget.EditText>(id).setText(text) }
        form.findViewById<android.widget.CheckBox>(R.id.new_address_default).isChecked = default
        form.findViewById<View>(R.id.btn_save_deliver_adress).performClick()
        waitUntil { form.isFinishing }
    }

    /** Waits until every request sent through NetCall has been answered, then runs what the replies posted. */
    fun repliesIn() {
        val client = com.ralnoro.basis.NetCall::class.java.getDeclaredField("client").apply { isAccessible = true }
            .get(com.ralnoro.basis.NetCall.getInstance()) as okhttp3.OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
