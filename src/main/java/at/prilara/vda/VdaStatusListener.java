/*
 * Turns the library's two-step status check into one result on a StatusListener. A valid or
 * unknown component status starts a certificate status query with this same object as listener,
 * and that certificate result then decides between success and error. A not-registered component
 * status reports an error at once. Each result is delivered on a newly started thread.
 */
package at.prilara.vda;

import android.content.Context;

import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.lanrotia.mobsig.library.GetCertificateStatusTask;
import at.lanrotia.mobsig.library.GetCertificateStatusTaskListener;
import at.lanrotia.mobsig.library.StatusVDACompOnlineTaskListener;
import at.lanrotia.mobsig.library.eCertificateStatus;
import at.lanrotia.mobsig.library.eVdaCompStatus;

public class VdaStatusListener implements StatusVDACompOnlineTaskListener, GetCertificateStatusTaskListener {

    private VdaComponentAdapter.StatusListener callback;
    private final Context context;

    VdaStatusListener(VdaComponentAdapter.StatusListener callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void vdaCompStatusReceived(int rc) {
        switch (rc) {
            case eVdaCompStatus.VDACOMPSTATUS_UNKNOWN:
            case eVdaCompStatus.VDACOMPSTATUS_VALID:
                // component is available, continue with the certificate status
                new GetCertificateStatusTask(context, this).execute();
                break;

            case eVdaCompStatus.VDACOMPSTATUS_NOTREGISTERED:
                new Thread(() -> callback.error(new VdaNotYetActivatedException())).start();
                break;
            default:
                break;
        }
    }

    @Override
    public void certStatusReceived(int rc) {
        switch (rc) {
            // An unknown certificate status counts as success, just as an unknown component status
            // counts as valid above.
            case eCertificateStatus.CERTSTATUS_UNKNOWN:
            case eCertificateStatus.CERTSTATUS_VALID:
                new Thread(() -> callback.success()).start();
                break;
            // Any other certificate code becomes an error, and that code goes into the exception.
            default:
                new Thread(() -> callback.error(new VdaBindingInvalidatedException(rc))).start();
                break;
        }
    }
}
