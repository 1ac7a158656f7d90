/*
 * Defines the common shape of outgoing SIP requests: a method name, a string header map, a JSON
 * body sent as text, an application/json content type and a request type code. initData builds the
 * body and then the header, calling the subclass hooks fillBodyParam and fillHeaderParam; the
 * header starts with a User-Agent entry that subclasses add to. The class also keeps a failure
 * counter and a uuid that callers set and read.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import gov.nist.javax.sip.header.ContentType;
import javax.sip.header.ContentTypeHeader;

public abstract class BaseRequest {

    private static final String TAG = Logger
            .getTagForClass(BaseRequest.class);

    public static final String USER_AGENT = "User-Agent";
    public static final String SERVER_INTERNAL_ERROR = "SERVER_INTERNAL_ERROR";

    /**
     * Codes returned by getRequestType; the SIP requests here return TYPE_SIP_NORMAL or
     * TYPE_SIP_ATTACHMENT.
     */
    public static final int TYPE_SMS = 0;
    public static final int TYPE_MMS = 1;
    public static final int TYPE_SIP_NORMAL = 2;
    public static final int TYPE_SIP_ATTACHMENT = 3;

    protected Context mContext;

    private JSONObject bodyMap;
    private Map<String, String> headerMap;
    private Integer token;
    private int sipFailedCount;
    protected String uuid;

    public BaseRequest(Context newContext) {
        mContext = newContext;
    }

    /**
     * Must run before getHeader or getBody, since until then headerMap and bodyMap are null. Each
     * call rebuilds both maps from scratch and re-runs the subclass hooks.
     */
    public void initData() {
        initBody();
        initHeader();
    }

    private void initHeader() {
        headerMap = new HashMap<String, String>();
        String versionName = CommonUtil.getVersion(mContext);
        int versionCode = CommonUtil.getVersionCode(mContext);

        StringBuffer userAgentSb = new StringBuffer();
        userAgentSb.append(mContext.getString(R.string.app_name));
        userAgentSb.append(" ");
        userAgentSb.append("ANDROID");
        userAgentSb.append(" ");
        userAgentSb.append(versionName);
        userAgentSb.append(" ");
        userAgentSb.append("r");
        // Example: app name App, version name 2.1 and version code 45 give the User-Agent App
        // ANDROID 2.1 r45.
        userAgentSb.append(versionCode);

        String userAgent = userAgentSb.toString();

        headerMap.put(USER_AGENT, userAgent);
        // Subclass entries are added after User-Agent, so a subclass putting the same key would
        // replace it.
        fillHeaderParam(headerMap);
    }

    private void initBody() {
        bodyMap = new JSONObject();
        fillBodyParam(bodyMap);
    }

    public Map<String, String> getHeader() {
        return headerMap;
    }

    public Object getBody() {
        // The body is serialized on each call, e.g. {"AttachmentId":42}; a hook that adds nothing
        // yields {}.
        return bodyMap.toString();
    }

    public ContentTypeHeader getContentType() throws ParseException {
        ContentType contentType = new ContentType();
        contentType.setContentType("application");
        contentType.setContentSubType("json");
        return contentType;
    }

    protected abstract void fillHeaderParam(Map<String, String> headerMap);

    protected abstract void fillBodyParam(JSONObject bodyMap);

    public abstract String getMethodName();

    public abstract int getRequestType();

    public int getSipFailedCount() {
        return sipFailedCount;
    }

    /**
     * Only increments; nothing here resets the count, so it grows for the life of this request
     * object.
     */
    public void countSipFailed() {
        sipFailedCount++;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String newUuid) {
        uuid = newUuid;
    }

    /**
     * Replaces the context that later initData calls and subclass fills use for resources and
     * preferences.
     */
    public void _setContext(Context context) {
        mContext = context;
    }

}
