package at.prilara.common.exception.general;

import java.util.Locale;

/**
 * The VDA pin has been entered, however the VDA container did not return {@link android.app.Activity#RESULT_OK}
 */
public class VdaResultException extends Exception {

	public VdaResultException(int resultCode, Exception cause) {
		// The message is the bare result code, so 0 becomes "0"; ENGLISH keeps the digits ASCII.
		super(String.format(Locale.ENGLISH, "%d", resultCode), cause);
	}
}
