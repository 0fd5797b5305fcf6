package at.prilara.vda;

import android.content.Context;

import at.prilara.common.VdaComponentAdapter;
import at.prilara.common.exception.detail.VdaBindingInvalidatedException;
import at.prilara.common.exception.detail.VdaNotYetActivatedException;
import at.lanrotia.mobsig.library.GetCertificateStatusTask;
import at.lanrotia.mobsig.library.GetCertificateStatusTaskListener;
import at.lanrotia.mobsig.library.StatusVDACompOnlineTaskListener;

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
            case 0:
            case 1:
                // component is available, continue with the certificate status
                new GetCertificateStatusTask(context, this).execute();
                break;

            case 2:
                new Thread(() -> callback.error(new VdaNotYetActivatedException())).start();
                break;
            default:
                break;
        }
    }

    @Override
    public void certStatusReceived(int rc) {
        switch (rc) {
            case 0:
            case 1:
                new Thread(() -> callback.success()).start();
                break;
            default:
                new Thread(() -> callback.error(new VdaBindingInvalidatedException(rc))).start();
                break;
        }
    }
}
