package com.norrelio.utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe JSON helpers. None of them throws: bad or missing input gives null, 0 or false.
 */
public class JSONUtil {

    /**
     * Null for null, "" or text that is not a JSON object.
     */
    public static JSONObject parseJSONString(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray parseJSONArrayString(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object getObject(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key))
            return null;
        return json.opt(key);
    }

    /**
     * The value's string form (a boolean gives "true"), or null for a null object or a missing key.
     */
    public static String getJSONValue(JSONObject json, String key) {
        Object value = getObject(json, key);
        return value == null ? null : value.toString();
    }

    /**
     * 0 when the object is null or the key is missing.
     */
    public static int getJSONValueInt(JSONObject json, String key) {
        if (json == null || key == null)
            return 0;
        return json.optInt(key, 0);
    }

    /**
     * Accepts true and "true"; false when missing.
     */
    public static boolean getJSONValueBool(JSONObject json, String key) {
        if (json == null || key == null)
            return false;
        return json.optBoolean(key, false);
    }

    /**
     * Null when missing. A value given as JSON text is parsed.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        Object value = getObject(json, key);
        if (value instanceof JSONObject)
            return (JSONObject) value;
        if (value instanceof String)
            return parseJSONString((String) value);
        return null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        Object value = getObject(json, key);
        if (value instanceof JSONArray)
            return (JSONArray) value;
        if (value instanceof String)
            return parseJSONArrayString((String) value);
        return null;
    }
}
