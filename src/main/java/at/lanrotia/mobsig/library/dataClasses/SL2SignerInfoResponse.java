/*
 * Extends SL2Response with a SignatorData object, which stays null until setSignatorData is
 * called.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class SL2SignerInfoResponse extends SL2Response {
    private SignatorData signatorData;

    public SignatorData getSignatorData() {
        return signatorData;
    }

    public void setSignatorData(SignatorData signatorData) {
        this.signatorData = signatorData;
    }
}
