/*
 * Builds and posts an Android notification saying that members were added to or removed from a
 * group, or that the group itself was removed. Each instance wraps one Group in a DataHolder and
 * appends it to a static list shared by all instances. showNotification calls createNotification,
 * which gathers the tap intent, ticker text, icon and custom view, then applies the group sound,
 * vibration and LED settings. When the user dismisses the notification, its delete intent reaches
 * the receiver, which calls clear(id) to cancel it and drop its holder. clear() with no arguments
 * cancels every listed notification and empties the list.
 */
package com.dormeren.smartms.data.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.Group;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is an implementation of notification when a user group state changed
 *
 */
public class GroupStateNotification extends BaseNotification {

    private static final String TAG = Logger.getTagForClass(GroupStateNotification.class);

    /**
     * List that stores the data of all group state notifications
     */
    private static final List<DataHolder> mData = new ArrayList<DataHolder>();

    /**
     * One record per constructed notification: the group whose change is reported, the id under
     * which it is posted and cancelled, and whether the change is an addition (true) or a removal
     * (false).
     */
    private final class DataHolder {
        Group group;
        int notificationId;
        boolean isGroupAdded;
    }

    private DataHolder mCurrentData;

    /**
     * Same as the three-argument constructor with isGroupAdded false, so the text describes
     * removed members or a removed group.
     */
    public GroupStateNotification(Context context, Group group) {
        super(context);
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative
        // or zero, and two instances built in the same millisecond get the same id.
        int timestamp = (int) System.currentTimeMillis();
        if (group == null) {
            throw new RuntimeException("Group is null");
        }
        mCurrentData = new DataHolder();
        mCurrentData.group = group;
        mCurrentData.notificationId = timestamp;
        mCurrentData.isGroupAdded = false;
        // The holder is added to the static list even if the notification is never shown; only
        // clear() or a dismissal removes it.
        mData.add(mCurrentData);
    }

    public GroupStateNotification(Context context, Group group, boolean isGroupAdded) {
        super(context);
        int timestamp = (int) System.currentTimeMillis();
        if (group == null) {
            throw new RuntimeException("Group is null");
        }
        mCurrentData = new DataHolder();
        mCurrentData.group = group;
        mCurrentData.notificationId = timestamp;
        mCurrentData.isGroupAdded = isGroupAdded;
        mData.add(mCurrentData);
    }

    /**
     * Cancels by tag and id; this class always passes a null tag, which matches notificationTag().
     */
    protected static void cancelNotification(Context ctx, final String tag, final int notificationId) {
        final NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(tag, notificationId);
    }

