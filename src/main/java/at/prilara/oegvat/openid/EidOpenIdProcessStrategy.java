/*
 * Runs the app side of an eID login over OpenID by intercepting responses and redirects from an
 * auth handler. recordResponse turns shouldHandle on and off from the X-authHandlerOp header.
 * While it is on, handleResponse parses the JSON body and either hands it to a VdaClient, when
 * X-SL20Operation is present, or wraps it in an EidProcessDto and dispatches on its view name.
 * Most branches end by posting a chosen action back through the callback's resume on a new thread:
 * directly, after a consent or mandate dialog, or after the binding challenge is signed.
 * spFriendlyName is only set in showAuthSelection and read later when signing.
 */
package at.prilara.oegvat.openid;

import android.net.Uri;

import at.prilara.authclient.Header;
import at.prilara.authclient.OpenIdProcessStrategy;
import at.prilara.authclient.ProcessStrategy;
import at.prilara.common.ContextAdapter;
import at.prilara.common.SignatureButtonLabelHolder;
import at.prilara.common.VdaClient;
import at.prilara.common.VdaClientIpcCallback;
import at.prilara.common.VdaHeader;
import at.prilara.common.VdaHelpTextHolder;
import at.prilara.common.exception.detail.BindingDoesNotExistException;
import at.prilara.common.exception.detail.CertificateException;
import at.prilara.common.exception.detail.NoMandateAvailableException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.detail.UserCancellationException;
import at.prilara.oegvat.vda.VdaToOpenIdDelegate;
import at.prilara.utils.KeyStoreService;

