/*
 * Drives the library the way an app would. It sets up ARouter and the main screen, then connects
 * the socket manager to a local BackendServer and pushes two messages. It then backgrounds the
 * screen and drops the connection so the library opens the main screen. After that it links to a
 * device by Bluetooth, configures Wi-Fi twice and releases. The class serves as both listeners and
 * prints each callback. Each step waits for the server's subscription count, because the server
 * only routes to clients already in the device's room.
 */
package com.dalvira.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.dalvira.bluetooth.blelibrary.ble.model.BleDevice;
import com.dalvira.bluetooth.lx.LXLink;
import com.dalvira.bluetooth.lx.OnOperateListener;
import com.dalvira.bluetooth.lx.OpreatErrBean;
import com.dalvira.example.ExampleApp.MainActivity;
import com.dalvira.socket.DalviraSocketManager;
import com.dalvira.socket.OnCallbackListener;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The library as an app uses it, run under Robolectric by {@code mvn test -Dtest=Example}: it
 * prints what each listener hears and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements OnCallbackListener, OnOperateListener {
    @Test
    public void run() throws Exception {
        // Registers the /app/aty/main route before anything can try to open it.
        ExampleApp.setUp();
        // setup takes the screen to resumed, so pausing and stopping it later is what puts the app
        // in the background.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        BackendServer server = new BackendServer();
        DalviraSocketManager socket = DalviraSocketManager.getInstance();
        socket.initSocketHttp(server.url());
        // The true argument is the offline-handling flag under which the tests expect the main
        // screen to be opened after a drop.
        socket.connectSocket("device-1", "client-1", true, this);
        // Pushing before the client has joined the device's room would reach no one.
        awaitSubscriptions(server, 1);
        server.push("device-1", Map.of("text", "hello"));
        server.push("device-1", Map.of("text", "bye"));
        screen.pause().stop();
        System.out.println("app: in the background; the backend drops the connection");
        server.drop("device-1");
        // The reconnect sends subscribeDeviceId again, which makes two.
        awaitSubscriptions(server, 2);
        // Runs the work posted to the main thread, where the library starts the activity, so it is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("app: library opened " + opened.getComponent().getShortClassName()
                + ", flags 0x" + Integer.toHexString(opened.getFlags()));
        socket.disConnectSocket();
        server.stop();

        LXLink link = LXLink.getInstance();
        // A valid address, so the client connects and sends it back as custom data.
        link.linkToLX(RuntimeEnvironment.getApplication(), new BleDevice("24:0A:C4:12:34:56"), this);
        link.connectwifi("device-key".getBytes(), "home-wifi", "secret");
        System.out.println("app: again with an empty SSID");
        // As LXLinkTest shows, only the key post is heard this time.
        link.connectwifi("device-key".getBytes(), "", "secret");
        link.release();
    }

    private static void awaitSubscriptions(BackendServer server, int count) throws InterruptedException {
        // Polls every 100 ms for up to about 10 s and then goes on whether or not the count was
        // reached.
        for (int i = 0; i < 100 && server.subscriptions().size() < count; i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void onConnect(Object... args) {
        System.out.println("socket: connected");
    }

    @Override
    public void onConnecting() {
        System.out.println("socket: connecting");
    }

    @Override
    public void onReConnect(Object... args) {
        System.out.println("socket: reconnected");
    }

    @Override
    public void onDisconnect(Object... args) {
        System.out.println("socket: disconnected");
    }

    @Override
    public void onConnectError(Object... args) {
        System.out.println("socket: connect error");
    }

    @Override
    public void onConnectTimeout(Object... args) {
        System.out.println("socket: connect timeout");
    }

    @Override
    public void onMsg(Object... args) {
        // The message is the first vararg, the pushed map as JSON text.
        System.out.println("socket: message " + args[0]);
    }

    @Override
    public void onServicesDiscovered() {
        System.out.println("link: services discovered");
    }

    @Override
    public void onReceiveCustomData(String data) {
        System.out.println("link: device sent " + data);
    }

    @Override
    public void onPostCustomDataResult(String deviceToken, int status) {
        System.out.println("link: posted " + deviceToken + ", status " + status);
    }

    @Override
    public void onPostConfigureParams(int status) {
        System.out.println("link: Wi-Fi configured, status " + status);
    }

    @Override
    public void onError(OpreatErrBean opreatErrBean) {
        System.out.println("link: error " + opreatErrBean.getErrCode());
    }
}