    /**
     * Cancels the posted notification first, then removes every holder with that id from the
     * shared list; the dismiss receiver calls this.
     */
    public static void clear(final int notificationId) {
        cancelNotification(SmartMsApplication.getContext(), null, notificationId);

        synchronized (mData) {
            Iterator<DataHolder> it = mData.iterator();
            while (it.hasNext()) {
                DataHolder holder = it.next();
                if (holder.group != null) {
                    if (notificationId == holder.notificationId) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Cancels every listed notification, then empties the list; holders with a null group are
     * skipped in the cancel pass but are still removed by the clear.
     */
    public static void clear() {
        synchronized (mData) {
            Iterator<DataHolder> it = mData.iterator();
            while (it.hasNext()) {
                DataHolder holder = it.next();
                if (holder.group != null) {
                    cancelNotification(SmartMsApplication.getContext(), null, holder.notificationId);
                }
            }
        }

        synchronized (mData) {
            mData.clear();
        }
    }

    /**
     * True from construction onward, since both constructors set mCurrentData.
     */
    @Override
    protected boolean isValidToShow() {
        return mCurrentData != null;
    }

    @Override
    protected int configTopIcon() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon : R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        return mCurrentData == null ? null : contructNotificationContent();
    }

    /**
     * Fills the contact-sync layout with a fixed title, today's date in the app's day style, the
     * launcher icon and the body text.
     */
    @Override
    protected RemoteViews createView() {
        RemoteViews mContentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_contact_sync);

        final String title = mContext.getString(R.string.notification_user_group_action_title);

        final String time = DateUtil.getMgmDayStyle(mContext, new Date(System
                .currentTimeMillis()));

        String content = contructNotificationContent();

        // The body is shortened to fit 350 pixels as measured with a default TextPaint, cutting
        // from the middle so the start and the end of the text stay visible.
        final TextPaint p = new TextPaint();
        final String ellipsizedContent = (String) TextUtils.ellipsize(content, p, 350,
                TextUtils.TruncateAt.MIDDLE);

        mContentView.setTextViewText(R.id.notifcation_contact_sync_title, title);
        mContentView.setTextViewText(R.id.notifcation_contact_sync_content, ellipsizedContent);
        mContentView.setTextViewText(R.id.notifcation_contact_sync_time, time);

        mContentView.setImageViewResource(R.id.notifcation_contact_sync_icon, R.drawable.launcher);

        return mContentView;
    }

    /**
     * Method that prepare the body text of the notification
     *
     * @return String notification body
     */
    private String contructNotificationContent() {
        // The text depends on whether either subscriber list has entries, on isGroupAdded, and on
        // how many comma-separated names the matching names string holds; when that string is
        // empty no message is chosen and null is returned.
        String content = null;
        if (mCurrentData != null) {
            Group item = mCurrentData.group;
            boolean isGroupAdded = mCurrentData.isGroupAdded;
            if (mContext != null) {
                final long groupId = item.getGroupId();
                final ContactItem localContactGroup = ContactDataProvider.getInstance(mContext).getContactByGroupId(groupId);
                // Entries in either list mean a membership change; when both lists are null or
                // empty, the group itself is reported as removed.
                if ((item.getSubscribersAdded() != null && item.getSubscribersAdded().size() > 0) || (item.getSubscribersRemoved() != null && item.getSubscribersRemoved().size() > 0)) {
                    if (isGroupAdded) { // Add subscribers
                        int lenght = 0;
                        String listNames = item.getAddedSubscribersNames();
                        if (!StringUtil.isEmpty(listNames)) {
                            // The count is the number of comma-separated pieces: "Ann,Bob" gives 2
                            // and picks the multiple-names message, and a single name gives 1.
                            String[] arrayNames = listNames.split(",");
                            lenght = arrayNames.length;
                        }
                        // With one name, the first added number decides whether the current user
                        // was the one added: "33612345678" becomes "+33612345678" and is then
                        // compared with the user's own international number.
                        if (lenght == 1) {
                            String itemAddedNumber = item.getSubscribersAdded().get(0);
                            if (!itemAddedNumber.contains("+")) {
                                // Ensure that the item string has the international form
                                StringBuffer sb = new StringBuffer();
                                sb.append("+");
                                sb.append(itemAddedNumber);
                                itemAddedNumber = sb.toString();
                            }
                            PhoneItem me = PhoneDataProvider.getInstance(mContext).getMyPhone();
                            // A match means the user was added to the group, so the message names
                            // only the group.
                            if (itemAddedNumber.equals(me.getInternationalNumber())) { // Group is added
                                content = mContext.getString(R.string.notification_group_admin_add_me,
                                        localContactGroup.getGroupName());
                            } else {// Another subscriber added
                                content = mContext.getString(R.string.notification_group_admin_add,
                                        listNames, localContactGroup.getGroupName());
                            }
                        } else if (lenght > 1) {
                            content = mContext.getString(R.string.notification_group_admin_add_multiple,
                                    listNames, localContactGroup.getGroupName());
                        }
                    } else {
                        // Mirrors the addition branch, using the removed names and the first
                        // removed number; a match with the user's own number gives the
                        // group-removed message.
                        int lenght = 0;
                        String listNames = item.getRemovedSubscribersNames();
                        if (!StringUtil.isEmpty(listNames)) {
                            String[] arrayNames = listNames.split(",");
                            lenght = arrayNames.length;
                        }
                        if (lenght == 1) {
                            String itemRemovedNumber = item.getSubscribersRemoved().get(0);
                            if (!itemRemovedNumber.contains("+")) {
                                // Ensure that the item string has the international form
                                StringBuffer sb = new StringBuffer();
                                sb.append("+");
                                sb.append(itemRemovedNumber);
                                itemRemovedNumber = sb.toString();
                            }
                            PhoneItem me = PhoneDataProvider.getInstance(mContext).getMyPhone();
                            if (itemRemovedNumber.equals(me.getInternationalNumber())) { // Group is removed
                                content = mContext.getString(R.string.notification_group_removed,
                                        localContactGroup.getGroupName());
                            } else {// Another subscriber removed
                                content = mContext.getString(R.string.notification_group_admin_remove,
                                        listNames, localContactGroup.getGroupName());
                            }
                        } else if (lenght > 1) {
                            content = mContext.getString(R.string.notification_group_admin_remove_multiple,
                                    listNames, localContactGroup.getGroupName());
                        }
                    }
                } else {
                    if (item != null) { // Group is removed
                        content = mContext.getString(R.string.notification_group_removed,
                                localContactGroup.getGroupName());
                    }
                }
            }
        }
        return content;
    }

    /**
     * Posts with a null tag and the holder's id; nothing is posted when createNotification returns
     * null, such as when the application is disabled or no tap intent was built.
     */
    @Override
    public void showNotification() {
        Notification n = createNotification();
        if (n != null) {
            final String tag = notificationTag();
            final int id = notificationId();

            final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (isValidToShow()) {
                Logger.i(TAG, "Show notification (tag=" + tag + ", id=" + id + ")");
                mNotificationManager.notify(tag, id, n);
            } else {
                Logger.i(TAG, "Notification is not valid to show (tag=" + tag + ", id=" + id + ")");
            }
        }
    }

    @Override
    protected int notificationId() {
        return mCurrentData.notificationId;
    }

    @Override
    protected String notificationTag() {
        return null;
    }

    /**
     * Handling the click event on the notification
     **/
    @Override
    protected PendingIntent configIntent() {
        // A tap opens NotificationActivity in a new task with activity type main and page 0. The
        // notification id is the request code, so notifications with different ids keep separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent p = null;
        if (mCurrentData != null && isValidToShow()) {
            final Intent nIntent;
            nIntent = new Intent(mContext, NotificationActivity.class);
            nIntent.putExtra("activity_type", NotificationKey.ACTIVITY_MAIN);
            Bundle bundle = new Bundle();
            bundle.putInt("page", 0);
            bundle.putInt("notification", 11);
            bundle.putInt("count", 1);
            nIntent.putExtras(bundle);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            p = PendingIntent.getActivity(mContext, notificationId(), nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return p;
    }

    /**
     * Returns null when the application is disabled or configIntent yields null; otherwise builds
     * a notification around the custom view and applies the sound, vibration and LED settings.
     */
    @Override
    protected Notification createNotification() {
        final Notification n;
        if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG, "Application is not active. Can't show notification!");
            n = null;
        } else {
            final PendingIntent p = configIntent();
            if (p == null) {
                Logger.d(TAG, "No intent received");
                n = null;
            } else {

                final String tickerText = configTopText();
                final int smallIcon = configTopIcon();
                final RemoteViews contentView = createView();

                final Intent dismiss;
                final int notificationId = notificationId();
                // A nonzero id gets a delete intent whose action is the id in decimal, so id
                // 123456 gives action "123456". The receiver registered for that action clears the
                // holder when the user dismisses the notification. An id of 0 gets no delete
                // intent.
                if (notificationId != 0) {
                    final String action = String.valueOf(notificationId);
                    dismiss = new Intent(action);
                    dismiss.putExtra("notification_data", notificationId);
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            mContext, 0, dismiss, 0);
                    mContext.registerReceiver(receiver, new IntentFilter(action));
                    n = new NotificationCompat.Builder(mContext).setDeleteIntent(pendingIntent)
                            .build();
                } else {
                    n = new NotificationCompat.Builder(mContext).build();
                }
                // This assignment replaces any flags the builder set; lights and alert-once are
                // ORed in further down.
                n.flags = Notification.FLAG_AUTO_CANCEL;
                n.tickerText = tickerText;
                n.icon = smallIcon;
                n.when = System.currentTimeMillis();
                n.contentView = contentView;
                n.contentIntent = p;

                // An empty sound preference means the default sound, and the mute index means no
                // sound. Any other value is looked up as a ringtone, whose URI is its prefix with
                // the id appended; if the lookup returns null, the default sound is used.
                // Vibration is on when its preference is unset.
                SmartMsPreference preferences = SmartMsPreference.getInstance(mContext);
                String soudUriId = preferences.getString(
                        "setting_notification_group_sound_uri_index",
                        "");
                boolean vibrationNotification = preferences.getBoolean(
                        "setting_notification_contact_vibrate_notification", true);

                boolean defaultSound = true;

                if (!StringUtil.isEmpty(soudUriId)) {
                    String mute = mContext.getResources().getString(
                            R.string.setting_notification_mute_index);
                    if (soudUriId.equals(mute)) {
                        defaultSound = false;
                    } else {

                        // Check if the ringtone exists
                        final MgmRingTone item = CommonUtil.getRingtoneInformation(mContext, soudUriId);
                        if (item != null) {
                            final Uri soundUri = Uri.withAppendedPath(item.getUriPrefix(), soudUriId);
                            n.sound = soundUri;
                            defaultSound = false;
                        }
                    }
                }

                if (defaultSound) {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }

                if (vibrationNotification) {
                    n.defaults |= Notification.DEFAULT_VIBRATE;
                }

                // FLAG_ONLY_ALERT_ONCE stops reposts under the same id from alerting again; the
                // LED blinks green with the shared on and off durations.
                n.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONLY_ALERT_ONCE;
                n.ledARGB = Color.GREEN;
                n.ledOnMS = LED_TIME_ON;
                n.ledOffMS = LED_TIME_OFF;
            }
        }
        return n;
    }

    /**
     * Handles the dismiss broadcast: it clears the holder whose id arrives in the extra, skipping
     * 0, then unregisters itself, so each registration serves one dismissal.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            final int data = i.getIntExtra("notification_data", 0);
            if (data != 0) {
                GroupStateNotification.clear(data);
            }
            mContext.unregisterReceiver(this);
        }
    };

}
