/*
 * Asks a configuration service, through a JSON-RPC POST, which organization server serves a
 * company identifier and phone number, and turns the reply into an HttpResult. execute() builds
 * the URL from the given host and a path resource and sends the body from contructRequestParam().
 * It then maps the reply's result.ResponseType (ACCEPT, TRANSFER, REJECT) onto response type codes
 * and stores result.ResponseData as the result data. Failures in building, sending or parsing are
 * caught and reported through the result's type instead of being thrown.
 */
package com.dormeren.smartms.network.http.request;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FqdnHttpRequest {

    private String mFqdnRequestUrl;
    private String mInternationalPhoneNumber;
    private String mCompanyId;
    
    /**
     * Public because HttpResponseParseHelper reads these keys from ResponseData.
     */
    public static final String SUBSCRIPTION_SERVER_FQDN="SubscriptionServerFqdn";
    public static final String INVITATION_WEB_SERVICE="InvitationWebService";
    
    private static final String JSON_RPC="JSON_RPC";
    private static final String VERSION="version";
    private static final String METHOD="method";
    private static final String PARAMS="params";
    private static final String ID="id";
    private static final String RESPONSE_TYPE="ResponseType";
    private static final String RESPONSE_DATA="ResponseData";
    private static final String RESULT="result";
    
    private static final String IDENTIFIER="Identifier";
    private static final String MSISDN="Msisdn";
    
    public static final String TAG = Logger.getTagForClass(FqdnHttpRequest.class);

    public FqdnHttpRequest(String internationalPhoneNumber,String companyId,String url) {
        mCompanyId=companyId;
        mInternationalPhoneNumber =internationalPhoneNumber;
        mFqdnRequestUrl =url;
    }

    private String constructUrl(String url) {
        String addressPrefix = SmartMsApplication.getContext().getResources().
                getString(R.string.default_config_service_uri);
        StringBuffer bf = new StringBuffer("http://");
        bf.append(url);
        bf.append(addressPrefix);
        return bf.toString();
    }

    public HttpResult execute() {

        HttpResult httpResult = new HttpResult();
        HttpConnection httpConnection = new HttpConnection();
        if (StringUtil.isEmpty(mFqdnRequestUrl)) {
            Logger.e(TAG, "could not execute request url must not be null");
            httpResult.setType(19);
        } else {
            String url = constructUrl(mFqdnRequestUrl);
            try {
                Map<String,Object> jsonParamMap=contructRequestParam();
                HttpResult execHttpResult = httpConnection.httpRequest(url, null, HttpConnection.HttpMethod.POST, jsonParamMap, null, null);
                String result =null;
                // A returned result is expected to carry data; a null getData() throws here and
                // ends in the catch below.
                if (execHttpResult != null) {
                    result = execHttpResult.getData().toString();
                }
                if (!StringUtil.isEmpty(result)) {
                     Logger.d(TAG,result);
                    JSONObject configServiceJSONObject = new JSONObject(result);

                    if (configServiceJSONObject != null) {
                        JSONObject configServiceResultJSONObject=configServiceJSONObject.optJSONObject(RESULT);
                        if(configServiceResultJSONObject!=null) {
                            String responseType=configServiceResultJSONObject.optString(RESPONSE_TYPE);
                            JSONObject responseDataJSONObject=configServiceResultJSONObject.optJSONObject(RESPONSE_DATA);
                            // An unrecognised ResponseType leaves the response type unset but
                            // still gets the success type and data below.
                            if ("ACCEPT".equals(responseType)) {
                                httpResult.setResponseType(22);
                            } else if ("TRANSFER".equals(responseType)) {
                                httpResult.setResponseType(21);
                            } else if ("REJECT".equals(responseType)) {
                                // This type is replaced by the assignment after the branch, so
                                // REJECT reaches the caller only through the response type and
                                // code. FaultCode is read with optInt and is 0 when absent.
                                httpResult.setType(23);
                                int errorCode=responseDataJSONObject.optInt("FaultCode");
                                httpResult.setResponseType(23);
                                httpResult.setResponseCode(errorCode);
                            }

                            httpResult.setType(17);

                            httpResult.setData(responseDataJSONObject);
                        }
                        
                    }
                } else {

                    httpResult.setType(19);
                }



            } catch (Exception e) {
                httpResult.setType(19);

            }
        }

        return httpResult;
    }

    /**
     * Builds a JSON-RPC 2.0 body under the single map key JSON_RPC, with an empty id. Example:
     * company "42" and number "+123" give params [{"Identifier":42,"Msisdn":"123"}].
     */
    private Map<String,Object> contructRequestParam() throws JSONException {
        Map<String, Object> jsonParamMap = new HashMap<String, Object>();
        JSONObject jsonRpcObject = new JSONObject();
        jsonRpcObject.put(VERSION, "2.0");
        jsonRpcObject.put(METHOD, "MobileUser.GetOrganizationServer");
        JSONArray parameters = new JSONArray();
        JSONObject jsonParams = new JSONObject();
        jsonParams.put(IDENTIFIER, Integer.parseInt(mCompanyId));
        jsonParams.put(MSISDN, mInternationalPhoneNumber.replace("+", ""));
        parameters.put(jsonParams);
        jsonRpcObject.put(PARAMS, parameters);
        jsonRpcObject.put(ID, "");
        jsonParamMap.put(JSON_RPC, jsonRpcObject);
        return jsonParamMap;
    }

}
