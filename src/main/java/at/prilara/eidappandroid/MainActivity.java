/*
 * Sets up the main screen with a toolbar, a four-page tab pager and three plugins. Each plugin
 * gets a delegate that routes activity starts, cookies and fragment work back through this
 * activity. On creation the VDA component is chosen from the stored setting, and device integrity
 * and capability checks start on a background thread. Any exception from those checks is shown in
 * a snackbar on the UI thread. Every activity result is passed to the three plugins in turn.
 */
package at.prilara.eidappandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import at.prilara.common.VdaComponentSelector;
import at.prilara.common.VdaHeader;
import at.prilara.mds.MdsPlugin;
import at.prilara.oegvat.OegvatPlugin;
import at.prilara.utils.FragmentShowDelegate;
import at.prilara.utils.devicecapabilty.DeviceCapabilityCheck;
import at.prilara.utils.deviceintegrity.DeviceIntegrityCheck;
import at.prilara.vda.VdaCompPlugin;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    /**
     * The plugins are kept as fields so that onActivityResult can forward results to them after
     * onCreate.
     */
    OegvatPlugin oegvatPlugin;
    VdaCompPlugin vdaCompPlugin;
    MdsPlugin mdsPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewPager);
        SectionsPagerAdapter sectionPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // Two listeners are needed, one in each direction: pager swipes move the selected tab and
        // tab taps move the pager. Dropping either leaves the two out of step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        OegvatDelegate oegvatDelegate = new OegvatDelegate(this);
        oegvatPlugin = new OegvatPlugin(this, this, oegvatDelegate);
        vdaCompPlugin = new VdaCompPlugin(this, new VdaPluginDelegate(this));
        mdsPlugin = new MdsPlugin(this, this, new MdsDelegate(this));

        // Only EGIZ_DEMO selects DEMO. Every other stored value, including any added later, falls
        // back to LANROTIA.
        VdaComponentSelector.getInstance().select(
                DataStore.getVdaComponentValue(this) == VdaHeader.EGIZ_DEMO ?
                        VdaComponentSelector.Name.DEMO : VdaComponentSelector.Name.LANROTIA
        );

        // The checks run off the UI thread, so their failures must be posted back with
        // runOnUiThread before touching views.
        new Thread(() -> this.callDeviceIntegrityCheck(toolbar)).start();
    }

    private void callDeviceIntegrityCheck(Toolbar toolbar) {
        try {
            // Fragments are added by tag only, with no container. commitAllowingStateLoss keeps
            // the commit from throwing if the activity state has already been saved while the
            // check runs.
            FragmentShowDelegate fragmentDelegate = (fragment, tag, addToBackStack) -> {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .add(fragment, tag);
                if (addToBackStack)
                    fragmentTransaction.addToBackStack(tag);
                fragmentTransaction.commitAllowingStateLoss();
            };
            DeviceIntegrityCheck deviceIntegrityCheck = new DeviceIntegrityCheck(this, fragmentDelegate);
            // The integrity check runs first, and the same instance is handed to the capability
            // check.
            deviceIntegrityCheck.checkIntegrityForceCheck();
            DeviceCapabilityCheck deviceCapabilityCheck = new DeviceCapabilityCheck(getApplicationContext(), this, deviceIntegrityCheck);
            deviceCapabilityCheck.performCapabilityChecks();
        } catch (Exception throwable) {
            this.runOnUiThread(() -> {
                // The snackbar has indefinite length, so it stays until the user taps OK, which
                // dismisses it through the empty action.
                Snackbar snackbar = Snackbar.make(toolbar, String.format("Error: %s, %s", throwable.getClass().getSimpleName(), throwable.getMessage()), Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", view -> {
                        });
                adaptSnackbarHeight(snackbar);
                snackbar.show();
            });
        }
    }

    private void adaptSnackbarHeight(Snackbar snackbar) {
        // The text view is looked up by the library's snackbar id. If it is not found, the
        // snackbar keeps its default line limit.
        TextView textView = snackbar.getView().findViewById(at.lanrotia.mobsig.library.R.id.snackbar_text);
        if (textView != null)
            textView.setMaxLines(5);
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 1 to 3 map to the action fragments. Position 0, and any value outside
            // 0..3, gives the settings fragment.
            switch (position) {
                case 1: return VdaActionFragment.newInstance();
                case 2: return BindingActionFragment.newInstance();
                case 3: return AuthActionFragment.newInstance();
                case 0:    // fall through
                default: return SettingsFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem, so the pager asks only for positions 0
            // to 3.
            return 4;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request is logged before being forwarded, so each result appears in the log even if
        // a plugin throws.
        Log.d("MainActivity", String.format("onActivityResult: %d, %d, %s", requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
        this.oegvatPlugin.onActivityResult(requestCode, resultCode, data);
        this.vdaCompPlugin.onActivityResult(requestCode, resultCode, data);
        this.mdsPlugin.onActivityResult(requestCode, resultCode, data);
    }
}
