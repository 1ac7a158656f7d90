/*
 * Test case with a logging tag and an empty image-sending method.
 */
package com.dormeren.smartms.test;

import android.test.AndroidTestCase;

import com.dormeren.smartms.util.Logger;

public class TestCauseSendMessage extends AndroidTestCase {
	private static final String TAG = Logger.getTagForClass(TestCauseSendMessage.class);

	public void TestSendMessageImage() {
	}
}
