package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.QRStatus;
import at.lanrotia.mobsig.library.constants.SignatureServerConfig;
import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.BasicResponse;
import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.KeyResponse;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetFinishedResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetPostFinishSigResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSendPostTanResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetSetPwdResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStartResponse;
import at.lanrotia.mobsig.library.dataClasses.PwdResetStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.QuerySigningMethodResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.RegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.SL2IdResponse;
import at.lanrotia.mobsig.library.dataClasses.ServerResponse;
import at.lanrotia.mobsig.library.dataClasses.Step1Data;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ComUtil.class);

	private static int STEP_15_EID_VORREG = 15;

	private static int STEP_14_EID_REG = 14;

	private ComUtil() {

	}

	/**
	 * Sends the message keys to the server
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param signingKey
	 * @param encryptionKey
	 * @return boolean
	 */
	public static boolean setMessageKeys(String server, String apiKey, Context context, String signingKey,
													  String encryptionKey) {
		boolean toReturn = false;
		String appToken = PreferenceData.getAppToken(context);
		String aeskey = PreferenceData.getAeskeySave(context);

		LOGGER.debug("addMessageKeys with appToken=" + appToken);
		String postData = MessageUtil.generateSetMessageKeys(apiKey, context, appToken, aeskey, signingKey, encryptionKey);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				toReturn = false;
				LOGGER.error("esr.hasFailure() || esr.isEmpty()");
			} else {
				String inData = AESUtil.decryptAES(esr.getEncData(), aeskey, esr.getIvB64());
				String newAES = XMLUtil.parseAesKey(inData);
				PreferenceData.setAeskeySave(context, newAES, true);
				toReturn = true;
				LOGGER.debug("setMessageKeys parsed data successful");
			}
		} else if (response.hasInvalidSignature()) {
			toReturn = false;
			LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
		} else if (response.hasNetworkError()) {
			toReturn = false;
			LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
		}
		return toReturn;
	}

	/**
	 * Updates the push id
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param appToken
	 * @param aeskey
	 * @param pushID
	 */
	public static boolean updatePushID(String server, String apiKey, Context context, String appToken, String aeskey,
									   String pushID) {
		boolean toReturn = false;
		LOGGER.debug("updatePushID with appToken=" + appToken);
		String postData = MessageUtil.generateUpdatePush(apiKey, context, appToken, aeskey, pushID);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());
			if (esr.hasFailure() || esr.isEmpty()) {
				toReturn = false;
				LOGGER.error("esr.hasFailure() || esr.isEmpty()");
			} else {
				String inData = AESUtil.decryptAES(esr.getEncData(), aeskey, esr.getIvB64());
				String newAES = XMLUtil.parseAesKey(inData);
				PreferenceData.setAeskeySave(context, newAES, true);
				toReturn = true;
				LOGGER.debug("updatePushID parsed data successful");
			}
		} else if (response.hasInvalidSignature()) {
			toReturn = false;
			LOGGER.error("ServerResponseStatus.INVALID_SIGNATURE");
		} else if (response.hasNetworkError()) {
			LOGGER.error("ServerResponseStatus.NETWORK_ERROR");
		}
		return toReturn;
	}


	/**
	 * Sets the signing method
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param authCodeType Signing type
	 * @return Status status of the operation
	 */
	public static Status changeSigningMethod(String server, String apiKey, Context context, int authCodeType) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("changeSigningMethod with appToken=" + appToken);

		Status toReturn = Status.FAILURE;

		if (aesKey == null) {
			return toReturn;
		}

		String postData = MessageUtil.generateChangeSigningMethod(apiKey, context, appToken, aesKey, authCodeType);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (response.hasNetworkError()) {
			toReturn = Status.NETWORK_ERROR;
		} else if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

			if (esr.hasFailure()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}
			if (esr.isEmpty()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}

			String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
			String newAES = XMLUtil.parseAesKey(inData);

			toReturn = saveNewAesKey(context, newAES);

			LOGGER.debug("changeSigningMethod parsed data successful");
		}

		return toReturn;
	}

	/**
	 * Queries the signing method, parsed from the useAuthCode tag
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @return QuerySigningMethodResponse the response
	 */
	public static QuerySigningMethodResponse querySigningMethod(String server, String apiKey, Context context) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("querySigningMethod with appToken=" + appToken);

		QuerySigningMethodResponse toReturn = new QuerySigningMethodResponse();

		if (aesKey == null) {
			return toReturn;
		}

		String postData = MessageUtil.generateQuerySigningMethod(apiKey, context, appToken, aesKey);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (response.hasNetworkError()) {
			toReturn.status = Status.NETWORK_ERROR;
		} else if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

			if (esr.hasFailure()) {
				toReturn.status = Status.FAILURE;
				return toReturn;
			}
			if (esr.isEmpty()) {
				toReturn.status = Status.FAILURE;
				return toReturn;
			}

			String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
			String newAES = XMLUtil.parseAesKey(inData);

			toReturn.status = saveNewAesKey(context, newAES);

			toReturn.authCode = XMLUtil.parseUseAuthCode(inData);

			LOGGER.debug("querySigningMethod parsed data successful");
		}

		return toReturn;
	}

	/**
	 * Sending QR code to the server
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param tan
	 * @param qr session token
	 * @param sessionid
	 * @return {@link QRStatus} status of the operation
	 */
	public static QRStatus sendQrCode(String server, String apiKey, Context context, String tan, String qr, String sessionid) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("sendQrCode with appToken=" + appToken);

		QRStatus r = QRStatus.FAILURE;

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
			return r;
		}

		String url = SignatureServerConfig.getUsageURL(server, sessionid);

		String postData = MessageUtil.generateQrData(apiKey, context, appToken, aesKey, tan, qr);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (response.hasNetworkError()) {
			r = QRStatus.NETWORK_ERROR;
		} else if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

			if (esr.isCode(100)) {
				// wrong qr code
				r = QRStatus.WRONG_QR_CODE;
			} else if (esr.isEmpty()) {
				r = QRStatus.FAILURE;
			} else if (esr.getEncData() == null) {
				// invalid format
				r = QRStatus.FAILURE;

			} else {
				String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
				String newAES = XMLUtil.parseQrDataResponse(inData);
				if (newAES != null && saveNewAesKey(context, newAES) == Status.OK) {
					r = QRStatus.OK;
					LOGGER.debug("sendQrCode parsed data successful");
				} else {
					LOGGER.error("Error parsing AES key");
					r = QRStatus.FAILURE;
				}
			}
		}
		return r;
	}

	/**
	 * Sends the signature data to the server
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param tan
	 * @param signature the signature
	 * @param sessionid
	 * @return Status status of the operation
	 */
	public static Status submitSignature(String server, String apiKey, Context context, String tan, String signature,
			String sessionid) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("submitSignature with appToken=" + appToken);

		Status toReturn = Status.FAILURE;

		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server, sessionid);

			String postData = MessageUtil.generateSignatureMessage(apiKey, context, appToken, aesKey, tan, signature);

			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, postData);

			if (response.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (response.hasNetworkError()) {
				toReturn = Status.NETWORK_ERROR;
			} else if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

				if (esr.hasFailure()) {
					toReturn = Status.FAILURE;
					return toReturn;
				}
				if (esr.isEmpty()) {
					toReturn = Status.FAILURE;
					return toReturn;
				}

				String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
				String newAES = XMLUtil.parseAesKey(inData);

				toReturn = saveNewAesKey(context, newAES);

				LOGGER.debug("enableQrCode parsed data successful");
			}
		}
		return toReturn;
	}

	/**
	 * Sends the data to the server to list all app tokens
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @return {@link AppInfoResponse} the response
	 */
	public static AppInfoResponse listAppToken(String server, String apiKey, Context context) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("listAppToken with appToken=" + appToken);

		AppInfoResponse toReturn = new AppInfoResponse();
		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server);

			String postData = MessageUtil.generateListTokenMessage(apiKey, context, appToken, aesKey);

			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, postData);

			if (response.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (response.hasNetworkError()) {
				toReturn.status = Status.NETWORK_ERROR;
			} else if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

				if (esr.hasFailure()) {
					toReturn.status = Status.FAILURE;
					return toReturn;
				}
				if (esr.isEmpty()) {
					toReturn.status = Status.FAILURE;
					return toReturn;
				}

				String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
				String newAES = XMLUtil.parseAesKey(inData);

				Status s = saveNewAesKey(context, newAES);
				if (s == Status.OK) {
					toReturn = XMLUtil.parseAppInfoResponse(inData);
					LOGGER.debug("AppInfoResponse parsed successfully");
				} else {
					LOGGER.error("AppInfoResponse failed to set AES Key");
				}
			}
		}
		return toReturn;
	}

	/**
	 * Deletes the specific app token from the server
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param appToken the app token to delete
	 * @return {@link Status} the status
	 */
	public static Status deleteAppToken(String server, String apiKey, Context context, String appToken) {
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("deleteAppToken with appToken=" + appToken);


		Status toReturn = Status.FAILURE;
		if (aesKey == null) {
			LOGGER.error("Failed to load AES Key");
		} else {
			String url = SignatureServerConfig.getUsageURL(server);

			String postData = MessageUtil.generateDeleteTokenMessage(apiKey, context, appToken, aesKey);

			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, postData);

			if (response.hasInvalidSignature()) {
				LOGGER.error("Invalid signature");
			} else if (response.hasNetworkError()) {
				toReturn = Status.NETWORK_ERROR;
			} else if (response.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

				if (esr.hasFailure()) {
					toReturn = Status.FAILURE;
					return toReturn;
				}
				if (esr.isEmpty()) {
					toReturn = Status.FAILURE;
					return toReturn;
				}

				String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
				String newAES = XMLUtil.parseAesKey(inData);

				toReturn = saveNewAesKey(context, newAES);

				LOGGER.debug("enableQrCode parsed data successful");
			}
		}
		return toReturn;
	}

	/**
	 * Gets the tan from server to get the signature code
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @return {@link TANResponse} object with all required fields set
	 */
	public static TANResponse getTan(String server, String apiKey, Context context) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		return getTan(server, apiKey, context, appToken, aesKey);
	}

	public static TANResponse getTan(String server, String apiKey, Context context, String appToken, String aesKey) {
		LOGGER.debug("getTan with appToken=" + appToken);
		String pushID = PreferenceData.getPushId(context);

		TANResponse r = new TANResponse();
		if (appToken == null || appToken.isEmpty()) {
			r.setStatusFromServerCode(101);
			return r;
		}
		String postData = MessageUtil.generateGetTanData(apiKey, context, appToken, aesKey, pushID);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Signature invalid");
			r.setStatus(TANResponseStatus.FATAL);
		} else if (response.hasNetworkError()) {
			LOGGER.error("No response received, return network error");
			r.setStatus(TANResponseStatus.NETWORK_ERROR);
		} else if (response.isOk()) {
			r = parseTanResponse(context, aesKey, response.getResponse());
		} else {
			r.setStatus(TANResponseStatus.FATAL);
		}
		return r;
	}

	private static TANResponse parseTanResponse(Context context, String aeskey, String response) {
		TANResponse r = new TANResponse();
		EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response);
		if (esr.isSuccess()) {
			String inData = AESUtil.decryptAES(esr.getEncData(), aeskey, esr.getIvB64());
			r = XMLUtil.parseTanDataResponse(inData);
			LOGGER.debug("getTan parsed data successful");

			if (XMLUtil.hasNeedKeyFlag(inData)) {
				LOGGER.warn("Server set NeedKey flag for signature");
				PreferenceData.setHasMessageSigningKeySendToServer(context, false);
			}
		} else if (esr.isErrorWithMsg()) {
			LOGGER.error("code should be '0' instead it is " + esr.getCode());
			r.setStatus(TANResponseStatus.USER_MESSAGE);
			r.errorMessage = XMLUtil.parseErrorMessage(response);
		} else {
			LOGGER.error("code should be '0' instead it is " + esr.getCode());
			r.setStatusFromServerCode(esr.getCode());
			if (r.isTockenLocked()) {
				r.pinError = XMLUtil.parsePinError(response);
			}
		}
		return r;
	}

	/**
	 * Checks if an eid is already registered
	 *
	 * @param context      the android context
	 * @param apiKey       the api key
	 * @param appToken     identifies this app token
	 * @param aesKey       the current AES key used for communication
	 * @param qrCodeData   the qr code data token
	 * @param server       the server
	 * @return {@link EidStatusResponse} object representing the response of the server
	 */
	public static EidStatusResponse GetIdStatus(Context context, String apiKey, String appToken, String aesKey,
												String qrCodeData, String server) {
		EidStatusResponse r = new EidStatusResponse(Status.FAILURE);
		try {
			String postData = MessageUtil.generateGetEidInfoCommand(apiKey, context, appToken, aesKey, qrCodeData);
			if (qrCodeData != null && !qrCodeData.isEmpty()) {
				postData += "&CommandType=eidreqstatusqr";
			} else {
				postData += "&CommandType=eidreqstatus";
			}
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.status = Status.ERROR_WITH_USER_MESSAGE;
				} else if (esr.hasFailure() || esr.isEmpty()) {
					r.status = Status.FAILURE;
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					r = XMLUtil.parseEidStatusResponse(inData);
					LOGGER.debug("GetIdStatus parsed data successful");
				}

			} else if (serverResponse.hasNetworkError()) {
				r.status = Status.NETWORK_ERROR;
			} else if (serverResponse.hasInvalidSignature()) {
				r.status = Status.FAILURE;
			}
		} catch (Exception e) {
			return null;
		}

		return r;
	}

	/**
	 * Migrate and upgrade the eid
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param upgrade bool if it should upgrade
	 * @param docNumber the document number
	 * @param tagX bool if it should use TagX
	 * @return {@link SL2IdResponse} result of the server
	 */
	public static SL2IdResponse EidFullMigration(Context context, String apiKey, String appToken, String aesKey,
												 String server, String sid, boolean upgrade, String docNumber, boolean tagX) {
		SL2IdResponse r = new SL2IdResponse(false);
		try {
			String PostData = MessageUtil.generatEidFullMigration(apiKey, context, appToken, aesKey, sid,
					upgrade, docNumber, tagX);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					r.setErrorCode(esr.getCode());
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new SL2IdResponse(true);
						r.setStatus( Status.OK);
						r.setPollingId(XMLUtil.parsePollingId(inData));

						LOGGER.debug("EidFullMigration parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			return null;
		}

		return r;
	}

	/**
	 * Confirmation of an eid
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param approved bool if the confirmation should be approved or rejected
	 * @param checkboxValues bool values for the special consent
	 * @return {@link SL2IdResponse} result of the server
	 */
	public static SL2IdResponse EidConfirmation(Context context, String apiKey, String appToken, String aesKey,
												String server, String sid, boolean approved, List<Boolean> checkboxValues) {
		SL2IdResponse r = new SL2IdResponse(false);
		try {
			String PostData = MessageUtil.generatEidUpdateResponse(apiKey, context, appToken, aesKey, sid, approved, checkboxValues);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new SL2IdResponse(true);
						r.setStatus( Status.OK);
						r.setPollingId(XMLUtil.parsePollingId(inData));

						LOGGER.debug("EidConfirmation parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * Confirmation of an eid (TagX)
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param useTagX bool if it should use tagX
	 * @return {@link SL2IdResponse} result of the server
	 */
	public static SL2IdResponse EidConfirmationNew(Context context, String apiKey, String appToken, String aesKey,
												String server, String sid, boolean useTagX) {
		SL2IdResponse r = new SL2IdResponse(false);
		try {
			String PostData = MessageUtil.generatEidUpdateResponseNew(apiKey, context, appToken, aesKey, sid, useTagX);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new SL2IdResponse(true);
						r.setStatus( Status.OK);
						r.setPollingId(XMLUtil.parsePollingId(inData));

						LOGGER.debug("EidConfirmationNew parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * Enter otp via password reset
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param otp the otp to send to the server
	 * @return {@link PwdResetEnterOtpResponse} result of the server
	 */
	public static PwdResetEnterOtpResponse PwdResetEnterOtp(Context context, String apiKey, String appToken, String aesKey,
												String server, String sid, String otp) {
		PwdResetEnterOtpResponse r = new PwdResetEnterOtpResponse(false);
		try {
			String PostData = MessageUtil.generatPwdResetEnterOtp(apiKey, context, appToken, aesKey, sid, otp);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetEnterOtpResponse(true, Status.OK);

						LOGGER.debug("PwdResetEnterOtp parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * To check if password reset is finished.
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @return {@link PwdResetFinishedResponse} result of the server
	 */
	public static PwdResetFinishedResponse PwdResetFinished(Context context, String apiKey, String appToken, String aesKey,
															String server, String sid) {
		PwdResetFinishedResponse r = new PwdResetFinishedResponse(false);
		try {
			String PostData = MessageUtil.generatPwdResetFinished(apiKey, context, appToken, aesKey, sid);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetFinishedResponse(true, Status.OK);
						Document d = XMLUtil.getDocument(inData);
						r.setPwdResetStatus(XMLUtil.getFirstElement(d, "status"));
						r.setStateIssue(XMLUtil.getFirstElement(d, "stateIssue"));

						LOGGER.debug("PwdResetFinishedResponse parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * To change password via password reset
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param newPwd the new password
	 * @param confirmCodeDT the confirmation code
	 * @return {@link PwdResetSetPwdResponse} result of the server
	 */
	public static PwdResetSetPwdResponse PwdResetChangePwd(Context context, String apiKey, String appToken, String aesKey,
															String server, String sid, String newPwd, String confirmCodeDT) {
		PwdResetSetPwdResponse r = new PwdResetSetPwdResponse(false);
		try {
			String PostData = MessageUtil.generatPwdResetChangePwd(apiKey, context, appToken, aesKey, sid, newPwd, confirmCodeDT);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetSetPwdResponse(true, Status.OK);
						r.setPollingId(XMLUtil.getFirstElement(XMLUtil.getDocument(inData), "pollingId"));
						LOGGER.debug("PwdResetChangePwd parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * get the status of pwd reset
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param bindingCert the binding cert value sent to the server
	 * @return {@link PwdResetStatusResponse} result of the server
	 */
	public static PwdResetStatusResponse PwdResetGetStatus(Context context, String apiKey, String appToken, String aesKey,
															String server, int bindingCert) {
		PwdResetStatusResponse r = new PwdResetStatusResponse(false);
		try {
			String PostData = MessageUtil.generatPwdGetStatus(apiKey, context, appToken, aesKey, bindingCert);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				r.setErrorCode(esr.getCode());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetStatusResponse(true, Status.OK);
						Document d = XMLUtil.getDocument(inData);
						r.setPwdResetStatus(XMLUtil.getFirstElement(d, "status"));
						r.setLockedUntil(XMLUtil.getFirstElement(d, "lockedUntil"));
						r.setSession(XMLUtil.getFirstElement(d, "session"));
						r.setElectronicDelivery(XMLUtil.getFirstElement(d, "electronicDelivery"));
						r.setResetCodeDT(XMLUtil.getFirstElement(d, "resetCodeDT"));
						r.setFirstFactorId(XMLUtil.getFirstElement(d, "firstFactorId"));
						LOGGER.debug("PwdResetGetStatus parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * Start the pwd reset procedure
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @return {@link PwdResetStartResponse} result of the server
	 */
	public static PwdResetStartResponse PwdResetStart(Context context, String apiKey, String appToken, String aesKey,
														String server, String sid) {
		PwdResetStartResponse r = new PwdResetStartResponse(false);
		try {
			String PostData = MessageUtil.generatPwdResetStart(apiKey, context, appToken, aesKey, sid);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetStartResponse(true, Status.OK);

						LOGGER.debug("PwdResetStart parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * Requests sending a new post tan
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @param electronicDelivery bool if electronic delivery
	 * @return {@link PwdResetSendPostTanResponse} result of the server with the tracking link
	 */
	public static PwdResetSendPostTanResponse PwdResetSendPostTan(Context context, String apiKey, String appToken, String aesKey,
														String server, String sid, boolean electronicDelivery) {
		PwdResetSendPostTanResponse r = new PwdResetSendPostTanResponse(false);
		try {
			String PostData = MessageUtil.generatwdResetSendPostTanResponse(apiKey, context, appToken, aesKey, sid, electronicDelivery);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetSendPostTanResponse(true, Status.OK);
						r.setTrackingLink(XMLUtil.getFirstElement(XMLUtil.getDocument(inData), "trackingLink"));
						LOGGER.debug("PwdResetSendPostTan parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}

	/**
	 * Post finish sig
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param sid the polling id
	 * @return {@link PwdResetPostFinishSigResponse} result of the server
	 */
	public static PwdResetPostFinishSigResponse PwdResetPostFinishSig(Context context, String apiKey, String appToken, String aesKey,
																		String server, String sid) {
		PwdResetPostFinishSigResponse r = new PwdResetPostFinishSigResponse(false);
		try {
			String PostData = MessageUtil.generatPwdResetPostFinishSig(apiKey, context, appToken, aesKey, sid);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r = new PwdResetPostFinishSigResponse(true, Status.OK);

						LOGGER.debug("PwdResetPostFinishSig parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}


	/**
	 * Gets the tan from server to get the signature code for an eid
	 *
	 * @param context the android context
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 * @param server the server
	 * @param techId the technical attribute id
	 * @param preReg bool if preregistration
	 * @return {@link TANResponse} the result of the request
	 */
	public static TANResponse getEidTan(Context context, String apiKey, String appToken, String aesKey,
											   String server, String techId, boolean preReg) {
		TANResponse r = new TANResponse();
		try {
			String postData = MessageUtil.generateGetEidTanCommand(apiKey, context, appToken, aesKey, techId, preReg);
			if (preReg) {
				postData += "&CommandType=eidgettanprereg";
			} else {
				postData += "&CommandType=eidgeteidtan";
			}
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse response = LanroTiaClient.getInstance().postData(context, server, url, postData);

			if (response.hasInvalidSignature()) {
				LOGGER.error("Signature invalid");
				r.setStatus(TANResponseStatus.FATAL);
			} else if (response.hasNetworkError()) {
				LOGGER.error("No response received, return network error");
				r.setStatus(TANResponseStatus.NETWORK_ERROR);
			} else if (response.isOk()) {
				r = parseTanResponse(context, aesKey, response.getResponse());
			} else {
				r.setStatus(TANResponseStatus.FATAL);
			}
		} catch (Exception e) {
			return null;
		}
		return r;
	}

	/**
	 * accepting the contract
	 * @param context the android context
	 * @param server the server
	 * @param apiKey the api key
	 * @param appToken identifies this app token
	 * @param aesKey the current AES key used for communication
	 *
	 * @return value {@link BasicResponse} with accepted {Status.OK} and in case of an error and its message {Status.ERROR_WITH_USER_MESSAGE}
	 */
	public static BasicResponse acceptContract(Context context, String server, String apiKey, String appToken, String aesKey) {
		BasicResponse r = new BasicResponse(Status.FAILURE);
		try {
			String PostData = MessageUtil.generateAcceptContractResponse(apiKey, context, appToken, aesKey);
			String url = SignatureServerConfig.getUsageURL(server);

			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, PostData);
			if (serverResponse.isOk()) {
				EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
				if (esr.isErrorWithMsg()) {
					r.setStatus( Status.ERROR_WITH_USER_MESSAGE);
					r.setErrorMessage(esr.getErrorMessage());
				}else if (esr.hasFailure() || esr.isEmpty()) {
					r.setStatus( Status.FAILURE);
					LOGGER.error("responseString failure");
				} else {
					String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
					String newAES = XMLUtil.parseAesKey(inData);

					Status status = saveNewAesKey(context, newAES);
					if( status == Status.OK ){
						r.setStatus( Status.OK);

						LOGGER.debug("acceptContract parsed data successful");
					}
				}
			} else if (serverResponse.hasNetworkError()) {
				r.setStatus( Status.NETWORK_ERROR);
			} else if (serverResponse.hasInvalidSignature()) {
				r.setStatus( Status.FAILURE);
			}
		} catch (Exception e) {
			//catch if response is invalid
			return null;
		}

		return r;
	}


	/**
	 * Queries a activation code for the given appToken
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param appToken the app token
	 * @param aeskey the aes key
	 * @return {@link ActivationCodeResponse} the response from the server
	 */
	public static ActivationCodeResponse getActivationCode(String server, String apiKey, Context context,
														   String appToken, String aeskey) {
		LOGGER.debug("getActivationCode with appToken=" + appToken);
		String pushID = PreferenceData.getPushId(context);
		ActivationCodeResponse r = new ActivationCodeResponse();
		String url = SignatureServerConfig.getActivationCodeURL(server);
		String postData = MessageUtil.generateActivationCodeMessage(apiKey, context, appToken, aeskey, pushID);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);
		if (serverResponse.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(serverResponse.getResponse());
			if (esr.isCode(106)) {
				r.status = KeyResponse.ResponseStatus.ERROR_CODE_106;
			} else if (esr.hasFailure() || esr.isEmpty()) {
				r.status = KeyResponse.ResponseStatus.ERROR;
				LOGGER.error("responseString failure");
			} else {
				String inData = AESUtil.decryptAES(esr.getEncData(), aeskey, esr.getIvB64());
				r = XMLUtil.parseActivationCodeResponse(inData);
				LOGGER.debug("getActivationCode parsed data successful");
			}
		} else if (serverResponse.hasNetworkError()) {
			r.status = KeyResponse.ResponseStatus.NETWORK_ERROR;
		} else if (serverResponse.hasInvalidSignature()) {
			r.status = KeyResponse.ResponseStatus.ERROR;
		}
		return r;
	}


	/**
	 * Do the complete registration with all steps
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param pushID
	 * @param deviceFriendlyName
	 * @param hostAppID
	 * @return {@link RegistrationResponse} the response
	 */
	public static RegistrationResponse doRegistration(String server, String apiKey, Context context, String pushID,
														 String deviceFriendlyName, String hostAppID) {

		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData d0 = doRegistrationStep0(server, context, deviceFriendlyName, hostAppID);

		if (d0.getStatus() != Status.OK) {
			return new RegistrationResponse(d0.getStatus(), d0.getErrorMessage());
		}

		Step1Data d1 = doRegistrationStep1(server, context, d0, pushID);
		if (d1.getStatus() != Status.OK) {
			return new RegistrationResponse(d1.getStatus(), d1.getErrorMessage());
		}

		Step2Data d2 = doRegistrationStep2(server,apiKey, context, d0.getSessionID(), d0.getAppToken(), d1.getAes());
		if (d2.getStatus() != Status.OK) {
			return new RegistrationResponse(d2.getStatus(), d2.getErrorMessage());
		}

		LOGGER.debug("=== Registration successful ===");
		return new RegistrationResponse(d0.getAppToken(), d2.getNewAES(), d2.getActivationCode(), d2.getSecondsValid());
	}

	/**
	 * Do the complete registration with all steps and using the qr
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param pushID
	 * @param qrCodeData
	 * @param deviceFriendlyName
	 * @param hostAppID
	 * @return {@link RegistrationResponse} the response
	 */
	public static RegistrationResponse doRegistrationQR(String server, String apiKey, Context context, String pushID,
													  String qrCodeData, String deviceFriendlyName, String hostAppID) {
		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData d0 = doRegistrationStep0(server, context, deviceFriendlyName, hostAppID);
		if (d0.getStatus() != Status.OK) {
			return new RegistrationResponse(d0.getStatus(), d0.getErrorMessage());
		}
		Step1Data d1 = doRegistrationStep1(server, context, d0, pushID);
		if (d1.getStatus() != Status.OK) {
			return new RegistrationResponse(d1.getStatus(), d1.getErrorMessage());
		}
		Step2Data d2 = doRegistrationStep2QR(server, apiKey, context, d0.getSessionID(), d0.getAppToken(), d1.getAes(), qrCodeData);
		if (d2.getStatus() != Status.OK) {
			return new RegistrationResponse(d2.getStatus(), d2.getErrorMessage());
		}

		LOGGER.debug("=== Registration successful ===");
		return new RegistrationResponse(d0.getAppToken(), d2.getNewAES(), d2.getActivationCode(), d2.getSecondsValid());
	}

	/**
	 * Do the complete eid registration or preregistration with all steps and using the qr
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param pushID
	 * @param qrCodeData
	 * @param deviceFriendlyName
	 * @param hostAppID
	 * @param preregistration
	 * @return {@link PreRegistrationResponse} the response
	 */
	public static PreRegistrationResponse doEidRegistration(String server, String apiKey, Context context, String pushID,
			String qrCodeData, String deviceFriendlyName, String hostAppID, boolean preregistration) {

		LOGGER.debug("=== doRegistration ===");
		InitialRegistrationData d0 = doRegistrationStep0(server, context, deviceFriendlyName, hostAppID);
		if (d0.getStatus() != Status.OK) {
			return new PreRegistrationResponse(d0.getStatus());
		}
		Step1Data d1 = doRegistrationStep1(server, context, d0, pushID);
		if (d1.getStatus() != Status.OK) {
			return new PreRegistrationResponse(d1.getStatus());
		}
		PreRegistrationResponse d2 = doRegistrationStep2Eid(server, apiKey, context, d0.getSessionID(), d0.getAppToken(), d1.getAes(), qrCodeData, preregistration);
		if (d2.getStatus() == Status.ERROR_WITH_USER_MESSAGE) {
			return new PreRegistrationResponse(d2.getErrorMessage());
		} else if (d2.getStatus() != Status.OK) {
			return new PreRegistrationResponse(d2.getStatus());
		}

		LOGGER.debug("=== Registration successful ===");
		return new PreRegistrationResponse(d0.getAppToken(), d2.getNewAES(), d2.getActivationCode(), d2.getSecondsValid());
	}

	/**
	 * Step 0 of the registration process
	 * @param server
	 * @param context
	 * @param deviceFriendlyName
	 * @param hostAppID
	 * @return {@link InitialRegistrationData} data from the response
	 */
	private static InitialRegistrationData doRegistrationStep0(String server, Context context,
															   String deviceFriendlyName, String hostAppID) {
		InitialRegistrationData toReturn;

		String url = SignatureServerConfig.getActivationStep0URL(server);
		LOGGER.debug("url for doRegistrationStep0: " + url);

		String postData = MessageUtil.getRegStartPostData(context, deviceFriendlyName, hostAppID);

		LOGGER.debug("data for doRegistrationStep0: " + postData);
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (serverResponse == null) {
			toReturn = new InitialRegistrationData(Status.FAILURE);
			LOGGER.error("doRegistrationStep0() serverResponse is null");
		} else if (serverResponse.hasInvalidSignature()) {
			toReturn = new InitialRegistrationData(Status.FAILURE);
			LOGGER.error("doRegistrationStep0() invalid signature");
		} else if (serverResponse.hasNetworkError()) {
			toReturn = new InitialRegistrationData(Status.NETWORK_ERROR);
			LOGGER.error("doRegistrationStep0() network error");
		} else if (serverResponse.isOk()) {
			toReturn = XMLUtil.parseData1(serverResponse.getResponse());
			LOGGER.debug("doRegistrationStep0() successful");
		} else if (serverResponse.isErrorWithMsg()) {
            LOGGER.error("doRegistrationStep0() invalid case");
			String msg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
			toReturn = new InitialRegistrationData(Status.ERROR_WITH_USER_MESSAGE, msg);
		} else {
			toReturn = new InitialRegistrationData(Status.FAILURE);
			LOGGER.error("doRegistrationStep0() invalid case");
		}
		return toReturn;
	}

	/**
	 * Step 1 of the registration process
	 * @param server
	 * @param context
	 * @param d data from the first step
	 * @param pushID
	 * @return {@link Step1Data} the response
	 */
	private static Step1Data doRegistrationStep1(String server, Context context, InitialRegistrationData d,
												 String pushID) {
		LOGGER.debug("do registration step 1");
		DHData dhData = CryptoUtil.doKeyAgreement(d);
		Step1Data toReturn;
		if (dhData == null) {
			LOGGER.error("dhData null");
			toReturn = new Step1Data(Status.FAILURE);
		} else {
			String url = SignatureServerConfig.getActivationStep1URL(server, d.getSessionID());
			String postData = MessageUtil.getPostDataX(context, d.getAppToken(), dhData, pushID);
			if (!ThemeUtil.isOegv(context)) {
				LOGGER.debug("SENDING " + postData);
			}
			ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);
			if (serverResponse == null) {
				toReturn = new Step1Data(Status.FAILURE);
				LOGGER.error("response step 1  serverResponse is null");
			} else if (serverResponse.hasInvalidSignature()) {
				toReturn = new Step1Data(Status.FAILURE);
				LOGGER.error("response step 1 invalid signature");
			} else if (serverResponse.hasNetworkError()) {
				LOGGER.error("response step 1 network error");
				toReturn = new Step1Data(Status.NETWORK_ERROR);
			} else if (serverResponse.isErrorWithMsg()) {
                LOGGER.error("doRegistrationStep0() invalid case");
				String msg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
				toReturn = new Step1Data(Status.ERROR_WITH_USER_MESSAGE, msg);
			} else if (serverResponse.isOk()) {
				String aes = XMLUtil.parseData2(serverResponse.getResponse(), dhData.getSharedKey().getKey());
				if (aes != null) {
					toReturn = new Step1Data(aes);
					LOGGER.debug("do registration step 1 successful");
				} else {
					toReturn = new Step1Data(Status.FAILURE);
				}
			} else {
				toReturn = new Step1Data(Status.FAILURE);
				LOGGER.error("response step 1 invalid case");
			}
		}
		return toReturn;
	}

	/**
	 * Step 2 of the registration process
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param sessionID
	 * @param appToken
	 * @param aeskeyB64
	 * @return {@link Step2Data} the response
	 */
	private static Step2Data doRegistrationStep2(String server, String apiKey, Context context, String sessionID, String appToken,
												 String aeskeyB64) {

		String url = SignatureServerConfig.getActivationStep2URL(server, sessionID);
		String pushID = PreferenceData.getPushId(context);

		LOGGER.debug("do registration step 2 with URL " + url);

		String postData = MessageUtil.generateStep2Data2(apiKey, context, appToken, aeskeyB64, null, pushID);
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("step 2 sending " + postData);
		}
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (serverResponse == null) {
			LOGGER.error("response step 1  serverResponse is null");
			return new Step2Data(Status.FAILURE);
		} else if (serverResponse.hasNetworkError()) {
			return new Step2Data(Status.NETWORK_ERROR);
		}
		if (serverResponse.hasInvalidSignature()) {
			return new Step2Data(Status.FAILURE);
		}
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("response:" + serverResponse.getResponse());
		}

		// check if root element has code 0 and get EncData from server
		String encData;
		String ivB64;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(
					new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8"))));
			String code = doc.getDocumentElement().getAttribute("code");

			if (code.equals("107")) {
				return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, getErrorMessage(doc));
			} else if (!code.equals("0")) {
				LOGGER.error("code should be '0'");
				return new Step2Data(Status.FAILURE);
			}

			encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
			ivB64 = doc.getElementsByTagName("IV").item(0).getTextContent();
		} catch (Exception e) {
			LOGGER.error("exception parsing response ", e);
			return new Step2Data(Status.FAILURE);
		}

		if (encData != null && encData.length() <= 0) {
			LOGGER.error("data from server is empty");
			return new Step2Data(Status.FAILURE);
		}

		String inData = AESUtil.decryptAES(encData, aeskeyB64, ivB64);
		Step2Data step2Data = XMLUtil.parseData3b(inData);
		if (step2Data == null) {
			step2Data = new Step2Data(Status.FAILURE);
		} else {
			LOGGER.debug("registration step 2 successful");
		}

		return step2Data;
	}

	/**
	 * Step 2 of the registration process when scanning a qr code
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param sessionID
	 * @param appToken
	 * @param aeskeyB64
	 * @param qrCodeData
	 * @return {@link Step2Data} the response
	 */
	private static Step2Data doRegistrationStep2QR(String server, String apiKey, Context context, String sessionID, String appToken,
												   String aeskeyB64, String qrCodeData) {
		String url = SignatureServerConfig.getActivationStepURL(server, sessionID, 9);
		String pushID = PreferenceData.getPushId(context);


		LOGGER.debug("do registration step 2 qr with URL " + url);

		String postData = MessageUtil.generateStep2Data2(apiKey, context, appToken, aeskeyB64, qrCodeData, pushID);
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("step 2 sending " + postData);
		}
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (serverResponse.hasNetworkError()) {
			return new Step2Data(Status.NETWORK_ERROR);
		} else if (serverResponse.isErrorWithMsg()) {
			String msg = XMLUtil.parseErrorMessage(serverResponse.getResponse());
			return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, msg);
		} else if (serverResponse.hasInvalidSignature()) {
			return new Step2Data(Status.FAILURE);
		}
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("response:" + serverResponse.getResponse());
		}

		// check if root element has code 0 and get EncData from server
		String encData;
		String ivB64;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(
					new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8"))));
			String code = doc.getDocumentElement().getAttribute("code");

			if (code.equals("107")) {
				return new Step2Data(Status.ERROR_WITH_USER_MESSAGE, getErrorMessage(doc));
			} else if (!code.equals("0")) {
				LOGGER.error("code should be '0'");
				return new Step2Data(Status.FAILURE);
			}

			encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
			ivB64 = doc.getElementsByTagName("IV").item(0).getTextContent();
		} catch (Exception e) {
			LOGGER.error("exception parsing response ", e);
			return new Step2Data(Status.FAILURE);
		}

		if (encData != null && encData.length() <= 0) {
			LOGGER.error("data from server is empty");
			return new Step2Data(Status.FAILURE);
		}

		String inData = AESUtil.decryptAES(encData, aeskeyB64, ivB64);
		String newAES = XMLUtil.parseAesKey(inData);

		Step2Data step2Data;
		if (newAES == null) {
			step2Data = new Step2Data(Status.FAILURE);
		} else {
			step2Data = new Step2Data(newAES, "", "0");
			LOGGER.debug("registration step 2 successful");
		}

		return step2Data;
	}

	/**
	 * Step 2 of the eid registration or preregistration
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param sessionID
	 * @param appToken
	 * @param aeskeyB64
	 * @param qrCodeData
	 * @param preregistration
	 * @return {@link PreRegistrationResponse} the response
	 */
	private static PreRegistrationResponse doRegistrationStep2Eid(String server, String apiKey, Context context, String sessionID, String appToken,
																							 String aeskeyB64, String qrCodeData, boolean preregistration) {
		String pushID = PreferenceData.getPushId(context);
		String url;
		if (preregistration) {
			url = SignatureServerConfig.getActivationStepURL(server, sessionID, STEP_15_EID_VORREG);
		} else {
			url = SignatureServerConfig.getActivationStepURL(server, sessionID, STEP_14_EID_REG);
		}

		LOGGER.debug("do preregistration step 15 with URL " + url);

		String postData = MessageUtil.generateStep15Data(apiKey, context, appToken, aeskeyB64, qrCodeData, preregistration, pushID);
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("step 2 sending " + postData);
		}
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (serverResponse.hasNetworkError()) {
			return new PreRegistrationResponse(Status.NETWORK_ERROR);
		}
		if (serverResponse.hasInvalidSignature()) {
			return new PreRegistrationResponse(Status.FAILURE);
		}
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("response:" + serverResponse.getResponse());
		}

		// check if root element has code 0 and get EncData from server
		String encData;
		String ivB64;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(
					new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8"))));
			String code = doc.getDocumentElement().getAttribute("code");

			if (code.equals("107")) {
				return new PreRegistrationResponse(getErrorMessage(doc));
			} else if (!code.equals("0")) {
				LOGGER.error("code should be '0'");
				return new PreRegistrationResponse(Status.FAILURE);
			}

			encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
			ivB64 = doc.getElementsByTagName("IV").item(0).getTextContent();
		} catch (Exception e) {
			LOGGER.error("exception parsing response ", e);
			return new PreRegistrationResponse(Status.FAILURE);
		}

		if (encData != null && encData.length() <= 0) {
			LOGGER.error("data from server is empty");
			return new PreRegistrationResponse(Status.FAILURE);
		}

		String inData = AESUtil.decryptAES(encData, aeskeyB64, ivB64);
		PreRegistrationResponse step2Data = XMLUtil.parsePreRegResponse(appToken, inData);
		if (step2Data == null) {
			step2Data = new PreRegistrationResponse(Status.FAILURE);
		} else {
			LOGGER.debug("registration step 2 successful");
		}

		return step2Data;
	}
	private static String getErrorMessage(Document doc) {
		String errMessage = "";
		NodeList list = doc.getElementsByTagName("errmsg");
		if (list != null && list.getLength() > 0) {
			errMessage = list.item(0).getTextContent();
		} else {
			LOGGER.debug("errmsg: list == null || list.getLength() <= 0");
		}
		return errMessage;
	}

	/**
	 * Saves the AES key in shared preferences
	 * @param context
	 * @param newAES new key to be set
	 * @return {@link Status} the status
	 */
	public static Status saveNewAesKey(Context context, String newAES) {
		Status r;
		if (newAES != null) {
			if (PreferenceData.setAeskeySave(context, newAES, true)) {
				r = Status.OK;
			} else {
				r = Status.FAILURE;
			}
		} else {
			r = Status.FAILURE;
		}
		return r;
	}

	/**
	 * Sends the push id to the server
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param pushID
	 * @return {@link Status} the status
	 */
	public static Status setPushId(String server, String apiKey, Context context, String pushID) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("setPushId with appToken=" + appToken);

		Status toReturn = Status.FAILURE;

		if (aesKey == null) {
			return toReturn;
		}

		String postData = MessageUtil.generateSetPushIdMessage(apiKey, context, appToken, aesKey, pushID);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (response.hasNetworkError()) {
			toReturn = Status.NETWORK_ERROR;
		} else if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

			if (esr.hasFailure()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}
			if (esr.isEmpty()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}

			String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
			String newAES = XMLUtil.parseAesKey(inData);

			toReturn = saveNewAesKey(context, newAES);

			LOGGER.debug("setPushId parsed data successful");
		}

		return toReturn;
	}

	/**
	 * Enables or disables the AuthCode with a push token
	 *
	 * @param server
	 * @param apiKey
	 * @param context
	 * @param enable if set to enable
	 * @return {@link Status} the status
	 */
	public static Status enablePushId(String server, String apiKey, Context context, boolean enable) {
		String appToken = PreferenceData.getAppToken(context);
		String aesKey = PreferenceData.getAeskeySave(context);
		LOGGER.debug("enablePushId with appToken=" + appToken);

		Status toReturn = Status.FAILURE;

		if (aesKey == null) {
			return toReturn;
		}

		String postData = MessageUtil.generateEnablePushIdMessage(apiKey, context, appToken, aesKey, enable);

		ServerResponse response = LanroTiaClient.getInstance().postData(context, server,
				SignatureServerConfig.getUsageURL(server), postData);

		if (response.hasInvalidSignature()) {
			LOGGER.error("Invalid signature");
		} else if (response.hasNetworkError()) {
			toReturn = Status.NETWORK_ERROR;
		} else if (response.isOk()) {
			EncryptedServerResponse esr = XMLUtil.parseBaseResponse(response.getResponse());

			if (esr.hasFailure()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}
			if (esr.isEmpty()) {
				toReturn = Status.FAILURE;
				return toReturn;
			}

			String inData = AESUtil.decryptAES(esr.getEncData(), aesKey, esr.getIvB64());
			String newAES = XMLUtil.parseAesKey(inData);

			toReturn = saveNewAesKey(context, newAES);

			LOGGER.debug("enablePushId parsed data successful");
		}

		return toReturn;
	}

	/**
	 * Gets the registration status
	 *
	 * @param context
	 * @param apiKey
	 * @param appToken
	 * @param aesKey
	 * @param server
	 * @return {@link RegStatusData} the response
	 */

	public static RegStatusData getRegStatus(Context context, String apiKey, String appToken, String aesKey, String server) {

		String url = SignatureServerConfig.getActivationStatusURL(server);

		LOGGER.debug("do getRegStatus with URL " + url);

		String postData = MessageUtil.generateRegStatus(apiKey, context, appToken, aesKey);
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("getRegStatus sending " + postData);
		}
		ServerResponse serverResponse = LanroTiaClient.getInstance().postData(context, server, url, postData);

		if (serverResponse.hasNetworkError()) {
			return new RegStatusData(Status.NETWORK_ERROR);
		}
		if (serverResponse.hasInvalidSignature()) {
			return new RegStatusData(Status.FAILURE);
		}
		if (!ThemeUtil.isOegv(context)) {
			LOGGER.debug("response:" + serverResponse.getResponse());
		}

		// check if root element has code 0 and get EncData from server
		String encData;
		String ivB64;

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(
					new ByteArrayInputStream(serverResponse.getResponse().getBytes("utf-8"))));
			String code = doc.getDocumentElement().getAttribute("code");

			if (code.equals("107")) {
				return new RegStatusData(getErrorMessage(doc));
			} else if (!code.equals("0")) {
				LOGGER.error("code should be '0'");
				return new RegStatusData(Status.FAILURE);
			}

			encData = doc.getElementsByTagName("EncData").item(0).getTextContent();
			ivB64 = doc.getElementsByTagName("IV").item(0).getTextContent();
		} catch (Exception e) {
			LOGGER.error("exception parsing response ", e);
			return new RegStatusData(Status.FAILURE);
		}

		if (encData != null && encData.length() <= 0) {
			LOGGER.error("data from server is empty");
			return new RegStatusData(Status.FAILURE);
		}

		String inData = AESUtil.decryptAES(encData, aesKey, ivB64);
		RegStatusData regStatusData = XMLUtil.parseRegStatusData(inData);
		if (regStatusData == null) {
			return new RegStatusData(Status.FAILURE);
		} else {
			LOGGER.debug("registration getRegStatus successful");
		}

		return regStatusData;
	}
}
