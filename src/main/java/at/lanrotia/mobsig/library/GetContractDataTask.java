package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Base64;

/**
 * background task to read the contract data from server
 * needs a GetContractDataTaskListener object to propagate the read values
 * @see at.lanrotia.mobsig.library.GetContractDataTaskListener
 */
public class GetContractDataTask extends AsyncTask<Void, Void, Void> {
    /** Logger object. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GetContractDataTask.class);

    /**
     * Filled in doInBackground; stays null if the context is null, or if the app is not activated
     * and no listener is set.
     */
    private SL2SignerInfoResponse response;

    /** The Context in which the Task is executed. */
    private Context m_context;
    /** object with callback for accessing the return value */
    private GetContractDataTaskListener m_listener;
    /** object with callback for accessing the return value */
    private GetContractDataTaskListenerV2 m_listener2;
    /** object with callback for accessing the return value */
    private GetContractDataTaskListenerV3 m_listener3;
    /** object with callback for accessing the return value */
    private GetContractDataTaskListenerV4 m_listener4;

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetContractDataTask(
            Context context,
            GetContractDataTaskListener listener)
    {
        // the logging has to be configured before any other call to the logging -> the context has to be stored to get access to LoggingOegv
        LoggingOegv.configureLogging(context);

        // Each constructor sets exactly one of the four listeners and nulls the others, so
        // onPostExecute calls just one callback.
        m_context = context;
        m_listener = listener;
        m_listener2 = null;
        m_listener3 = null;
        m_listener4 = null;
        response = null;
    }

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetContractDataTask(
            Context context,
            GetContractDataTaskListenerV2 listener)
    {
        // the logging has to be configured before any other call to the logging -> the context has to be stored to get access to LoggingOegv
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = null;
        m_listener2 = listener;
        m_listener3 = null;
        m_listener4 = null;
        response = null;
    }

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetContractDataTask(
            Context context,
            GetContractDataTaskListenerV3 listener)
    {
        // the logging has to be configured before any other call to the logging -> the context has to be stored to get access to LoggingOegv
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = null;
        m_listener2 = null;
        m_listener3 = listener;
        m_listener4 = null;
        response = null;
    }

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetContractDataTask(
            Context context,
            GetContractDataTaskListenerV4 listener)
    {
        // the logging has to be configured before any other call to the logging -> the context has to be stored to get access to LoggingOegv
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = null;
        m_listener2 = null;
        m_listener3 = null;
        m_listener4 = listener;
        response = null;
    }

    /**
     * True if any listener version is set; since only one is ever set, the order of the checks
     * does not change the result.
     */
    private boolean hasListener()
    {
        if (null != m_listener4)
            return true;

        if (null != m_listener3)
            return true;

        if (null != m_listener2)
            return true;

        if (null != m_listener)
            return true;

        return false;
    }

