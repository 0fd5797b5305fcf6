package at.prilara.common.exception.detail;

/**
 * The camera permission for activation is denied
 */
public class CameraPermissionDeniedException extends DetailException {

	public CameraPermissionDeniedException() {
		super();
	}

	public CameraPermissionDeniedException(Throwable cause) {
		// A cause of this same type is dropped to avoid redundant nesting.
		super(cause instanceof CameraPermissionDeniedException ? null : cause);
	}
}
