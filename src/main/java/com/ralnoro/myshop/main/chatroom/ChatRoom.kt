/*
 * Shows the chat rooms kept in the shared model and refreshes them from the server through
 * NetCall.getRooms. The server reply goes into the model with saveChatRooms on the UI thread, and
 * the LiveData observer set in onCreateView redraws the list, so the network callback never
 * touches the adapter. ChatRoomLine works out from the room id which side of the room the
 * logged-in user is on.
 */
package com.ralnoro.myshop.main.chatroom

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnoro.basis.AppController
import com.ralnoro.basis.NetCall
import com.ralnoro.basis.ReplyData
import com.ralnoro.myshop.R
import com.ralnoro.myshop.chat.Chat
import com.ralnoro.myshop.domain.ShopChatRoom
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The chat tab: the user's rooms from the model, refreshed from the server (/shop/getRooms) each
 * time the view is made. A tap on a room opens Chat with that partner.
 */
class ChatRoom : Fragment() {
    /**
     * Copied from the arguments in onCreate; newInstance fills them.
     */
    private var param1: String? = null
    private var param2: String? = null

    val TAG = "ChatRoom"
    val model = AppController.instance.model
    /**
     * Lives as long as the fragment, so a re-created view is attached to the same adapter, which
     * the observer then refills.
     */
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.main_chat_room, container, false)
        val recycle = root.findViewById<RecyclerView>(R.id.chat_room_recycle)
        recycle.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycle.adapter = adapter

        // Every change of the rooms (new message, counter zeroed, server refresh) redraws the list.
        model.loadChatRooms().observe(viewLifecycleOwner, Observer { rooms ->
            adapter.clear()
            // A null list leaves the adapter cleared and empty.
            rooms?.forEach {
                adapter.add(ChatRoomLine(it))
            }
        })

        // Runs after observe, so the reply reaches the list through the observer above.
        getRooms()
        return root
    }

    fun getRooms() {
        // OkHttp calls back on a background thread; a failure is only logged, and the list keeps
        // what the model already had.
        NetCall.getInstance().getRooms(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Log.e(TAG, "getRooms failure $e")
            }

            override fun onResponse(call: Call?, response: Response?) {
                // The body can be read once. A missing response gives null json, which Gson turns
                // into a null rd, so neither branch below runs.
                val json = response?.body()?.string()
                val rd: ReplyData?
                try {
                    rd = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(json, ReplyData::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, json)
                    Log.e(TAG, "getRooms json $e")
                    return
                }
                // Any other status is ignored.
                if (rd?.status == ReplyData.Status.fail) {
                    Log.e(TAG, "getRooms return fail ${rd.message}")
                } else if (rd?.status == ReplyData.Status.success) {
                    // activity is null once the fragment is detached, and the reply is then
                    // dropped.
                    activity?.runOnUiThread {
                        // A reply without rooms saves an empty array and empties the list.
                        model.saveChatRooms(rd.rooms ?: arrayOf())
                    }
                }
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChatRoom().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}

/**
 * One room: the partner's name, the last message and this user's unread count (hidden at 0).
 */
class ChatRoomLine(val room: ShopChatRoom) : Item<ViewHolder>() {
    val model = AppController.instance.model

    override fun getLayout(): Int {
        return R.layout.main_chat_room_line
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val itemView = viewHolder.itemView
        val context = itemView.context
        // Set on each bind so every line spans the list's width.
        itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // The room id is "<lowId>-<highId>"; the partner is the id that is not mine, and my
        // counter is the one of my side.
        val myId = model.loadUser().value!!.id!!
        // Example: myId 7 in room "3-7" gives lowId 3, partner 3 and newMessagesForHighId; myId 3
        // gives partner 7 and newMessagesForLowId.
        val ids = room.room!!.split("-")
        val lowId = ids[0].toInt()
        val partnerId = if (myId == lowId) ids[1].toInt() else lowId
        val newMessages = (if (myId == lowId) room.newMessagesForLowId else room.newMessagesForHighId) ?: 0

        // The name comes from fromUserId rather than from the split id, and shows whichever end is
        // not this user.
        itemView.findViewById<TextView>(R.id.user_name).text =
            if (room.fromUserId == myId) room.toUserName else room.fromUserName
        itemView.findViewById<TextView>(R.id.message).text = room.message ?: ""
        val count = itemView.findViewById<TextView>(R.id.new_messages)
        count.text = newMessages.toString()
        count.visibility = if (newMessages > 0) View.VISIBLE else View.GONE

        // productId and topic are only put when the room has them.
        itemView.setOnClickListener {
            val intent = Intent(context, Chat::class.java)
            intent.putExtra("chatToId", partnerId)
            room.productId?.let { intent.putExtra("productId", it) }
            room.topic?.let { intent.putExtra("topic", it) }
            context.startActivity(intent)
        }
    }
}
