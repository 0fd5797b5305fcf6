/*
 * Callback a component uses to launch activities, with or without a result, and to set cookies, on
 * top of the FragmentDelegate methods.
 */
package at.prilara.common;

import android.content.Intent;

import at.prilara.utils.FragmentDelegate;

public interface Delegate extends FragmentDelegate {

    void startActivityForResult(Intent intent, int inquiry);
    void startActivityNoResult(Intent intentOeGvatServiceActivity);

    void setCookie(String key, String value);

}
