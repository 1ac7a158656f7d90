/*
 * Returns success and failure bodies exactly as given, with no parsing.
 */
package com.dormeren.smartms.network.sip.parser;

public class IdemParser extends BaseParser<String, String> {

    @Override
    public String parseJsonOfSuccesed(String json) {
        return json;
    }

    @Override
    public String parseJsonOfFailed(String json) {
        return json;
    }
}
