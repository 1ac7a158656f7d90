package com.dormeren.smartms.data.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.data.notification.voip.ActiveSessionVoipNotification;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * Base class for notification.
 * <p />
 * 
 * Steps to show notification :<br />
 * <ol>
 * <li>Create a new class which extends BaseNotification</li>
 * <li>Implement these fields:
 *     <ul>
 *         <li>implement configTopIcon(): Return the ID of the top icon</li>
 *         <li>implement configTopText(): Return the string of the top text</li>
 *         <li>implement createView(): construct and populate the notification view</li>
 *         <li>implement configIntent(): to add intent support for the created notification</li>
 *         <li>(if any) validate function</li>
 *     </ul>
 * <li>showNotification()</li>
 * </ol>
 * 
 */
public abstract class BaseNotification {
    private static final String TAG = Logger.getTagForClass(BaseNotification.class);

    protected Context mContext;

    /**
     * Opaque green in ARGB. The LED blinks 600 ms on and 5000 ms off, in milliseconds as the
     * Notification LED fields expect.
     */
    public static final int LED_COLOR = 0xFF00FF00;
    public static final int LED_TIME_OFF = 5000;
    public static final int LED_TIME_ON = 600;
    public BaseNotification(Context context) {
        mContext = context;
    }

    /**
     * A notification holder which store its components
     * 
     */
    protected class NotificationHolder {
        protected Notification mNotification;
        protected String mTag;
        protected int mId;

        public NotificationHolder(Notification n, String tag, int id) {
            mNotification = n;
            mTag = tag;
            mId = id;
        }

        public Notification getNotification() {
            return mNotification;
        }

        public void setNotification(Notification n) {
            this.mNotification = n;
        }

        public String getTag() {
            return mTag;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Show this notification.
     */
    public void showNotification() {
        // This is null when the application is disabled or configIntent() returns null. In that
        // case nothing is posted and nothing more is logged here.
        Notification n = createNotification();
        if (n != null) {
            String tag = notificationTag();
            int id = notificationId();
            NotificationManager mgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is fully built before this check, so configIntent() and
            // createView() run even when it ends up not shown.
            if (isValidToShow()) {
                Logger.i(TAG, "Show notification (tag=" + tag + ", id=" + id + ")");
                // Tag and id together identify the notification. A later notify with the same pair
                // replaces it, and a null tag matches by id alone.
                mgr.notify(tag, id, n);
            }
            else {
                Logger.i(TAG, "Notification is not valid to show (tag=" + tag + ", id=" + id + ")");
            }
        }
    }

    /**
     * Create a notification which is an object of
     * android.app.Notification class<br />
     * It has a top icon, a top text and a pending intent.<br />
     * 
     * @return the notification created
     */
    protected Notification createNotification() {

        Notification result = null;
        if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG, "Application is not active. Can't show notification!");
        } else {
            PendingIntent intent = configIntent();

            if (intent == null) {
                Logger.d(TAG, "No intent received");
            } else {
                // Classic notification
                result = new Notification();
                // An active VoIP session cannot be swiped away and stays ongoing. Every other
                // notification is removed when tapped.
                if (this instanceof ActiveSessionVoipNotification) {
                    Logger.d("VOIP_NOTIFICATION|" + TAG, "VoipNotification : FLAG_NO_CLEAR");
                    result.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                } else {
                    result.flags = Notification.FLAG_AUTO_CANCEL;
                }
                result.tickerText = configTopText();
                result.icon = configTopIcon();
                result.when = System.currentTimeMillis();
                result.contentView = createView();
                result.contentIntent = intent;

                SmartMsPreference preferences = SmartMsPreference
                        .getInstance(mContext);
                boolean playSound = true;
                String ringtoneUri = preferences
                        .getString(
                                "setting_notification_sound_uri_index",
                                "");
                boolean willVibrate = preferences.getBoolean(
                        "setting_notification_vibration", true);
                // An empty value keeps the default sound. The mute value turns sound off. Any
                // other value is looked up as a ringtone; if the lookup returns null, playSound
                // stays true and the default sound is used.
                if (!StringUtil.isEmpty(ringtoneUri)) {
                    String settingMuteResources = mContext.getResources().getString(R.string.setting_notification_mute_index);
                    if(ringtoneUri.equals(settingMuteResources)){
                        playSound = false;
                    }
                    else{
                        MgmRingTone mgmAudioItem = CommonUtil.getRingtoneInformation(mContext,
                                ringtoneUri);
                        if (mgmAudioItem != null) {
                            result.sound = Uri.withAppendedPath(mgmAudioItem.getUriPrefix(), ringtoneUri);
                            // DEFAULT_SOUND would override this custom sound, so it must not be
                            // added afterwards.
                            playSound = false;
                        }
                    }
                }
                // VoIP session notifications never make a sound or vibrate, whatever the
                // preferences say.
                if (this instanceof ActiveSessionVoipNotification){
                    result.sound = null;
                    result.vibrate = null;
                }
                else{
                    // from preferences
                    if(playSound){
                        result.defaults |= Notification.DEFAULT_SOUND;
                    }
                    if (willVibrate) {
                        result.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                }
                // New message notifications alert again on every update with the same tag and id.
                // All others alert only when first posted.
                if (!(this instanceof NewMessageNotification)) {
                    // alert only once
                    result.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                }
                result.flags |= Notification.FLAG_SHOW_LIGHTS;
                result.ledARGB = LED_COLOR;
                result.ledOnMS = LED_TIME_ON;
                result.ledOffMS = LED_TIME_OFF;
            }
        }
        return result;
    }

    /**
     * Valid this notification before show.
     * 
     * @return the notification is valid or not
     */
    protected abstract boolean isValidToShow();

    /**
     * @return the ID of the icon in the top notification
     */
    protected abstract int configTopIcon();

    /**
     * @return the top text of the notification
     */
    protected abstract String configTopText();

    /**
     * Construct and populate the notification view
     * 
     * @return the notification view
     * 
     * @see RemoteViews
     */
    protected abstract RemoteViews createView();

    /**
     * @return the ID of this notification, if we have more that 1 notification
     * to show the new will replace the old if we have the same ID
     */
    protected abstract int notificationId();

    /**
     * @return the Tag of this notification, if we have more that 1 notification
     * to show the new will replace the old if we have the same Tag
     */
    protected abstract String notificationTag();

    /**
     * Set up a pending intent to add intent event support for the notification
     * 
     * @return The generated pending-intent
     * 
     * @see PendingIntent
     */
    protected abstract PendingIntent configIntent();
}
