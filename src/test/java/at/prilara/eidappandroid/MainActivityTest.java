/*
 * Builds MainActivity under Robolectric and checks for an action bar and for four tabs matching a
 * four-page ViewPager, then selects each tab in turn and checks that the pager follows and that a
 * view known to sit on that page is found and shown.
 */
package at.prilara.eidappandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity from the manifest, toolbar, four tabs and their pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAndSwitchesThroughTheFourTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportActionBar());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());

        // One view per page in tab order, so index i holds a view from page i, e.g. btBindingCheck
        // for tab 2.
        int[] pageViews = {R.id.edBindingUrl, R.id.btActivateVdaComp, R.id.btBindingCheck, R.id.btStartAuthOpenId};
        for (int i = 0; i < 4; i++) {
            tabs.getTabAt(i).select();
            // Idling runs the work queued by the selection before the pager and the page's view
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            View view = activity.findViewById(pageViews[i]);
            assertNotNull("page " + i, view);
            assertTrue("page " + i, view.isShown());
        }
    }
}
