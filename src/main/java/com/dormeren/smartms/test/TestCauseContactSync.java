/*
 * Android test case that builds a contact-sync request for the phones the data provider marks as
 * needing sync and queues it on SipManager with a parser and a logging callback. The result
 * arrives asynchronously, so the test just keeps its thread asleep while the callbacks log. A
 * second test logs the international form of a sample number, and neither test asserts anything.
 */
package com.dormeren.smartms.test;

import android.test.AndroidTestCase;

import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.ContactSyncParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ContactSyncRequest;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;

import java.util.List;
import java.util.Map;

public class TestCauseContactSync extends AndroidTestCase {

	private static final String TAG = Logger.getTagForClass(TestCauseContactSync.class);

	public void testFirstSync() {
		SipManager sipManager = SipManager.getInstance(getContext());
		List<PhoneItem> phones = PhoneDataProvider.getInstance(mContext).getNeedSyncPhones();
		ContactSyncRequest request = new ContactSyncRequest(getContext(), phones);
		// Each callback only logs: a success lists every key and value of the parsed map, and a
		// null map logs just the header line.
		ResultCallBack<Map<String, String>, String> netCallBack = new ResultCallBack<Map<String, String>, String>() {

			@Override
			public void onSuccessed(Map<String, String> result) {
				Logger.d(TAG, "testNotFirstSync --> onSuccessed ");
				if (result != null) {
					for (Map.Entry<String, String> entry : result.entrySet()) {
						Logger.d(TAG, "key : " + entry.getKey() + "   value : " + entry.getValue());
					}
				}
			}

			@Override
			public void onFailed(String failure) {
				Logger.d(TAG, "testNotFirstSync --> onFailed ");

			}

			@Override
			public void onError(BaseRequest request, int code) {
				Logger.d(TAG, "testNotFirstSync --> onError : " + code);
			};

		};
		ContactSyncParser respParser = new ContactSyncParser();
		RequestHolder<Map<String, String>, String> holder = new RequestHolder<Map<String, String>, String>(request,
				netCallBack, respParser);
		sipManager.addRequest(holder);

		try {
			// About 2.8 hours (10,000,000 ms), which keeps the test alive long enough for the
			// queued request's callbacks to fire and be logged.
			Thread.sleep(10000000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs whatever PhoneNumberUtil returns for an 11-digit local number, so the conversion has to
	 * be checked by reading the log.
	 */
	public void testPhoneUtil() {
		String rawNumber = "13512345678";
		String internationalNumber = PhoneNumberUtil.getInternationalNumber(getContext(), rawNumber);
		Logger.d(TAG, "internationalNumber : " + internationalNumber);
	}

}
