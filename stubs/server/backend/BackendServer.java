// Stand-in for the backend server, a server that commands devices: it does the server's part of
// the socket traffic on the real Socket.IO server package, in this JVM on 127.0.0.1 and a free port.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Puts each client that sends subscribeDeviceId in the room named after its deviceId, and pushes
 * messages to, or drops, the clients of one device.
 */
public class BackendServer {
    private final Map<SocketAddress, Channel> channels = new ConcurrentHashMap<>();
    private final List<Map<?, ?>> subscriptions = new CopyOnWriteArrayList<>();
    private final SocketIOServer server;
    private final int port;

    public BackendServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel channel) throws Exception {
                super.initChannel(channel);
                channels.put(channel.remoteAddress(), channel);
            }
        });
        server.addEventListener("subscribeDeviceId", Map.class, (client, data, ack) -> {
            client.joinRoom(String.valueOf(data.get("deviceId")));
            subscriptions.add(data);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Sends a message event to every client subscribed to deviceId. */
    public void push(String deviceId, Map<String, Object> message) {
        server.getRoomOperations(deviceId).sendEvent("message", message);
    }

    /** Closes the connection of every client subscribed to deviceId, as a network drop would. */
    public void drop(String deviceId) {
        for (SocketIOClient client : server.getRoomOperations(deviceId).getClients()) {
            Channel channel = channels.remove(client.getRemoteAddress());
            if (channel != null) {
                channel.close();
            }
        }
    }

    /** The {deviceId, clientId} of each subscribeDeviceId received, in order. */
    public List<Map<?, ?>> subscriptions() {
        return subscriptions;
    }

    public void stop() {
        server.stop();
    }
}
