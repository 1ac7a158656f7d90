/*
 * Removes a trailing fallback signature from an SMS body when the signature format, read from
 * SmartMsPreference with a default, is followed by a token that HexUtil accepts and a closing
 * slash.
 */
package com.dormeren.smartms.util;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;

public class MessageUtil {

    public static String filterFallBackUUID(Context mContext, String body) {
        String dormerenSignatureFormat = null;
        if(body == null || body.equals("")){
            return body;
        }
        dormerenSignatureFormat = SmartMsPreference.getInstance(mContext).getString("service_configuration_sms_delivery_fallback_signature_format",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_SMS_DELIVERY_FALLBACK_SIGNATURE_FORMAT);
        if(body.endsWith("/") && body.contains(dormerenSignatureFormat +"/")){
            // With format "SIG" and body "Hi SIG/abc/": firstIndex = 3 + 3 + 1 = 7, lastIndex =
            // 10, the token is "abc", and if HexUtil accepts it the body is cut at 3, giving "Hi
            // ".
            int firstIndex = body.lastIndexOf(dormerenSignatureFormat)+dormerenSignatureFormat.length() + 1;
            int lastIndex = body.lastIndexOf("/");
            if(firstIndex < lastIndex){
                boolean isHex = HexUtil.isHex(body.substring(firstIndex, lastIndex),62);
                if(isHex){
                    lastIndex = body.lastIndexOf(dormerenSignatureFormat);
                    body = body.substring(0, lastIndex);
                }
            }
        }
        return body;
    }
}
