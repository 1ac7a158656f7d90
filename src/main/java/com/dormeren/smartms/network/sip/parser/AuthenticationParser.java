/*
 * Maps an authentication response to a result: any success body counts as true, and a failure body
 * yields the text of its "error" field.
 */
package com.dormeren.smartms.network.sip.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

public class AuthenticationParser extends BaseParser<Boolean, String> {
    private static final String ERROR = "error";
    private static final String MESSAGES_WAITING = "MessagesWaiting";

    @Override
    public Boolean parseJsonOfSuccesed(String json) {
        return true;
    }

    @Override
    public String parseJsonOfFailed(String json) {
        if (TextUtils.isEmpty(json)) return null;
        Gson gson = new Gson();
        // An empty body, a body that decodes to JSON null, or a missing "error" key each give
        // null.
        Map<?, ?> map = gson.fromJson(json, Map.class);
        Object error = map == null ? null : map.get(ERROR);
        return error == null ? null : error.toString();
    }
}
