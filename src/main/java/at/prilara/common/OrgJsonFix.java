package at.prilara.common;

import org.json.JSONObject;

/**
 * Replacement for {@link JSONObject#optString(String)}: org.json turns a JSON null into the text
 * "null". Here a missing key and a JSON null both give null (or the given fallback).
 */
public class OrgJsonFix {

    /**
     * The value of key as a string, or null if the key is missing or its value is JSON null.
     */
    public static String optString(JSONObject json, String key) {
        return optString(json, key, null);
    }

    /**
     * The value of key as a string, or fallback if the key is missing or its value is JSON null.
     */
    public static String optString(JSONObject json, String key, String fallback) {
        if (json.isNull(key)) {
            return fallback;
        }
        return json.optString(key, fallback);
    }
}
