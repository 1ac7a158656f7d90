/*
 * Builds the SIP REGISTER request that authenticates this client with the server. The constructor
 * captures the credentials and consumes a one-shot do_auth_confirmation preference, which decides
 * whether the RegisterType header reads Authentication or AuthenticationConfirmation. When
 * BaseRequest.initData runs, fillHeaderParam adds protocol, credential, version and timestamp
 * headers plus, through fillGCMParamsHeader, notification statistics. fillBodyParam adds the
 * notification token, platform, app name, SIM operator and a no-SIM flag to the JSON body. Apart
 * from that one flag, preference values are read when the header and body are built, not at
 * construction.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.helper.AppVersionCodeHelper;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationRequest extends BaseRequest {

    private static final String TAG = Logger.getTagForClass(AuthenticationRequest.class);

    private String mPassword;
    private String mDeviceId;
    private String mGcmRegisterId;
    /**
     * True only for a request built while the do_auth_confirmation preference was set; selects the
     * AuthenticationConfirmation register type.
     */
    private boolean mIsConfirmation;

    /**
     * Constructor to build the authentication SIP request.
     *
     * @param newContext  The current application context
     * @param newPassword The MGM password
     * @param newDeviceId The MGM device id
     * @param newGcmRegistrationId The GCM registration id
     */
    public AuthenticationRequest(Context newContext, String newPassword,
            String newDeviceId, String newGcmRegistrationId) {
        super(newContext);
        mPassword = newPassword;
        mDeviceId = newDeviceId;
        mGcmRegisterId = newGcmRegistrationId;
        SmartMsPreference pref = SmartMsPreference.getInstance(newContext);
        boolean doAuthConfirmation = pref.getBoolean("do_auth_confirmation", false);
        // The flag is read and cleared here at construction, so of several requests created after
        // it was set only the first becomes a confirmation, whether or not that request is ever
        // sent.
        if (doAuthConfirmation) {
            mIsConfirmation = doAuthConfirmation;
            // Unset the flag once it has been consumed
            pref.putBoolean("do_auth_confirmation", false);
        }
    }

    @Override
    public String getMethodName() {
        return "REGISTER";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        // The protocol version comes from a string resource, so it is fixed for a given build.
        String protocolVersion = mContext.getResources().getString(R.string.local_protocol_version);
        AppVersionCodeHelper.refreshApplicationVersion(mContext);
        String serviceConfigurationVersion = SmartMsPreference.getInstance(mContext).getString("configuration_version",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_VERSION);
        // Defaults to the string "0" when no closed-user-groups timestamp has been stored yet.
        String ClosedUserGroupsTimestamp = SmartMsPreference.getInstance(mContext).getString("ClosedUserGroupsTimestamp", "0");
        // Current device time at the moment the headers are built, formatted by DateUtil as ISO
        // 8601 in UTC.
        String localDeviceDate = DateUtil.toISO8601_UTC(new Date());
        if (mIsConfirmation) {
            headerMap.put("RegisterType", "AuthenticationConfirmation");
        } else {
            headerMap.put("RegisterType", "Authentication");
        }
        headerMap.put("ProtocolVersion", protocolVersion);
        headerMap.put("Password", mPassword);
        headerMap.put("DeviceId", mDeviceId);
        headerMap.put("ClosedUserGroupsTimestamp", ClosedUserGroupsTimestamp);
        headerMap.put("ClientConfigurationVersion", serviceConfigurationVersion);
        headerMap.put("LocalDeviceDate", localDeviceDate);
        // Called last so the notification headers join the same map; it adds nothing when no first
        // notification date was recorded.
        fillGCMParamsHeader(headerMap);
    }

    /**
     * Fills GCM params headers, mainly the date of first GCM notification
     * receipt and the count of received and processed GCM notifications.
     * 
     * @param pHeaderMap The request headers
     */
    private void fillGCMParamsHeader(Map<String, String> pHeaderMap) {
        long firstGcmDate = SmartMsPreference.getInstance(mContext)
                .getLong("first_notification_received_date", 0);
        Logger.d(TAG,
                "fillGCMParamsHeader : fist gcm notificayion received date is "
                        + firstGcmDate);
        // Zero is the preference default and means no notification has been recorded; then both
        // FirstNotificationReceivedDate and NotificationsReceivedCount are omitted rather than
        // sent empty.
        if (firstGcmDate != 0) {
            // The stored value is epoch milliseconds, passed straight to Date and formatted as ISO
            // 8601 UTC.
            String formatdFirstGcmDate = DateUtil.toISO8601_UTC(new Date(
                    firstGcmDate));
            Logger.d(
                    TAG,
                    "fillGCMParamsHeader : formatted fist gcm notificayion received date is "
                            + formatdFirstGcmDate);
            pHeaderMap.put("FirstNotificationReceivedDate",
                    formatdFirstGcmDate);
            int gcmCount = SmartMsPreference.getInstance(mContext).
                    getInt("notifications_received_count", 0);
            Logger.d(TAG,
                    "fillGCMParamsHeader : number of GCM notifications received is "
                            + gcmCount);
            // Sent as a decimal string, e.g. 3 received notifications gives "3"; it is "0" if the
            // count was never stored.
            pHeaderMap.put("NotificationsReceivedCount",
                    String.valueOf(gcmCount));
        }
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        try {
            bodyMap.put("NotificationToken", mGcmRegisterId);
            bodyMap.put("DeviceOs", "ANDROID");
            String appName = mContext.getResources().getString(R.string.app_name);
            bodyMap.put("ClientApplicationName", appName);
            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator gives the SIM's MCC and MNC digits, or an empty string when no SIM
            // operator is available.
            String operator = tm.getSimOperator();
            bodyMap.put("Operator", operator);
            boolean noSimInInstallation = SmartMsPreference.getInstance(mContext).
                    getBoolean("no_sim_card_installation", false);
            // Reports the stored no_sim_card_installation flag as a JSON boolean, false when the
            // preference was never set.
            bodyMap.put("NoSMSDevice", noSimInInstallation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }
}
