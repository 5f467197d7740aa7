/*
 * Manages one socket.io connection for the app. initSocketHttp builds the socket, and
 * connectSocket stores the device and client ids and the callback listener, connects, and
 * registers the event handlers. On a connect or reconnect while isConnected is false, the handlers
 * emit subscribeDeviceId with both ids; every event is then forwarded to the OnCallbackListener.
 * On a disconnect while the app is in the background with dealwith set, the app is routed once to
 * the main screen. disConnectSocket removes the handlers and closes the socket.
 */
package com.dalvira.socket;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class DalviraSocketManager {
    private final static String TAG = DalviraSocketManager.class.getSimpleName();
    private Socket mSocket;
    private OnCallbackListener onCallbackListener;
    /**
     * True once subscribeDeviceId has been emitted for the current connection; cleared by
     * onDisconnect and disConnectSocket, so each new connection subscribes again.
     */
    private boolean isConnected;
    private String deviceId, clientId;
    /**
     * Whether a background disconnect should route to the main screen; cleared after one
     * navigation and by disConnectSocket.
     */
    private boolean dealwith;

    public void setShouldDealWithOffLine(boolean dealwith) {
        this.dealwith = dealwith;
    }

    private static volatile DalviraSocketManager sInstance;

    private DalviraSocketManager() {

    }

    public static DalviraSocketManager getInstance() {
        if (sInstance == null) {
            synchronized (DalviraSocketManager.class) {
                if (sInstance == null) {
                    sInstance = new DalviraSocketManager();
                }
            }
        }
        return sInstance;
    }

    public Socket getmSocket() {
        return mSocket;
    }

    /**
     * init socket
     */
    public void initSocketHttp(String baseUrl) {
        // If the URL cannot be parsed, the exception is only printed and mSocket keeps its
        // previous value, so connectSocket logs and returns when no socket was ever built.
        try {
            IO.Options op = new IO.Options();
            // Websocket transport only, with no multiplexing and forceNew so each call gets its
            // own connection; reconnect delay is 1000 ms and connect timeout 5000 ms.
            op.transports = new String[]{"websocket"};
            op.multiplex = false;
            op.reconnectionDelay = 1000;
            op.timeout = 5000;
            op.forceNew = true;
            mSocket = IO.socket(baseUrl, op);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * connect socket
     */
    public void connectSocket(String deviceId, String clientId, boolean dealwith, OnCallbackListener onCallbackListener) {
        // initSocketHttp must succeed first; without it nothing is stored or connected.
        if (mSocket == null) {
            Log.e(TAG, "please init socket ...");
            return;
        }
        this.onCallbackListener = onCallbackListener;
        this.dealwith = dealwith;
        this.deviceId = deviceId;
        this.clientId = clientId;

        Log.e(TAG, "connected?--" + mSocket.connected());
        mSocket.connect();

        //create connection
        mSocket.on("connecting", onConnecting);
        mSocket.on("reconnecting", onReConnecting);
        mSocket.on("connect", onConnect);
        mSocket.on("reconnect", onReConnect);
        //disconnect connection
        mSocket.on("disconnect", onDisconnect);
        //connect error
        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectTimeoutError);

        mSocket.on("message", onConnectMsg);
    }

    /**
     * disconnect socket connection
     */
    public void disConnectSocket() {
        Log.e(TAG, "disConnectSocket断开连接 : ");
        dealwith = false;//断开连接后不再自动跳转首页
        if (mSocket != null) {
            mSocket.off("connecting", onConnecting);
            mSocket.off("reconnecting", onReConnecting);
            mSocket.off("connect", onConnect);
            mSocket.off("reconnect", onReConnect);

            mSocket.off("disconnect", onDisconnect);
            mSocket.off("connect_error", onConnectError);
            mSocket.off("connect_timeout", onConnectTimeoutError);
            mSocket.off("message", onConnectMsg);
            // The handlers are removed before disconnect(), so onDisconnect does not run for this
            // disconnect; that is why isConnected is cleared directly below.
            mSocket.disconnect();
        }
        isConnected = false;
    }


    private Emitter.Listener onConnectMsg = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Assumes at least one argument; a message event with none would throw here.
            Log.e(TAG, "服务器返回来的消息 : " + args[0]);
            if (onCallbackListener != null) {
                onCallbackListener.onMsg(args);
            }
        }
    };


    private Emitter.Listener onConnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "连接中 ");
            if (onCallbackListener != null) {
                onCallbackListener.onConnecting();
            }
        }
    };

    /**
     * Reconnecting is reported through the same onConnecting callback as a first connect, so the
     * listener cannot tell the two apart.
     */
    private Emitter.Listener onReConnecting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "重连中 ");
            if (onCallbackListener != null) {
                onCallbackListener.onConnecting();
            }
        }
    };

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            Log.e(TAG, "连接成功 ");
            // Example: connect emits the subscription and sets isConnected; a disconnect clears
            // it; the following reconnect subscribes again. A connect and a reconnect with no
            // disconnect between them subscribe only once.
            if (!isConnected) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("deviceId", deviceId);
                    jsonObject.put("clientId", clientId);
                    mSocket.emit("subscribeDeviceId", jsonObject);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Set even if building the JSON threw, so no retry happens until the next
                // disconnect.
                isConnected = true;
            }
            if (onCallbackListener != null) {
                onCallbackListener.onConnect(args);
            }
        }
    };

    private Emitter.Listener onReConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "重连接成功 ");

            // Same guard as onConnect, so whichever of the two events comes first after a
            // disconnect sends the subscription.
            if (!isConnected) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("deviceId", deviceId);
                    jsonObject.put("clientId", clientId);
                    mSocket.emit("subscribeDeviceId", jsonObject);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                isConnected = true;
            }
            if (onCallbackListener != null) {
                onCallbackListener.onReConnect(args);
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "断开连接 ");
            isConnected = false;

            Activity topActivity = ActivityUtils.getTopActivity();
            Log.e(TAG, "断开连接 自动跳转首页前的topActivity" + (topActivity == null));
            //应用不在前台且需要处理离线时，断开连接自动跳转首页
            if (!AppUtils.isAppForeground() && dealwith) {
                if (topActivity != null) {
                    Log.e(TAG, "断开连接 自动跳转首页");
                    // NEW_TASK and CLEAR_TOP bring the main route forward and finish any
                    // activities above it in its task.
                    ARouter.getInstance()
                            .build("/app/aty/main")
                            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .navigation(topActivity);
                    // Routing is one-shot until dealwith is set again by setShouldDealWithOffLine
                    // or connectSocket.
                    dealwith = false;
                }
            }
            if (onCallbackListener != null) {
                onCallbackListener.onDisconnect(args);
            }

        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "连接 失败");

            if (onCallbackListener != null) {
                onCallbackListener.onConnectError(args);
            }
        }
    };

    /**
     * A timeout is reported separately from connect_error through onConnectTimeout.
     */
    private Emitter.Listener onConnectTimeoutError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e(TAG, "连接 超时");

            if (onCallbackListener != null) {
                onCallbackListener.onConnectTimeout(args);
            }
        }
    };


}
