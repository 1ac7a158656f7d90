/*
 * Holds only public static string constants, named as two message errors, three request values and
 * one response error; nothing is computed.
 */
package com.dormeren.smartms.network;

public class NetworkParameterConstant {

	public static final String ERROR_MSG_TOO_BIG = "MSG_TOO_BIG";
	public static final String ERROR_MSG_INVALID = "MSG_INVALID";
	public static final String REQUEST_ACCEPT = "ACCEPT";
	public static final String REQUEST_TRANSFER = "TRANSFER";
	public static final String REQUEST_REJECT = "REJECT";
	public static final String RESPONSE_ERROR = "FaultCode";

}
