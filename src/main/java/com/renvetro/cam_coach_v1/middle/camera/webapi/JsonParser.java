/*
 * Static helpers that read values from org.json objects and arrays without throwing. Each returns
 * null, or the given default, when the input is null, the key or index is missing, or the value
 * has another type. Every method catches and drops JSONException, so callers check the result
 * instead of handling exceptions.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
    private static final String TAG = "C3Z JsonParser";
    private static final boolean D = false;

    /**
     * Protected, so no instance is made from outside the package or its subclasses; all members
     * are static.
     */
    protected JsonParser() { }

    /**
     * Only a top-level object counts: malformed text, or text whose first value is an array,
     * string or number, returns null.
     */
    public static JSONObject buildJson(final String src) {
        JSONObject ret = null;
        Object temp;
        if (null != src) {
            try {
                temp = new JSONTokener(src).nextValue();
                if (temp instanceof JSONObject) {
                    ret = (JSONObject) temp;
                }
            } catch (JSONException ignore) { }
        }
        return ret;
    }

    /**
     * No conversion takes place: a number stored under the key gives null, not its text.
     */
    public static String parseStringFromJson(final JSONObject json, final String key) {
        String ret = null;
        Object temp = null;
        if (null != json) {
            try {
                // The has() check avoids the exception get() throws for a missing key; a JSON null
                // is stored as JSONObject.NULL, which fails the String test and gives null.
                if (true == json.has(key)) {
                    temp = json.get(key);
                }
            } catch (JSONException ignore) { }
            if (temp instanceof String) {
                ret = (String) temp;
            }
        }
        return ret;
    }

    public static JSONObject parseJsonFromJson(final JSONObject json, final String key) {
        JSONObject ret = null;
        Object temp = null;
        if (null != json) {
            try {
                if (true == json.has(key)) {
                    temp = json.get(key);
                }
            } catch (JSONException ignore) { }
            if (temp instanceof JSONObject) {
                ret = (JSONObject) temp;
            }
        }
        return ret;
    }

    /**
     * An array value gives the array itself; an object or string under the key gives null.
     */
    public static JSONArray parseJsonArrayFromJson(final JSONObject json, final String key) {
        JSONArray ret = null;
        Object temp = null;
        if (null != json) {
            try {
                if (true == json.has(key)) {
                    temp = json.get(key);
                }
            } catch (JSONException ignore) { }
            if (temp instanceof JSONArray) {
                ret = (JSONArray) temp;
            }
        }
        return ret;
    }

    /**
     * An index out of range makes get() throw JSONException, which is caught, so the result is
     * null.
     */
    public static JSONObject getJsonFromJsonArray(final JSONArray jsonArray, final int index) {
        JSONObject ret = null;
        Object temp;
        if (null != jsonArray) {
            try {
                temp = jsonArray.get(index);
                if (temp instanceof JSONObject) {
                    ret = (JSONObject) temp;
                }
            } catch (JSONException ignore) { }
        }
        return ret;
    }

    /**
     * JSONArray.getInt accepts numbers and numeric strings; a missing index or a non-numeric value
     * falls back to defValue.
     */
    public static int getIntFromJsonArray(final JSONArray jsonArray, final int index, final int defValue) {
        int ret = defValue;
        if (null != jsonArray) {
            try {
                ret = jsonArray.getInt(index);
            } catch (JSONException ignore) {
                ret = defValue;
            }
        }
        return ret;
    }
}
