/*
 * Builds a SIP MESSAGE request of the SERVICE kind that sends setting changes. The caller's map
 * decides which settings are present, and fillBodyParam copies each recognised key into the JSON
 * body under its server-side name.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMessageRequest extends BaseRequest {

	private static final String TAG = Logger.getTagForClass(SettingsMessageRequest.class);

	/**
	 * The body recognises public_visibility_key, geolocation_activated_key and
	 * geolocation_device_status_key with Boolean values, and user_availability_key with an
	 * Integer. Any other key is ignored.
	 */
	private Map<String, Object> mParamsMap;

	public SettingsMessageRequest(Context context, Map<String, Object> paramsMap) {
		super(context);
		this.mParamsMap = paramsMap;
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> headerParamMap) {
		headerParamMap.put("MessageType", "SERVICE");
		headerParamMap.put("ServiceMessageType", "Settings");
	}

	@Override
	protected void fillBodyParam(JSONObject bodyParams) {
		try {
			// Visibility becomes OrganizationLock only when the stored AllowOrganizationLockChange
			// preference is true. Otherwise the value is dropped even though the key was given.
			if (mParamsMap.containsKey("public_visibility_key")) {
				boolean isPublicVisibilityActivated = (Boolean) mParamsMap.get("public_visibility_key");
				boolean allowOrganizationLockChange = SmartMsPreference.getInstance(mContext).getBoolean("AllowOrganizationLockChange", false);
				if (allowOrganizationLockChange)
					bodyParams.put("OrganizationLock", isPublicVisibilityActivated);
			}

			if (mParamsMap.containsKey("geolocation_activated_key")) {
				boolean isLocationActivated = (Boolean) mParamsMap.get("geolocation_activated_key");
				bodyParams.put("GeolocationActivated", isLocationActivated);
			}

			if (mParamsMap.containsKey("geolocation_device_status_key")) {
				boolean isGeolocationDeviceStatusActivated = (Boolean) mParamsMap.get("geolocation_device_status_key");
				bodyParams.put("GeolocationDeviceStatus", isGeolocationDeviceStatusActivated);
			}
			if (mParamsMap.containsKey("user_availability_key")) {
				int geoLocalisationUserAvailability = (Integer) mParamsMap.get("user_availability_key");
				bodyParams.put("GeolocationUserAvailability", geoLocalisationUserAvailability);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}

}
