/*
 * Reads the security-layer command and return URL from an incoming intent's data URI, builds the
 * JSON error response sent back when a request can't be handled, and drives the screens of a
 * signing flow. parseCommand and parseSlIPCReturnUrl work on the raw intent. finishSL2Signature
 * takes the command text later and hands its redirect URL either back to the calling app or to a
 * viewer. handleSL1Tan and handleEidTan choose which fragment to show for a TAN challenge, reading
 * shared state from the activity's eidRegMode and packageName fields and SessionTimer's id-screen
 * flags. Failures surface as a null return or a call to activity.handleError, never as a thrown
 * exception.
 */
package at.lanrotia.mobsig.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.fragments.EIDGetStatusFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegQRCodeFragment;
import at.lanrotia.mobsig.library.fragments.EIDRegTanFragment;
import at.lanrotia.mobsig.library.fragments.SignFingerprintFragment;
import at.lanrotia.mobsig.library.fragments.SignQRFragment;
import at.lanrotia.mobsig.library.fragments.SignTanFragment;
import at.lanrotia.mobsig.library.preferences.SessionTimer;

import java.net.URLDecoder;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(SLCommand.class);
    private static final String PARAMETER_SL_COMMAND = "slcommand";
    private static final String PARAMETER_SL_IPC_RETURN_URL = "slIPCReturnUrl";
    /**
     * Appended without quotes into the "v" field, so the JSON carries the number 10 rather than a
     * string.
     */
    private static final String PROTOCOL_VERSION = "10";

    public static String parseCommand(Intent intent) {
        String slcommand=null;

        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // Prefix checks run on a lower-cased copy of the whole URI, so scheme and host
                // match in any letter case; getQueryParameter still reads the original URI, so the
                // parameter name itself must be exactly slcommand.
                if (uri.toString().toLowerCase().startsWith("vdaapp://")) {
                    slcommand = uri.getQueryParameter(PARAMETER_SL_COMMAND);
                } else if (uri.toString().toLowerCase().startsWith("https://www.signature.example")) {
                    slcommand = uri.getQueryParameter(PARAMETER_SL_COMMAND);
                } else if (uri.toString().toLowerCase().startsWith("https://test1.signature.example")) {
                    slcommand = uri.getQueryParameter(PARAMETER_SL_COMMAND);
                } else if (uri.toString().toLowerCase().startsWith("https://staging.signature.example")) {
                    slcommand = uri.getQueryParameter(PARAMETER_SL_COMMAND);
                } else if (uri.toString().toLowerCase().startsWith("https://www.handy-signatur.at")
                        || uri.toString().toLowerCase().startsWith("https://www.a-trust.at")) {
                    slcommand = uri.getQueryParameter(PARAMETER_SL_COMMAND);
                } else {
                    // For any other URI the whole URI string, URL-decoded as UTF-8, is used as the
                    // command; a decoding failure is logged and leaves the result null.
                    try {
                        // URL has not expected scheme or host
                        slcommand = URLDecoder.decode(uri.toString(), "UTF-8");
                    } catch (Exception e) {
                        LOGGER.error("Exception", e);
                    }
                }
            } else {
                // Intent has no data
                LOGGER.error("Intent has no data");
            }
        } else {
            // Intent == null
            LOGGER.error("No intent received");
        }
        // Null here means no intent, no data URI, no slcommand parameter on a recognised prefix,
        // or a failed decode; callers must handle it.
        return slcommand;
    }

    /**
     * Reads slIPCReturnUrl with no prefix check on the URI; the result is null when the intent,
     * its data or the parameter is missing.
     */
    public static String parseSlIPCReturnUrl(Intent intent) {
        String slIPCReturnUrl = null;

        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                slIPCReturnUrl = uri.getQueryParameter(PARAMETER_SL_IPC_RETURN_URL);
            } else {
                // Intent has no data
                LOGGER.error("Intent has no data");
            }
        } else {
            // Intent == null
            LOGGER.error("No intent received");
        }
        return slIPCReturnUrl;
    }

    /**
     * Wraps generateErrorMessage with the fixed code 1000 and its fixed message; a null or empty
     * requestId or transactionID just drops that field from the response.
     */
    public static String getUnclassifiedError(String requestId, String transactionID) {
        return generateErrorMessage(requestId, transactionID, 1000, "Unklassifizierter Fehler");
    }

    private static String generateErrorMessage(String requestId,
                                               String transactionID,
                                               int errorCode,
                                               String errorMessage) {
        // A new random UUID on every call, so two error responses to the same request still carry
        // different respID values.
        String uniqueID = UUID.randomUUID().toString();

        String result = "{\"errorCode\":" + errorCode + ",\"errorMessage\":\"" + errorMessage + "\"}";
        String payload = "{\"name\":\"error\",\"result\":" + result + "}";

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"v\":" + PROTOCOL_VERSION + ","); // protocol version
        sb.append("\"respID\":\"" + uniqueID + "\","); // GUID
        // Example: requestId "r1" and transactionID null give
        // {"v":10,"respID":"<uuid>","inResponseTo":"r1","payload":{"name":"error","result":{"errorCode":1000,"errorMessage":"..."}}};
        // each optional field ends in a comma because payload is always appended after it.
        if (!(requestId == null || requestId.isEmpty())) {
            sb.append("\"inResponseTo\":\"" + requestId + "\",");
        }
        if (!(transactionID == null || transactionID.isEmpty())) {
            sb.append("\"transactionID\":\"" + transactionID + "\",");
        }
        sb.append("\"payload\":" + payload + "}");

        return sb.toString();
    }


    /**
     * A null command, a command in which XMLUtil.parseRedirectUrl finds no redirect URL, or any
     * exception while building the result all end in activity.handleError(Status.FAILURE).
     */
    public static void finishSL2Signature(BaseAppCompatActivity activity, String command) {
        if (command == null) {
            LOGGER.error("command in null");
            activity.handleError(Status.FAILURE);
            return;
        }

        String redirectUrl = XMLUtil.parseRedirectUrl(command);

        if (redirectUrl == null) {
            LOGGER.error("redirectUrl in null");
            activity.handleError(Status.FAILURE);
            return;
        }
        try {
            Uri uri = Uri.parse(redirectUrl);
                int innerResult = ResultCode.OK;
                // Skipped is tested before aborted, so if SessionTimer reports both the caller
                // gets IDSCREEN_SKIPPED; with neither set the code stays OK.
                if (SessionTimer.Instance().getIdScreenSkipped()) {
                    innerResult = ResultCode.IDSCREEN_SKIPPED;
                } else if (SessionTimer.Instance().getIdScreenAborted()) {
                    innerResult = ResultCode.IDSCREEN_ABORTED;
                }

                LOGGER.debug("finishSignature, received URL " + redirectUrl);

                // A non-null packageName means another app started this activity for a result, so
                // the redirect URI goes back in the result intent with the inner result code, and
                // the activity closes.
                if (activity.packageName != null) {
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.putExtra("innerResultCode", innerResult);
                    intent.putExtra("innerResultHandled", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();

                } else { // this is the case when the own Activity has internally launched...
                    // Otherwise the URI is opened with ACTION_VIEW carrying the same extras;
                    // CLEAR_TOP closes any activities stacked above an existing instance of the
                    // target in the task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra("innerResultCode", innerResult);
                    intent.putExtra("innerResultHandled", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    activity.startActivity(intent);
                    activity.finish();
                }
        } catch (Exception ex) {
            LOGGER.error("exception in finishSignature", ex);
            activity.handleError(Status.FAILURE);
        }
    }

    /**
     * tanData must be non-null because its type is read for the log line before any check. In EID
     * registration mode every type except EID registration leads to the status fragment; otherwise
     * the type picks the fragment, and a type with no branch ends in ResultCode.GENERAL_ERROR.
     */
    public static void handleSL1Tan(BaseAppCompatActivity activity, String sessionId, TANData tanData) {

        LOGGER.debug("handle TAN with type "+tanData.getAuthCodeType() + " eidREgMode="+activity.eidRegMode);

        if (activity.eidRegMode && tanData.getAuthCodeType() != TANData.AUTH_CODE_TYPE_EID_Registrierung) {
            FragmentUtil.replaceFragment(activity, EIDGetStatusFragment.class);
        } else {
            if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_QR) {
                // When ThemeUtil.isOegv is true, QR and TAN challenges are refused with
                // GENERAL_ERROR, while fingerprint and EID registration types still proceed.
                if (ThemeUtil.isOegv(activity.getApplicationContext())) {
                    activity.handleError(ResultCode.GENERAL_ERROR);
                } else {
                    SignQRFragment f = new SignQRFragment();
                    f.init(sessionId, tanData);
                    FragmentUtil.replaceFragment(activity, f);
                }
            } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_TAN) {
                if (ThemeUtil.isOegv(activity.getApplicationContext())) {
                    activity.handleError(ResultCode.GENERAL_ERROR);
                } else {
                    SignTanFragment f = new SignTanFragment();
                    f.init(sessionId, tanData);
                    FragmentUtil.replaceFragment(activity, f);
                }
            } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT) {
                SignFingerprintFragment f = new SignFingerprintFragment();
                f.init(sessionId, tanData);
                FragmentUtil.replaceFragment(activity, f);
            } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_EID_Registrierung) {

                EIDRegTanFragment f = new EIDRegTanFragment();
                f.init(sessionId, tanData);
                // Set after init to flag that this registration TAN screen was opened from the SL1
                // TAN handling.
                f.fromSL1 = true;
                FragmentUtil.replaceFragment(activity, f);

            } else {
                activity.handleError(ResultCode.GENERAL_ERROR);
            }
        }
    }

    /**
     * When ThemeUtil.isOegv is true the fingerprint fragment is shown whatever the type; otherwise
     * fingerprint types get it and every other type, unknown ones included, gets the QR code
     * fragment. Here sessionId and tanData are assigned to public fields instead of passed to
     * init.
     */
    public static void handleEidTan(BaseAppCompatActivity activity, String sessionId, TANData tanData) {
        LOGGER.debug("handle EID-TAN with type "+tanData.getAuthCodeType());
        if(ThemeUtil.isOegv(activity.getApplicationContext())) {
            EIDRegFingerprintFragment f = new EIDRegFingerprintFragment();
            f.tanData = tanData;
            f.sessionId = sessionId;
            FragmentUtil.replaceFragment(activity, f);

        } else if (tanData.getAuthCodeType() == TANData.AUTH_CODE_TYPE_FINGERPRINT) {
            EIDRegFingerprintFragment f = new EIDRegFingerprintFragment();
            f.tanData = tanData;
            f.sessionId = sessionId;
            FragmentUtil.replaceFragment(activity, f);
        } else {
            EIDRegQRCodeFragment f = new EIDRegQRCodeFragment();
            f.tanData = tanData;
            f.sessionId = sessionId;
            FragmentUtil.replaceFragment(activity, f);
        }
    }
}
