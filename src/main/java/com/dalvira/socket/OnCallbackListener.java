/*
 * Receives socket lifecycle events and server messages from DalviraSocketManager, along with the
 * raw socket.io arguments.
 */
package com.dalvira.socket;

public interface OnCallbackListener {
    void onConnect(Object... args) ;

    void onConnecting();

    void onReConnect(Object... args) ;

    void onDisconnect(Object... args) ;

    void onConnectError(Object... args) ;

    void onConnectTimeout(Object... args) ;

    void onMsg(Object... args) ;
}
