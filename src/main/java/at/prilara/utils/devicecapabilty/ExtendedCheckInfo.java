package at.prilara.utils.devicecapabilty;

/**
 * Description gives information about device capabilities. Each value is described in
 * {@link DeviceCapabilityCheck#performExtendedCheck(ExtendedCheckSuccess, ExtendedCheckError)}
 */
public class ExtendedCheckInfo {
    /**
     * Boolean rather than boolean: null means the step never ran, for example because an earlier
     * step failed.
     */
    public Boolean canGenerateKeyPair = null;
    public Boolean canAuthUser = null;
    public Boolean canCreateCSR = null;
    public Boolean canCreateAttestation = null;
    public Boolean isAttestationValid = null;
    public Exception exception = null;

    /**
     * @return String of information about the device capabilities
     */
    public String getInfo() {
        // Null fields print as "null". The exception line is added only when an exception is set.
        String message = "canGenerateKeyPair = " + canGenerateKeyPair +
                "\ncanAuthUser = " + canAuthUser +
                "\ncanCreateCSR = " + canCreateCSR +
                "\ncanCreateAttestation = " + canCreateAttestation +
                "\nisAttestationValid = " + isAttestationValid;
        if (exception != null) {
            message += "\nexception: " + exception;
        }
        return message;
    }
}
