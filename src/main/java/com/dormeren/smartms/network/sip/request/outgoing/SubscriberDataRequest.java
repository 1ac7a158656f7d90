/*
 * Builds a SIP MESSAGE request of the SERVICE kind that reports the subscriber's location and
 * related data. The comma-separated SubscriberDataToSend preference, read at fill time, decides
 * which fields go in the body. The date and status are added whenever that preference is
 * non-empty. The request can also be written to a JSON string and rebuilt from one, and a rebuilt
 * request is always marked as an old location.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;
import android.location.Location;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriberDataRequest extends BaseRequest {

	private Location mLocation;
	private boolean isOldLocation;

	private String mAddress;
	private String mReason;
	private String mWifiMacAddress;

	public SubscriberDataRequest(Context context, Location location, String address, String wifi, String reason,
			boolean isOldLocation) {
		super(context);
		mLocation = location;
		mAddress = address;
		mWifiMacAddress = wifi;
		mReason = reason;
		this.isOldLocation = isOldLocation;
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> headerParamMap) {
		headerParamMap.put("MessageType", "SERVICE");
		headerParamMap.put("ServiceMessageType", "SubscriberData");
		headerParamMap.put("Reason", mReason);
	}

	@Override
	protected void fillBodyParam(JSONObject bodyParams) {

		String subscriberDataToSend = SmartMsPreference.getInstance(mContext).getString(
				"SubscriberDataToSend", "");

		// An empty or unset preference leaves the body with no keys at all, not even the date or
		// the status.
		if (StringUtil.isEmpty(subscriberDataToSend))
			return;

		String[] subscriberDataToSendArray = subscriberDataToSend.split(",");

		try {
			// Names are matched exactly after splitting on commas, with no trimming, so
			// "GeolocationLatitude, GeolocationSpeed" matches only the first name. Unknown names
			// are skipped.
			for (int i = 0; i < subscriberDataToSendArray.length; i++) {
				if (subscriberDataToSendArray[i].equals("GeolocationLatitude"))
					bodyParams.put("GeolocationLatitude", mLocation.getLatitude());
				if (subscriberDataToSendArray[i].equals("GeolocationLongitude"))
					bodyParams.put("GeolocationLongitude", mLocation.getLongitude());
				// Accuracy is left out when it is exactly 0 and is otherwise truncated to an int,
				// so 12.7 m gives 12.
				if (subscriberDataToSendArray[i].equals("GeolocationAccuracy"))
					if (mLocation.getAccuracy() != 0.0F) {
						bodyParams.put("GeolocationAccuracy", (int) mLocation.getAccuracy());
					}
				// Speed is truncated to an int when the location has one, and -1 marks a missing
				// speed.
				if (subscriberDataToSendArray[i].equals("GeolocationSpeed"))
					if (mLocation.hasSpeed()) {
						bodyParams.put("GeolocationSpeed", (int) mLocation.getSpeed());
					} else {
						bodyParams.put("GeolocationSpeed", -1);
					}
				// A missing address is sent as NOT_RETRIEVED, while a missing Wi-Fi MAC address is
				// simply omitted.
				if (subscriberDataToSendArray[i].equals("GeolocationAddress")) {
					if (StringUtil.isEmpty(mAddress))
						bodyParams.put("GeolocationAddress", "NOT_RETRIEVED");
					else
						bodyParams.put("GeolocationAddress", mAddress);
				}
				if (subscriberDataToSendArray[i].equals("WifiMacAddress")) {
					if (!StringUtil.isEmpty(mWifiMacAddress)) {
						bodyParams.put("WifiMacAddress", mWifiMacAddress);
					}
				}

			}

			Date date;

			// LocalDeviceDate is the location's own fix time in ISO 8601 UTC, not the time the
			// body is filled.
			if (!isOldLocation) {
				date = new Date(mLocation.getTime());
				String ioStringDate = DateUtil.toISO8601_UTC(date);
				bodyParams.put("LocalDeviceDate", ioStringDate);

			} else {
				date = new Date(mLocation.getTime());
				String ioStringDate = DateUtil.toISO8601_UTC(date);
				bodyParams.put("LocalDeviceDate", ioStringDate);
			}

			// The status defaults to ON_TRACKING and becomes ON_REQUEST only when the reason
			// string equals that enum's name.
			long subscribeStatus = CUGParameter.SubscriberDataStatusEnum.ON_TRACKING.getValue();

			if (mReason.equals(CUGParameter.SubscriberDataStatusEnum.ON_REQUEST.getName()))
				subscribeStatus = CUGParameter.SubscriberDataStatusEnum.ON_REQUEST.getValue();

			bodyParams.put("SubscriberDataStatus", (int) subscribeStatus);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}

	/**
	 * Serialises the location, reason, address and MAC address into the JSON string that
	 * getSubscriberDataRequestfromJSON reads back. mSpeed is written only when the location has a
	 * speed, and the MAC address and address only when they are non-empty.
	 */
	public String getJsonSubscriberDataRequest() {

		JSONObject requestExtraJsonObject = new JSONObject();

		try {
			requestExtraJsonObject.put("mLatitude", mLocation.getLatitude());
			requestExtraJsonObject.put("mLongitude", mLocation.getLongitude());

			if (mLocation.hasSpeed()) {
				requestExtraJsonObject.put("mSpeed", mLocation.getSpeed());
				requestExtraJsonObject.put("mHasSpeed", true);
			} else {
				requestExtraJsonObject.put("mHasSpeed", false);
			}

			requestExtraJsonObject.put("mAccuracy", mLocation.getAccuracy());
			requestExtraJsonObject.put("mTime", mLocation.getTime());

			if (!StringUtil.isEmpty(mWifiMacAddress))
				requestExtraJsonObject.put("wifimacaddress", mWifiMacAddress);

			requestExtraJsonObject.put("mReason", mReason);

			if (!StringUtil.isEmpty(mAddress))
				requestExtraJsonObject.put("mAddress", mAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return requestExtraJsonObject.toString();
	}

	/**
	 * Rebuilds a request from getJsonSubscriberDataRequest output, using a fixed provider name.
	 * Absent keys fall back to org.json defaults: 0 for mTime, NaN for the coordinates, false for
	 * mHasSpeed and an empty string for the text fields. The fill step then treats those empty
	 * strings as missing.
	 */
	public static SubscriberDataRequest getSubscriberDataRequestfromJSON(String requestExtra, Context mContext) {

		JSONObject locationJsonObject = null;

		try {
			locationJsonObject = new JSONObject(requestExtra);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Location location = new Location("damyprovider");

		long mTime = locationJsonObject.optLong("mTime");
		double mLatitude = locationJsonObject.optDouble("mLatitude");
		double mLongitude = locationJsonObject.optDouble("mLongitude");
		boolean mHasSpeed = locationJsonObject.optBoolean("mHasSpeed");
		float mAccuracy = locationJsonObject.optLong("mAccuracy");

		if (mHasSpeed) {
			float mSpeed = locationJsonObject.optLong("mSpeed");
			location.setSpeed(mSpeed);
		}

		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		location.setAccuracy(mAccuracy);
		location.setTime(mTime);

		String wifimacaddress = locationJsonObject.optString("wifimacaddress");
		String address = locationJsonObject.optString("mAddress");

		String reason = locationJsonObject.optString("mReason");

		return new SubscriberDataRequest(mContext, location, address, wifimacaddress, reason, true);
	}

}
