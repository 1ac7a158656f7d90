/*
 * Contract pairing one parser for success bodies with one for failure bodies.
 */
package com.dormeren.smartms.network.sip.parser;

public abstract class BaseParser<S, F> {
    public abstract S parseJsonOfSuccesed(String json);

    public abstract F parseJsonOfFailed(String json);
}
