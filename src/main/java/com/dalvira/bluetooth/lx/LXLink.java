/*
 * Keeps one shared BluFi client that connects to a BLE device and sends it a key and Wi-Fi
 * credentials. Results come back through BlufiCallbackMain, which passes them to the
 * OnOperateListener stored by the latest linkToLX call. linkToLX must run before connectwifi,
 * because connectwifi uses mBlufiClient without a null check. Received custom data is handed to
 * the listener and then posted back to the device unchanged.
 */
package com.dalvira.bluetooth.lx;

import android.content.Context;
import android.util.Log;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;

import com.dalvira.bluetooth.blelibrary.ble.model.BleDevice;

import java.util.Arrays;
import java.util.Locale;

public class LXLink {
    /**
     * Created lazily by getInstance; volatile so a thread that skips the lock still sees a fully
     * built instance.
     */
    private static volatile LXLink sInstance;
    public static final String TAG = "LXLink";
    private OnOperateListener onOperateListener;

    private BlufiClient mBlufiClient;

    private LXLink() {

    }

    /**
     * Double-checked locking: the outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static LXLink getInstance() {
        if (sInstance == null) {
            synchronized (LXLink.class) {
                if (sInstance == null) {
                    sInstance = new LXLink();
                }
            }
        }
        return sInstance;
    }

    public BlufiClient getmBlufiClient() {
        return mBlufiClient;
    }

    /**
     * The listener is stored before connecting so the new client's callbacks reach it; a later
     * call replaces it for every callback.
     */
    public void linkToLX(Context context, BleDevice dalviraDevice, OnOperateListener onOperateListener) {
        this.onOperateListener = onOperateListener;
        // The earlier client is closed and replaced; connectwifi and release act only on the latest
        // client.
        release();
        mBlufiClient = new BlufiClient(context, dalviraDevice);
        mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
        //连接蓝牙设备
        mBlufiClient.connect();
    }

    /**
     * Every callback calls onOperateListener without a null check, so linkToLX must be given a
     * non-null listener.
     */
    private class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            Log.d("peiwang", "onConnectionStateChange:7777777");
            // new String(byte[]) decodes with the platform default charset.
            String dataStr = new String(data);
            onOperateListener.onPostCustomDataResult(dataStr, status);
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            super.onPostConfigureParams(client, status);
            Log.d("peiwang", "onPostConfigureParams" + status);
            // Only status 0 reaches the listener; other statuses are only logged here.
            if (status == 0) {
                onOperateListener.onPostConfigureParams(status);
            }
        }


        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            // On success the text goes to the listener first and is then posted back as bytes;
            // updateMessage has an empty body, so its calls have no effect.
            if (status == 0) {
                String customStr = new String(data);
                updateMessage(String.format("Receive custom data:\n%s", customStr), true);
                onOperateListener.onReceiveCustomData(customStr);
                Log.d("connectblue", "onResponse:----fasong mac ");
                mBlufiClient.postCustomData(customStr.getBytes());
                Log.d("connectblue", "postCustomData:----deviceToken " + Arrays.toString(customStr.getBytes()));
            } else {
                updateMessage("Receive custom data error, code=" + status, false);
                Log.d("connectblue", "onResponse:----fasong macshibai ");
            }
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            Log.d("peiwang", "onConnectionStateChange:9999999////" + errCode);
            updateMessage(String.format(Locale.ENGLISH, "Receive error code %d", errCode), false);
            // The error reaches the listener as an OpreatErrBean carrying the code and an empty
            // message.
            onOperateListener.onError(new OpreatErrBean(errCode, ""));
        }

        @Override
        public void onServicesDiscovered() {
            super.onServicesDiscovered();
            onOperateListener.onServicesDiscovered();
        }
    }

    private void updateMessage(String message, boolean success) {
    }


    /**
     * checkedIndex in connectwifi is fixed at 0, so OP_MODE_VALUES[0] = 1 is the op mode that is
     * always sent.
     */
    private static final int[] OP_MODE_VALUES = {1, 2, 3};


    /**
     * The key bytes are posted before the station settings are configured; their results arrive in
     * onPostCustomDataResult and onPostConfigureParams.
     */
    public void connectwifi(byte[] data, String ssid, String password) {

        //发送LX密钥
        mBlufiClient.postCustomData(data);
        Log.d("connectblue", "postCustomData:----deviceToken " + Arrays.toString(data));

        BlufiConfigureParams params = new BlufiConfigureParams();
        int checkedIndex = 0;

        int opMode = OP_MODE_VALUES[checkedIndex];
        params.setOpMode(opMode);

        // STA SSID
        byte[] ssidBytes = ssid.getBytes();
        // ssid.getBytes() uses the platform default charset, and a null ssid throws before
        // configure is called.
        params.setStaSSIDBytes(ssidBytes);

        // STA password
        params.setStaPassword(password);

        mBlufiClient.configure(params);
        //wifissid发送
        Log.d("connectblue", "deviceToken:----fasong sssid " + Arrays.toString(data));
    }

    /**
     * The client is closed but the field is not cleared, so connectwifi after release still
     * targets the closed client.
     */
    public void release() {
        if (mBlufiClient != null) {
            mBlufiClient.close();
        }
    }

}
