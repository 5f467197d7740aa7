package com.dalvira.bluetooth.blelibrary.ble.model;

/**
 * A Bluetooth device found by the app, handed to LXLink.linkToLX; it holds the device's address.
 */
public class BleDevice {
    private final String bleAddress;

    public BleDevice(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public String getBleAddress() {
        return bleAddress;
    }
}
