/*
 * Reads server replies to a create-account request: a failed reply's JSON map yields its "error"
 * entry as text, and a successful reply is returned unchanged, with empty becoming null.
 */
package com.dormeren.smartms.network.sip.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Json parser for create new account request
 */
public class NewAccountParser extends BaseParser<String, String> {
	private final static String ERROR = "error";

	@Override
	public String parseJsonOfFailed(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		System.out.println("json : "+ json);
		Gson gson = new Gson();
		Map<String, Object> map = gson.fromJson(json, Map.class);
		for(Map.Entry<String, Object> entry : map.entrySet()){
			String key = entry.getKey();
			Object value = entry.getValue();
			System.out.println(key+ " : "+ value);
		}
		// Raw Gson maps may hold numbers or nested maps, so toString gives text for any value
		// type.
		return map.get(ERROR) == null ? null : map.get(ERROR).toString();
	}

	@Override
	public String parseJsonOfSuccesed(String json) {
		return TextUtils.isEmpty(json) ? null : json;

	}
}
