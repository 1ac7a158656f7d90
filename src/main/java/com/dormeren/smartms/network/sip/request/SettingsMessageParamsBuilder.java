/*
 * Collects user settings into a map keyed by the four public key constants, holding the flags as
 * boxed Booleans and availability as an Integer; each setter overwrites any earlier value for its
 * key.
 */
package com.dormeren.smartms.network.sip.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings message
 */
public class SettingsMessageParamsBuilder {

	private Map<String, Object> mParamsMap;

	public static final String SETTING_PARAM_PUBLIC_VISIBILITY_KEY = "public_visibility_key";

	public static final String SETTING_PARAM_GEOLOCATION_ACTIVATED_KEY = "geolocation_activated_key";

	public static final String SETTING_PARAM_GEOLOCATION_DEVICE_STATUS_KEY = "geolocation_device_status_key";

	public static final String SETTING_PARAM_USER_AVAILABILITY_KEY = "user_availability_key";

	public SettingsMessageParamsBuilder() {
		mParamsMap = new HashMap<String, Object>();
	}

	/**
	 * Returns the live map rather than a copy, so setters called later still change what the
	 * caller holds, and keys never set are simply absent.
	 */
	public Map<String, Object> getParams() {
		return mParamsMap;
	}

	public void setPublicVisibility(boolean publicVisibility) {
		mParamsMap.put(SETTING_PARAM_PUBLIC_VISIBILITY_KEY, publicVisibility);
	}

	public void setGeolocationActivated(boolean geolocationActivated) {
		mParamsMap.put(SETTING_PARAM_GEOLOCATION_ACTIVATED_KEY, geolocationActivated);
	}

	public void setGeolocationDeviceStatus(boolean geolocationDeviceStatus) {
		mParamsMap.put(SETTING_PARAM_GEOLOCATION_DEVICE_STATUS_KEY, geolocationDeviceStatus);
	}

	public void setUserAvailability(int userAvailability) {
		// Availability goes in as an Integer, unlike the three Boolean flags, so readers of the
		// map must cast accordingly.
		mParamsMap.put(SETTING_PARAM_USER_AVAILABILITY_KEY, userAvailability);
	}
}
