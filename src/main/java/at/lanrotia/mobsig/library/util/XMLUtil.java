/*
 * Parses XML response strings from the server into data objects or single values. Each parse
 * method builds a fresh DOM with getDocument, reads element text through getFirstElement or
 * getElement, and catches any exception itself: it logs it and returns null, an empty string,
 * false, or an object whose status marks failure. getFirstElement returns "" for an absent tag,
 * while the NodeList overload of getElement returns null, so callers test for empty or null to
 * match. parseData2 also decrypts an embedded payload and parses a second document from it. Apart
 * from the static logger, the methods share no state.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.InnerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.PinError;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {
    public static final String UTF_8 = "UTF-8";
    /**
     * DOM tag lookups are case-sensitive. parseData1 reads the lowercase form, while the TAN,
     * app-info and session-id parsers read the camel-case form.
     */
    public static final String TAG_SESSION_ID = "sessionid";
    public static final String TAG_SESSION_ID_CAMEL_CASE = "SessionId";
    public static final String TAG_APP_TOKEN = "apptoken";
    public static final String TAG_G = "G";
    public static final String TAG_P = "P";
    public static final String TAG_PUB_KEY_A = "PubKeyA";
    public static final String TAG_ENC_DATA = "EncData";
    public static final String TAG_IV = "IV";
    public static final String TAG_NEW_AES = "NewAES";
    public static final String TAG_ENC_INIT_DATA_B = "EncInitDataB";
    public static final String TAG_KEY = "Key";
    public static final String TAG_USE_AUTH_CODE = "UseAuthCode";

    public static final String ATTRIBUTE_CODE = "code";
    public static final String TAG_ACTIVATION_CODE = "ActivationCode";
    public static final String TAG_B64_RESPONSE = "b64Response";
    public static final String TAG_ATTEMPTS_REMAINING = "AttemptsRemaining";
    public static final String TAG_SECONDS_LOCKED = "SecondsLocked";
    public static final String TAG_VALID_SEC = "ValidToSec";
    public static final String TAG_NUM_DOCS = "NumDocs";
    public static final String TAG_TAN = "TAN";
    public static final String TAG_REFERENCE_VALUE = "ReferenceValue";
    public static final String TAG_B64_SIGNATURE = "b64Signature";
	public static final String TAG_AUTH_CODE = "AuthCode";

    public static final String TAG_SMS_TEXT = "SMSText";
    public static final String TAG_VALID_TO = "ValidTo";

    public static final String TAG_IDENTIFICATION_URL = "IdentificationUrl";
    public static final String TAG_WEB_DATA_URL = "WebDataUrl";
    public static final String TAG_NONCE_TO_SIGN = "NonceToSign";
    public static final String TAG_INNER_TAN_OBJECT = "InnerTanObject";
    public static final String TAG_NONCE = "nonce";

    /**
     * This is compared with the root element's code attribute. getAttribute returns "" when the
     * attribute is absent, so a response without a code counts as not OK.
     */
    private static final String VALUE_CODE_OK = "0";
    private static final String VALUE_USE_QR = "1";

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtil.class);

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private XMLUtil() {

    }

    /**
     * The five fields are read only when the root carries code="0". Any missing tag becomes ""
     * through getFirstElement rather than causing a failure. A non-zero code or a parse exception
     * returns null.
     */
    public static InitialRegistrationData parseData1(String xml) {
        InitialRegistrationData d = null;
        try {
            Document doc = getDocument(xml);

            if (doc.getDocumentElement().getAttribute(ATTRIBUTE_CODE).equals(VALUE_CODE_OK)) {
                String sessionID = getFirstElement(doc, TAG_SESSION_ID);
                String appToken = getFirstElement(doc, TAG_APP_TOKEN);
                String G = getFirstElement(doc, TAG_G);
                String P = getFirstElement(doc, TAG_P);
                String PubKeyA = getFirstElement(doc, TAG_PUB_KEY_A);
		
                d = new InitialRegistrationData(sessionID, appToken, G, P, PubKeyA);
            } else {
                LOGGER.error("code should be '" + VALUE_CODE_OK + "'");
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return d;

    }

    /**
     * key and the base64 IV are handed to AESUtil.decryptAES. The plaintext is itself an XML
     * document, and the text of its first Key element is returned. Null comes back on a non-zero
     * code or on any failure, including a decryption error.
     */
    public static String parseData2(String xml, byte[] key) {
        LOGGER.debug("parsing xml " + xml);
        String toReturn = null;

        try {
            Document doc = getDocument(xml);

            if (doc.getDocumentElement().getAttribute(ATTRIBUTE_CODE).equals(VALUE_CODE_OK)) {
                String ivB64 = getFirstElement(doc, TAG_IV);
                byte[] iv = Base64.decode(ivB64);

                // Unlike getFirstElement, item(0) yields null when EncInitDataB is absent. The
                // getTextContent call then throws, and the catch below turns that into a null
                // result.
                String b64EncData = doc.getElementsByTagName(TAG_ENC_INIT_DATA_B).item(0).getTextContent();
                byte[] encData = Base64.decode(b64EncData);

                // decrypt
                byte[] decData = AESUtil.decryptAES(encData, key, iv);
                // trim drops leading and trailing characters at or below U+0020, such as zero
                // bytes around the decrypted XML. Without it, the second parse could fail on them.
                String inData = new String(decData, Charset.forName(UTF_8)).trim();

                // second xml
                Document doc2 = getDocument(inData);
                String ivB641 = getFirstElement(doc2, TAG_KEY);

                toReturn = ivB641;
            } else {
                LOGGER.error("code should be '" + VALUE_CODE_OK + "'");
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return toReturn;
    }

	/**
	 * The root code is not checked here. NewAES and ActivationCode must both be non-empty, while
	 * ValidToSec may be "" and is passed on as a string.
	 */
	public static Step2Data parseData3b(String xml) {
		Step2Data d = null;
		try {

			Document doc = getDocument(xml);

			String newAES = getFirstElement(doc, TAG_NEW_AES);
			String activationCode = getFirstElement(doc, TAG_ACTIVATION_CODE);
			String secondsValid = getFirstElement(doc, TAG_VALID_SEC);

			if (newAES.isEmpty() || activationCode.isEmpty()) {
				LOGGER.error("Activation message incomplete");
			} else {
				d = new Step2Data(newAES, activationCode, secondsValid);
			}
		} catch (Exception e) {
			LOGGER.error("exception parsing response ", e);
		}
		return d;

	}


    /**
     * No field is validated. An empty NewAES still yields an object, and null comes back only when
     * the XML itself fails to parse.
     */
    public static PreRegistrationResponse parsePreRegResponse(String appToken, String xml) {
        PreRegistrationResponse d = null;
        try {
            Document doc = getDocument(xml);
            String newAES = getFirstElement(doc, TAG_NEW_AES);
            d = new PreRegistrationResponse(appToken, newAES, "", -1);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return d;

    }

    /**
     * The result is never null; its status is OK only when both NewAES and SessionId are
     * non-empty. Any exception, including a non-numeric UseAuthCode or a TAN-list failure, sets
     * status OTHER.
     */
    public static TANResponse parseTanDataResponse(String xml) {
        LOGGER.debug("parseTanDataResponse");
        TANResponse response = new TANResponse();
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);
            String sessionId = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);
            // The message-level type is read before the TAN list because each TANData falls back
            // to it when it has no AuthCode of its own.
            Integer authCodeType = getAuthCodeType(doc);
			if (authCodeType == null) {
				authCodeType = TANData.AUTH_CODE_TYPE_TAN;
			}

			List<TANData> tanData = getTANData(doc, authCodeType);

            if (newAES.isEmpty() || sessionId.isEmpty()) {
                LOGGER.error("parseTanDataResponse is missing aes or session id");
                response.setStatus(TANResponseStatus.OTHER);
            } else {
                response.newAES = newAES;
                response.sessionId = sessionId;
                response.authCodeType = authCodeType;
                response.setTanData(tanData);
                response.setStatus(TANResponseStatus.OK);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            response.setStatus(TANResponseStatus.OTHER);
        }
        LOGGER.debug("parseTanDataResponse successful");
        return response;
    }

    /**
     * The result is true only when the first NeedKey parses to exactly 1, so "01" also gives true.
     * An absent tag gives "" and therefore false, and a non-numeric value throws and is caught as
     * false.
     */
    public static boolean hasNeedKeyFlag(String xml) {
        LOGGER.debug("hasNeedKeyFlag");
        boolean response = false;
        try {
            Document doc = getDocument(xml);

            String needKey = getFirstElement(doc, "NeedKey");
            
            if (needKey != null && !needKey.isEmpty()) {
	            int i = Integer.parseInt(needKey);
	            response = (i == 1);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }        
        LOGGER.debug("hasNeedKeyFlag successful");
        return response;
    }

    
    /**
     * Returns null when UseAuthCode is absent, so each caller picks its own default:
     * parseTanDataResponse substitutes TANData.AUTH_CODE_TYPE_TAN and parseUseAuthCode passes the
     * null on. Text that Integer.parseInt rejects, such as " 1" with a space, throws to the
     * caller.
     */
    private static Integer getAuthCodeType(Document doc) {
		Integer type = null;
		NodeList list = doc.getElementsByTagName(TAG_USE_AUTH_CODE);
		if (list != null && list.getLength() > 0){
            type = Integer.parseInt(list.item(0).getTextContent());
		}
		else {
			LOGGER.debug("No "+TAG_USE_AUTH_CODE+" set in message, using 0 as default!");
		}
		return type;
	}

	/**
	 * Only the exact, case-sensitive text "true" in the first retry element gives true. "True", "
	 * true" or a missing element gives false.
	 */
	public static boolean retryPossible(String xml) {
        boolean retry = false;
        try {

            Document document = getDocument(xml);

            NodeList list = document.getElementsByTagName("retry");

            if (list.getLength() > 0) {
                retry = list.item(0).getTextContent().equals("true");
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }

        return retry;
    }



    /**
     * Returns "" rather than null when NewAES is missing or the XML fails to parse, so callers
     * must test isEmpty.
     */
    public static String parseAesKey(String xml) {
        LOGGER.debug("parseAesKey");
        String newAES = "";
        try {
            Document doc = getDocument(xml);
            newAES = getFirstElement(doc, TAG_NEW_AES);
            if(newAES.isEmpty()){
                LOGGER.error("no new AES key");
            }

        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return newAES;

    }
    
    /**
     * Returns null when UseAuthCode is absent, is not an integer, or the XML fails to parse.
     */
    public static Integer parseUseAuthCode(String xml) {
        LOGGER.debug("parseUseAuthCode");
        Integer authCode = null;
        try {
            Document doc = getDocument(xml);
            authCode = getAuthCodeType(doc);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return authCode;
    }


    /**
     * NewAES is required. Content is optional and is stored as "" when absent.
     */
    static RegStatusData parseRegStatusData(String xml) {
        RegStatusData d = null;
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);
            String content = getFirstElement(doc, "Content");

            if (newAES.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                d = new RegStatusData(newAES, content);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return d;

    }

    /**
     * EidStatus is mandatory. When it is absent, Integer.parseInt("") throws and the method
     * returns null. NewAES must be non-empty, while TechId and pollingId may be "".
     */
    public static EidStatusResponse parseEidStatusResponse(String xml) {
        EidStatusResponse d = null;
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);
            int eidStatus = Integer.parseInt(getFirstElement(doc, "EidStatus"));
            String techId = getFirstElement(doc, "TechId");
            String pollingId = getFirstElement(doc, "pollingId");

            if (newAES.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                d = new EidStatusResponse(newAES,eidStatus, techId, pollingId);
            }

            // Content is optional and is copied only when present and non-empty.
            String content = getFirstElement(doc, "Content");
            if (!content.isEmpty()) {
                d.setContent(content);
            }
            
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return d;

    }

    // parse activation code response
    public static ActivationCodeResponse parseActivationCodeResponse(String xml) {
        // NewAES and ActivationCode must both be non-empty, otherwise null is returned. ValidToSec
        // is optional and stays a raw string.
        ActivationCodeResponse d = null;
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);
            String activationCode = getFirstElement(doc, TAG_ACTIVATION_CODE);
            String secondsValid = getFirstElement(doc, TAG_VALID_SEC);

            if (newAES.isEmpty() || activationCode.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                d = new ActivationCodeResponse(newAES, activationCode, secondsValid);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return d;

    }

    /**
     * Returns the NewAES text, or null when it is missing or empty. parseAesKey returns "" in the
     * same case.
     */
    public static String parseQrDataResponse(String xml) {
        LOGGER.debug("parseQrDataResponse");
        String response = null;
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);

            if (!newAES.isEmpty()) {
                response = newAES;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return response;

    }

    /**
     * Reads the camel-case SessionId tag and returns null when it is missing or empty.
     */
    public static String parseSessionId(String xml) {
        LOGGER.debug("parseSessionId");
        String response = null;
        try {
            Document doc = getDocument(xml);
            String sid = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);
            if (!sid.isEmpty()) {
                response = sid;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response for parseSessionId ", e);
        }
        return response;
    }

    public static String parsePollingId(String xml) {
        LOGGER.debug("parsePollingId");
        String response = null;
        try {
            Document doc = getDocument(xml);
            String sid = getFirstElement(doc, "pollingId");
            // the polling id may be empty
            if (!sid.isEmpty()) {
                response = sid;
            }
        } catch (Exception e) {
            LOGGER.error("exception arsePollingId", e);
        }
        return response;
    }


    /**
     * Fields are filled in order. Optional flags default to false and become true only for the
     * exact text "true".
     */
    public static SignatorData parseSignatorData(String xml) {
        LOGGER.debug("parsePollingId");
        SignatorData sd = null;
        try {
			// Dates must match yyyy-MM-dd'T'HH:mm:ss and are read as GMT. A new formatter per call
			// keeps calls from sharing a SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			df1.setTimeZone(TimeZone.getTimeZone("GMT"));
            Document doc = getDocument(xml);
            // The object exists before the mandatory fields are parsed. If status, validfrom or
            // validto fail to parse, the exception is caught and this partly filled object is
            // still returned, not null, with later fields left at their defaults.
            sd = new SignatorData();
            sd.firstfactorId = getFirstElement(doc, "firstfactorId");
            sd.cin = getFirstElement(doc, "cin");
            sd.csn = getFirstElement(doc, "csn");
            sd.givenname = getFirstElement(doc, "givenname");
            sd.surname = getFirstElement(doc, "surname");
            String sStatus = getFirstElement(doc, "status");
            // status is mandatory and numeric. A missing tag yields "", which throws here and
            // stops all later assignments.
            sd.status = Integer.parseInt(sStatus);
            sd.statustxt = getFirstElement(doc, "statustxt");
            String sValidFrom = getFirstElement(doc, "validfrom");
            sd.validfrom = df1.parse(sValidFrom);
            String sValidTo = getFirstElement(doc, "validto");
            sd.validto = df1.parse(sValidTo);
            sd.certificate = getFirstElement(doc, "certificate");
            sd.serialnr = getFirstElement(doc, "serialnr");
			// ContractType is optional. When it is absent the SignatorData default stays, but a
			// non-numeric value throws and ends parsing.
			String sContractType = getFirstElement(doc, "ContractType");
			if (sContractType != null && sContractType.length() > 0) {
				sd.contractType = Integer.parseInt(sContractType);
			}
			
			// default is FALSE, so that only signatorData which contains a HasSmsNumber-tag can overwrite this property
			sd.hasPhoneNumber = false;
			String sHasSmsNumber = getFirstElement(doc, "HasSmsNumber");
			if (sHasSmsNumber != null && sHasSmsNumber.length() > 0) {
				sd.hasPhoneNumber = sHasSmsNumber.equals("true");
			}
			// default is FALSE, so that only signatorData which contains a CanUpgradeToIDAustriaFull can overwrite this property
			sd.canUpgradeToIDAustriaFull = false;
			String sCanUpgradeToIDAustriaFull = getFirstElement(doc, "CanUpgradeToIDAustriaFull");
			if (sCanUpgradeToIDAustriaFull != null && sCanUpgradeToIDAustriaFull.length() > 0) {
				sd.canUpgradeToIDAustriaFull = sCanUpgradeToIDAustriaFull.equals("true");
			}
			// default is FALSE, so that only signatorData which contains a RenewalAllowed can overwrite this property
			sd.renewable = false;
			String sRenewable = getFirstElement(doc, "RenewalAllowed");
			if (sRenewable != null && sRenewable.length() > 0) {
				sd.renewable = sRenewable.equals("true");
			}

        } catch (Exception e) {
            LOGGER.error("exception parseSignatorData ", e);
        }
        return sd;
    }

    /**
     * Returns the first RedirectUrl text, or null when it is missing, empty or the XML fails to
     * parse.
     */
    public static String parseRedirectUrl(String xml) {
        LOGGER.debug("parsePollingId");
        String response = null;
        try {
            Document doc = getDocument(xml);
            String ru = getFirstElement(doc, "RedirectUrl");
            if (!ru.isEmpty()) {
                response = ru;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseRedirectUrl ", e);
        }
        return response;
    }

    /**
     * Reads NonceToSign, not the lowercase nonce tag. Returns null when it is missing or empty.
     */
    public static String parseNonce(String xml) {
        LOGGER.debug("parsePollingId");
        String response = null;
        try {
            Document doc = getDocument(xml);
            String sid = getFirstElement(doc, TAG_NONCE_TO_SIGN);
            if (!sid.isEmpty()) {
                response = sid;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseNonce ", e);
        }
        return response;
    }


	/**
	 * Returns the first TAN element anywhere in the document, or null when there is none. It does
	 * not look inside InnerTanObject specifically.
	 */
	public static String parseTan(String xml) {
		LOGGER.debug("parsePollingId");
		String response = null;
		try {
			Document doc = getDocument(xml);
			String sid = getFirstElement(doc, TAG_TAN);
			if (!sid.isEmpty()) {
				response = sid;
			}
		} catch (Exception e) {
			LOGGER.error("exception parseTan ", e);
		}
		return response;
	}

	/**
	 * Returns the first ReferenceValue text in document order, or null when it is missing or
	 * empty.
	 */
	public static String parseReferenceValue(String xml) {
		LOGGER.debug("parsePollingId");
		String response = null;
		try {
			Document doc = getDocument(xml);
			String sid = getFirstElement(doc, TAG_REFERENCE_VALUE);
			if (!sid.isEmpty()) {
				response = sid;
			}
		} catch (Exception e) {
			LOGGER.error("exception parseReferenceValue ", e);
		}
		return response;
	}


	/**
	 * Reads the type attribute of the first RespData element, so <RespData type="3"> gives 3. A
	 * missing element or attribute causes a NullPointerException, and non-numeric text a
	 * NumberFormatException, both caught as null.
	 */
	public static Integer parseCommandType(String xml) {
		LOGGER.debug("parseCommandType");
		Integer ret = null;
		try {
			Document doc = getDocument(xml);
			String s = doc.getElementsByTagName("RespData").item(0).getAttributes().getNamedItem("type").getTextContent();
			ret = Integer.parseInt(s);
		} catch (Exception e) {
			LOGGER.error("exception parsing response for parseCommandType ", e);
		}
		return ret;
	}


	/**
	 * Reads the attribute named key on the first Result element. Boolean.parseBoolean ignores
	 * case, so "TRUE" gives true, and any other text, a missing attribute or a parse error gives
	 * false.
	 */
	public static boolean parseResultBool(String key, String xml) {
		LOGGER.debug("parseBool");
		boolean ret = false;
		try {
			Document doc = getDocument(xml);
			String s = doc.getElementsByTagName("Result").item(0).getAttributes().getNamedItem(key).getTextContent();
			ret = Boolean.parseBoolean(s);
		} catch (Exception e) {
			LOGGER.error("exception parsing response for parseBool", e);
		}
		return ret;
	}
    /**
     * Builds one TANData per InnerTanObject, in document order. Each field comes only from that
     * object's direct child elements. An absent child gives null and an error log line, except
     * NonceToSign, which is logged as a warning.
     */
    private static List<TANData> getTANData(Document doc, int authCodeType) {
        List<TANData> l = new ArrayList<TANData>();
        NodeList list = doc.getElementsByTagName(TAG_INNER_TAN_OBJECT);

        int numberOfElements = 0;
        if (list != null && list.getLength() >= 0) {
            numberOfElements = list.getLength();
        }

        for (int i = 0; i < numberOfElements; i++) {
            Node item = list.item(i);
            LOGGER.debug("Item " + item.getNodeValue());

            NodeList children = item.getChildNodes();
            TANData d = new TANData();
            d.setTan(getElement(children, TAG_TAN));
            d.setIdentificationURL(getElement(children, TAG_IDENTIFICATION_URL));
            d.setSmsText(getElement(children, TAG_SMS_TEXT));
            d.setValidTo(getElement(children, TAG_VALID_TO));
            d.setWebDataUrl(getElement(children, TAG_WEB_DATA_URL));
            d.setReferenceValue(getElement(children, TAG_REFERENCE_VALUE));
            d.setNumDocs(getElement(children, TAG_NUM_DOCS));
			// A per-object AuthCode overrides the message-level type. With AuthCode "2" the entry
			// gets 2, while an absent tag or text such as "x" falls back to authCodeType.
			String localAuthCodeType = getElement(children, TAG_AUTH_CODE);
			if (localAuthCodeType == null) {
				d.setAuthCodeType(authCodeType);
			} else {
				try {
					d.setAuthCodeType(Integer.parseInt(localAuthCodeType));
				} catch(Exception e) {
					d.setAuthCodeType(authCodeType);
				}
			}
            d.setNonceToSign(getElement(children, TAG_NONCE_TO_SIGN, false));
            // Only the value 0 sets the flag to false. Other numbers leave the TANData default,
            // and non-numeric text is logged and ignored without dropping the entry.
            String showReferenceValue = getElement(children, "ShowReferenceValue");
            if (showReferenceValue != null && !showReferenceValue.isEmpty()) {
                try {
                    int showRef = Integer.valueOf(showReferenceValue);
                    if (showRef == 0) {
                        d.setShowReferenceValue(false);
                    }
                } catch (Exception ex) {
                    LOGGER.error("exception parsing showReferenceValue ", ex);
                }
            }
            l.add(d);
        }
        return l;
    }


    /**
     * The outer envelope is parsed by InnerMessageParser, not by getDocument. If that parse fails,
     * an EncryptedServerResponse with all fields at their defaults is returned.
     */
    static public EncryptedServerResponse parseBaseResponse(String xml) {
        final InnerMessageParser p = new InnerMessageParser();

        if (!p.parse(xml)) {
            LOGGER.error("error parsing response");
            return new EncryptedServerResponse();
        }

        EncryptedServerResponse toReturn = new EncryptedServerResponse();
        Integer code;
        try {
            // get encData and IV if we have this
            boolean hasEncDataAndIV = p.hasEncDataAndIV();
            // EncData and IV are copied whenever both are present, even when the code reports an
            // error, so callers must check the code before decrypting.
            if (hasEncDataAndIV) {

                toReturn.setEncData(p.getEncData());
                toReturn.setIvB64(p.getTagIV());
            }
            code = p.getCode();
            /*
             * check result-code: code="0" means everything OK
             */
            if (code != 0) {
                if (hasEncDataAndIV) {
                    LOGGER.error(
                            "code should be '" + VALUE_CODE_OK + "' instead it is " + p.getCode() + ", but encData is included");
                } else {
                    LOGGER.error(
                            "code should be '" + VALUE_CODE_OK + "' instead it is " + p.getCode() + ", no encData received");
                }
                // Only code 107 carries the server's error message into the response. Other
                // non-zero codes are logged only.
                if (107 == code) {
                    toReturn.setErrorMessage(p.getErrorMessage());
                }
            }
            // The code is stored whether or not it is 0, so callers tell success from failure by
            // this field.
            toReturn.setCode(code);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return toReturn;
    }

    /**
     * SecondsLocked and AttemptsRemaining are passed as raw strings, "" when missing. A PinError
     * is built even when both are absent, and null comes back only when the XML fails to parse.
     */
    public static PinError parsePinError(String xml) {

        PinError toReturn = null;

        try {
            Document doc = getDocument(xml);
            String time = getFirstElement(doc, TAG_SECONDS_LOCKED);

            String tries = getFirstElement(doc, TAG_ATTEMPTS_REMAINING);

            toReturn = new PinError(time, tries);
        } catch (Exception e) {
            LOGGER.error("exception parsing PinError ", e);
        }
        return toReturn;
    }

    /**
     * Index 0 of getElement, so the first match in document order is used, at any depth.
     */
    public static String getFirstElement(Document doc, String elementName) {
        return getElement(doc, elementName, 0);
    }

    /**
     * Matches the tag anywhere in the document, in document order, and returns "" when there is
     * none. An elementID past the last match makes item return null, and the resulting
     * NullPointerException reaches the caller uncaught.
     */
    public static String getElement(Document doc, String elementName, int elementID) {
        String toReturn = "";
        NodeList list = doc.getElementsByTagName(elementName);
        if (list != null && list.getLength() > 0) {
            toReturn = list.item(elementID).getTextContent();
        } else {
            LOGGER.debug("Element " + elementName + " not in document");
        }
        return toReturn;
    }

    public static Document getDocument(String xml)
            throws ParserConfigurationException, IOException, SAXException {
        // A new factory per call means no parser state is shared between calls. It is not
        // namespace-aware by default, so tag lookups match the literal qualified name, including
        // any prefix.
        DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
        // refuse DTDs and entity expansion where the parser supports it
        try {
            // This feature name is understood by Xerces-based parsers. Others reject it with
            // ParserConfigurationException, which is caught so parsing still proceeds.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            LOGGER.debug("feature disallow-doctype-decl not supported");
        }
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // The string is encoded to UTF-8 bytes before parsing, so the parser reads bytes rather
        // than the Java string.
        return dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
    }

    /**
     * The result is never null; its status is OK only when both NewAES and SessionId are
     * non-empty. Any exception, including one from getAppInfoData, sets FAILURE.
     */
    public static AppInfoResponse parseAppInfoResponse(String xml) {
        LOGGER.debug("parseAppInfoResponse");
        AppInfoResponse response = new AppInfoResponse();
        try {
            Document doc = getDocument(xml);

            String newAES = getFirstElement(doc, TAG_NEW_AES);
            String sessionId = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);
            List<AppTokenInfo> data = getAppInfoData(doc);

            if (newAES.isEmpty() || sessionId.isEmpty()) {
                LOGGER.error("parseTanDataResponse is missing aes or session id");
                response.status = Status.FAILURE;
            } else {
                response.newAES = newAES;
                response.sessionId = sessionId;
                response.setAppTokenData(data);
                response.status = Status.OK;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            response.status = Status.FAILURE;
        }
        LOGGER.debug("parseAppInfoResponse successful");
        return response;
    }

    /**
     * The number of app elements sets the count, but each field is the i-th occurrence of its tag
     * anywhere in the document, not inside the i-th app. Values line up only when every app holds
     * each tag exactly once. With two apps and AppToken only in the second, entry 0 gets that
     * token and entry 1 throws, failing parseAppInfoResponse.
     */
    private static List<AppTokenInfo> getAppInfoData(Document doc) {
        List<AppTokenInfo> l = new ArrayList<AppTokenInfo>();
        NodeList list = doc.getElementsByTagName("app");

        int numberOfElements = 0;
        if (list != null && list.getLength() >= 0) {
            numberOfElements = list.getLength();
        }

        for (int i = 0; i < numberOfElements; i++) {
            AppTokenInfo ati = new AppTokenInfo();
            ati.appToken = getElement(doc, "AppToken", i);
            ati.authCode = getElement(doc, "AuthCode", i);
            ati.clientVersion = getElement(doc, "ClientVersion", i);
            ati.pushId = getElement(doc, "PushId", i);
            ati.smartphoneOS = getElement(doc, "SmartphoneOS", i);
            ati.smartphoneOSVersion = getElement(doc, "SmartphoneOSVersion", i);
            ati.tanAppType = getElement(doc, "TanAppType", i);
            ati.deviceFriendlyName = getElement(doc, "DeviceFriendlyName", i);
            ati.activated = getElement(doc, "Activated", i);
            ati.lastUsed = getElement(doc, "LastUsed", i);

            l.add(ati);
        }
        return l;
    }

    /**
     * Returns null when the key is missing, its text is empty, or the XML fails to parse.
     */
    public static String parseFirstValue(String xml, String key) {
        LOGGER.debug("parseFirstValue of " + key);
        String response = null;

        try {
            Document doc = getDocument(xml);
            if (doc != null) {
                String value = getFirstElement(doc, key);
                if (value != null && !value.isEmpty()) {
                    response = value;
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception parseFirstValue for key " + key, e);
        }
        return response;
    }

    /**
     * Reads the id-th occurrence of key in document order. An id past the last match throws inside
     * getElement, and the exception is caught here, giving null.
     */
    public static String parseValue(String xml, String key, int id) {
        LOGGER.debug("parseValue of " + key + " id " + id);
        String response = null;

        try {
            Document doc = getDocument(xml);
            if (doc != null) {
                String value = getElement(doc, key, id);
                if (value != null && !value.isEmpty()) {
                    response = value;
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception parseValue for key " + key, e);
        }
        return response;
    }

    /**
     * Looks up the errmsg tag and returns null when it is missing or empty.
     */
    public static String parseErrorMessage(String xmlData) {
        return parseFirstValue(xmlData, "errmsg");
    }

    /**
     * A missing tag is logged at error level by default.
     */
    public static String getElement(NodeList nodeList, String tag) {
        return getElement(nodeList, tag, true);
    }

    /**
     * Scans only the direct children in nodeList and skips text and other non-element nodes. The
     * first element whose tag name matches exactly wins, and its text includes that of its
     * descendants. Null is returned when nothing matches, including when tag is null.
     */
    public static String getElement(NodeList nodeList, String tag, boolean logAsError) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node nNode = nodeList.item(i);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;

                if (tag != null && tag.equals(eElement.getTagName())) {
                    return eElement.getTextContent();
                }
            }
        }
        if (logAsError) {
            LOGGER.error("xml-tag " + tag + " not found");
        } else {
            LOGGER.warn("xml-tag " + tag + " not found");
        }

        return null;
    }

}
