/*
 * Base reply carrying a coarse status, OK by default, and an optional newAES value.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class KeyResponse {

    public enum ResponseStatus {OK, NETWORK_ERROR, ERROR, ERROR_CODE_106};
    public ResponseStatus status = ResponseStatus.OK;
    public String newAES = null;

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }
}
