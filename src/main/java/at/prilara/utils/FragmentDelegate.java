package at.prilara.utils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Repository to navigate between fragments ... and a lot of other (maybe unrelated stuff as well)
 */
public interface FragmentDelegate extends FragmentShowDelegate {

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void popBackStack(@Nullable String name, int flags) {
    }

    /**
     * Returns null unless overridden, so callers must handle a missing fragment.
     */
    @Nullable
    default Fragment getFragment(String tag) {
        return null;
    }


}
