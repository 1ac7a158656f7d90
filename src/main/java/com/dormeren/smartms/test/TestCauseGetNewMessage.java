/*
 * Android test case that queues a get-new-messages request on SipManager with an IdemParser and a
 * callback that logs success, failure or error code. It then sleeps to let the asynchronous reply
 * arrive, and it asserts nothing.
 */
package com.dormeren.smartms.test;

import android.test.AndroidTestCase;
import android.text.TextUtils;

import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.util.Logger;

public class TestCauseGetNewMessage extends AndroidTestCase {

	private static final String TAG = Logger.getTagForClass(TestCauseGetNewMessage.class);

	public void testGetNewMessage() {
		SipManager sipManager = SipManager.getInstance(getContext());
		GetNewMessagesRequest request = new GetNewMessagesRequest(getContext());
		ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>() {

			@Override
			public void onSuccessed(String result) {

				// TextUtils.isEmpty is true for both null and "", so these two cases log the same
				// line.
				if (TextUtils.isEmpty(result)) {
					Logger.d(TAG, "succeceed , but return null");
				} else {
					Logger.d(TAG, "succeceed : " + result);
				}

			}

			@Override
			public void onFailed(String failure) {
				Logger.d(TAG, "failed : " + failure);
			}

			@Override
			public void onError(BaseRequest request, int code) {
				Logger.d(TAG, "error : " + code);
			};
		};
		BaseParser<String, String> respParser = new IdemParser();

		RequestHolder<String, String> holder = new RequestHolder<String, String>(request, netCallBack, respParser);

		sipManager.addRequest(holder);
		try {
			// About 16.7 minutes (1,000,000 ms), keeping the test thread alive while the request
			// runs on SipManager's side.
			Thread.sleep(1000000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
