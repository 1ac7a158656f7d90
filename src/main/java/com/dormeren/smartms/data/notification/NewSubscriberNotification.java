/*
 * Shows one notification, with a fixed id, announcing newly added subscriber contacts. Every
 * instance appends to the same static list, so later instances extend the same notification
 * instead of adding new ones. The title, view and tap intent all read that list under its lock;
 * the intent carries a copy of it. A static isShown flag is set when the notification with the
 * subscriber id is shown. The flag is reset by cancelling, by clearing an item, or by the public
 * static setter.
 */
package com.dormeren.smartms.data.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewSubscriberNotification extends DelayedNotification {

    /**
     * Shared and locked on itself. Contacts are appended without removing duplicates, so the same
     * contact can count twice.
     */
    public final static ArrayList<ContactItem> mData = new ArrayList<ContactItem>();
    /**
     * Set by createView only when exactly one contact is listed, and returned as this instance's
     * notification data. It stays null or keeps its earlier value when several contacts are
     * listed.
     */
    private ContactItem item;
    /**
     * Static, so one flag describes the single shared notification for every instance.
     */
    private static boolean isShown = false;

    protected static void cancelNotification(Context context, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, NotificationKey.NOTIFICATION_ID_NEW_SUBSCRIBER);
        isShown = false;
    }

    public static void clear() {
        // Empties the list and cancels the notification inside the same lock, so no other code
        // holding the lock sees an emptied list while the notification is still up.
        synchronized (mData) {
            mData.clear();
            cancelNotification(SmartMsApplication.getContext(), null);
        }
    }

    /**
     * A null list makes addAll throw a NullPointerException, while a null element inside it is
     * accepted.
     */
    public NewSubscriberNotification(Context context, List<ContactItem> items) {
        super(context);
        synchronized (mData) {
            mData.addAll(items);
        }
    }

    public NewSubscriberNotification(Context context, ContactItem item) {
        super(context);
        if (item == null) {
            throw new RuntimeException("subscriber is null");
        }
        synchronized (mData) {
            mData.add(item);
        }
    }

    @Override
    protected int getDelayTime() {
        return 60000;
    }

    @Override
    protected boolean isValidToShow() {
        return true;
    }

    @Override
    protected int configTopIcon() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon
                : R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        String title = null;
        synchronized (mData) {
            if (mData == null || mData.size() == 0) {
                return title;
            }
            if (mData.size() == 1) {
                ContactItem item = mData.get(0);
                title = mContext.getString(R.string.notification_new_subscriber, item.getContactName());
            } else {
                title = mContext.getString(R.string.notification_contact_new_subscripers_top_text);
            }
        }

        return title;
    }

    @Override
    protected RemoteViews createView() {
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.notification_contact_sync);

        String time = DateUtil.getMgmDayStyle(mContext, new Date(System.currentTimeMillis()));
        String title = null;
        String content = null;
        synchronized (mData) {
            // Any size other than 1 takes the multiple branch, including an empty list, which
            // shows "0". For example, three contacts give the count "3".
            if (mData.size() == 1) {
                item = mData.get(0);
                title = mContext.getString(R.string.notification_contact_sync_single_title);
                content = mContext.getString(R.string.notification_new_subscriber, item.getContactName());
            } else {
                title = mContext.getString(R.string.notification_contact_sync_multiple_title);
                content = mContext.getString(R.string.notification_new_subscriber_multiple, "" + mData.size());
            }
        }

        view.setTextViewText(R.id.notifcation_contact_sync_title, title);
        view.setTextViewText(R.id.notifcation_contact_sync_content, content);
        view.setTextViewText(R.id.notifcation_contact_sync_time, time);
        view.setImageViewResource(R.id.notifcation_contact_sync_icon, R.drawable.launcher);

        return view;
    }

    @Override
    protected int notificationId() {
        return NotificationKey.NOTIFICATION_ID_NEW_SUBSCRIBER;
    }

    @Override
    protected String notificationTag() {
        return null;
    }

    @Override
    protected PendingIntent configIntent() {
        PendingIntent pi = null;
        if (mData == null || mData.size() == 0) {
            return pi;
        }

        if (!isValidToShow())
            return pi;

        Intent intent = new Intent(mContext, NotificationActivity.class);
        intent.putExtra("activity_type", NotificationKey.ACTIVITY_MAIN);
        Bundle bundle = new Bundle();

        bundle.putInt("page", 0);
        bundle.putInt("notification", 12);
        // Passes a copy of the shared list plus its size at this moment.
        ArrayList<ContactItem> users;
        synchronized (mData) {
            users = new ArrayList<ContactItem>(mData);
        }
        bundle.putParcelableArrayList("notification_added_user", users);
        bundle.putInt("count", users.size());
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pi = PendingIntent.getActivity(mContext, notificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pi;
    }

    @Override
    protected Parcelable getNotificationData() {
        return item;
    }

    @Override
    protected void clearNotificationData(Parcelable param) {
        if (mData != null) {

            synchronized (mData) {
                if (param != null && param instanceof ContactItem) {
                    Iterator<ContactItem> iterator = mData.iterator();
                    while (iterator.hasNext()) {
                        ContactItem item = iterator.next();
                        if (item != null) {
                            if (item.getId() == ((ContactItem) param).getId()) {
                                iterator.remove();
                            }
                        }
                    }
                    isShown = false;
                }
            }
        }
    }

    @Override
    protected void setShown(String tag, int notificationId) {
        if (notificationId == NotificationKey.NOTIFICATION_ID_NEW_SUBSCRIBER)
            isShown = true;
    }

    public static boolean isShown() {
        return isShown;
    }

    public static void setShown(boolean isShown) {
        NewSubscriberNotification.isShown = isShown;
    }

}
