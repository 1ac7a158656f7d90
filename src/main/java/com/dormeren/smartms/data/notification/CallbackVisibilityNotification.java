/*
 * Builds the notification telling the user whether callback visibility is public or private. The
 * visibility flag given to the constructor is kept in a small holder and travels only in the tap
 * intent's extras. The title, time and icon shown are the same for both values. Posting and
 * cancelling both use a null tag and the NOTIFICATION_VISIBILITY id, so each new notification
 * replaces the last one. Tapping it opens NotificationActivity on the options settings page.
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

/**
 * <p/>
 * Callback visibility notification that informs user of either private or public callback visibility.
 * </p>
 */
public class CallbackVisibilityNotification extends BaseNotification {

    private static final String TAG = Logger.getTagForClass(CallbackVisibilityNotification.class);

    /**
     * Set once in the constructor and read only by configIntent.
     */
    private final DataHolder mCurrentData;

    public CallbackVisibilityNotification(Context context, boolean isPublic) {
        super(context);
        mCurrentData = new DataHolder();
        mCurrentData.mPublicVisibility = isPublic;
    }

    /**
     * Clears this notification.
     */
    public static void clear() {
        cancelNotification(SmartMsApplication.getContext(), null);
    }

    protected static void cancelNotification(Context context, String tag) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same null tag and id that notificationTag and notificationId return, which is
        // what lets clear() find the notification that is showing.
        mgr.cancel(tag, NotificationKey.NOTIFICATION_VISIBILITY);
    }

    @Override
    protected boolean isValidToShow() {
        return true;
    }

    @Override
    protected int configTopIcon() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            return R.drawable.notification_top_icon;
        else
            return R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {

        return mContext.getResources().getString(
                R.string.title_callback_visibility);
    }

    @Override
    protected RemoteViews createView() {

        // Shares its layout and view ids with CallOutNotification; only the title string differs.
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_callback_visibility);

        String title = mContext.getResources().getString(R.string.title_callback_visibility);
        String time = DateUtil.getMgmDayStyle(mContext, new Date(System.currentTimeMillis()));
        contentView.setTextViewText(R.id.notifcation_visibility_title, title);
        contentView.setTextViewText(R.id.notifcation_visibility_time, time);
        contentView.setImageViewResource(R.id.notifcation_visibility_icon, R.drawable.launcher);

        return contentView;
    }

    @Override
    protected int notificationId() {
        return NotificationKey.NOTIFICATION_VISIBILITY;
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
        // Extras read by NotificationActivity: a fixed value 10 under "notification", the
        // visibility flag, and page 1.
        parametersBundle.putInt("notification", 10);
        parametersBundle.putBoolean(
                "public_visibility", mCurrentData.mPublicVisibility);
        parametersBundle.putInt("page", 1);
        notificationIntent.putExtras(parametersBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification id. With FLAG_UPDATE_CURRENT, a later notification
        // with the other visibility updates the public_visibility extra of the existing pending
        // intent instead of leaving the old value there.
        return PendingIntent.getActivity(mContext,
                notificationId(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Data holder to hold current element content.
     */
    private final class DataHolder {

        boolean mPublicVisibility;
    }

}
