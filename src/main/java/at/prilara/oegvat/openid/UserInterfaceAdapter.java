/*
 * Screens the eID process asks for: consent or mandate choice with callbacks for the user's answer
 * or cancel, hiding consent, and cancelling biometric authentication.
 */
package at.prilara.oegvat.openid;

public interface UserInterfaceAdapter {
    void showUserConsent(EidProcessDto eidProcessDto, ConsentAcceptCallback consentAcceptCallback, CancelCallback cancelCallback);
    void showMandateSelection(EidProcessDto eidProcessDto, PerformActionCallback performActionCallback, CancelCallback cancelCallback);
    void hideUserConsent();
    void cancelBiometricAuth(EidOpenIdProcessStrategy.ResumeEidAction resumeEidAction);

    interface CancelCallback {
        void cancel();
    }
    interface PerformActionCallback {
        void performAction(EidProcessAction action);
    }

    interface ConsentAcceptCallback {
        void accept(boolean storeConsent, boolean useMandate);
    }
}
