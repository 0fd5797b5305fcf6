/*
 * Reply to the start of a password reset, holding only the inherited success flag and optional
 * status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetStartResponse extends SL2Response {

    public PwdResetStartResponse(boolean successful) {
        super.successful = successful;
    }

    public PwdResetStartResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }
}
