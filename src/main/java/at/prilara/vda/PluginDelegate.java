/*
 * Activity operations the VDA classes call on their host to launch intents, set a result or
 * finish.
 */
package at.prilara.vda;

import android.content.Intent;

public interface PluginDelegate {
    void startActivityForResultIpc(final Intent sl1Intent, final int sl1Code);
    void setResultOfActivity(final int resultCode, final Intent data);
    void finishActivity();
    void startActivityNoResult(final Intent intent);
}
