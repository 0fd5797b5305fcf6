package at.prilara.common.exception.general;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import at.prilara.common.ContextAdapter;
import at.prilara.common.constants.IpcConstants;
import at.prilara.common.exception.detail.AirplaneModeException;
import at.prilara.common.exception.detail.DetailException;
import at.prilara.common.exception.detail.InsufficientCapabilitiesException;
import at.prilara.common.exception.detail.NetworkException;
import at.prilara.common.exception.detail.UnexpectedErrorException;
import at.prilara.common.exception.internal.CryptoException;
import at.prilara.common.exception.internal.HttpStatusException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of helper methods for exceptions.
 */
public class ExceptionUtils {

	/**
	 * This method is used by all {@link Exception}s in this package to make sure, they
	 * report a specific device issue instead of a general exception.
	 *
	 * @param t throwable that is checked for fingerprint interruption cause.
	 */
	static Throwable wrapThrowable(Throwable t, ContextAdapter contextAdapter) {
		// check for signing error and change message
		// on issues with fingerprint - user probably removed all fingerprints
		// or device pin
		if (t instanceof CryptoException
				&& t.getCause() != null
				&& t.getCause() instanceof InvalidAlgorithmParameterException
				&& t.getMessage() != null
				&& t.getMessage().toLowerCase().contains("fingerprint")) {
			// The match is case-insensitive and looks at the CryptoException's own message, not at
			// its cause's message.
			return new InsufficientCapabilitiesException(InsufficientCapabilitiesException.Reason.NO_FINGERPRINT_ENROLLED);
		} else if (t instanceof KeyPermanentlyInvalidatedException) {
			// Returned unchanged, so an already invalidated key is never rewrapped by the key-user
			// check.
			return t;
		} else if (!checkForKeyUserNotAuthenticated(t)
				&& !(t.getCause() != null && checkForKeyUserNotAuthenticated(t.getCause()))
				&& !(t.getCause() != null && t.getCause().getCause() != null && checkForKeyUserNotAuthenticated(t.getCause().getCause()))) {
			// Reached only when neither t nor its first two causes is a "key user not
			// authenticated" keystore error. Connection-related IOExceptions are matched by
			// message here, ahead of the type list, and then checked for airplane mode. Any
			// remaining throwable that is not a DetailException becomes UnexpectedErrorException.
			if (t instanceof IOException
					&& t.getMessage() != null
					&& (t.getMessage().toLowerCase().contains("connection")
					|| t.getMessage().toLowerCase().contains("http://")
					|| t.getMessage().toLowerCase().contains("https://")))
				return checkForAirplaneMode(t, contextAdapter);
			else if (t instanceof UnknownHostException
					|| t instanceof SocketException
					|| t instanceof InterruptedIOException
					|| t instanceof HttpRetryException
					|| t instanceof ProtocolException
					|| t instanceof UnknownServiceException
					|| t instanceof HttpStatusException
					|| t instanceof SSLHandshakeException)
				return checkForAirplaneMode(t, contextAdapter);
			else if (t instanceof DetailException)
				return t;
			else
				return new UnexpectedErrorException(t);
		}
		// the throwable or one of its first two causes reports an unauthenticated key user
		return new KeyPermanentlyInvalidatedException("Key user not authenticated", t);

	}

	/**
	 * This compares the simple class name case-insensitively, so a KeyStoreException from any
	 * package matches. The message must also contain the phrase.
	 */
	private static boolean checkForKeyUserNotAuthenticated(Throwable t) {
		return Objects.equals(t.getClass().getSimpleName().toLowerCase(), "keystoreexception")
				&& t.getMessage() != null && (t.getMessage().toLowerCase().contains("key user not authenticated"));
	}

	private static Throwable checkForAirplaneMode(Throwable t, ContextAdapter adapter) {
		// Defaults to NetworkException; a null adapter never yields AirplaneModeException.
		Throwable toThrow = new NetworkException(t);

		if (adapter != null && adapter.isAirplaneModeActivated())
			toThrow = new AirplaneModeException(t);

		return toThrow;
	}

	/**
	 * Packs error message from exception to json object to be displayed with the error message.
	 *
	 * @param throwable
	 * @return
	 */
	public static JSONObject toJson(Throwable throwable) {
		// A null message passed to JSONObject.put removes that key instead of storing null.
		try {
			JSONObject json = new JSONObject()
					.put(IpcConstants.PARAM_ERROR, throwable.getClass().getSimpleName())
					.put(IpcConstants.PARAM_ERROR_MESSAGE, throwable.getMessage());
			// Only the direct cause is reported; deeper causes are omitted.
			Throwable cause = throwable.getCause();
			if (cause != null) {
				json.put(IpcConstants.PARAM_CAUSE, cause.getClass().getSimpleName());
				json.put(IpcConstants.PARAM_CAUSE_MESSAGE, cause.getMessage());
			}
			return json;
		} catch (JSONException e) {
			// JSON failures yield an empty object instead of propagating.
			return new JSONObject();
		}
	}
}
