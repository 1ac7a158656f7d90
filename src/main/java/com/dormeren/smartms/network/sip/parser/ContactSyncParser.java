/*
 * Decodes a contact sync success body into a map with Gson and passes a failure body through
 * unchanged.
 */
package com.dormeren.smartms.network.sip.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

public class ContactSyncParser extends BaseParser<Map<String, String>, String> {

    @Override
    public Map<String, String> parseJsonOfSuccesed(String json) {
        if (TextUtils.isEmpty(json)) return null;

        Gson gson = new Gson();
        return gson.fromJson(json, Map.class);
    }

    @Override
    public String parseJsonOfFailed(String json) {
        // Empty or null input gives null rather than an empty string.
        if (TextUtils.isEmpty(json)) return null;

        return json;
    }
}
