/*
 * Forwards the VDA plug-in's activity requests (start, start for result, set result, finish) to
 * the Activity it was given.
 */
package at.prilara.eidappandroid;

import android.app.Activity;
import android.content.Intent;

import at.prilara.vda.PluginDelegate;

class VdaPluginDelegate implements PluginDelegate {

    private final Activity activity;

    public VdaPluginDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void startActivityNoResult(Intent intent)
    {
        activity.startActivity(intent);
    }

    @Override
    public void startActivityForResultIpc(Intent intent, int requestCode)
    {
        // The answer comes back through that activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setResultOfActivity(int resultCode, Intent intent)
    {
        activity.setResult(resultCode, intent);
    }

    @Override
    public void finishActivity()
    {
        activity.finish();
    }
}
