// Stand-in for the BluFi library's client and the Wi-Fi device behind it: the library is served by
// no reachable registry and the device is hardware. It answers synchronously through the callback.
package blufi.espressif;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import blufi.espressif.params.BlufiConfigureParams;

import com.dalvira.bluetooth.blelibrary.ble.model.BleDevice;

/**
 * A device that connects when its address is a valid Bluetooth address, then sends that address
 * as custom data; it accepts custom data and station-mode settings only while connected.
 */
public class BlufiClient {
    /** Status or error code for a request the device refuses. */
    private static final int CODE_FAILED = -1;
    /** The operation mode for station. */
    private static final int OP_MODE_STA = 1;

    private final BleDevice device;
    private BlufiCallback callback = new BlufiCallback();
    private boolean connected;

    public BlufiClient(Context context, BleDevice device) {
        this.device = device;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        String address = device.getBleAddress();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.onError(this, CODE_FAILED);
            return;
        }
        connected = true;
        callback.onServicesDiscovered();
        callback.onReceiveCustomData(this, 0, address.getBytes());
    }

    public void postCustomData(byte[] data) {
        callback.onPostCustomDataResult(this, connected ? 0 : CODE_FAILED, data);
    }

    public void configure(BlufiConfigureParams params) {
        byte[] ssid = params.getStaSSIDBytes();
        boolean accepted = connected && params.getOpMode() == OP_MODE_STA && ssid != null && ssid.length > 0;
        callback.onPostConfigureParams(this, accepted ? 0 : CODE_FAILED);
    }

    public void close() {
        connected = false;
    }
}
