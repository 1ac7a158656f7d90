package com.dormeren.smartms.network.sip.parser;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

public class ServiceMessageParser extends BaseParser<Boolean, String> {

	private final static String ERROR = "error";

	/**
	 * Always succeeds, and the body is ignored.
	 */
	@Override
	public Boolean parseJsonOfSuccesed(String json) {
		return true;
	}

	/**
	 * Empty input, or a body without an "error" entry, gives null. Otherwise it returns the text of the "error" entry. toString covers
	 * non-String values from Gson's raw Map.
	 */
	@Override
	public String parseJsonOfFailed(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		Gson gson = new Gson();
		Map<String, String> map = gson.fromJson(json, Map.class);
		Object error = map.get(ERROR);
		return error == null ? null : error.toString();
	}

}
