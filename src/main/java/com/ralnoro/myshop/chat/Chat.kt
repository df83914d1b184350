/*
 * Shows a one-to-one chat screen: message history is pulled page by page from the server into a
 * RecyclerView, and sent messages go out both over the main activity's socket and through an HTTP
 * call. getChats is the single path for history; a searching flag keeps requests from overlapping,
 * and currentPos is the offset that moves each time a page arrives, so each scroll to the top asks
 * for the next older page. Live incoming messages come through the shared view model's loadChat
 * LiveData, and saveChatToId records which partner this screen is open for, set in onCreate and
 * reset to 0 in onDestroy. Network callbacks run off the main thread and switch back with
 * runOnUiThread before touching the adapter or views.
 */
package com.ralnoro.myshop.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.MainViewModel
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.basis.getStringByName
import com.ralnoro.basis.hideSystemUI
import com.ralnoro.myshop.R
import com.ralnoro.myshop.buying.ShowProduct
import com.ralnoro.myshop.domain.ShopChat
import com.ralnoro.myshop.domain.User
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class Chat : AppCompatActivity() {
    private val TAG = "Chat"

    /**
     * These ids default to 0 and topic to empty when the intent lacks them; all four are passed
     * along with every message sent through newChat.
     */
    var productId = 0
    var shopId = 0
    var orderItemId = 0
    /**
     * The other user's id, used both as the history query key and as the recipient of every sent
     * message.
     */
    var chatToId = 0
    var topic = ""
    val adapter = GroupAdapter<ViewHolder>()
    val app: AppController = AppController.getInstance()
    val model: MainViewModel = app.model
    /**
     * Count of history messages fetched so far; sent as the offset to getChats and increased by
     * each page's size.
     */
    var currentPos = 0
    /**
     * True while a history request is in flight, so repeated scroll events do not start
     * overlapping requests.
     */
    var searching = false
    var noMore = false
    /**
     * Date of the most recently inserted time divider, compared against each older message to
     * space dividers more than ten minutes apart.
     */
    var lastChatTime: Date? = null
    /**
     * The partner user from the last history reply; stays null until the first page returns.
     */
    var he: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_chat)

        // Each extra is read only when present, so the field defaults above remain otherwise.
        if (intent.hasExtra("productId"))
            productId = intent.getIntExtra("productId", 0)
        if (intent.hasExtra("shopId"))
            shopId = intent.getIntExtra("shopId", 0)
        if (intent.hasExtra("orderItemId"))
            orderItemId = intent.getIntExtra("orderItemId", 0)
        if (intent.hasExtra("chatToId"))
            chatToId = intent.getIntExtra("chatToId", 0)
        if (intent.hasExtra("topic"))
            topic = intent.getStringExtra("topic")


        // back button
        findViewById<ImageView>(R.id.general_left_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })


        // recycler view setup
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.chat_recycle).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(R.id.chat_recycle).setAdapter(adapter)
        // Tapping the list or the background layout dismisses the soft keyboard.
        findViewById<RecyclerView>(R.id.chat_recycle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d(TAG, "chat hide keyboard 1")

                hideKeyboard()
            }
        })
        findViewById<RelativeLayout>(R.id.rootLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.d(TAG, "chat hide keyboard 2")

                hideKeyboard()
            }
        })
        findViewById<RecyclerView>(R.id.chat_recycle).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(-1) is false when the first item is visible, so this fires
                // on every scroll state change at the top; the searching flag in getChats absorbs
                // the repeats.
                if (!recyclerView.canScrollVertically(-1)) {
                    // top of the list reached, load older messages
                    getChats()
                    Log.d(TAG, "hit bottom, loading")
                }
            }
        })


        // send button
        findViewById<TextView>(R.id.chat_send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val new_text = findViewById<EditText>(R.id.chat_message)
                val string = new_text.text.toString()

                // Whitespace-only input is ignored; otherwise the untrimmed text is sent and the
                // field cleared.
                if (string.trim() == "")
                    return

                sendMessage(findViewById<EditText>(R.id.chat_message).text.toString())

                findViewById<EditText>(R.id.chat_message).setText("")
            }
        })


        // load the chat history from the server and put it on the adapter
        getChats()
        // Stores the open partner id in the shared model; onDestroy puts it back to 0.
        model.saveChatToId(chatToId)

        // Each live ShopChat is appended at the bottom as a partner line and the list scrolls to
        // it; he is passed as is, so it is null if the first history page has not arrived yet.
        model.loadChat().observe(this, object : Observer<ShopChat> {
            override fun onChanged(chat: ShopChat?) {
                if (chat == null)
                    return

                adapter.add(HisChatLine(chat, he))
                findViewById<RecyclerView>(R.id.chat_recycle).smoothScrollToPosition(adapter.itemCount - 1)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        model.saveChatToId(0)
    }

    /**
     * Adds the message to the list at once, stamped with the device's current time, then emits it
     * on the socket and saves it with newChat; the local line stays even if either network path
     * fails.
     */
    fun sendMessage(message: String) {
        val chat = ShopChat()
        // Requires a logged-in user in the model; the !! throws if there is none.
        chat.fromUserId = model.loadUser().value!!.id
        chat.toUserId = chatToId
        chat.message = message
        chat.date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        adapter.add(MyChatLine(chat))

        // The socket "chat" event carries sender id, username, recipient id and text, in that
        // order.
        app.mainActivity!!.socket!!.emit("chat", app.model.loadUser().value!!.id
                , app.model.loadUser().value!!.username, chatToId, message)

        newChat(chatToId, message, productId, shopId, orderItemId, topic)

        // The keyboard is hidden only while the list holds at most four items.
        if (adapter.itemCount <= 4)
            hideKeyboard()

        findViewById<RecyclerView>(R.id.chat_recycle).smoothScrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Fetches one page starting at offset currentPos and inserts it above the existing lines.
     */
    fun getChats() {
        if (noMore) {
            Log.d(TAG, "no more, return")
            return
        }

        if (searching) {
            Log.d(TAG, "searching, return")
            return
        }
        searching = true

        NetCall.getInstance().getChats(chatToId, currentPos, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getChats failure " + e)
                searching = false
            }

            override fun onResponse(call: Call?, response: Response?) {
                var bodyStr: String? = null
                var rd: ReplyData? = null

                if (response != null && response.body() != null) {
                    bodyStr = response.body()!!.string()
                }

                try {
                    // Gson uses the same pattern as the chat date strings, so Date fields in
                    // ReplyData parse with it.
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(bodyStr, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, bodyStr)
                    Log.e(TAG, "getChats json " + e.toString())
                    searching = false
                    return
                }

                // On a fail status the reply message is treated as a string resource name, looked
                // up and shown as a toast.
                if (rd?.status === ReplyData.Status.fail) {
                    runOnUiThread {
                        val text = getStringByName(this@Chat, rd!!.message!!)
                        Toast.makeText(this@Chat, text, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "getChats return fail " + rd!!.message!!)
                    searching = false
                    return
                }

                if (rd?.status === ReplyData.Status.success) {
                    runOnUiThread {
                        he = rd!!.user

                        // Every chat is inserted at position 0, so the page's last element ends up
                        // on top; if the server sends a page newest first, the list reads oldest
                        // to newest downward.
                        for (chat in rd!!.chats!!) {
                            if (chat.fromUserId == app.model.loadUser().value!!.id) {
                                adapter.add(0, MyChatLine(chat))
                            } else {
                                adapter.add(0, HisChatLine(chat, rd!!.user!!))
                            }

                            // time as a divider
                            Log.d(TAG, "load message " + chat.id)
                            // A divider goes above a message when it is the first dated one or
                            // when it is more than ten minutes older than the last divider.
                            // Example: last divider 12:30, message at 12:15 gives 15 > 10, so a
                            // divider is added and becomes the new reference; a message at 12:25
                            // gives 5, so no divider. Integer division means a 10 min 59 s gap
                            // counts as 10 and adds none.
                            if (chat.date != null) {
                                val d = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(chat.date)
                                if (d != null) {
                                    if (lastChatTime == null) {
                                        lastChatTime = d
                                        adapter.add(0, TimeChatLine(d))
                                    } else {
                                        if ((lastChatTime!!.time - d.time) / 60000 > 10) {
                                            lastChatTime = d
                                            adapter.add(0, TimeChatLine(d))
                                        }
                                    }
                                }
                            }
                        }
                        // Only the first page (offset 0) scrolls to the newest message; later
                        // pages insert above without scrolling.
                        if (adapter.itemCount > 0 && currentPos == 0)
                            findViewById<RecyclerView>(R.id.chat_recycle).smoothScrollToPosition(adapter.itemCount - 1)

                        // currentPos advances after the scroll check, so that check still sees 0
                        // for the first page.
                        currentPos += rd!!.chats!!.size

                        // chat room
                        findViewById<TextView>(R.id.general_title).text = rd!!.chatRoom?.topic?.take(14) ?: ""
                        findViewById<TextView>(R.id.general_title).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (rd!!.chatRoom?.productId != null) {
                                    val intent = Intent(this@Chat, ShowProduct::class.java)
                                    intent.putExtra("productId", rd!!.chatRoom!!.productId!!)
                                    startActivity(intent)
                                }
                            }
                        })

                        // time to reply
                        if ((rd!!.whatever2 ?: "") != "") {
                            findViewById<EditText>(R.id.chat_message).hint = resources.getString(R.string.shop_reply_time)
                                    .replace("0", rd!!.whatever2!!)
                        } else {
                            findViewById<EditText>(R.id.chat_message).hint = ""
                        }

                        // 0 new messages
                        model.zeroNewMessagesInChatRoom(chatToId)
                    }

                    searching = false
                }
            }
        })
    }

    /**
     * Saves a sent message on the server; a fail status is shown as a toast, while a success reply
     * changes nothing on screen.
     */
    fun newChat(toUserId: Int, message: String, productId: Int?, shopId: Int?
                , orderItemId: Int?, topic: String?) {
        NetCall.getInstance().newChat(toUserId, message, productId, shopId, orderItemId, topic, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "newChat failure " + e)
            }

            override fun onResponse(call: Call?, response: Response?) {
                var bodyStr: String? = null
                var rd: ReplyData? = null

                if (response != null && response.body() != null) {
                    bodyStr = response.body()!!.string()
                }

                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
                            .fromJson(bodyStr, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, bodyStr)
                    Log.e(TAG, "newChat json " + e.toString())
                    return
                }

                if (rd?.status === ReplyData.Status.fail) {
                    runOnUiThread {
                        val text = getStringByName(this@Chat, rd!!.message!!)
                        Toast.makeText(this@Chat, text, Toast.LENGTH_LONG).show()
                    }
                    Log.e(TAG, "newChat return fail " + rd!!.message!!)
                    return
                }

                if (rd?.status === ReplyData.Status.success) {
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // System UI is hidden again on each resume.
        hideSystemUI()
    }

    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to a new unattached View when nothing has focus, so the call always gets a
        // view to take a window token from.
        var view: View? = currentFocus

        if (view == null)
            view = View(this)

        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
