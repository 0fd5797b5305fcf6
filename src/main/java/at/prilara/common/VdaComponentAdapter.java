/*
 * Contract for a VDA component, covering activation and deactivation, status and contract queries,
 * push handling, the signature screen, redirects and password reset. Many operations report back
 * asynchronously through the nested callback interfaces. Operations that launch screens take an
 * IpcCallback or VdaClientIpcCallback to start intents. getExceptionForVdaResult turns an activity
 * result code and intent into an ExceptionContainer.
 */
package at.prilara.common;

import android.content.Intent;

import java.util.Date;

import org.json.JSONObject;

public interface VdaComponentAdapter {

    /**
     * Environment codes returned by getEnvironment. Unlike BindingEnvironment, this enum has no
     * wildcard entry.
     */
    enum VdaEnvironment {
        P,
        Q,
        T,
        A
    }

    // ----------------------------------------------------- Interfaces:
    interface StatusListener {
        void success();
        void error(Throwable throwable);
    }

    interface Success {
        void success();
    }

    interface ContractInfoCallbackV4 {
        void success(int resultCode, int contractType,
                     String certificate, String firstname, String surname, boolean hasPhoneNumber,
                     Date validTo, boolean canUpgradeToIdAustriaFull, String username,
                     String serialNumber, String serialNumberHex, boolean renewable);
    }

    interface EidRegistrationStatusCallback {
        void success(int status, Date validUntil);
    }

    /**
     * On failure this callback receives an int code together with the exception, whereas
     * StatusListener receives only a Throwable.
     */
    interface PushActivationCallback {
        void success();

        void error(int code, Exception exception);
    }

    // ---------------------------------------------------------- Classes:

    /**
     * Holds an exception and an optional inner exception.
     */
    class ExceptionContainer {

        public final Exception exception;

        public final Exception innerException;

        public ExceptionContainer(Exception exception, Exception innerException) {
            this.exception = exception;
            this.innerException = innerException;
        }
    }

    // ------------------------------------------------------- Methods:
    ExceptionContainer getExceptionForVdaResult(int resultCode, Intent data);

    void callVdaComponent(SlCommandProcessor slCommandProcessor, VdaClientIpcCallback callback, String stringLink,
                          JSONObject container, SignatureButtonLabelHolder labelHolder, VdaHelpTextHolder helpTextHolder);

    boolean isVdaActivated();

    void deactivate(IpcCallback ipcCallback, Success success);

    void activate(String environment, VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback, Success success);

    void handlePush(String data, IpcCallback ipcCallback);

    void activatePush(boolean enable, PushActivationCallback callback);

    void queryVdaStatus(StatusListener callback);

    void setPushId(String pushId);

    boolean isDeviceSupported();

    void getVdaContractInfoV4(ContractInfoCallbackV4 callback);

    void getEidRegistrationStatus(EidRegistrationStatusCallback callback);

    VdaEnvironment getEnvironment();

    void destroySilently();

    void showSignatureScreen(VdaHelpTextHolder helpTextHolder, IpcCallback ipcCallback);

    boolean acceptRedirect(String url, boolean isIpcRedirect);

    void resetPassword(boolean bindingExists, String otp, IpcCallback ipcCallback);
}
