/*
 * Runs the client side of the SL2 exchanges with the signature server. Each encrypted call reads
 * the stored app token and AES key and asks SL2MessageUtil for the POST body. It posts that body
 * to the usage URL, classifies the reply as bad signature, network error or OK, decrypts the
 * payload with the same key and stores the replacement key the server sends back. A successful
 * call therefore changes the key the next call will use, so calls must run one after another and
 * not concurrently. The poll overloads instead read a plain GET reply and only look at its error,
 * finished and wait flags.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2CommandResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2PollingResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2Response;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SL2Communicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SL2Communicator.class);

    /**
     * Sends the SL2 command to be verified. On success it returns a response carrying the session
     * id that the later first-factor, second-factor and next-command calls take as sid.
     */
    public SL2Response submitToken(
            final String server,
            final String apiKey,
            final Context context,
            final String sl2command,
            final String slIPCReturnUrl,
            final String packageName,
            final String packagePubKey) {
        SL2Response result = null;
        // Returned only when no AES key is stored, in which case nothing is sent and the code is
        // -1 with FAILURE.
        SL2Response toReturn = new SL2Response(false, -1, Status.FAILURE);
        String sid = null;
        String errorMessage = null;
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("sl2verifycommand with appToken=" + appToken);
        Status status = Status.FAILURE;
        // Stays -1 unless a base response was actually parsed, so callers can tell a transport
        // failure from a server-reported code.
        Integer serverResponseCode = -1;

        if (aesKey == null) {
            LOGGER.error("sl2verifycommand AES key is null");
            return toReturn;
        }

        // Built with the current key; the server reply is decrypted with this same aesKey before
        // the new one replaces it.
        String postData = SL2MessageUtil.generateSl2VerifyCommand(apiKey, context, appToken, aesKey, sl2command, slIPCReturnUrl, packageName, packagePubKey);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        // A reply with an invalid signature, or one that is neither a network error nor OK, leaves
        // status at FAILURE.
        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
            serverResponseCode = esr.getCode();

            // The message check comes first here, so an error with a message wins even if the
            // failure flags are also set.
            if (esr.isErrorWithMsg()) {
                errorMessage = XMLUtil.parseErrorMessage(response.getResponse());
            } else if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                // The decrypted plaintext carries both the next AES key and the session id; the
                // key is persisted by saveNewAesKey below.
                String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                String newAes = XMLUtil.parseAesKey(inData);
                sid = XMLUtil.parseSessionId(inData);

                // save new AES material
                status = ComUtil.saveNewAesKey(context, newAes);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        // Precedence is server error message, then OK, then any other status. OK is reached only
        // when the new key was saved, so a decrypted reply whose key could not be stored still
        // yields a failure response.
        if (errorMessage != null) {
            result = new SL2Response(errorMessage, serverResponseCode);
        } else if (status == Status.OK) {
            result = new SL2Response(true, serverResponseCode);
            result.setSessionId(sid);
        } else {
            result = new SL2Response(false, serverResponseCode, status);
        }

        return result;
    }


    /**
     * Submits phone number and signature password for the session sid and, on success, returns the
     * polling id to watch with poll.
     */
    public SL2IdResponse submitUserPass(
            final String server,
            final String apiKey,
            final Context context,
            final String mobilePhoneNumber,
            final String password,
            final String sid) {
        SL2IdResponse result = null;
        SL2IdResponse toReturn = new SL2IdResponse(false);
        String pid = null;
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("sl2verifycommand with appToken=" + appToken);
        Status status = Status.FAILURE;

        if (aesKey == null) {
            LOGGER.error("sl2verifycommand AES key is null");
            return toReturn;
        }

        String postData = SL2MessageUtil.generateSl2FirstFactor(apiKey, context, appToken, aesKey, mobilePhoneNumber, password, sid);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

            // Unlike submitToken, an error message is looked for only when failure or empty is
            // flagged, and it returns the prebuilt failure response carrying that message.
            if (esr.hasFailure() || esr.isEmpty()) {
                if (esr.isErrorWithMsg()) {
                    String errorMessage = XMLUtil.parseErrorMessage(response.getResponse());
                    toReturn.setErrorMessage(errorMessage);
                    return toReturn;
                }
                status = Status.FAILURE;
            } else {
                String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                String newAes = XMLUtil.parseAesKey(inData);
                pid = XMLUtil.parsePollingId(inData);

                // save new AES material
                status = ComUtil.saveNewAesKey(context, newAes);
                LOGGER.debug("enableQrCode parsed data successful");
            }
        }

        // The polling id is attached only when the key rotation succeeded; otherwise the status
        // explains the failure.
        if (status == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(pid);
        } else {
            result = new SL2IdResponse(false, status);
        }

        return result;
    }

    /**
     * Submits the authentication signature and TAN for session sid; on success the returned
     * polling id is watched through poll, just as after submitUserPass.
     */
    public SL2IdResponse submitSignature(
            final String server,
            final String apiKey,
            final Context context,
            final String sigB64,
            final String tan,
            final String sid) {

        SL2IdResponse result = null;
        SL2IdResponse toReturn = new SL2IdResponse(false);
        String pid = null;
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("submitSignature with appToken=" + appToken);
        Status status = Status.FAILURE;

        if (aesKey == null) {
            LOGGER.error("submitSignature AES key is null");
            return toReturn;
        }

        String postData = SL2MessageUtil.generateSl2sl2secondfactor(apiKey, context, appToken, aesKey, sid, sigB64, tan);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

            // No server message is extracted here; any failure or empty reply becomes plain
            // FAILURE.
            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                String newAes = XMLUtil.parseAesKey(inData);
                pid = XMLUtil.parsePollingId(inData);

                // save new AES material
                status = ComUtil.saveNewAesKey(context, newAes);
                LOGGER.debug("submitSignature parsed data successful");
            }
        }

        if (status == Status.OK) {
            result = new SL2IdResponse(true);
            result.setPollingId(pid);
        } else {
            result = new SL2IdResponse(false, status);
        }

        return result;
    }

    /**
     * Asks the polling URL for the state of pollingId. No AES key is involved and nothing in
     * preferences changes.
     */
    public SL2PollingResponse poll(Context context, String server, String pollingId) {
        SL2PollingResponse toReturn = null;

        String response = LanroTiaClient.getInstance().getData(context, SignatureServerConfig.getPollingURL(server, pollingId));

        // A missing body is treated the same as an error reply: the response is marked
        // unsuccessful and its finished and wait flags are not set.
        if (response == null) {
            toReturn = new SL2PollingResponse(false);
        } else {
            // The flags are read independently, so a reply may be both finished and waiting. For
            // example, error false, finished true and wait false gives a successful response with
            // finished set and waiting cleared.
            boolean isError = XMLUtil.parseResultBool("error", response);

            if (isError) {
                toReturn = new SL2PollingResponse(false);
            } else {
                toReturn = new SL2PollingResponse(true);
                boolean isFinished = XMLUtil.parseResultBool("finished", response);
                if (isFinished) {
                    toReturn.setFinished(true);
                } else {
                    toReturn.setFinished(false);
                }
                boolean isWaiting = XMLUtil.parseResultBool("wait", response);
                if (isWaiting) {
                    toReturn.setWaiting(true);
                } else {
                    toReturn.setWaiting(false);
                }
            }
        }

        return toReturn;
    }

    /**
     * Reads the reply over a connection the caller has already prepared and interprets the error,
     * finished and wait flags exactly as the URL-based overload does.
     */
    public SL2PollingResponse poll(Context context, HttpsURLConnection connection) {
        SL2PollingResponse toReturn = null;

        String response = LanroTiaClient.getInstance().getData(context, connection);

        boolean isError = XMLUtil.parseResultBool("error", response);

        if (isError) {
            toReturn = new SL2PollingResponse(false);
        } else {
            toReturn = new SL2PollingResponse(true);
            boolean isFinished = XMLUtil.parseResultBool("finished", response);
            if (isFinished) {
                toReturn.setFinished(true);
            } else {
                toReturn.setFinished(false);
            }
            boolean isWaiting = XMLUtil.parseResultBool("wait", response);
            if (isWaiting) {
                toReturn.setWaiting(true);
            } else {
                toReturn.setWaiting(false);
            }
        }
        return toReturn;
    }

    /**
     * Fetches the next action for session sid, sent with type code 22.
     */
    public SL2CommandResponse getNextCommand(String server, String apiKey, Context context, String sid) {
        SL2CommandResponse result = null;
        SL2CommandResponse toReturn = new SL2CommandResponse(false);
        String inData = null;
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("getNextCommand with appToken=" + appToken);
        Status status = Status.FAILURE;

        if (aesKey == null) {
            LOGGER.error("getNextCommand AES key is null");
            return toReturn;
        }

        String postData = SL2MessageUtil.generateSl2GetNextCommand(apiKey, context, appToken, aesKey, sid);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
        } else if (response.hasNetworkError()) {
            status = Status.NETWORK_ERROR;
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

            if (esr.hasFailure() || esr.isEmpty()) {
                status = Status.FAILURE;
            } else {
                // The whole decrypted plaintext becomes the command, not just one element of it,
                // so it still contains the AES key element parsed on the next line.
                inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                String newAes = XMLUtil.parseAesKey(inData);

                // save new AES material
                status = ComUtil.saveNewAesKey(context, newAes);
                LOGGER.debug("getNextCommand parsed data successful");
            }
        }

        // On failure the prebuilt response is reused with its status overwritten, e.g.
        // NETWORK_ERROR when the post could not reach the server.
        if (status == Status.OK) {
            result = new SL2CommandResponse(true);
            result.setCommand(inData);
        } else {
            result = toReturn;
            result.setStatus(status);
        }

        return result;
    }

    /**
     * Fetches signer data with the empty type 8 command. It fills a single response object and
     * starts it at FAILURE, so every early return reports failure.
     */
    public SL2SignerInfoResponse getSignerInfo(String server, String apiKey, Context context) {
        SL2SignerInfoResponse sideLoadResponse = new SL2SignerInfoResponse();
        String appToken = PreferenceData.getAppToken(context);
        String aesKey = PreferenceData.getAeskeySave(context);

        LOGGER.debug("getSignerInfo with appToken=" + appToken);
        sideLoadResponse.setStatus(Status.FAILURE);

        if (aesKey == null) {
            LOGGER.error("getSignerInfo AES key is null");
            return sideLoadResponse;
        }

        String postData = SL2MessageUtil.generateSl2SignerInfo(apiKey, context, appToken, aesKey);

        ServerResponse response = LanroTiaClient.getInstance().postData(context, server, SignatureServerConfig.getUsageURL(server), postData);

        // The earlier methods use the response without this null test.
        if (null == response) {
            LOGGER.error("response is null");
            sideLoadResponse.setStatus(Status.FAILURE);
            return sideLoadResponse;
        }

        if (response.hasInvalidSignature()) {
            LOGGER.error("Invalid signature");
            sideLoadResponse.setStatus(Status.FAILURE);
        } else if (response.hasNetworkError()) {
            sideLoadResponse.setStatus(Status.NETWORK_ERROR);
        } else if (response.isOk()) {
            EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

            // updateErrorResponse returns the same object it was given, so the cast back to
            // SL2SignerInfoResponse always holds.
            if (esr.hasFailure() || esr.isEmpty()) {
                sideLoadResponse = (SL2SignerInfoResponse) updateErrorResponse(sideLoadResponse, esr, response.getResponse());
            } else {
                String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
                String newAes = XMLUtil.parseAesKey(inData);

                // save new AES material
                ComUtil.saveNewAesKey(context, newAes);
                // The error code is reset to 0 on success so no code from a previous failure
                // remains visible.
                sideLoadResponse.setSignatorData(XMLUtil.parseSignatorData(inData));
                sideLoadResponse.setStatus(Status.OK);
                sideLoadResponse.setErrorCode(0);
                LOGGER.debug("getSignerInfo parsed data successful");
            }
        }
        return sideLoadResponse;
    }

    /**
     * Turns a failed base response into a status on the given object: ERROR_WITH_USER_MESSAGE plus
     * the parsed text when the server supplied a message, FAILURE otherwise. In both cases it
     * copies the server's code. It mutates and returns the argument.
     */
    private SL2Response updateErrorResponse(SL2Response response, EncryptedServerResponse esr, String serverResponse) {
        if (esr.isErrorWithMsg()) {
            response.setStatus(Status.ERROR_WITH_USER_MESSAGE);
            response.setErrorMessage(XMLUtil.parseErrorMessage(serverResponse));
        } else {
            response.setStatus(Status.FAILURE);
        }
        response.setErrorCode(esr.getCode());
        return response;
    }


}
