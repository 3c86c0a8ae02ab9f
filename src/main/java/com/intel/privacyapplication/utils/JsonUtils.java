/*
 * Reads one value from a JSON object given as text, parsing the text again on every call.
 */
package com.intel.privacyapplication.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Parse errors, a missing key or a non-boolean value throw JSONException to the caller.
     */
    public static boolean getBooleanValue(String jsonObject, String key)
            throws JSONException {

        JSONObject jsonAppInfo = new JSONObject(jsonObject);

        return jsonAppInfo.getBoolean(key);
    }
    
    public static String getKeyValue(String jsonObject, String key) {
        // Any parse or lookup failure is printed, and "unknown" is returned.
        String keyValue = "unknown";
        try {
            JSONObject jsonAppInfo = new JSONObject(jsonObject);

            keyValue = jsonAppInfo.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyValue;
    }

    public static List<String> getListValue(String jsonObject, String key) {
        // On failure, the list keeps the items added before the exception; it is empty if parsing
        // or the array lookup failed.
        List<String> keyValue = new ArrayList<String>();
        try {

            JSONObject jsonAppInfo = new JSONObject(jsonObject);
            JSONArray servicesArray = jsonAppInfo.getJSONArray(key);
            for (int i = 0; i < servicesArray.length(); i++) {
                keyValue.add(servicesArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyValue;
    }

}
