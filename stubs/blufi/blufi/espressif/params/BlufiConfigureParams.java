// Stand-in for the BluFi library's configure parameters (no reachable registry serves that library).
package blufi.espressif.params;

/**
 * The Wi-Fi settings sent to the device: operation mode and station SSID and password.
 */
public class BlufiConfigureParams {
    private int opMode;
    private byte[] staSSIDBytes;
    private String staPassword;

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        this.staSSIDBytes = staSSIDBytes;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }
}
