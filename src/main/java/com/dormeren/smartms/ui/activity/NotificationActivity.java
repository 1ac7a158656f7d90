/*
 * Routes a notification's PendingIntent to its target screen, then finishes without showing any
 * UI. doIntent reads the "activity_type" extra, picks the target activity, copies all original
 * extras onto the new intent and starts it. A null intent, missing extras or unmatched type just
 * finishes. A voice session without a "group:" id and without a session type also cancels the
 * active session notification before finishing.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormeren.smartms.data.notification.NotificationConstant;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * This Activity receives Pending Intents from notification and starts the activity targeted by their activity type.
 */
public class NotificationActivity extends Activity {

	private static final String TAG = Logger.getTagForClass(NotificationActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		doIntent(intent);
	}

	private void doIntent(Intent intent) {

		if (intent == null) {
			Logger.w(TAG, "doIntent : intent in null");
			finish();
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Logger.w(TAG, "doIntent : bundle in null");
			finish();
			return;
		}
		// An absent key yields -1; any value that matches no case reaches the default branch.
		int activityType = intent.getIntExtra("activity_type", -1);
		
		switch (activityType) {

			case NotificationConstant.NotificationKey.ACTIVITY_MAIN:
				
				Logger.d(TAG, "Intent for MainActivity");
				intent = new Intent(this, MainActivity.class);
				break;
				
			case NotificationConstant.NotificationKey.ACTIVITY_MESSAGE:
				
				Logger.d(TAG, "Intent for MessageActivity");
				intent = new Intent(this, MessageActivity.class);
				break;
				
			case NotificationConstant.NotificationKey.ACTIVITY_BASE_VOIP:
				
				Logger.d(TAG, "Intent for BaseVoipActivity");
				// A group session id opens the channel screen
				String sessionUuid = bundle.getString("voip_session_id");

				// Ids prefixed "group:" open ChannelActivity regardless of type. For example,
				// "group:x" goes to ChannelActivity, while a plain id with type "live" goes to
				// CallActivity and with any other non-empty type goes to WalkieTalkieActivity.
				if (!StringUtil.isEmpty(sessionUuid) && sessionUuid.startsWith("group:")) {
					intent = new Intent(this, ChannelActivity.class);

				} else {
					String sessionType = bundle.getString("voip_session_type");
					if (StringUtil.isEmpty(sessionType)) {
						Logger.w(TAG, "doIntent from ACTIVITY_BASE_VOIP : sessionType is empty");
						// Without a type no screen can be chosen, so the session notification is
						// cancelled and the activity ends.
						VoipNotificationManager.getInstance(this).cancelActiveSessionNotification();
						finish();
						return;
					}

					Class<?> activity = sessionType.equals("live") ? CallActivity.class
							: WalkieTalkieActivity.class;

					intent = new Intent(this, activity);
				}
				break;
			case NotificationConstant.NotificationKey.ACTIVITY_OPTIONS_SETTING:
				Logger.d(TAG, "Intent for SettingActivity  (option fragment) - handlereceivedNotification");
				intent = new Intent(this, SettingActivity.class);
				intent.putExtra("fragment_key", "options");
				break;
			default:
				Logger.w(TAG, "doIntent : unknown activity type " + activityType);
				// A null intent here means nothing is started below, but finish still runs.
				intent = null;
				break;
		}

		if (intent != null) {
			
			// All original extras, including the voip keys, are forwarded; putExtras overwrites
			// same-named keys, including the fragment_key set above.
			intent.putExtras(bundle);
			startActivity(intent);
			
		}
		
		// Runs on every path that reaches here, so this routing activity never stays in the back
		// stack.
		finish();
	}

}
