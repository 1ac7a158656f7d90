/*
 * Checks whether text parses as JSON and reads the "error" field from a JSON response object,
 * logging parse failures at debug level through Logger.
 */
package com.dormeren.smartms.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TAG = Logger.getTagForClass(JsonUtil.class);

    private static final String JSON_PARAMS_ERROR = "error";

    public static boolean isJSONValid(String testJson) {
        try {
            new JSONObject(testJson);
        } catch (JSONException e1) {
            // An object is tried first, then an array, so both "{}" and "[1]" return true; only
            // text that both parsers reject returns false.
            try {
                new JSONArray(testJson);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parse the error field from a Json response
     *
     * @param json
     * @return error as String, empty if absent or not parsable
     */
    public static String parseErrorObject(String json) {
        JSONObject jObject;
        String error = "";
        try {
            jObject = new JSONObject(json);
            // A missing key yields the empty default, as does unparsable input through the catch.
            error = jObject.optString(JSON_PARAMS_ERROR, "");
        } catch (JSONException e) {
            Logger.d(TAG, "JSONException parseErrorObject : " + json);
        }
        return error;
    }
}
