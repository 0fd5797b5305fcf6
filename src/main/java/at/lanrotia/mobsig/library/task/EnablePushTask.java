/*
 * Turns push notifications on or off at the server in the background and tells the listener
 * whether it worked. Server, API key, token and AES key all come from stored preferences rather
 * than from the constructor.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnablePushTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(EnablePushTask.class);

  private Context context;
  private at.lanrotia.mobsig.library.constants.Status status;
  private EnablePushTaskListener listener;
  private boolean enable;

  public EnablePushTask(Context context, EnablePushTaskListener listener, boolean enable) {
    this.context = context;
    this.listener = listener;
    this.enable = enable;
  }

  protected Void doInBackground(Void... s) {
    // With no context nothing is loaded or sent, status stays null, and the listener is told
    // false.
    if (context == null) {
      return null;
    }
    // load aes key from preferences
    String aesKey = PreferenceData.getAeskeySave(context);
    String token = PreferenceData.getAppToken(context);
    String server = PreferenceData.getServer(context);
    String apiKey = PreferenceData.getApiKey(context);

    if (aesKey != null) {
      LOGGER.debug("doInBackground: EnablePushTask " + token);
      status = ComUtil.enablePushId(server, apiKey, context, enable);
    }

    // nothing to return here
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    if (listener != null) {
      // Only an explicit OK counts as success; a null status, which is left when no AES key is
      // stored, reports false.
      if (status == at.lanrotia.mobsig.library.constants.Status.OK) {
        listener.pushEnabled(true);
      } else {
        listener.pushEnabled(false);
      }
    }
  }

}
