/*
 * Shows a fixed notification with a title, a content string, the current time and the launcher
 * icon, built from resource strings and a custom layout. The overrides supply the base class's
 * hooks: always showable, a fixed id with no tag, the view, and a PendingIntent that opens
 * NotificationActivity. The static clear cancels by that same null tag and id, so both must stay
 * in step.
 */
package com.dormeren.smartms.data.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.util.DateUtil;

import java.util.Date;

public class QuotaExceededNotification extends BaseNotification {

	public QuotaExceededNotification(Context context) {
		super(context);
	}

	/**
	 * Returns true with no condition, so showing never depends on any state.
	 */
	@Override
	protected boolean isValidToShow() {
		return true;
	}

	/**
	 * Versions up to KitKat get the older icon; later versions get the lollipop drawable.
	 */
	@Override
	protected int configTopIcon() {
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon
				: R.drawable.notification_top_icon_lollipop);
	}

	@Override
	protected String configTopText() {
		return mContext.getString(R.string.quota_exceeded_notification_title);
	}

	@Override
	protected RemoteViews createView() {
		RemoteViews view = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_quota_exceeded);
		String title = mContext.getString(R.string.quota_exceeded_notification_title);
		// The time is read from the clock when the view is built, so each rebuild shows a newer
		// time.
		String time = DateUtil.getMgmDayStyle(mContext,	new Date(System.currentTimeMillis()));
		String content = mContext.getString(R.string.quota_exceeded_notification_content);
		
		view.setImageViewResource(R.id.notifcation_new_message_icon,
				R.drawable.launcher);
		view.setTextViewText(R.id.notifcation_new_message_title, title);
		view.setTextViewText(R.id.notifcation_new_message_time, time);
		view.setTextViewText(R.id.notifcation_new_message_content, content);

		return view;
	}

	@Override
	protected int notificationId() {
		return NotificationKey.NOTIFICATION_ID_QUOTA;
	}

	/**
	 * The null tag must match the null tag clear passes to cancelNotification, or clear will not
	 * remove this notification.
	 */
	@Override
	protected String notificationTag() {
		return null;
	}
	
	
	protected static void cancelNotification(Context ctx, String tag) {
        NotificationManager mgr = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(tag, NotificationKey.NOTIFICATION_ID_QUOTA);
     }
	
	public static void clear(){
		cancelNotification(SmartMsApplication.getContext(), null);
	}
	

	@Override
	protected PendingIntent configIntent() {
		Intent intent = new Intent(mContext, NotificationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("quota_exceeded", true);
    	// The activity type is put straight on the intent and the other values go in the bundle;
    	// putExtras merges both into the same extras.
    	intent.putExtra(NotificationKey.ACTIVITY_TYPE, NotificationKey.ACTIVITY_MAIN);
		bundle.putInt("page",1);
		bundle.putInt("notification",13);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id doubles as the request code; FLAG_UPDATE_CURRENT replaces the extras
		// of any matching PendingIntent that already exists.
		return PendingIntent.getActivity(mContext, notificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