    /**
     * the method running in the background
     * here the request response steps are done and the result is stored in the response member variable
     *
     * @param params no parameter
     * @return always null
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        if (null == m_context)
        {
            LOGGER.debug("GetContractDataTask: m_context is null");
            return null;
        }

        // When not activated, error 101 is set, which onPostExecute maps to listener error code 1
        // like any other unlisted error.
        if (!PreferenceData.isActivated(m_context))
        {
            if (hasListener())
            {
                response = new SL2SignerInfoResponse();
                response.setErrorCode(101);
                response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
            return null;
        }

        // Only the presence of the stored AES key is checked; with no key the request is skipped
        // and the same 101 failure is produced.
        String AES = PreferenceData.getAeskeySave(m_context);
        if (AES != null)
        {
            SL2Communicator comm = new SL2Communicator();
            String server = PreferenceData.getServer(m_context);
            String apiKey = PreferenceData.getApiKey(m_context);
            response = comm.getSignerInfo(server, apiKey, m_context);
        }
        else
        {
            LOGGER.error("doInBackground: AES is null");
            response = new SL2SignerInfoResponse();
            response.setErrorCode(101);
            response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }

        return null;
    }

    /**
     * just after the background process finishes this method is called
     * it propagates the actual contract data via the callback mechanism
     *
     * @param aVoid just the required dummy parameters none is used
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {
        if ((!hasListener()) || (null == response))
        {
            LOGGER.error("onPostExecute: listener is null");
            return;
        }

        // Defaults sent when no data are available: contractType -1, empty strings, false flags
        // and a null validTo.
        int contractType = -1;
        int errorCode = ResultCode.GENERAL_ERROR;

        String subjectName = "";
        String subjectSurname = "";
        boolean hasPhoneNumber = false;
        Date validTo = null;
        String x509Certificate = "";
        boolean upgradeToIdAustriaFull = false;
        String firstfactorId = "";

        String serial = "";
        String serialHex = "";
        boolean renewable = false;


        // map the server error code to the listener error code
        int serverErrorCode = response.getErrorCode();
        // Server error 113 becomes 19, 114 becomes 20 and anything else 1; an OK status below
        // overrides this with -1.
        if ( 113 == serverErrorCode )
        {
            errorCode = ResultCode.CERTIFICATE_EXPIRED;
        }
        else if ( 114 == serverErrorCode )
        {
            errorCode = ResultCode.CERTIFICATE_REVOKED;
        }
        else
            errorCode = ResultCode.GENERAL_ERROR;


        if (at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus())
        {
            // -1 is the success code; it is set back to 1 if no SignatorData came with the OK
            // response.
            errorCode = ResultCode.OK;
            SignatorData sd = response.getSignatorData();
            if (null == sd)
            {
                LOGGER.debug("SignatorData is null, contract data is unknown");
                errorCode = ResultCode.GENERAL_ERROR;
            }
            else
            {
                subjectSurname = sd.surname;
                subjectName = sd.givenname;
                contractType = sd.contractType;
                validTo = sd.validto;
                hasPhoneNumber = sd.hasPhoneNumber;
                x509Certificate = sd.certificate;
                upgradeToIdAustriaFull = sd.canUpgradeToIDAustriaFull;
                firstfactorId = sd.firstfactorId;
                renewable = sd.renewable;


                // If decoding or parsing fails, serial and serialHex stay empty while the other
                // fields are still delivered with errorCode -1.
                try
                {
                    // The serial comes from the decoded certificate, in decimal and lowercase hex,
                    // e.g. serial 255 gives "255" and "ff".
                    byte[] certByte = Base64.decode(sd.certificate);
                    InputStream inStream = new ByteArrayInputStream(certByte);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);

                    BigInteger bi = cert.getSerialNumber();
                    serial = bi.toString(10);
                    serialHex = bi.toString(16);
                }
                catch(Exception ex)
                {
                    // do nothing
                }
            }
        }

        // V4 adds renewable to V3, V3 adds error code, first factor id and serials to V2, and V2
        // adds the upgrade flag; versions 1 and 2 get no error code, so failure shows only as
        // defaults.
        if (null != m_listener4)
            m_listener4.contractDataReceived( errorCode, contractType, x509Certificate, subjectName, subjectSurname, hasPhoneNumber, validTo, upgradeToIdAustriaFull, firstfactorId, serial, serialHex, renewable);
        if (null != m_listener3)
            m_listener3.contractDataReceived(errorCode, contractType, x509Certificate, subjectName, subjectSurname, hasPhoneNumber, validTo, upgradeToIdAustriaFull, firstfactorId, serial, serialHex);
        if (null != m_listener2)
            m_listener2.contractDataReceived(contractType, x509Certificate, subjectName, subjectSurname, hasPhoneNumber, validTo, upgradeToIdAustriaFull);
        if (null != m_listener)
            m_listener.contractDataReceived(contractType, x509Certificate, subjectName, subjectSurname, hasPhoneNumber, validTo);
    }
}
