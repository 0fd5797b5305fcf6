package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.EidStatusData;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;
import at.lanrotia.mobsig.library.util.LoggingOegv;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * background task to read the eID registration status from server
 * needs a GetEidRegStatusTaskListener object to propagate the read value
 * @see at.lanrotia.mobsig.library.GetEidRegStatusTaskListener
 */
public class GetEidRegStatusTask extends AsyncTask<Void, Void, Void>
{
    /** Logger object. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GetEidRegStatusTask.class);

    /** The Context in which the Task is executed. */
    private Context m_context;
    /** object with callback for accessing the return value */
    private GetEidRegStatusTaskListener m_listener;


    /**
     * Filled in doInBackground; stays null only when the context is null.
     */
    private EidStatusResponse registrationResponse;

    /**
     * standard c'tor for this tasks. it stores the context to configure the logging
     *
     * @param context the context the task is new instantiated
     * @param listener object with callback method for status request
     */
    public GetEidRegStatusTask(Context context, GetEidRegStatusTaskListener listener)
    {
        // the logging have to be configured before any other call to the logging -> the context have to be stored
        LoggingOegv.configureLogging(context);

        m_context = context;
        m_listener = listener;
        registrationResponse = null;
    }

    /**
     * the method running in the background
     * here the request response steps are done and the result is stored in the registrationResponse member variable
     *
     * @param params no parameter
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        if ( null == m_context )
        {
            LOGGER.debug("GetEidRegStatusTask: m_context is null");
            return null;
        }

        // The current AES key is sent with the status request, and an OK response carries the
        // replacement key saved below.
        String aesKey = PreferenceData.getAeskeySave(m_context);
        if (aesKey != null)
        {
            String server = PreferenceData.getServer(m_context);
            String apiKey = PreferenceData.getApiKey(m_context);
            String appToken = PreferenceData.getAppToken(m_context);

            registrationResponse = ComUtil.GetIdStatus(m_context, apiKey , appToken, aesKey, null, server);

            if (registrationResponse.getStatus() == at.lanrotia.mobsig.library.constants.Status.OK)
            {
                // Save the new AES into secure storage
                if (!PreferenceData.setAeskeySave(m_context, registrationResponse.newAES, true))
                {
                    // If the new key cannot be stored, the result counts as a failure, so the
                    // listener gets -1 rather than a status whose key the app could not keep.
                    registrationResponse.status = at.lanrotia.mobsig.library.constants.Status.FAILURE;
                }
            }
        }
        else
        {
            LOGGER.error("doInBackground: AES is null");
            registrationResponse = new EidStatusResponse(at.lanrotia.mobsig.library.constants.Status.FAILURE);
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
        if ((null != m_listener) && (null != registrationResponse))
        {
            // -1 means failure; on OK the server's eidStatus is passed on unchanged.
            int res = -1;
            if (at.lanrotia.mobsig.library.constants.Status.OK == registrationResponse.getStatus())
                res = registrationResponse.eidStatus;

            Date validUntil = null;
            // validUntil is taken from the status data whenever present, even when the status is
            // not OK.
            EidStatusData stat = registrationResponse.getStatusData();
            if (null != stat)
                validUntil = stat.getValidUntil();
            m_listener.eidRegStatusReceived(res, validUntil);
        }
        else
        {
            // Also reached when the listener exists but the response is null.
            LOGGER.error("onPostExecute: listener is null");
        }
    }
}
