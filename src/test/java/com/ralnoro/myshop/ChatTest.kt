/*
 * One end-to-end test of live chat in which the app's user 1 talks to Bob, who is a raw socket.io
 * client on the stub relay plus direct HTTP calls to the server. Bob connects and joins before the
 * app starts, and nothing is sent until the relay counts one socket for each user. The test then
 * follows the message from the navigation badge to the chat room list, into Chat, and back out as
 * a reply that must reach Bob's socket and the server's chats. The CopyOnWriteArrayList collects
 * what Bob hears on the socket client's thread while the test reads it.
 */
package com.ralnoro.myshop

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralnoro.basis.AppController
import com.ralnoro.myshop.chat.Chat
import io.socket.client.IO
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Chat between the app's user (1) and a partner (2) who talks through the relay and the server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {

    @Test
    fun aMessageArrivesLiveIsReadInChatAndAnswered() {
        val stub = server.StubServer.current()
        newUser(2, "Bob")
        val bobToken = stub.db.newToken(2)
        val bob = IO.socket(stub.ioUrl())
        val heard = CopyOnWriteArrayList<String>()
        // Argument 2 of each chat event Bob receives is kept; the final wait looks for the app's
        // reply text there.
        bob.on("chat") { heard.add(it[2].toString()) }
        bob.connect()
        // Joining as 2 registers Bob with the relay, which later counts one socket for user 2.
        bob.emit("join", 2)

        val main = startHome(userId = 1)
        main.getIOSocket(false) // a second call (another location update) must not add the listeners again
        // Requiring exactly one socket for user 1 also confirms the extra getIOSocket call did not
        // open a second connection.
        waitUntil { stub.relay.sockets(1) == 1 && stub.relay.sockets(2) == 1 }

        // Bob writes: over the relay and to the server
        bob.emit("chat", 2, "Bob", 1, "hello")
        // The same text also goes to the server with topic "Red shoes", which later becomes Chat's
        // title; close releases the response.
        OkHttpClient().newCall(Request.Builder().url(stub.baseUrl() + "/shop/newChat").post(FormBody.Builder()
            .add("token", bobToken).add("toUserId", "1").add("message", "hello").add("topic", "Red shoes").build()).build()).execute().close()
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view)
        val badge = tabs.getOrCreateBadge(R.id.navigation_chat_room)
        waitUntil { badge.isVisible }
        // The message arrives both live and through the server, yet the badge counts it once.
        assertEquals(1, badge.number)

        // the chat tab lists the room; a tap opens the conversation with Bob
        tabs.selectedItemId = R.id.navigation_chat_room
        var rooms: RecyclerView? = null
        // The chat room fragment's view exists only after the tab switch, so the list is looked up
        // again on every check.
        waitUntil { rooms = main.findViewById(R.id.chat_room_recycle); rooms?.adapter?.itemCount == 1 }
        layOut(rooms!!)
        val row = rooms!!.getChildAt(0)
        assertEquals("hello", row.findViewById<TextView>(R.id.message).text.toString())
        row.performClick()
        val intent = started(main)
        assertEquals(2, intent.getIntExtra("chatToId", 0))

        val chat = Robolectric.buildActivity(Chat::class.java, intent).setup().get()
        val lines = chat.findViewById<RecyclerView>(R.id.chat_recycle)
        waitUntil { lines.adapter!!.itemCount == 2 } // time divider + Bob's message
        assertEquals("Red shoes", chat.findViewById<TextView>(R.id.general_title).text.toString())
        // Opening the conversation clears the unread badge.
        waitUntil { !badge.isVisible }

        chat.findViewById<EditText>(R.id.chat_message).setText("hi Bob")
        chat.findViewById<TextView>(R.id.chat_send).performClick()
        waitUntil { heard.contains("hi Bob") && stub.db.chats.any { it.fromUserId == 1 && it.message == "hi Bob" } }
        // Three rows: the time divider, Bob's message and the user's own reply.
        assertEquals(3, lines.adapter!!.itemCount)
        assertFalse(AppController.instance.model.loadChatRooms().value!!.isEmpty())
        // Closed at the end so that Bob's socket does not outlive the test.
        bob.close()
    }
}
