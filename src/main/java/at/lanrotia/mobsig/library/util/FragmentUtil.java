package at.lanrotia.mobsig.library.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.fragments.DefaultFragment;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentUtil.class);


  /**
   * Resource id of view space fragments will replace
   */
  public static int ContentResourceId = R.id.flContent;


  /**
   * Get current "DefaultFragment", use to get access to custom fragment methods
   *
   * @param activity - Callers activity
   * @return DefaultFragment, null if not found
   */
  public static DefaultFragment getCurrentDefaultFragment(AppCompatActivity activity) {

    // Returns null both when no fragment is visible and when the visible one is not a
    // DefaultFragment.
    Fragment f = getCurrentFragment(activity);
    if (f != null)
      try {
        if (DefaultFragment.class.isInstance(f)) {
          return (DefaultFragment) f;
        }
      }
      catch(Exception ex)
      {
        LOGGER.error("Cannot cast do default fragment, exception", ex);
      }

    return null;
  }


  /**
   * Get current visible fragment
   *
   * @param activity Callers activity
   * @return Fragment view
   */
  public static Fragment getCurrentFragment(AppCompatActivity activity) {
    // Returns the first visible fragment in the manager's list order. It returns null when none is
    // visible or on any exception.
    try {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      List<Fragment> fragments = fragmentManager.getFragments();

      if (fragments != null)
        for (Fragment fragment : fragments) {
          if (fragment != null && fragment.isVisible())
            return fragment;
        }
    } catch (Exception ex) {
      LOGGER.error("Cannot get current fragment, exception", ex);
    }

    return null;
  }


  /**
   * Replace active fragment with new fragment and add transaction to backstack
   *
   * @param activity  Callers activity
   * @param fragment New "active" fragment
   * @return Active fragment
   */
  public static Fragment switchFragmentWithBack(FragmentActivity activity, Fragment fragment) {
    if (fragment == null) {
      LOGGER.error("Can't switch fragments, fragment is null");
      return fragment;
    }

    try {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // commitAllowingStateLoss avoids an exception after onSaveInstanceState, but the change may
      // be lost if the activity is later restored.
      fragmentManager.beginTransaction().replace(ContentResourceId, fragment).addToBackStack(null).commitAllowingStateLoss();
      executePendingTransactionsAndIgnore(activity);

    } catch (Exception ex) {
      LOGGER.error("Can't switch fragments, exception", ex);
    }
    return fragment;
  }


  /**
   * The class needs an accessible no-arg constructor; otherwise null is passed on, logged and
   * returned.
   */
  public static Fragment replaceFragment(FragmentActivity activity, Class<?> fragmentClass) {

    Fragment fragment = null;
    try {
      fragment = (Fragment) fragmentClass.newInstance();
    } catch (Exception e) {
      LOGGER.error("Exception", e);
    }

    return replaceFragment(activity, fragment);
  }


  /**
   * Replaces active fragment with new one. With more than one backstack entry the top entry
   * is popped and the new fragment is added to the backstack.
   *
   * @param activity  Callers activity
   * @param fragment New fragment
   * @return New fragment
   */
  public static Fragment replaceFragment(FragmentActivity activity, Fragment fragment) {

    if (fragment == null) {
      LOGGER.error("Can't switch fragments, fragment is null");
      return fragment;
    }

    try {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();

      // With at most one entry the replace is not recorded, so the count stays the same. With more
      // entries the top one is popped and the new fragment pushed, so 3 entries become 2 and then
      // 3 again.
      if (fragmentManager.getBackStackEntryCount() <= 1) {
        fragmentManager.beginTransaction().replace(ContentResourceId, fragment).commitAllowingStateLoss();
        executePendingTransactionsAndIgnore(activity);
      } else {

        popFragment(activity);
        switchFragmentWithBack(activity, fragment);
      }
    } catch (Exception ex) {
      LOGGER.error("Can't switch fragments, exception", ex);
    }
    return fragment;
  }


  /**
   * Removes currently active fragment from backstack
   *
   * @param activity Callers activity
   * @return True if operation is success
   */
  public static boolean popFragment(FragmentActivity activity) {
    boolean popped = false;
    try {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // Returns true once a pop was issued, whatever popBackStackImmediate reports. Off the main
      // thread the call throws, and the result is false.
      if (fragmentManager.getBackStackEntryCount() >= 1) {
        fragmentManager.popBackStackImmediate();
        executePendingTransactionsAndIgnore(activity);
        popped = true;
      }
    } catch (Exception ex) {
      LOGGER.error("error pop Fragment", ex);
      popped = false;
    }

    return popped;
  }


  /**
   * Silently runs pending FragmentTransactions
   *
   * @param activity Callers activity
   */
  protected static void executePendingTransactionsAndIgnore(FragmentActivity activity) {
    // runOnUiThread runs at once on the UI thread but only posts from any other thread, so pending
    // transactions may still be unapplied when this returns. Every exception is swallowed.
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.executePendingTransactions();
          } catch (Exception e1) {
          }
        }
      });

    } catch (Exception e) {
    }
  }


  /**
   * Clears Backstack of fragment and sets new top fragment
   *
   * @param activity Callers activity
   * @param fragment New backstack fragment
   */
  public static void clearBackstackAndSetNewTopActivity(FragmentActivity activity, Fragment fragment) {
    LOGGER.debug("clearBackstackAndSetNewTopActivity");

    FragmentManager fragmentManager = activity.getSupportFragmentManager();

    int count = fragmentManager.getBackStackEntryCount();
    LOGGER.debug("Backstack size = " + count);

    if (count > 0) {
      FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
      // Popping inclusively to the first entry empties the back stack. The pop is asynchronous, so
      // pending work is run before replaceFragment reads the count.
      fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

      executePendingTransactionsAndIgnore(activity);
    }

    // With an empty stack this is a plain replace, so the new fragment gets no back stack entry.
    replaceFragment(activity, fragment);

    count = fragmentManager.getBackStackEntryCount();
    LOGGER.debug("Backstack size = " + count);

  }
}
