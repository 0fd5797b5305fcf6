/*
 * Lists the TANs handed over by init, one row per TANData in the same order, so a clicked row
 * position indexes tanData directly. init must run before onCreateView, which builds a TanInfo per
 * entry and hands the list to a TanInfoArrayAdapter together with this fragment as its
 * ITimeOverHandler. Refreshing, selecting a row and timeOver each cancel all adapter timers before
 * moving on. Selection goes to SLCommand.handleSL1Tan with the stored sessionId, while refresh and
 * timeOver replace the screen with RequestTanFragment.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.used.ITimeOverHandler;
import at.lanrotia.mobsig.library.used.TanInfoArrayAdapter;
import at.lanrotia.mobsig.library.util.AccessibilityUtil;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.FragmentUtil;
import at.lanrotia.mobsig.library.util.SLCommand;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment showing a TanList in trustsign app.
 **/

public class TanListViewFragment extends DefaultFragment implements ITimeOverHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TanListViewFragment.class);
    private View rootView;
    private ListView listView = null;
    /**
     * Set only by init and filtered by timeOver; its order matches the rows built in onCreateView.
     */
    private List<TANData> tanData = null;
    private String sessionId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGGER.info("onCreateView");

        // Inflate the layout for this fragment
        rootView = null;

        // Title and layout depend on the theme; the back icon is disabled only in the
        // non-ThemeUtil.isOegv branch.
        if (ThemeUtil.isOegv(context)) {
            title = getActivity().getString(R.string.sign_multi_tan_oegv_title);
            rootView = inflater.inflate(R.layout.fragment_oegv_tan_list, container, false);
        } else {
            title = getActivity().getString(R.string.sign_multi_tan_lanrotia_title);
            rootView = inflater.inflate(R.layout.fragment_lanrotia_tan_list, container, false);
            // can't go back
            fragmentActivity.disableBackIcon();
        }

        Button b1 = rootView.findViewById(R.id.buttonRefresh);

        if (b1 != null) {
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Timers are cancelled before leaving, so a running countdown does not call
                    // timeOver after the screen is replaced.
                    if ((listView != null) && (listView.getAdapter() != null)) {
                        ((TanInfoArrayAdapter) listView.getAdapter()).cancelAllTimer();
                    }
                    FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
                }
            });
        }

        // setup list view and handle click
        listView = rootView.findViewById(R.id.tan_list_list);
        listView.setOnItemClickListener(createListener());

        // setup tan data
        List<TanInfo> tanInfoList = new ArrayList<TanInfo>();

        // Entries without a shown reference value get an empty text; otherwise the text is the
        // reference label plus a space and the formatted value, e.g. label "Ref" and value 12 give
        // "Ref " followed by formatReferenceValue(12).
        for (TANData d : tanData) {
            TanInfo ti = null;
            String referenceValueText = getString(R.string.one_tan_reference_value);
            int numOfDocs = d.getNumDocs();

            if (!d.isShowReferenceValue()) {
                ti = new TanInfo("", d.getIdentificationURL(), d.getValidTo(), numOfDocs);
            } else {
                referenceValueText += " ";
                referenceValueText += AccessibilityUtil.formatReferenceValue(d.getReferenceValue());

                ti = new TanInfo(referenceValueText, d.getIdentificationURL(), d.getValidTo(), numOfDocs);
            }

            tanInfoList.add(ti);
        }

        // Passing this as ITimeOverHandler is how the adapter's timers reach timeOver.
        TanInfoArrayAdapter tanInfoArrayAdapter =
                new TanInfoArrayAdapter(context, R.id.tan_list_list, tanInfoList, this, fragmentActivity);
        listView.setAdapter(tanInfoArrayAdapter);

        return rootView;
    }

    /**
     * initialize the fragment
     * 
     * @param sessionId
     *            the sessionId
     * @param tanData
     *            the tan Data
     */
    public void init(String sessionId, List<TANData> tanData) {
        // Both values are only stored; they are read later by onCreateView, the click listener and
        // timeOver.
        this.sessionId = sessionId;
        this.tanData = tanData;
    }

    /**
     * Create the on item click listener. Handle TAN.
     * 
     * @return onItemClickListener the onItemClickListener.
     */
    AdapterView.OnItemClickListener createListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is used as an index into tanData, relying on the row order built in
                // onCreateView.
                LOGGER.debug("Click on Pos " + position + " id " + id);

                // get tanData
                TANData data = tanData.get(position);

                // cancel timer, a tan was selected
                if ((listView != null) && (listView.getAdapter() != null)) {
                    ((TanInfoArrayAdapter) listView.getAdapter()).cancelAllTimer();
                }

                // handle SL1 (tan) call
                SLCommand.handleSL1Tan(fragmentActivity, sessionId, data);
            }
        };
    }

    /**
     * Keeps only TANs with positive remaining validity, so an entry with 0 seconds left is
     * dropped, then replaces the screen with RequestTanFragment.
     */
    @Override
    public void timeOver() {
        // cancel all timer
        if ((listView != null) && (listView.getAdapter() != null)) {
            ((TanInfoArrayAdapter) listView.getAdapter()).cancelAllTimer();
        }

        // update list data
        List<TANData> data = new ArrayList<TANData>();

        for (TANData d : tanData) {
            if (DateUtil.getValidityInSeconds(d.getValidTo()) > 0) {
                data.add(d);
            }
        }

        tanData = data;

        // handle refresh of request TAN fragment
        FragmentUtil.replaceFragment(fragmentActivity, RequestTanFragment.class);
    }

    @Override
    public boolean canChangeOnPushReceived() {
        // Always true, so a received push may replace this screen.
        return true;
    }
}
