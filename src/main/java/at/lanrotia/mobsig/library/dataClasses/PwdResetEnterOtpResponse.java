/*
 * Reply to the OTP entry step of a password reset; sets the inherited successful flag and
 * optionally the status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public class PwdResetEnterOtpResponse extends SL2Response {

    public PwdResetEnterOtpResponse(boolean successful) {
        super.successful = successful;
    }

    public PwdResetEnterOtpResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }
}
