package at.prilara.common.exception.detail;

import java.util.Locale;

/**
 * This version of the app is outdated and can not work with the current binding from the backend.
 */
public class VdaBindingInvalidatedException extends DetailException {
	public VdaBindingInvalidatedException() {
		super();
	}

	public VdaBindingInvalidatedException(Throwable cause) {
		super(cause);
	}

	public VdaBindingInvalidatedException(int status) {
		// Locale.ENGLISH keeps ASCII digits on any device; for example, status 403 gives "Status:
		// 403".
		super(String.format(Locale.ENGLISH, "Status: %d", status));
	}

    public VdaBindingInvalidatedException(String message, Exception cause) {
        super(message, cause);
    }

}
