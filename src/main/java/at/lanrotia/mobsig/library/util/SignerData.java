/*
 * Stores the signer's identity and certificate details in a private SharedPreferences file and
 * reads them back, all through static methods that take a Context. saveSignatorData clears every
 * key and then writes the fields of a SignatorData object one by one. The getters fall back to
 * legacy keys or default values when a current key is empty. Each write commits synchronously, so
 * one save performs one disk commit per key.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.dataClasses.SignatorData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignerData.class);

    private static final String SIGNER_PREFERENCES = "SignerData";
    /**
     * Legacy key: getName still falls back to it, but no setter here writes it.
     */
    private static final String KEY_NAME_OLD = "Name";
    private static final String KEY_GIVENNAME = "Givenname";
    private static final String KEY_SURNAME = "Surname";
    private static final String KEY_CIN = "cin";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VALIDITY = "validity";
    private static final String KEY_CERT_SERIAL = "certserial";
    /**
     * Legacy key, read by getFirstFactorId only when the current key is empty.
     */
    private static final String KEY_FIRSTFACTORID_OLD = "tel";
    private static final String KEY_FIRSTFACTORID = "firstfactorid";
    private static final String KEY_CERT = "cert";
    private static final String KEY_CONTRACTTYPE = "contracttype";

    /**
     * Writes empty strings rather than removing keys, and -1 for the contract type, which
     * hasContractType treats as not set.
     */
    public static void clear(Context c)
    {
        setString(c, KEY_NAME_OLD, "");
        setString(c, KEY_GIVENNAME, "");
        setString (c, KEY_SURNAME, "");
        setString(c, KEY_CIN,"");
        setString(c, KEY_STATUS, "");
        setString(c, KEY_VALIDITY, "");
        setString(c, KEY_CERT_SERIAL, "");
        setString(c, KEY_FIRSTFACTORID_OLD, "");
        setString(c, KEY_FIRSTFACTORID, "");
        setString(c, KEY_CERT, "");
        setInt(c, KEY_CONTRACTTYPE, -1);
    }

    /**
     * Example: given name "A" and surname "B" give "A B"; if either is empty the legacy
     * single-name value is returned, which is "" after clear or saveSignatorData.
     */
    public static String getName(Context c) {
        String gn = getGivenname(c);
        String sn = getSurname(c);
        if(sn.length()>0 && gn.length()>0) {
            return gn + " " + sn;
        }
        return getString(c, KEY_NAME_OLD);
    }
    public static void setGivenname (Context c, String newName)
    {
        setString(c, KEY_GIVENNAME, newName);
    }
    public static String getGivenname (Context c)
    {
        return getString(c, KEY_GIVENNAME);
    }
    public static void setSurname (Context c, String newName)
    {
        setString(c, KEY_SURNAME, newName);
    }
    public static String getSurname (Context c)
    {
        return getString(c, KEY_SURNAME);
    }
    public static String getCin (Context c)
    {
        return getString(c, KEY_CIN);
    }

    public static void setCin (Context c, String newCin)
    {
        setString(c,KEY_CIN, newCin);
    }

    public static String getStatus (Context c)
    {
        return getString(c, KEY_STATUS);
    }

    public static void setStatus (Context c, String newStatus)
    {
        setString(c,KEY_STATUS ,newStatus);
    }


    public static String getValidity (Context c)
    {
        return getString(c, KEY_VALIDITY);
    }

    public static void setValidity (Context c, String newValidity)
    {
        setString(c, KEY_VALIDITY, newValidity);
    }

    public static String getCertSerial (Context c)
    {
        return getString(c, KEY_CERT_SERIAL);
    }

    public static void setCertSerial (Context c, String newCertSerial)
    {
        setString(c,KEY_CERT_SERIAL ,newCertSerial);
    }

    public static String getFirstFactorId (Context c)
    {
        String firstFactorId = getString(c, KEY_FIRSTFACTORID);
        // Migration fallback: an empty current value reads the legacy tel key instead; after clear
        // both are empty and the result is "".
        if(firstFactorId == null || firstFactorId.isEmpty()) {
            firstFactorId = getString(c, KEY_FIRSTFACTORID_OLD); // for migration
        }
        return firstFactorId;

    }

    public static void setFirstFactorId (Context c, String newFirstFactorId)
    {
        setString(c,KEY_FIRSTFACTORID ,newFirstFactorId);
    }

    public static String getCert (Context c)
    {
        return getString(c, KEY_CERT);
    }

    public static void setCert (Context c, String newCert)
    {
        setString(c,KEY_CERT ,newCert);
    }


    public static Integer getContractType (Context c) {return getInt(c, KEY_CONTRACTTYPE);}

    /**
     * Value 0 and every value other than 1 and 2, including -1 for unset, give the same label;
     * only 1 and 2 give the other one.
     */
    public static String getContractTypeString(Context c) {
        Integer contractType = getInt(c, KEY_CONTRACTTYPE);

        if (contractType == 0) {
            return "Handy-Signatur";
        }
        else if (1 == contractType || 2 == contractType) {
            return "ID Austria";
        }
        else {
            return "Handy-Signatur"; // default for -1 and unknown values
        }
    }


    public static boolean hasContractType (Context c) {
        Integer contractType = getInt(c, KEY_CONTRACTTYPE);
        // -1 is both what clear writes and getInt's default for a missing key, so both mean no
        // contract type.
        return -1 != contractType;
    }

    public static void setContractType (Context c, Integer newContractType)
    {
        setInt(c, KEY_CONTRACTTYPE, newContractType);
    }


    /**
     * A null context or key returns "" instead of throwing, and a missing key also reads as "";
     * setString, getInt and setInt have no such guard and need a non-null context.
     */
    private static String getString(Context c, String key) {
		if (c==null)
			return "";

		if (key==null)
			return "";


        SharedPreferences prefs = c.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs == null)
            return "";
        return prefs.getString(key, "");
    }

	private static void setString(Context c, String key, String value) {
        SharedPreferences prefs = c.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a read right after any setter sees the
        // new value.
        editor.commit();
	}

    private static Integer getInt(Context c, String key) {
        SharedPreferences prefs = c.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(key, -1);
    }

    private static void setInt (Context c, String key, Integer value)
    {
        SharedPreferences prefs = c.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveSignatorData(Context context, SignatorData signatorData) {
        // clear runs first, so fields missing from signatorData end up empty and the legacy name
        // and tel keys are wiped. signatorData.contractType must be non-null: the log block calls
        // toString on it and setInt unboxes it.
        clear(context);
        String cin = signatorData.cin;
        String status = signatorData.statustxt;
        String givenname = signatorData.givenname;
        String surname = signatorData.surname;
        String validity = beautify(signatorData.validto);
        String serial = signatorData.serialnr;
        String firstfactorId = signatorData.firstfactorId;
        String cert = signatorData.certificate;
        Integer contractType = signatorData.contractType;

        // The personal values are logged at debug level only when ThemeUtil.isOegv is false.
        if(!ThemeUtil.isOegv(context)) {
            LOGGER.debug(cin);
            LOGGER.debug(status);
            LOGGER.debug(givenname);
            LOGGER.debug(surname);
            LOGGER.debug(validity);
            LOGGER.debug(serial);
            LOGGER.debug(firstfactorId);
            LOGGER.debug(cert);
            LOGGER.debug("contractType: " + contractType.toString());
        }

        SignerData.setCert(context, cert);
        SignerData.setCin(context, cin);
        SignerData.setCertSerial(context, serial);
        SignerData.setGivenname(context, givenname);
        SignerData.setSurname(context, surname);
        SignerData.setStatus(context, status);
        SignerData.setValidity(context, validity);
        SignerData.setFirstFactorId(context, firstfactorId);
        SignerData.setContractType(context, contractType);

    }

    /**
     * Formats with "EEEE, dd. MMMM yyyy" in the default locale: full weekday name, two-digit day,
     * full month name and four-digit year; a null date gives "".
     */
    private static String beautify(Date date) {
        String result="";

        if(date!=null) {
            DateFormat frontEndFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            result = frontEndFormat.format(date);
        }

        return result;
    }

}
