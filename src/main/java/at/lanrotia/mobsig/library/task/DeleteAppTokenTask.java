/*
 * Asks the server to delete an app token in the background, then on the UI thread optionally wipes
 * local preference data and reports a result code. The server status from doInBackground is kept
 * in a field and mapped in onPostExecute: OK becomes ResultCode.OK, NETWORK_ERROR becomes
 * NO_NETWORK, and anything else becomes GENERAL_ERROR.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.ComUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAppTokenTask extends AsyncTask<Void, Void, Void> {
  private static final Logger LOGGER = LoggerFactory.getLogger(DeleteAppTokenTask.class);

  private String server;
  private String apiKey;
  private Context context;
  private String appToken;
  private DeleteAppTokenTaskCallback cb;
  private at.lanrotia.mobsig.library.constants.Status status;
  private boolean keepData;

  /**
   * Defaults keepData to false, so local data is cleared after the request whatever its outcome.
   */
  public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback cb) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.appToken = appToken;
    this.cb = cb;
    this.keepData = false;
    LOGGER.debug("ctor");
  }

  public DeleteAppTokenTask(String server, String apiKey, Context context, String appToken, DeleteAppTokenTaskCallback cb, boolean keepData) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.appToken = appToken;
    this.cb = cb;
    this.keepData = keepData;
    LOGGER.debug("ctor");
  }

  protected Void doInBackground(Void... s) {
    status = ComUtil.deleteAppToken(server, apiKey, context, appToken);
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    // Clearing happens before the callback and does not depend on the server status, so a failed
    // delete still removes the stored data unless keepData is set.
    if (!this.keepData) {
      // clear appToken & aesKey data shared preference
      PreferenceData.clear(context);
    }
    if (cb != null) {
      int result = ResultCode.GENERAL_ERROR;
      if (status.equals(at.lanrotia.mobsig.library.constants.Status.OK)) {
        result = ResultCode.OK;
      } else if (status.equals(at.lanrotia.mobsig.library.constants.Status.NETWORK_ERROR)) {
        result = ResultCode.NO_NETWORK;
      }
      cb.deleteSuccessful(result);
    }
  }

}
