/*
 * Reply to the post-finish signature step of a password reset, holding only the inherited success
 * flag and optional status.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

public final class PwdResetPostFinishSigResponse extends SL2Response {

    public PwdResetPostFinishSigResponse(boolean successful) {
        super.successful = successful;
    }

    public PwdResetPostFinishSigResponse(boolean successful, Status status){
        super.successful = successful;
        super.status = status;
    }
}
