package at.lanrotia.mobsig.library;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.dataClasses.SL2SignerInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.LoggingOegv;
import at.lanrotia.mobsig.library.util.SL2Communicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This asynch task is checking the status vda comp for a user.
 * 
 * 
 */
public class StatusVDACompOnlineTask extends AsyncTask<Void, Void, Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatusVDACompOnlineTask.class);
	
	private StatusVDACompOnlineTaskListener m_listener = null;
	private Context m_context = null;
	private SL2SignerInfoResponse response;

	/**
	 * Creates a new StatusVDACompOnlineTask
	 * 
	 * @param context
	 *            the context to get the preference data from and to log to (uses LoggingOegv.configureLogging())
	 * @param listener
	 *            the listener which is notified (is NULL safe)
	 */
	public StatusVDACompOnlineTask(Context context, StatusVDACompOnlineTaskListener listener) {
		// try to get the context for reading out the preferences
		LoggingOegv.configureLogging(context);
		m_context = context;
		m_listener = listener;

		response = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With a null context the response stays null, so onPostExecute returns without notifying
		// the listener.
		if (m_context == null) {
			LOGGER.debug("StatusVDACompOnlineTask: m_context is null");
			return null;
		}

		// check for valid data
		if (!PreferenceData.isActivated(m_context)) {
			response = new SL2SignerInfoResponse();
			response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
			// server error code for "not registered"
			response.setErrorCode(101);
			// onPostExecute maps error code 101 to VDACOMPSTATUS_NOTREGISTERED.
			return null;
		}

		String AES = PreferenceData.getAeskeySave(m_context);

		if (AES != null) {

			SL2Communicator comm = new SL2Communicator();
			String server = PreferenceData.getServer(m_context);
			String apiKey = PreferenceData.getApiKey(m_context);
			response = comm.getSignerInfo(server, apiKey, m_context);

		} else {
			LOGGER.error("doInBackground: AES is null");
			// The status is not OK, so the listener can never receive VALID on this path.
			response = new SL2SignerInfoResponse();
			response.setStatus(at.lanrotia.mobsig.library.constants.Status.FAILURE);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// The listener is also skipped when the response is null, which happens after a null
		// context.
		if (m_listener == null || response == null) {
			LOGGER.error("onPostExecute: listener is null");
			return;
		}

		// UNKNOWN is the fallback. An OK status without signator data, the codes 113 and 114, and
		// any other code all report it.
		int res = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;
		if (at.lanrotia.mobsig.library.constants.Status.OK == response.getStatus()) {
			SignatorData sd = response.getSignatorData();

			if (sd != null) {
				res = eVdaCompStatus.VDACOMPSTATUS_VALID;
			}
		} else if (101 == response.getErrorCode()) {
			res = eVdaCompStatus.VDACOMPSTATUS_NOTREGISTERED;
		} else if (113 == response.getErrorCode()) {
			res = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;
		} else if (114 == response.getErrorCode()) {
			res = eVdaCompStatus.VDACOMPSTATUS_UNKNOWN;
		}
		
		m_listener.vdaCompStatusReceived(res);
	}
}
