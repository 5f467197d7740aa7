// Stand-in for the BluFi library's callback (no reachable registry serves that library).
package blufi.espressif;

/**
 * Receives what the Wi-Fi device reports; each method does nothing until overridden.
 */
public class BlufiCallback {
    public void onServicesDiscovered() {
    }

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    public void onPostConfigureParams(BlufiClient client, int status) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
