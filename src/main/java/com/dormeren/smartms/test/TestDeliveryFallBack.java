/*
 * Builds MgmMessage and PhoneItem test data around the DeliveryManager singleton and sleeps in
 * loops, mostly to exercise timing. The data is created but not handed on.
 */
package com.dormeren.smartms.test;

import android.test.AndroidTestCase;

import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.service.DeliveryManager;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TestDeliveryFallBack extends AndroidTestCase {

	private static final String TAG = Logger.getTagForClass(TestDeliveryFallBack.class);

	/**
	 * Creates one message and 1000 phones of type 1, numbered "+860" through "+86999".
	 */
	public void stressTestOfTimer() {
		DeliveryManager.getInstance(getContext());
		MgmMessage message = new MgmMessage();
		message._setBody("haha");
		message._setUuid(UUID.randomUUID().toString());
		List<PhoneItem> phones = new ArrayList<PhoneItem>();
		for (int i = 0; i < 1000; i++) {
			PhoneItem phone = new PhoneItem();
			phone._setInternationalNumber("+86" + i);
			phone._setMgmType(1);
			phones.add(phone);
		}
	}

	/**
	 * Repeats 30 times, once a second: it builds a fresh message and a single phone, for example
	 * "+865" when i is 5, so the loop runs for about 30 seconds.
	 */
	public void stressDelayedTestOfTimer() {
		DeliveryManager.getInstance(getContext());
		for (int i = 0; i < 30; i++) {
			MgmMessage message = new MgmMessage();
			message._setBody("haha");
			message._setUuid(UUID.randomUUID().toString());
			List<PhoneItem> phones = new ArrayList<PhoneItem>();
			PhoneItem phone = new PhoneItem();
			phone._setInternationalNumber("+86" + i);
			phone._setMgmType(1);
			phones.add(phone);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Logs the counter from 0 to 29, one line per second.
	 */
	public void normalTest() {

		for (int i = 0; i < 30; i++) {
			try {
				Logger.d(TAG, "execute : " + i);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
