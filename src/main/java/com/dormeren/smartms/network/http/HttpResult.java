package com.dormeren.smartms.network.http;

/**
 * Outcome of one HTTP call. Type: 17 success (status 200), 18 HTTP failure (other status), 19
 * exception (retried), 20 cancelled or not retried. Response type of a config service reply: 21
 * TRANSFER, 22 ACCEPT, 23 REJECT (the response code then holds the fault code). Data is the body
 * text, the Content-Length of a HEAD, a JSONObject, or an exception message.
 */
public class HttpResult {

    private int mType;
    private Object mData;
    private int mResponseType;
    private int mResponseCode;

    public HttpResult() {
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    public int getResponseType() {
        return mResponseType;
    }

    public void setResponseType(int responseType) {
        mResponseType = responseType;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }
}
