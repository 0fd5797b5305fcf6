package at.prilara.utils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Repository to navigate between fragments ... and a lot of other (maybe unrelated stuff as well)
 */
@FunctionalInterface
public interface FragmentShowDelegate {
    /**
     * This is the only abstract method, so a lambda can implement the interface.
     */
    void showFragment(@NonNull Fragment fragment, @NonNull String tag, boolean replace);


}
