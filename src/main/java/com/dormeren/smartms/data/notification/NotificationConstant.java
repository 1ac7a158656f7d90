/*
 * Gathers in one nested interface the constants the notification classes share: an extra key and
 * its activity-type values, notification ids, type and reason strings, and LED timing and colour
 * values.
 */
package com.dormeren.smartms.data.notification;

/**
 * Notification {@link BaseNotification} {@link Bundle} {@link String} where all keys are
 * regrouped
 *
 */
public class NotificationConstant {

	public interface NotificationKey {

		String ACTIVITY_TYPE = "activity_type";
		// Activity types
		int ACTIVITY_MAIN = 17;
		int ACTIVITY_MESSAGE = 18;
		int ACTIVITY_BASE_VOIP = 19;
		int ACTIVITY_OPTIONS_SETTING = 20;

		/**
		 * Notification ids pair with a tag in NotificationManager calls, so each kind needs its
		 * own value; 0 to 4 and 6 to 9 are taken here.
		 */
		int NOTIFICATION_ID_MESSAGE = 0;
		int NOTIFICATION_ID_CONTACT = 1;
		int NOTIFICATION_ID_NEW_SUBSCRIBER = 2;
        int NOTIFICATION_ID_GROUP_STATE = 3;
        int NOTIFICATION_CALL_OUT = 9;
        int NOTIFICATION_VOIP_CALL = 6;
        int NOTIFICATION_VOIP_MISSED_CALL = 7;
        int NOTIFICATION_VOIP_WAITING_CALL = 8;

		String NOTIFICATION_TYPE_MISSED_MESSAGE = "MM";
		String NOTIFICATION_TYPE_NEW_MESSAGE = "NM";
		
		// Bundle keys
		String NOTIFICATION_REQUEST_TYPE = "type";
		String NOTIFICATION_REQUEST_REASON = "reason";
		String NOTIFICATION_REQUEST_REASON_QUOTA_ATTACHMENT = "QUOTA_ATTACHMENT";
		
		int LED_TIME_OFF = 5 * 1000;
		int LED_TIME_ON = 600;
		/**
		 * Read as ARGB, this is fully opaque green.
		 */
		int LED_COLOR = 0xFF00FF00;

		int NOTIFICATION_VISIBILITY = 5;
		int NOTIFICATION_ID_QUOTA = 4;
	}

}
