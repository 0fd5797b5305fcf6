package at.lanrotia.mobsig.library.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage of user settings/preferences which may change application behaviour.<br>
 */
public class UserPreferences {
  /**
   * The file name and keys are persisted on the device, so renaming any of them drops settings
   * already stored.
   */
  private static final String USER_PREFERENCES = "UserPrefs";
  private static final String KEY_CONFIRMATION = "UseConfirm";
  private static final String KEY_USE_APP_PIN = "UseAppPin";

  /**
   * Confirmation required when a signing use case occurs.
   * @param context Application context.
   * @param newSetting Set to "true" if a confirmation is needed, set to "false" to suppress this step.
   */
  public static void setConfirmationNeeded(Context context, boolean newSetting) {
    SharedPreferences prefs=context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor=prefs.edit();

    editor.putBoolean(KEY_CONFIRMATION, newSetting);
    // commit() writes synchronously, so the new value is on storage when this method returns.
    editor.commit();
  }

  /**
   * Check if a signing use case requires a confirmation from the user.
   * @param context Application context.
   * @return Returns "true" if a confirmation is needed, "false" if no confirmation step can be expected.
   */
  public static boolean isConfirmationNeeded(Context context) {
    SharedPreferences prefs=context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    // This is true when the value was never stored, so a confirmation is required until the user
    // turns it off.
    return prefs.getBoolean(KEY_CONFIRMATION, true);
  }

  /**
   * Set if the app requires the correct PIN to be entered before the app can be accessed.
   * @param context Application context.
   * @param newSetting Set to "true" if PIN is needed, set to "false" to suppress this step.
   */
  public static void setAppPinNeeded(Context context, boolean newSetting) {
    SharedPreferences prefs=context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor=prefs.edit();

    editor.putBoolean(KEY_USE_APP_PIN, newSetting);
    editor.commit();
  }

  /**
   * Check if the user must enter the PIN to use the application.
   * @param context Application context.
   * @return Returns "true" if app-pin is needed, "false" if no app-pin dialog is shown.
   */
  public static boolean isAppPinNeeded(Context context) {
    SharedPreferences prefs=context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    // This is false when the value was never stored, so no app PIN is asked for until it is
    // switched on.
    return prefs.getBoolean(KEY_USE_APP_PIN, false);
  }

  /**
   * Reset user preferences to default values.
   * @param context Application context.
   */
  public static void reset(Context context) {
    SharedPreferences prefs=context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor=prefs.edit();

    // These values must match the fallbacks in isAppPinNeeded and isConfirmationNeeded.
    editor.putBoolean(KEY_USE_APP_PIN, false);
    editor.putBoolean(KEY_CONFIRMATION, true);
    // Both values go out in one commit, so they are written together.
    editor.commit();
  }
}
