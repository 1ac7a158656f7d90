/*
 * Read-only pairing of an incoming JAIN SIP RequestEvent with a status code and a content string;
 * all three are set once in the constructor and only read afterwards.
 */
package com.dormeren.smartms.network.sip;

import javax.sip.RequestEvent;

public class ResponseHolder {

	private RequestEvent requestEvent;
	private int statusCode;
	private String content;

	

	public RequestEvent getRequestEvent() {
		return requestEvent;
	}



	public int getStatusCode() {
		return statusCode;
	}



	public String getContent() {
		return content;
	}




	public ResponseHolder(RequestEvent requestEvent, int statusCode, String content) {
		this.requestEvent = requestEvent;
		this.statusCode = statusCode;
		this.content = content;
	}
	



}
