package at.prilara.utils.devicecapabilty;

/**
 * Description gives information about device capabilities. Each value is described in
 * {@link DeviceCapabilityCheck#performInitialCheck()}
 */
public class InitialCheckInfo {
    /**
     * performInitialCheck sets all four fields, so null appears only on an instance filled some
     * other way.
     */
    public Boolean isBootloaderClosed = null;
    public Boolean isDeviceNotRooted = null;
    public Boolean isAuthPossible = null;
    public Boolean isAttestationSupported = null;

    /**
     * @return String of information about the device capabilities
     */
    public String getInfo() {
        // Null values print as "null".
        String message = "isBootloaderClosed = " + isBootloaderClosed +
                "\nisDeviceNotRooted = " + isDeviceNotRooted +
                "\nisAuthPossible = " + isAuthPossible +
                "\nisAttestationSupported = " + isAttestationSupported;
        return message;
    }
}
