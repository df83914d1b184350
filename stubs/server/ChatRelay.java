// Stand-in for the shop's socket.io chat server (not served here), on netty-socketio: a client joins
// the room of its user id; `chat`(fromUserId, fromName, toUserId, message) reaches the sockets that
// joined as toUserId as `chat`(fromUserId, fromName, message).
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

public class ChatRelay {
    private final SocketIOServer io;

    public ChatRelay(String host, int port) {
        Configuration conf = new Configuration();
        conf.setHostname(host);
        conf.setPort(port);
        conf.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(conf);
        io.addEventListener("join", Object.class, (client, userId, ack) -> {
            client.joinRoom(room(userId));
            StubServer.log("socket.io join " + userId);
        });
        io.addEventListener("leave", Object.class, (client, userId, ack) -> {
            client.leaveRoom(room(userId));
            StubServer.log("socket.io leave " + userId);
        });
        io.addMultiTypeEventListener("chat", (client, args, ack) -> {
            Integer from = Integer.valueOf(String.valueOf(args.<Object>get(0)));
            Object fromName = args.get(1);
            Object to = args.get(2);
            Object message = args.get(3);
            int receivers = io.getRoomOperations(room(to)).getClients().size();
            io.getRoomOperations(room(to)).sendEvent("chat", from, fromName, message);
            StubServer.log("socket.io chat " + from + " -> " + to + " (" + receivers + " sockets): " + message);
        }, Object.class, Object.class, Object.class, Object.class);
        io.start();
    }

    /** How many sockets joined as the user. */
    public int sockets(Object userId) {
        return io.getRoomOperations(room(userId)).getClients().size();
    }

    private static String room(Object userId) {
        return "user-" + userId;
    }

    public void stop() {
        io.stop();
    }
}
