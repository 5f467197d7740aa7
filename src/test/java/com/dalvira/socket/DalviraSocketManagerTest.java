package com.dalvira.socket;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.dalvira.example.ExampleApp;
import com.dalvira.example.ExampleApp.MainActivity;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DalviraSocketManagerTest {
    private static BackendServer server;
    /**
     * JUnit builds a new instance per test, so the field initializer below gives device-1,
     * device-2 and so on.
     */
    private static int devices;
    private final DalviraSocketManager manager = DalviraSocketManager.getInstance();
    /**
     * Synchronized because callbacks arrive on socket threads while the test thread reads the
     * list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Hears each call as its method name, onMsg with the message. */
    private final OnCallbackListener heard = (OnCallbackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{OnCallbackListener.class}, (proxy, method, args) -> {
                String name = method.getName();
                // onMsg takes varargs, so args[0] is the Object[] and its first element is the
                // message.
                String event = name.equals("onMsg") ? name + " " + ((Object[]) args[0])[0] : name;
                log.add(event);
                events.add(event);
                return null;
            });
    private final String deviceId = "device-" + ++devices;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void connect() throws Exception {
        ExampleApp.setUp();
        manager.initSocketHttp(server.url());
    }

    @After
    public void disconnect() {
        manager.disConnectSocket();
    }

    @Test
    public void connectSubscribesTheDeviceAndIsHeard() throws Exception {
        manager.connectSocket(deviceId, "client-1", false, heard);
        // await drops events it passes over, so onConnecting must be heard before onConnect.
        await("onConnecting");
        await("onConnect");
        awaitSubscriptions(1);
        assertEquals(Map.of("deviceId", deviceId, "clientId", "client-1"), subscriptions().get(0));
    }

    @Test
    public void messagesForTheDeviceReachOnMsgAndNoOthers() throws Exception {
        subscribe(false);
        // This room has no client of this test, so the message must not reach the listener.
        server.push("another-device", Map.of("text", "other"));
        server.push(deviceId, Map.of("text", "one"));
        server.push(deviceId, Map.of("text", "two"));
        await("onMsg {\"text\":\"one\"}");
        await("onMsg {\"text\":\"two\"}");
        // Checked once both own messages have been heard.
        assertFalse(log.contains("onMsg {\"text\":\"other\"}"));
    }

    @Test
    public void aDroppedConnectionReconnectsAndSubscribesAgain() throws Exception {
        subscribe(false);
        // Closing the channel looks like a network drop. The test expects the manager to reconnect
        // and subscribe again, which makes two subscriptions.
        server.drop(deviceId);
        await("onDisconnect");
        await("onConnecting");
        await("onReConnect");
        awaitSubscriptions(2);
        manager.disConnectSocket();

        int refused;
        // The port is free once this socket closes, so nothing listens there and the connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            refused = free.getLocalPort();
        }
        manager.initSocketHttp("http://127.0.0.1:" + refused);
        manager.connectSocket(deviceId, "client-1", false, heard);
        await("onConnectError");
    }

    @Test
    public void anOfflineDisconnectInTheBackgroundOpensTheMainScreenOnce() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        subscribe(true);
        // While the screen is in the foreground, a drop opens nothing.
        dropAndReconnect(2);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Pausing and stopping the only screen puts the app in the background.
        screen.pause().stop();
        dropAndReconnect(3);
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

        // After the screen has been opened once, a further drop opens nothing more.
        dropAndReconnect(4);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void afterDisconnectNoEventReachesTheListener() throws Exception {
        subscribe(true);
        manager.disConnectSocket();
        int heardBefore = log.size();
        server.push(deviceId, Map.of("text", "late"));
        // Gives any late message time to arrive before the count is compared.
        Thread.sleep(1000);
        assertEquals(heardBefore, log.size());
    }

    private void subscribe(boolean dealWithOffline) throws Exception {
        manager.connectSocket(deviceId, "client-1", dealWithOffline, heard);
        awaitSubscriptions(1);
    }

    private void dropAndReconnect(int subscriptions) throws Exception {
        server.drop(deviceId);
        await("onDisconnect");
        // Runs the work posted to the main thread, where the screen would be started.
        shadowOf(Looper.getMainLooper()).idle();
        awaitSubscriptions(subscriptions);
    }

    private List<Map<?, ?>> subscriptions() {
        // Only this test's device counts, because the server and its subscription list are shared
        // across tests.
        return server.subscriptions().stream().filter(s -> deviceId.equals(s.get("deviceId"))).collect(Collectors.toList());
    }

    private void awaitSubscriptions(int count) throws InterruptedException {
        for (int i = 0; i < 100 && subscriptions().size() < count; i++) {
            Thread.sleep(100);
        }
        // Requires exactly count, so a missing subscription fails and so does an extra one.
        assertEquals(count, subscriptions().size());
    }

    /** Waits up to 10 s for the event, passing over others. */
    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String next;
        // The timeout shrinks on each pass, so the wait stays about 10 s in total. Each polled
        // event is removed, so a later await sees only what came after this one.
        while ((next = events.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null) {
            if (next.equals(event)) {
                return;
            }
        }
        fail("not heard: " + event + " in " + log);
    }
}
