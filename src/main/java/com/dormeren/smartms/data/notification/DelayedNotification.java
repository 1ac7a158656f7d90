package com.dormeren.smartms.data.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.RemoteViews;

import java.util.UUID;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * Class to show delayed notification in the status bar Inherited from
 * {@link BaseNotification}
 * 
 * It has 4 abstract function to override:<br>
 * {@link #getDelayTime()} -> return the delay time <br>
 * {@link #getNotificationData()} -> return the data attached to the notification <br>
 * {@link #setShown(String, int)} -> mark the notification as shown <br>
 * {@link #clearNotificationData(Parcelable)} -> clear the data when the
 * notification is deleted
 */
public abstract class DelayedNotification extends BaseNotification {

    static final String TAG = Logger.getTagForClass(DelayedNotification.class);

    /**
     * Default delete-broadcast action, used when the data is not a ContactItem.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    /**
     * Notification holder which also keeps its start time
     */
    protected class DelayedNotificationHolder extends NotificationHolder {

        /**
         * The delay is counted from when the holder is constructed, unless showNotification()
         * copies over an earlier start time.
         */
        private long mStartTime = System.currentTimeMillis();

        public DelayedNotificationHolder(Notification n, String tag, int id) {
            super(n, tag, id);
        }

        public long getStartTime() {
            return mStartTime;
        }

        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }

    }

    /**
     * Map of the delayed Status Bar notifications, shared by all instances like the counting
     * thread that empties it. Reads and writes lock on the map.
     */
    protected static SparseArray<DelayedNotificationHolder> mDelayedNotifications = new SparseArray<DelayedNotificationHolder>();

    /**
     * Thread for delay
     */
    protected static volatile Runnable mThread = null;

    /**
     * @return the delay time of this notification
     */
    protected abstract int getDelayTime();

    /**
     * Load the notification data
     * 
     * @return the notification data
     */
    protected abstract Parcelable getNotificationData();

    /**
     * Mark the notification with the given tag and id as shown
     */
    protected abstract void setShown(String tag, int id);

    /**
     * Clear this data when the notification is deleted
     */
    protected abstract void clearNotificationData(Parcelable object);

    public DelayedNotification(Context context) {
        super(context);
    }

    protected Notification createNewDelayedNotification() {

        Notification result = null;

        if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG, "Application is not active. Can't show notification!");
        } else {

            PendingIntent intent = configIntent();
            if (intent == null) {
                Logger.d(TAG, "No intent received");
            } else {

                String topText = configTopText();
                int topIcon = configTopIcon();
                RemoteViews content = createView();

                Parcelable data = getNotificationData();
                if (data != null) {

                    String notificationDeleteAction = NOTIFICATION_DELETED_ACTION;

                    // Using the contact's system id as the action gives each contact its own
                    // delete broadcast and receiver filter.
                    if (data instanceof ContactItem) {
                        notificationDeleteAction = ((ContactItem) data).getSystemContactId();
                    }

                    Intent delIntent = new Intent(notificationDeleteAction);
                    delIntent.setPackage(mContext.getPackageName());
                    delIntent.putExtra("notification_data", data);
                    delIntent.putExtra("notification_token", mDeleteToken);
                    // Request code 0 with FLAG_UPDATE_CURRENT: if an equal PendingIntent already
                    // exists, its extras are replaced with the current data.
                    PendingIntent pendingDelIntent = PendingIntent.getBroadcast(
                            mContext, 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Registered once per notification created with data. The receiver unregisters
                    // itself after its first delivery.
                    mContext.registerReceiver(receiver, new IntentFilter(
                            notificationDeleteAction));
                    result = new NotificationCompat.Builder(mContext)
                            .setDeleteIntent(pendingDelIntent)
                            .build();
                } else {
                    result = new NotificationCompat.Builder(mContext).build();
                }

                result.flags = Notification.FLAG_AUTO_CANCEL;
                result.tickerText = topText;
                result.icon = topIcon;
                result.when = System.currentTimeMillis();
                result.contentView = content;
                result.contentIntent = intent;

                boolean playSound = true;
                // These are the group sound and contact vibrate preferences, not the keys
                // BaseNotification reads.
                String ringtoneUri = SmartMsPreference.getInstance(mContext).getString(
                        "setting_notification_group_sound_uri_index",
                        "");
                boolean willVibrate =  SmartMsPreference.getInstance(mContext)
                        .getBoolean(
                                "setting_notification_contact_vibrate_notification",
                                true);

                if (!StringUtil.isEmpty(ringtoneUri)) {
                    String settingMuteResources = mContext.getResources().getString(R.string.setting_notification_mute_index);
                    if(ringtoneUri.equals(settingMuteResources)){
                        playSound = false;
                    }
                    else{
                        MgmRingTone mgmAudioItem= CommonUtil.getRingtoneInformation(mContext,ringtoneUri);
                        if (mgmAudioItem != null) {
                            result.sound = Uri.withAppendedPath(mgmAudioItem.getUriPrefix(), ringtoneUri);
                            playSound = false;
                        }
                    }
                }

                if(playSound){
                    result.defaults |= Notification.DEFAULT_SOUND;
                }
                if (willVibrate) {
                    result.defaults |= Notification.DEFAULT_VIBRATE;
                }

                result.flags |= Notification.FLAG_ONLY_ALERT_ONCE
                        | Notification.FLAG_SHOW_LIGHTS;
                result.ledARGB = LED_COLOR;
                result.ledOnMS = LED_TIME_ON;
                result.ledOffMS = LED_TIME_OFF;

            }
        }
        return result;
    }

    /**
     * Nothing is posted here. The notification is queued in mDelayedNotifications, and the
     * counting thread handles it later.
     */
    @Override
    public void showNotification() {
        Notification n = createNewDelayedNotification();
        String tag = notificationTag();
        int id = notificationId();

        if (n != null) {

            DelayedNotificationHolder notification = new DelayedNotificationHolder(n, tag, id);

            synchronized (mDelayedNotifications) {
                // Keeping the earlier start time stops repeated updates from postponing the
                // notification. For example, if the first one is queued at t=0 and updated at
                // t=80, the delay is still measured from t=0.
                if (mDelayedNotifications.get(id) != null) {
                    Logger.d(TAG, "New same type notification, update");
                    DelayedNotificationHolder old = mDelayedNotifications.get(id);
                    notification.setStartTime(old.getStartTime());
                }
                // Re-insert the notification for the delay since the startTime
                Logger.d(TAG, "Add notification with start time: " + notification.getStartTime());
                mDelayedNotifications.put(id, notification);
                // Only one counting thread is started; later calls, from any instance, just add
                // to or replace entries in the map.
                if (mThread == null) {
                    Logger.d(TAG, "createCountingThread while mThread == null");
                    createCountingThread();
                }
            }
        }
    }

    /**
     * Token attached to this instance's delete intents
     */
    private final String mDeleteToken = UUID.randomUUID().toString();

    /**
     * Broadcast receiver for notification deletion
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mDeleteToken.equals(intent.getStringExtra("notification_token"))) {
                return;
            }
            Parcelable data = intent.getParcelableExtra("notification_data");
            if (data != null) {
                clearNotificationData(data);
            }
            // Unregistering here means each registration handles exactly one delete broadcast.
            mContext.unregisterReceiver(this);
        }
    };

    final void clearThread() {
        mThread = null;
    }

    private void createCountingThread() {
        // The thread gets this instance. clearThread() sets mThread back to null so the next
        // showNotification() can start a new one.
        mThread = new CountingThread(this);
        SmartMsApplication.getThreadPool().addTask(mThread);
    }
}
