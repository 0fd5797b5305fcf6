/*
 * List adapter that renders TanInfo entries as rows showing identification URL, reference value
 * and document count. The row layout is picked by the ThemeUtil checks when a row is first
 * inflated. It also keeps every ProgressBarCountdownTimer made by initTimer, so cancelAllTimer can
 * stop them together, and it reports an expired entry to the hosting activity.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.ResultCode;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class TanInfoArrayAdapter extends ArrayAdapter<TanInfo> {

    private Context context;

    private Activity activity;

    /**
     * Timers are only added, never removed, so cancelAllTimer also reaches timers that have
     * already finished.
     */
    private List<ProgressBarCountdownTimer> countdownTimer = new ArrayList<>();

    private ITimeOverHandler iTimeOverHandler;

    /**
     * Caches a row's child views in its tag, so a recycled row is rebound without repeated
     * findViewById calls.
     */
    private static class ViewHolder {
        TextView identificationUrl;
        TextView referenceValue;
        TextView numberOfDocuments;
        TanInfo info;
    }

    public TanInfoArrayAdapter(Context context, int textViewResourceId, List<TanInfo> objects, ITimeOverHandler iTimeOverHandler, Activity activity) {
        super(context, textViewResourceId, objects);
        this.iTimeOverHandler = iTimeOverHandler;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder viewHolder;
        TanInfo tanInfo = getItem(position);

        // Layout and arrow choice happen only on inflation; a recycled row keeps the theme that
        // held when it was created.
        if (itemView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (ThemeUtil.isOegv(context)) {
                itemView = inflater.inflate(R.layout.list_oegv_item_tan, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.list_lanrotia_item_tan, parent, false);
            }

            if (ThemeUtil.isDarkThemeSelected(getContext())) {
                ImageView iv = itemView.findViewById(R.id.tan_list_item_arrows);
                iv.setBackgroundResource(R.drawable.button_arrows_white);
            }

            viewHolder = new ViewHolder();
            viewHolder.identificationUrl = itemView.findViewById(R.id.tan_list_item_url);
            viewHolder.referenceValue = itemView.findViewById(R.id.tan_list_item_reference_value);
            viewHolder.numberOfDocuments = itemView.findViewById(R.id.tan_list_item_number_of_documents);
            viewHolder.info = tanInfo;
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
            // Points the holder at the item now shown at this position, because the recycled row
            // may have shown another.
            viewHolder.info = tanInfo;
        }

        viewHolder.identificationUrl.setText(tanInfo.getIdentificationURL());
        viewHolder.referenceValue.setText(tanInfo.getReferenceValue());

        String numberOfDocuments;
        // Only exactly one gets the singular; 0 or 5 gives "0 Dokumente" or "5 Dokumente".
        if (tanInfo.getNumberOfDocuments() == 1) {
            numberOfDocuments = "1 Dokument";
        } else {
            numberOfDocuments = tanInfo.getNumberOfDocuments() + " Dokumente";
        }
        viewHolder.numberOfDocuments.setText(numberOfDocuments);

        return itemView;
    }

    private void initTimer(ProgressBar progressBar, TanInfo tanInfo) {
        // Used as the bar's full duration in seconds.
        int maxValue = 300;
        int validitySeconds = DateUtil.getValidityInSeconds(tanInfo.getValidTo());

        // An expired entry stops all running timers and calls handleError(ResultCode.GENERAL_ERROR) on the activity. This
        // casts the activity, so it must be a BaseAppCompatActivity.
        if (validitySeconds > 0) {
            // Expressed as time already elapsed. With validitySeconds 200 this is 100, and the
            // countdown then runs 300 − 100 = 200 seconds, matching the remaining validity. Above
            // 300 the value goes negative, and the countdown still lasts the full validity.
            int currentProgress = maxValue - validitySeconds;

            // init and start new CountdownTimer
            ProgressBarCountdownTimer pbct = new ProgressBarCountdownTimer(progressBar, maxValue, currentProgress, this.iTimeOverHandler);
            pbct.startCountdown();

            // Kept so cancelAllTimer can stop it later.
            countdownTimer.add(pbct);
        } else {
            // time already over

            // cancel all Timer
            cancelAllTimer();

            ((BaseAppCompatActivity) this.activity).handleError(ResultCode.GENERAL_ERROR);
        }
    }

    public void cancelAllTimer() {
        for (ProgressBarCountdownTimer t : this.countdownTimer) {
            // Null entries are skipped rather than dereferenced.
            if (t != null)
                t.cancelCountdown();
        }
    }
}
