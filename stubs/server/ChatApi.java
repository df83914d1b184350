// Stand-in for the shop server's chat endpoints (not served here): messages stored per pair of users
// and a room per pair, id "<lowId>-<highId>", with its topic, product, last message, date and the
// unread count of each side.
package server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class ChatApi {
    static final int PAGE = 20;

    static void register(Map<String, Api.Handler> t) {
        t.put("/shop/getChats", ChatApi::getChats);
        t.put("/shop/newChat", ChatApi::newChat);
        t.put("/shop/getRooms", ChatApi::getRooms);
    }

    static String roomId(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    /** A page of the conversation with chatToId, newest first from offset; the reader's unread count is zeroed. */
    static Api.Reply getChats(Api.Req q) {
        int me = q.login().user.id, him = q.getInt("chatToId"), offset = q.getInt("offset");
        Db.ShopUser partner = q.db.shopUserById(him);
        if (partner == null) throw new Api.Fail("wrong_parameters");
        List<Db.ShopChat> page = q.db.chats.stream()
                .filter(c -> roomId(c.fromUserId, c.toUserId).equals(roomId(me, him)))
                .sorted(Comparator.comparing((Db.ShopChat c) -> c.id).reversed())
                .skip(offset).limit(PAGE).collect(Collectors.toList());
        Db.ChatRoom room = Db.first(q.db.rooms, r -> r.room.equals(roomId(me, him)));
        if (room != null) {
            if (me < him) room.newMessagesForLowId = 0;
            else room.newMessagesForHighId = 0;
        }
        return Api.Reply.ok().with("user", partner.user).with("chats", page).with("chatRoom", room);
    }

    /** Stores the message and brings its room up to date: last message, topic, product, the receiver's unread count. */
    static Api.Reply newChat(Api.Req q) {
        Db.ShopUser from = q.login();
        int to = q.getInt("toUserId");
        Db.ShopUser receiver = q.db.shopUserById(to);
        if (receiver == null) throw new Api.Fail("wrong_parameters");
        Db.ShopChat chat = new Db.ShopChat();
        chat.id = Db.nextId(q.db.chats, c -> c.id);
        chat.fromUserId = from.user.id;
        chat.toUserId = to;
        chat.message = q.get("message");
        chat.date = Db.now();
        chat.productId = positive(q.opt("productId", ""));
        chat.shopId = positive(q.opt("shopId", ""));
        chat.orderItemId = positive(q.opt("orderItemId", ""));
        q.db.chats.add(chat);

        String id = roomId(chat.fromUserId, to);
        Db.ChatRoom room = Db.first(q.db.rooms, r -> r.room.equals(id));
        if (room == null) {
            room = new Db.ChatRoom();
            room.room = id;
            q.db.rooms.add(room);
        }
        room.fromUserId = chat.fromUserId;
        room.fromUserName = from.user.username;
        room.toUserId = to;
        room.toUserName = receiver.user.username;
        room.message = chat.message;
        room.date = chat.date;
        String topic = q.opt("topic", "");
        if (!topic.isBlank()) room.topic = topic;
        if (chat.productId != null) room.productId = chat.productId;
        if (to < chat.fromUserId) room.newMessagesForLowId++;
        else room.newMessagesForHighId++;
        return Api.Reply.ok().with("chatRoom", room);
    }

    /** The user's rooms, the latest first. */
    static Api.Reply getRooms(Api.Req q) {
        String me = q.login().user.id.toString();
        List<Db.ChatRoom> rooms = Db.all(q.db.rooms, r -> List.of(r.room.split("-")).contains(me));
        rooms.sort(Comparator.comparing((Db.ChatRoom r) -> r.date).reversed());
        return Api.Reply.ok().with("rooms", rooms);
    }

    /** An id field: NetCall sends "null" or "0" when there is none. */
    private static Integer positive(String value) {
        try {
            int v = Integer.parseInt(value.trim());
            return v > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
