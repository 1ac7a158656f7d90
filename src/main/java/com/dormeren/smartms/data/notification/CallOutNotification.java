/*
 * Builds the call-out activation notification: a fixed title, the current time and the launcher
 * icon in the callback-visibility layout, opening NotificationActivity on the options settings
 * page when tapped. It is always valid to show. It is posted and cancelled under the same pair of
 * a null tag and id 5, so a new one replaces the old and clear() removes whichever is showing.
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
import com.dormeren.smartms.util.Logger;

import java.util.Date;

public class CallOutNotification extends BaseNotification {

    private static final String TAG = Logger.getTagForClass(CallOutNotification.class);

    public CallOutNotification(Context context) {
        super(context);
    }

    /**
     * Static, so it can be called without an instance. It removes the untagged notification with
     * id 5, using the application context.
     */
    public static void clear() {
        cancelNotification(SmartMsApplication.getContext(), null);
    }

    protected static void cancelNotification(Context context, String tag) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mgr.cancel(tag, 5);
    }

    @Override
    protected boolean isValidToShow() {
        return true;
    }

    @Override
    protected int configTopIcon() {
        // Devices up to KITKAT (API 19) get the older top icon; every later version gets the
        // lollipop variant.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            return R.drawable.notification_top_icon;
        else
            return R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        return mContext.getResources().getString(
                R.string.call_out_activation_dialog_title);
    }

    @Override
    protected RemoteViews createView() {

        // Reuses the layout and view ids of CallbackVisibilityNotification, so a change to that
        // layout affects both notifications.
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_callback_visibility);

        String title = mContext.getResources().getString(
                R.string.call_out_activation_dialog_title);
        String time = DateUtil.getMgmDayStyle(mContext, new Date(System.currentTimeMillis()));
        contentView.setTextViewText(R.id.notifcation_visibility_title, title);
        contentView.setTextViewText(R.id.notifcation_visibility_time, time);
        contentView.setImageViewResource(R.id.notifcation_visibility_icon, R.drawable.launcher);

        return contentView;
    }

    @Override
    protected int notificationId() {
        // Must stay equal to the id passed in cancelNotification, or clear() would no longer
        // remove what showNotification posted.
        return 5;
    }

    @Override
    protected String notificationTag() {
        return null;
    }

    @Override
    protected PendingIntent configIntent() {
        Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
        notificationIntent.putExtra("activity_type", NotificationKey.ACTIVITY_OPTIONS_SETTING);

        Bundle parametersBundle = new Bundle();
        parametersBundle.putInt("page", 1);
        notificationIntent.putExtras(parametersBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification id 5. With FLAG_UPDATE_CURRENT, a matching pending
        // intent that already exists takes the new extras instead of keeping the old ones.
        return PendingIntent.getActivity(mContext,
                notificationId(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
