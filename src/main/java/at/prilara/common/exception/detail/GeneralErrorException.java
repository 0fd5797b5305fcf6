package at.prilara.common.exception.detail;

/**
 * The VDA component reported a general error without further details.
 */
public class GeneralErrorException extends DetailException {

	/**
	 * The message comes from the cause's toString(), or is null when the cause is null.
	 */
	public GeneralErrorException(Throwable cause) {
		super(cause);
	}
}
