package at.prilara.common.exception.detail;

/**
 * Exception to be shown to user
 */
public class AttestationException extends DetailException {

	public AttestationException(Reason r, Throwable cause) {
		// The message is the reason's name, so findByString can recover the Reason from
		// getMessage().
		super(r.name(), cause);
	}

	public enum Reason {
		ERROR_TIME,
		ERROR_ANYTHING,
		ERROR_INTERNAL,
		ERROR_FROM_DEVICE,
		ERROR_OVER_MAX_ERROR_COUNT;

		/**
		 * Looks up a reason by its name, ignoring case. Falls back to {@link #ERROR_ANYTHING}.
		 */
		public static Reason findByString(String r) {

			for (Reason reason : Reason.values()) {
				if (reason.name().equalsIgnoreCase(r))
					return reason;
			}
			// Null or unknown names fall back to ERROR_ANYTHING instead of failing.
			return ERROR_ANYTHING;
		}
	}
}
