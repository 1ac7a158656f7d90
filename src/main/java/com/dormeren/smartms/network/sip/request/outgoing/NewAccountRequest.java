/*
 * Builds a SIP REGISTER request that registers this device. The header carries the protocol
 * version from app resources, the device id, and whether this is the first connection or its
 * confirmation. The JSON body gives the OS, language, password URL scheme and whether the install
 * has no SIM.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAccountRequest extends BaseRequest {

	private final String TAG = Logger.getTagForClass(NewAccountRequest.class);

	private String mDeviceId;

	private boolean mIsFirstConnectionConfirmation;

	public NewAccountRequest(Context context, String deviceId, boolean isFirstConnectionConfirmation) {
		super(context);

		// An empty device id throws at construction, so no request object exists without one.
		if (StringUtil.isEmpty(deviceId)) {
			Logger.e(TAG, "out of request param");
			throw new RuntimeException("out of request param");
		}
		mDeviceId = deviceId;
		mIsFirstConnectionConfirmation = isFirstConnectionConfirmation;
	}

	@Override
	public String getMethodName() {
		return "REGISTER";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> mHeaderParamMap) {
		String protocolVersion = mContext.getResources().getString(R.string.local_protocol_version);
		mHeaderParamMap.put("ProtocolVersion", protocolVersion);
		mHeaderParamMap.put("DeviceId", mDeviceId);
		// The constructor flag picks RegisterType: true gives FirstConnectionConfirmation and
		// false gives FirstConnection.
		if (mIsFirstConnectionConfirmation)
			mHeaderParamMap.put("RegisterType", "FirstConnectionConfirmation");
		else
			mHeaderParamMap.put("RegisterType", "FirstConnection");
	}

	@Override
	protected void fillBodyParam(JSONObject bodyMap) {

		// The language is read from the default locale when the body is filled, not at
		// construction. For example, a phone set to French gives "fr".
		String phoneLanguage = Locale.getDefault().getLanguage();

		try {
			bodyMap.put("DeviceOs", "ANDROID");
			bodyMap.put("Language", phoneLanguage);
			bodyMap.put("PasswordUrlScheme", BaseConstant.PASSWORD_URL_SCHEME);
			// NoSMSDevice mirrors the stored no_sim_card_installation preference, and is false
			// when that preference was never set.
			boolean withoutSIMInstallation = SmartMsPreference.getInstance(mContext).getBoolean("no_sim_card_installation", false);
			bodyMap.put("NoSMSDevice", withoutSIMInstallation);
		} catch (JSONException e) {
			Logger.e(TAG, "fillBodyParam exception: " + e.toString());
		}
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}
}
