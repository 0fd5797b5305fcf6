/*
 * Fetches the list of app tokens from the server on a background thread and delivers the
 * AppInfoResponse to the callback on the UI thread.
 */
package at.lanrotia.mobsig.library.task;

import android.content.Context;
import android.os.AsyncTask;

import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.util.ComUtil;

public class ListAppTokenTask extends AsyncTask<Void, Void, Void> {
	
  private ListAppTokenTaskCallback callBack; 
  private String server;
  private String apiKey;
  private Context context;
  private AppInfoResponse response;
  
  public ListAppTokenTask(String server, String apiKey, Context context, ListAppTokenTaskCallback cb) {
    this.server = server;
    this.apiKey = apiKey;
    this.context = context;
    this.callBack = cb;
  }
  
  /**
   * No stored key or token is read; the request uses only the server, API key and context.
   */
  protected Void doInBackground(Void... s) {
    response = ComUtil.listAppToken(server, apiKey, context);
    return null;
  }
  
  @Override
  protected void onPostExecute(Void aVoid) {
    callBack.appTokenReceived(response);
  }
  
}
