package com.ralnoro.myshop

import android.content.Intent
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.myshop.main.MainActivity
import com.ralnoro.myshop.main.SplashActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** The app's start (J1), run as the manifest joins it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("myshop.server", server.StubServer.start(port, port + 1))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.StubServer.stop()
    }

    @Test
    fun splashOpensMainActivityWithFourTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf(R.id.navigation_home, R.id.navigation_cart, R.id.navigation_chat_room, R.id.navigation_profile),
            (0 until tabs.size()).map { tabs.getItem(it).itemId })
    }
}
