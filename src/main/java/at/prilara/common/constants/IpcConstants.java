/*
 * Defines the string keys used as parameter names when one app passes data to another.
 */
package at.prilara.common.constants;

/**
 * Collection of constants for internal app to app communication.
 */
public class IpcConstants {

	public static final String PARAM_SLCOMMAND = "slcommand";
	/**
	 * ExceptionUtils.toJson uses these four keys for the simple class name and message of a
	 * throwable and of its direct cause.
	 */
	public static final String PARAM_ERROR = "error";
	public static final String PARAM_ERROR_MESSAGE = "error-message";
	public static final String PARAM_CAUSE = "cause";
	public static final String PARAM_CAUSE_MESSAGE = "cause-message";
	public static final String PARAM_CONTAINER = "container";
	public static final String PARAM_PACKAGE_NAME = "packageName";
	public static final String PARAM_SP_URL = "spUrl";
	public static final String PARAM_RETURN_URL = "returnUrl";
}
