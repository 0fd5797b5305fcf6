/*
 * Dialog listener that finishes an activity through RoutingUtil when the dialog is clicked or
 * cancelled. Both events share one path, and the result code, plus an optional key/value pair, is
 * fixed by the constructor used.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.DialogInterface;

import at.lanrotia.mobsig.library.util.RoutingUtil;

public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private final Activity activityToFinish;
    /**
     * Defaults to success when the single-argument constructor is used.
     */
    private int resultCode = Activity.RESULT_OK;
    private boolean hasData = false;
    private String resultKey;
    private String resultValue;

    public FinishListener(Activity activityToFinish){
        this.activityToFinish = activityToFinish;
    }

    public FinishListener(Activity activityToFinish, int returnCode){
        this.activityToFinish = activityToFinish;
        resultCode = returnCode;
    }

    public FinishListener(Activity activityToFinish, int returnCode, String key, String value){
        this.activityToFinish = activityToFinish;
        resultCode = returnCode;
        hasData = true;
        this.resultKey = key;
        this.resultValue = value;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    /**
     * A RESULT_OK code always takes returnOK, so a key/value pair given with RESULT_OK is ignored.
     * Data is only attached for other codes built with the four-argument constructor.
     */
    private void run(){
        if(resultCode == Activity.RESULT_OK) {
            RoutingUtil.returnOK(this.activityToFinish);
        } else {
            if(hasData){
                RoutingUtil.returnWithCodeAndData(this.activityToFinish, resultCode, resultKey, resultValue);
            } else {
                RoutingUtil.returnWithCode(this.activityToFinish, resultCode);
            }
        }
    }
}
