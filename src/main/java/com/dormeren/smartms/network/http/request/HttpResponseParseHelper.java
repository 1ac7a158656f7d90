/*
 * Reads the subscription-server FQDN and invitation URL from a ResponseData object. optString
 * returns an empty string for a missing key, and double quotes are removed from the FQDN only.
 */
package com.dormeren.smartms.network.http.request;

import android.util.Pair;

import com.dormeren.smartms.util.StringUtil;

import org.json.JSONObject;

public class HttpResponseParseHelper {
    
    public static Pair<String, String> retrieveFQDNAndInvitationUrl(JSONObject configServiceResponse) {
        String fqdn = configServiceResponse.optString(FqdnHttpRequest.SUBSCRIPTION_SERVER_FQDN).toString();
        String invitationUrl = configServiceResponse.optString(FqdnHttpRequest.INVITATION_WEB_SERVICE).toString();
        if(!StringUtil.isEmpty(fqdn)) {
            fqdn = fqdn.replace("\"", "");
        }
        return new Pair<String, String>(fqdn, invitationUrl);
    }
}
