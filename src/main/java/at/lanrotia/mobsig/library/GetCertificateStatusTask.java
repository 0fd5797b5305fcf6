package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * background task to read the certificate status from server
 * needs a GetCertificateStatusTaskListener object to propagate the read value
 * @see at.lanrotia.mobsig.library.GetCertificateStatusTaskListener
 */
public class GetCertificateStatusTask extends AsyncTask<Void, Void, Void> {
    /** Logger object. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GetCertificateStatusTask.class);

    /**
     * Set in doInBackground and read in onPostExecute; stays null if the context is null, or if
     * the app is not activated and no listener was given.
     */
    private SL2SignerInfoResponse response;

    /** The Context in which the Task is executed. */
    private Context m_context;
    /** object with callback for accessing the return value */
    private GetCertificateStatusTaskListener m_listener;

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetCertificateStatusTask(Context context, GetCertificateStatusTaskListener listener)
    {
        // the logging have to be configured before any other call to the logging -> the context have to be stored
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = listener;
        response = null;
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
            LOGGER.debug("GetCertificateStatusTask: m_context is null");
            return null;
        }

        // When the app is not activated, a FAILURE response is built so the listener receives 0 in
        // onPostExecute.
        if (!PreferenceData.isActivated(m_context))
        {
            if (null != m_listener)
            {
                response = new SL2SignerInfoResponse();
                response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
            }
            return null;
        }

        // The stored AES key is only checked for null here; without it no server request is made.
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
            response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
        }

        return null;
    }

    /**
     * just after the background process finishes this method is called
     * it propagates the actual status value via the callback mechanism
     *
     * @param aVoid just the required dummy parameters none is used
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {
        if ((null != m_listener) && (null != response))
        {
            // Result passed to the listener is 0 for unknown or any other failure, 1, 2 or 3 from
            // the server status, and 4 for an expired certificate or error 113.
            int res = eCertificateStatus.CERTSTATUS_UNKNOWN;

            if (at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus())
            {
                SignatorData sd = response.getSignatorData();
                if (null == sd)
                {
                    LOGGER.debug("SignatorData is null, certificate status is unknown");
                    res = eCertificateStatus.CERTSTATUS_UNKNOWN;
                }
                else
                {
                    // map the server certificate status to the listener status
                    switch (sd.status)
                    {
                        case 4:
                        case 5:
                        case 6:
                        case 10:
                            res = eCertificateStatus.CERTSTATUS_VALID;
                            break;
                        case 7:
                        case 9:
                            res = eCertificateStatus.CERTSTATUS_REVOKED;
                            break;
                        case 8:
                            res = eCertificateStatus.CERTSTATUS_SUSPENDED;
                            break;
                        default:
                            res = eCertificateStatus.CERTSTATUS_UNKNOWN;
                            break;
                    }
                    // Only a result of 1 is checked against the expiry date, e.g. status 5 with
                    // validto yesterday gives 4, while status 7 stays 2 whatever the date.
                    if (eCertificateStatus.CERTSTATUS_VALID == res)
                    {
                        Date now = new Date();
                        if (now.compareTo(sd.validto) > 0)
                        {
                            res = eCertificateStatus.CERTSTATUS_NOTVALID;
                        }
                    }
                }
            }
            else
            {
                // Error 114 maps to 2 and 113 to 4, the same values the status mapping yields; any
                // other error code leaves 0.
                if (114 == response.getErrorCode())
                    res = eCertificateStatus.CERTSTATUS_REVOKED;
                else if (113 == response.getErrorCode())
                    res = eCertificateStatus.CERTSTATUS_NOTVALID;
            }

            m_listener.certStatusReceived(res);
        }
        else
        {
            // Also reached when the listener exists but the response is null.
            LOGGER.error("onPostExecute: listener is null");
        }
    }
}
