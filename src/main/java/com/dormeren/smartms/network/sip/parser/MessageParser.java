/*
 * Reads message responses: a success body yields its "MessagesWaiting" field as a boolean, and a
 * failure body yields its "error" field as text.
 */
package com.dormeren.smartms.network.sip.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

public class MessageParser extends BaseParser<Boolean, String> {
    private static final String ERROR = "error";
    private static final String MESSAGES_WAITING = "MessagesWaiting";

    @Override
    public Boolean parseJsonOfSuccesed(String json) {
        if (TextUtils.isEmpty(json)) return false;

        Gson gson = new Gson();
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a JSON true
        // gives true and any other value gives false.
        return Boolean.valueOf((gson.fromJson(json, Map.class)).get(MESSAGES_WAITING).toString());
    }

    @Override
    public String parseJsonOfFailed(String json) {
        if (TextUtils.isEmpty(json)) return null;
        Gson gson = new Gson();
        Object error = gson.fromJson(json, Map.class).get(ERROR);
        return error == null ? null : error.toString();
    }
}
