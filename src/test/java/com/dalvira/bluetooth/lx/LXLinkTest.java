/*
 * Checks LXLink against the BluFi client under Robolectric. Each test links to a device by address
 * and records every OnOperateListener call as a string through a proxy listener, so whole call
 * sequences can be compared with assertEquals. The client answers synchronously, so the log is
 * complete as soon as each LXLink call returns. LXLink is reached through getInstance, so its
 * current client carries from one call to the next; the release test clears sInstance by
 * reflection to begin with none.
 */
package com.dalvira.bluetooth.lx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import blufi.espressif.BlufiClient;

import com.dalvira.bluetooth.blelibrary.ble.model.BleDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LXLinkTest {
    /**
     * Six colon-separated hex pairs pass BluetoothAdapter.checkBluetoothAddress in
     * BlufiClient.connect; the three-pair "24:0A:C4" used below fails it.
     */
    private static final String ADDRESS = "24:0A:C4:12:34:56";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private final OnOperateListener heard = hear(log);

    @Test
    public void linkClosesTheLastLinkThenDiscoversServicesOrReportsTheError() {
        // A valid address connects, so the first thing heard is onServicesDiscovered; the client
        // is kept to check that the next link closes it.
        LXLink.getInstance().linkToLX(context, new BleDevice(ADDRESS), heard);
        assertEquals("onServicesDiscovered", log.get(0));
        BlufiClient last = LXLink.getInstance().getmBlufiClient();

        List<String> failed = new ArrayList<>();
        // This address fails the check, so connect reports error code -1 and nothing else.
        LXLink.getInstance().linkToLX(context, new BleDevice("24:0A:C4"), hear(failed));
        // The earlier client was closed by the relink, so its post answers -1; the test expects
        // that result on the newest listener.
        last.postCustomData("x".getBytes());
        assertEquals(List.of("onError -1", "onPostCustomDataResult x -1"), failed);
    }

    @Test
    public void customDataFromTheDeviceIsPostedBack() {
        LXLink.getInstance().linkToLX(context, new BleDevice(ADDRESS), heard);
        // On connect the client sends its own address as custom data, and the test expects LXLink
        // to post it straight back with status 0.
        assertEquals(List.of("onServicesDiscovered", "onReceiveCustomData " + ADDRESS, "onPostCustomDataResult " + ADDRESS + " 0"), log);
    }

    @Test
    public void connectwifiPostsTheKeyThenConfiguresTheStation() {
        LXLink.getInstance().linkToLX(context, new BleDevice(ADDRESS), heard);
        log.clear();
        LXLink.getInstance().connectwifi("key".getBytes(), "home", "secret");
        assertEquals(List.of("onPostCustomDataResult key 0", "onPostConfigureParams 0"), log);

        log.clear();
        // With an empty SSID the test expects only the key post and no configure result.
        LXLink.getInstance().connectwifi("key".getBytes(), "", "secret");
        assertEquals(List.of("onPostCustomDataResult key 0"), log);
    }

    @Test
    public void releaseClosesTheLinkAndBeforeOneDoesNothing() throws Exception {
        Field instance = LXLink.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With sInstance null, the next getInstance starts with no client, so release runs before
        // any link.
        instance.set(null, null);
        LXLink.getInstance().release();
        assertNull(LXLink.getInstance().getmBlufiClient());

        LXLink.getInstance().linkToLX(context, new BleDevice(ADDRESS), heard);
        LXLink.getInstance().release();
        log.clear();
        LXLink.getInstance().connectwifi("key".getBytes(), "home", "secret");
        // After release the client's connected flag is false, so the key post answers -1, and the
        // test expects nothing after it.
        assertEquals(List.of("onPostCustomDataResult key -1"), log);
    }

    /** Hears each call as its method name and arguments, an error as its code. */
    private static OnOperateListener hear(List<String> log) {
        return (OnOperateListener) Proxy.newProxyInstance(LXLinkTest.class.getClassLoader(),
                new Class<?>[]{OnOperateListener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // args is null for methods without parameters, such as onServicesDiscovered,
                    // hence the empty array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof OpreatErrBean ? ((OpreatErrBean) arg).getErrCode() : arg);
                    }
                    log.add(call.toString());
                    // Every listener method returns void, so null is the only value needed.
                    return null;
                });
    }
}
