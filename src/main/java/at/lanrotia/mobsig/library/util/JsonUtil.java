/*
 * Reads one string member out of a JSON text and returns it; when parsing or the lookup fails, it
 * logs the exception and returns null.
 */
package at.lanrotia.mobsig.library.util;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);

	// to read value
	public static String parse (String key_, String jsonData_) {

		String ret_ = null;

		try {

			JSONObject parser_ = new JSONObject(jsonData_);
			ret_ = parser_.getString(key_);

		} catch (Exception e) {
			LOGGER.error("Exception: ", e);
		}

		return ret_;
	}
}
