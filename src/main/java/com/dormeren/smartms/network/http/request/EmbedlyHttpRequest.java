/*
 * Fetches metadata for a web page from the Embedly extract API and delivers it through an
 * HTTPResponse callback. executeWebsiteMetadataRequest() builds the query URL, checks that sending
 * is available and then queues a Volley JSON request. Its success listener converts the JSON into
 * a LinkMetadataModel through EmbedlyModelFactory, and its error listener reports a failure with
 * no message.
 */
package com.dormeren.smartms.network.http.request;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsVolleySingleton;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dormeren.smartms.data.item.LinkMetadataModel;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.parse.EmbedlyModelFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EmbedlyHttpRequest {

    private Context mContext;

    public EmbedlyHttpRequest(Context context) {
        mContext = context;
    }

    /**
     * One callback fires per call: onNetworkError() right away when sending is unavailable,
     * otherwise onSuccess or onFail when Volley finishes.
     */
    public void executeWebsiteMetadataRequest(final HTTPResponse<LinkMetadataModel> httpResponse, String websiteUrl) {

        final String requestUrl = constructEmbedlyUrl(websiteUrl);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override public void onResponse(JSONObject embedlyJSONObject) {
                LinkMetadataModel embedlyModel = EmbedlyModelFactory.createEmbedlyModelFromJSON(embedlyJSONObject);
                httpResponse.onSuccess(embedlyModel);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                httpResponse.onFail(null);
            }
        };
        
        if(!NetworkManager.getInstance(mContext).imSendingAvailable()) {
            httpResponse.onNetworkError();
        } else {
            JsonObjectRequest embedlyJsonObjectRequest = new JsonObjectRequest(requestUrl, null, listener, errorListener);
            // 30 s per attempt and one retry; with a backoff multiplier of 1.0 the retry also gets
            // 30 s.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1, 1.0F);
            embedlyJsonObjectRequest.setRetryPolicy(policy);
            SmartMsVolleySingleton.getInstance(mContext).addToRequestQueue(embedlyJsonObjectRequest, false);
        }

    }

    /**
     * Parameters are form-encoded in UTF-8, so characters in the page URL such as & and ? are
     * escaped and cannot break the query string.
     */
    private String constructEmbedlyUrl(String websiteUrl) {

        // The API key comes from a string resource.
        String embedlyApiKey = mContext.getString(R.string.embedly_api_key);
        List<NameValuePair> requestParamList = new ArrayList<>();
        BasicNameValuePair keyValuePair = new BasicNameValuePair("key", embedlyApiKey);
        BasicNameValuePair urlValuePair = new BasicNameValuePair("url", websiteUrl);
        BasicNameValuePair formatValuePair = new BasicNameValuePair("format", "json");

        requestParamList.add(keyValuePair);
        requestParamList.add(urlValuePair);
        requestParamList.add(formatValuePair);

        String encodedParam = URLEncodedUtils.format(requestParamList, "UTF-8");

        String apiUrl = "https://api.embed.ly/1/extract";


        return apiUrl + "?" + encodedParam;
    }

}