import com.nimbusds.jose.Payload;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EidOpenIdProcessStrategy extends OpenIdProcessStrategy {
    private static final Logger log = LoggerFactory.getLogger(EidOpenIdProcessStrategy.class);

    private final ContextAdapter contextAdapter;
    private final UserInterfaceAdapter userInterfaceAdapter;
    private final VdaClientIpcCallback vdaClientIpcCallback;
    private final KeyStoreService keyStoreService;
    protected final VdaHeader vdaHeader;
    /**
     * Sent as X-Binding-Token on every request.
     */
    private final String bindingToken;
    private final SignatureButtonLabelHolder signatureButtonLabel;
    private final VdaHelpTextHolder vdaHelpText;
    /**
     * Gates the challenge-signing path, and decides whether binding error codes become
     * BindingDoesNotExistException or CertificateException.
     */
    private final boolean hasActiveBinding;
    /**
     * When true, auth selection skips the consent dialog, and a cancelled biometric prompt becomes
     * an error instead of offering to resume.
     */
    private final boolean hideConsent;
    /**
     * Captured only when auth selection offers binding auth; stays null if signing happens without
     * that step.
     */
    private String spFriendlyName;

    /**
     * Set while the auth handler signals an active process ("X-authHandlerOp": start/end)
     */
    protected boolean shouldHandle = false;

    public EidOpenIdProcessStrategy(ContextAdapter contextAdapter,
                                    UserInterfaceAdapter userInterfaceAdapter,
                                    VdaClientIpcCallback vdaClientIpcCallback,
                                    KeyStoreService keyStoreService,
                                    VdaHeader vdaHeader,
                                    String bindingToken,
                                    SignatureButtonLabelHolder signatureButtonLabel,
                                    VdaHelpTextHolder vdaHelpText,
                                    boolean hasActiveBinding,
                                    boolean hideConsent,
                                    boolean returnSuccessUrl
    ) {
        super(returnSuccessUrl);
        this.contextAdapter = contextAdapter;
        this.userInterfaceAdapter = userInterfaceAdapter;
        this.vdaClientIpcCallback = vdaClientIpcCallback;
        this.keyStoreService = keyStoreService;
        this.vdaHeader = vdaHeader;
        this.bindingToken = bindingToken;
        this.signatureButtonLabel = signatureButtonLabel;
        this.vdaHelpText = vdaHelpText;
        this.hasActiveBinding = hasActiveBinding;
        this.hideConsent = hideConsent;
    }

    @Override
    public void recordResponse(Headers headers) {
        // The base class records the response first; the flag is toggled afterwards.
        super.recordResponse(headers);

        // Any other value, or no header, leaves the flag as it was, so it persists across
        // responses until "end" arrives.
        if (Objects.equals(headers.get("X-authHandlerOp"), "start")) {
            shouldHandle = true;
        }
        if (Objects.equals(headers.get("X-authHandlerOp"), "end")) {
            shouldHandle = false;
        }
    }

    @Override
    public boolean handleResponse(HttpUrl url, String contentType, String body, Headers headers, int statusCode, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        // Returning false leaves the response to the caller's normal processing.
        if (!shouldHandle) {
            return false; // for caller: keep processing
        } else {
            try {
                // A non-JSON body throws here and lands in the catch below, so the caller
                // processes the page itself.
                JSONObject jsonObject = new JSONObject(body);
                log.debug("handleResponse: " + jsonObject);

                // SL20 operations go to a VdaClient wired through VdaToOpenIdDelegate to the same
                // callback and error sink.
                if (headers.get("X-SL20Operation") != null) {

                    VdaClient vdaClient = createVdaClient(openIdCallback, softwareError);
                    vdaClient.start(jsonObject);

                } else {
                    EidProcessDto eidProcessDto = new EidProcessDto(jsonObject);
                    performEidAction(eidProcessDto, openIdCallback, softwareError);
                }
                return true; // for caller: stop processing
            } catch (Throwable e) {
                log.error("handleResponse: Error", e);
            }
            return false; // for caller: keep processing
        }
    }

    @Override
    public boolean handleRedirect(Uri urlToFollow, Headers headers, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        // The redirect state is recorded before the error check, whether or not the redirect is
        // intercepted.
        recordRedirectUriState(urlToFollow);
        String authHandlerError = headers.get("X-authHandlerError");

        if (authHandlerError != null) {
            log.warn("handleRedirect: AuthHandler Error: " + authHandlerError);
            // No message is passed, so an unknown code yields only "Internal Error. Code: X".
            Throwable e = handleAuthHandlerError(authHandlerError, null);
            softwareError.error(e);
            return true;
        }
        return false;
    }

    private VdaClient createVdaClient(ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        VdaToOpenIdDelegate delegate = new VdaToOpenIdDelegate(openIdCallback, softwareError);
        return new VdaClient(delegate, contextAdapter, vdaClientIpcCallback, signatureButtonLabel, vdaHelpText);
    }

    @Override
    public Collection<Header> getRequestHeaders() {
        // The list has a fixed size; the language is always "de".
        return Arrays.asList(
                new Header("Accept", "application/json"),
                new Header("SL2ClientType", "nativeApp"),
                new Header("X-Binding-Token", bindingToken),
                new Header("X-MOA-VDA", vdaHeader.asString()),
                new Header("Accept-Language", "de")
        );
    }

    /**
     * Handle response json dto, containing the actions
     *
     */
    public void performEidAction(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) throws IOException {
        String viewName = dto.getViewName();
        log.info("performEidAction for view '{}', hasActiveBinding '{}', dtoBindingChallenge '{}'", viewName, hasActiveBinding, dto.getBindingChallenge());
        // A challenge with an active binding takes precedence over the view name, which is not
        // checked here and may even be null.
        if (dto.getBindingChallenge() != null && hasActiveBinding) {
            log.debug("performEidAction: Start binding auth");
            // Execute biometric auth and then send jws to server

            KeyStoreService.SignJwsCallback signJwsCallback = jws -> {
                performAction(dto, EidProcessAction.CHALLENGE_RESPONSE, jws.serialize(), openIdCallback);
                userInterfaceAdapter.hideUserConsent();
            };
            KeyStoreService.CallbackError callbackError = e -> {
                // A user cancel with consent shown lets the UI offer a resume that reruns this
                // method with the same dto and restarts signing; any other case posts stop and
                // reports the error.
                if (!hideConsent && e instanceof UserCancellationException) {
                    log.info("UserCancellationException from KeyStoreService#signJws", e);

                    ResumeEidAction resumeEidAction = () -> {
                        try {
                            performEidAction(dto, openIdCallback, softwareError);
                        } catch (IOException e1) {
                            log.error("Error while resuming ", e1);
                            softwareError.error(e1);
                        }
                    };
                    userInterfaceAdapter.cancelBiometricAuth(resumeEidAction);
                } else {
                    log.error("Error from KeyStoreService#signJws", e);
                    performActionStop(dto, openIdCallback);
                    userInterfaceAdapter.hideUserConsent();
                    softwareError.error(e);
                }
            };

            // jwsPayload must always contain at least some text
            Payload jwsPayload = new Payload(Objects.requireNonNull(dto.getBindingChallenge()));

            keyStoreService.signJwsForEidAuth(contextAdapter.getAppName(), spFriendlyName, jwsPayload, signJwsCallback, callbackError);
        } else if (viewName == null) {
            throw new IOException("Can't continue, view name is null");
        } else if (viewName.contains("authSelection")) {
            showAuthSelection(dto, openIdCallback, softwareError);
        } else if (viewName.contains("bindingAuth")) {
            // Unlike auth selection, this view shows consent whenever the dto carries one,
            // regardless of hideConsent.
            if (dto.getConsent() != null) {
                showUserConsent(dto, openIdCallback, softwareError);
            } else {
                performAction(dto, EidProcessAction.USE_BINDING_AUTH, "true", openIdCallback);
            }
        } else if (viewName.contains("mandateSelection")) {
            List<EidProcessDto.Mandate> mandates = dto.getMandates();
            // An empty list reports NoMandateAvailableException built from the dto's noMandates
            // value instead of opening the dialog.
            if (mandates.size() > 0) {
                showMandateSelection(dto, openIdCallback, softwareError);
            } else {
                softwareError.error(new NoMandateAvailableException(dto.getNoMandates()));
            }
        } else if (viewName.contains("error_message")) {
            userInterfaceAdapter.hideUserConsent();
            Throwable e = handleAuthHandlerError(dto.getErrorCode(), dto.getErrorMessage());
            softwareError.error(e);
        } else {
            throw new IOException("Can't continue, no valid view name: " + viewName);
        }
    }

    /**
     * Maps handler error codes to exceptions. For example, "1200" without a binding gives
     * BindingDoesNotExistException, and with a binding gives CertificateException("Error code:
     * 1200"). "9199" or an unknown code "42" with message "x" gives "Internal Error. Code: 42
     * Message: x"; a null or empty message is left off.
     */
    private Throwable handleAuthHandlerError(String errorCode, String errorMessage) {
        if (errorCode == null) {
            return new UnexpectedErrorException("AuthHandler sent unknown error code");
        }

        switch (errorCode) {
            case "1005":
                return new UserCancellationException();

            case "userstore.03":
            case "1200":
            case "1201":
                if (!hasActiveBinding) {
                    return new BindingDoesNotExistException();
                } else {
                    String message = "Error code: " + errorCode;
                    return new CertificateException(message);
                }

            case "9199":
            default:
                String errMessage = "Internal Error. Code: " + errorCode
                        + (errorMessage != null && !errorMessage.equals("") ? (" Message: " + errorMessage) : "");
                return new UnexpectedErrorException(errMessage);
        }
    }

    void showAuthSelection(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        log.info("showAuthSelection with hideConsent '{}', dtoHasConsent '{}', actions '{}'", hideConsent, dto.getConsent() != null, dto.getActions());
        // Binding auth is preferred over eID when the handler offers both.
        if (dto.getActions().contains(EidProcessAction.USE_BINDING_AUTH)) {
            spFriendlyName = dto.getSpFriendlyName();

            if (!hideConsent && dto.getConsent() != null) {
                showUserConsent(dto, openIdCallback, softwareError);
            } else {
                performAction(dto, EidProcessAction.USE_BINDING_AUTH, "true", openIdCallback);
            }
        } else if (dto.getActions().contains(EidProcessAction.USE_EID)) {
            performAction(dto, EidProcessAction.USE_EID, "true", openIdCallback);
        } else {
            log.error("showAuthSelection: useBindingAuth and useEid are not set");

            // When neither action is offered, the error depends on whether a binding exists on
            // this device.
            Throwable e = hasActiveBinding ? new UnexpectedErrorException("useBindingAuth not set") : new BindingDoesNotExistException();
            softwareError.error(e);
        }
    }

    void showMandateSelection(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        // The same cancel callback serves both the mandate dialog and any consent dialog that
        // follows it through getCallback.
        UserInterfaceAdapter.CancelCallback cancelCallback = getCancelCallback(dto, openIdCallback, softwareError);
        userInterfaceAdapter.showMandateSelection(dto, getCallback(dto, openIdCallback, cancelCallback), cancelCallback);
    }

    UserInterfaceAdapter.CancelCallback getCancelCallback(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        // Cancel runs on a new thread: it posts stop, then reports UserCancellationException.
        return () -> new Thread(() -> {
            performActionStop(dto, openIdCallback);
            softwareError.error(new UserCancellationException());
        }).start();
    }

    UserInterfaceAdapter.PerformActionCallback getCallback(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, UserInterfaceAdapter.CancelCallback cancelCallback) {
        return action -> {
            // The flags from the consent dialog are added to this params map, so they are posted
            // together with the chosen action.
            Map<String, String> params = dto.getPostParams();
            // With the storeConsent UI option, a mandate choice opens the consent dialog, and the
            // action is posted only after consent is accepted.
            if (dto.hasUiOptionActivated("storeConsent")) {
                UserInterfaceAdapter.ConsentAcceptCallback consentAcceptCallback = (storeConsentChecked, useMandateChecked) -> {
                    if (storeConsentChecked) {
                        params.put("storeConsent", "true");
                    }
                    if (useMandateChecked) {
                        params.put("useMandate", "true");
                    }

                    performAction(params, action, "true", dto.getPostUrl(), openIdCallback);
                };
                userInterfaceAdapter.showUserConsent(dto, consentAcceptCallback, cancelCallback);
            } else {
                performAction(params, action, "true", dto.getPostUrl(), openIdCallback);
            }
        };
    }

    private void showUserConsent(EidProcessDto dto, ProcessStrategy.Callback openIdCallback, at.prilara.common.Error softwareError) {
        log.info("showUserConsent called");

        // Posts stop and reports cancellation on a separate thread.
        UserInterfaceAdapter.CancelCallback cancelCallback = () -> new Thread(() -> {
            performActionStop(dto, openIdCallback);
            softwareError.error(new UserCancellationException());
        }).start();

        // Accepting always posts useBindingAuth=true, plus storeConsent and useMandate only when
        // their boxes are checked.
        UserInterfaceAdapter.ConsentAcceptCallback consentAcceptCallback = (storeConsentChecked, useMandateChecked) -> {
            Map<String, String> params = dto.getPostParams();
            if (storeConsentChecked) {
                params.put("storeConsent", "true");
            }
            if (useMandateChecked) {
                params.put("useMandate", "true");
            }

            performAction(params, EidProcessAction.USE_BINDING_AUTH, "true", dto.getPostUrl(), openIdCallback);
        };

        userInterfaceAdapter.showUserConsent(dto, consentAcceptCallback, cancelCallback);
    }

    void performAction(Map<String, String> postParams, EidProcessAction action, String value, String postUrl, ProcessStrategy.Callback openIdCallback) {
        log.info("performAction '{}', '{}'", action, value);
        // The action's JSON name becomes the key; for example, USE_EID with "true" adds
        // useeID=true before the map is posted to postUrl.
        postParams.put(action.getJsonName(), value);
        // resume runs on a new thread, not on the caller's thread.
        new Thread(() -> openIdCallback.resume(postUrl, "post", postParams)).start();
    }

    private void performAction(EidProcessDto dto, EidProcessAction action, String value, ProcessStrategy.Callback openIdCallback) {
        performAction(dto.getPostParams(), action, value, dto.getPostUrl(), openIdCallback);
    }

    private void performActionStop(EidProcessDto dto, ProcessStrategy.Callback openIdCallback) {
        log.info("performActionStop");
        Map<String, String> postParams = dto.getPostParams();
        postParams.put(EidProcessAction.STOP.getJsonName(), "true");
        // The stop request goes through resumeIgnoringErrors, and each caller reports its own
        // error right after.
        new Thread(() -> openIdCallback.resumeIgnoringErrors(dto.getPostUrl(), "post", postParams)).start();
    }

    /**
     * Handed to cancelBiometricAuth; resume restarts performEidAction for the same dto.
     */
    interface ResumeEidAction {
        void resume();
    }
}
