/*
 * Submits the otp value for the password reset session identified by sid to the server in the
 * background, and passes the response to the callback on the UI thread. The app token and AES key
 * are read from preferences.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.PwdResetEnterOtpResponse;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdResetEnterOtpTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(PwdResetEnterOtpTask.class);

  private String server;
  private String apiKey;
  private Context context;
  private PwdResetEnterOtpTaskCallback listener;
  private String m_sid;
  private String m_otp;
  private PwdResetEnterOtpResponse resp;

  public PwdResetEnterOtpTask(String server, String apiKey, Context context, PwdResetEnterOtpTaskCallback listener, String sid, String otp) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.listener = listener;
    this.m_sid = sid;
    this.m_otp = otp;
    // resp stays null until doInBackground runs, and onPostExecute passes on whatever it holds.
    this.resp = null;
  }

  protected Void doInBackground(Void... s) {

    // load app token
    String token = PreferenceData.getAppToken(context);
    // load aes key from preferences
    String aesKey = PreferenceData.getAeskeySave(context);

    // Without a stored AES key no request is made, and the callback gets a
    // PwdResetEnterOtpResponse constructed with false instead of null.
    if (aesKey != null) {
      LOGGER.debug("doInBackground: pwd reset get status " + token);
      resp = ComUtil.PwdResetEnterOtp(context, apiKey, token, aesKey, server, m_sid, m_otp);
    } else {
      resp = new PwdResetEnterOtpResponse(false);
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    listener.pwdResetOtpEntered(resp);
  }

}
