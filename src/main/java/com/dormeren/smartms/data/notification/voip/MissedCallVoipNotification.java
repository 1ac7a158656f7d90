/*
 * Builds and shows the system notification for a missed VoIP call, identified by the call's local
 * id. The constructor takes the local id, missed-call count and optional caller phone from a
 * holder. `initData` then loads the session for its receive time and thread, picks the caller from
 * the thread if needed, and resolves a display name. `createNotification` puts the notification
 * together from `configIntent`, `configTopText`, `configTopIcon` and `createView`, and adds sound,
 * vibration and LED settings. It also registers a one-shot receiver for the delete action, named
 * after the local id, which cancels the notification and clears `VoipNotificationManager`'s index
 * entries for it.
 */
package com.dormeren.smartms.data.notification.voip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.BaseNotification;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.notification.voip.holder.MissedCallVoipNotificationHolder;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.exception.InvalidNotificationArgumentException;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.List;

public class MissedCallVoipNotification extends BaseNotification {

    private static final String TAG = Logger.getTagForClass(MissedCallVoipNotification.class);

    /**
     * Session key for provider lookups; also used as the notification tag and as the delete-intent
     * action string.
     */
    private String mLocalId;
    /**
     * Holds the receive time as a decimal string of epoch milliseconds; `createView` parses it
     * with `Long.parseLong`, which throws `NumberFormatException` on any other text.
     */
    private String mCallRecipientTime;
    private String mThreadId;
    private String mContactName;
    private PhoneItem mCallerPhoneItem;
    /**
     * The constructor always overwrites the default of 1. Exactly 1 selects the singular title;
     * any other value, 0 included, selects the plural one, e.g. 3 yields the plural string
     * formatted with 3 and the name.
     */
    private int mNumberOfMissedCall = 1;

    /**
     * Rejects a null holder or an empty local id. The fields are assigned before `initData`
     * because it reads `mLocalId` and `mCallerPhoneItem`; `initData` can also throw when the
     * session is unknown.
     */
    public MissedCallVoipNotification(Context context, MissedCallVoipNotificationHolder voipNoticationHolder) throws InvalidNotificationArgumentException {
        super(context);
        if (voipNoticationHolder == null || StringUtil.isEmpty(voipNoticationHolder.getLocalId())) {
            throw new InvalidNotificationArgumentException();
        }
        mLocalId = voipNoticationHolder.getLocalId();
        mNumberOfMissedCall = voipNoticationHolder.getNumberOfMissedNotification();
        mCallerPhoneItem = voipNoticationHolder.getCallerPhoneItem();
        initData();
    }

    /**
     * Loads the receive time and thread id from the stored session, then resolves `mContactName`
     * in this order: system contact display name, then the phone's international number, then ""
     * when no caller phone can be found.
     */
    private void initData() throws InvalidNotificationArgumentException {

        VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(mLocalId);
        if (voipSessionItem == null) {
            throw new InvalidNotificationArgumentException();
        }
        mCallRecipientTime = voipSessionItem.getReceiveCallTime();
        mThreadId = voipSessionItem.getThreadId();

        // Only when the holder carried no caller, the first phone listed for the thread is taken;
        // an empty or null list leaves the caller null.
        if (mCallerPhoneItem == null) {
            List<PhoneItem> phoneList = ThreadDataProvider.getInstance(mContext).getPhonesItemInThread(mThreadId);
            if (phoneList != null && phoneList.size() > 0) {
                mCallerPhoneItem = phoneList.get(0);
            }
        }

        if (mCallerPhoneItem != null) {
            String systemContactId = mCallerPhoneItem.getSystemContactId();
            if (!StringUtil.isEmpty(systemContactId)) {
                mContactName = ContactDataProvider.getInstance(mContext).getDisplayName(systemContactId);
            }
            // Covers both an empty system contact id and a contact whose display name came back
            // empty.
            if (StringUtil.isEmpty(mContactName)) {
                mContactName = mCallerPhoneItem.getInternationalNumber();
            }
        } else {
            mContactName = "";
        }

    }


    /**
     * Any instance that got past the constructor returns true here, since `mLocalId` is only
     * assigned there, after the emptiness check.
     */
    @Override
    protected boolean isValidToShow() {
        return !StringUtil.isEmpty(mLocalId);
    }

    @Override
    protected int configTopIcon() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon : R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        String content;
        // Same title selection as `createView`, used here for the ticker text.
        if (mNumberOfMissedCall == 1) {
            content = mContext.getString(R.string.notification_missed_single_call_title, mContactName);
        } else {
            content = mContext.getString(R.string.notification_missed_multiple_call_title, mNumberOfMissedCall, mContactName);
        }
        return content;

    }

    @Override
    protected RemoteViews createView() {


        // Fills the custom layout with the name, the title message, the formatted receive date
        // and, for callers with a system contact id, a contact photo.
        RemoteViews viewVoipNotification = new RemoteViews(mContext.getPackageName(), R.layout.notification_missing_call);

        viewVoipNotification.setTextViewText(R.id.notifcation_voip_missing_call_name, mContactName);

        String content;
        if (mNumberOfMissedCall == 1) {
            content = mContext.getString(R.string.notification_missed_single_call_title, mContactName);
        } else {
            content = mContext.getString(R.string.notification_missed_multiple_call_title, mNumberOfMissedCall, mContactName);
        }
        viewVoipNotification.setTextViewText(R.id.notifcation_voip_missing_call_message, content);
        long recipientTimestamp = Long.parseLong(mCallRecipientTime);
        Date date = new Date(recipientTimestamp);
        String formatedDate = DateUtil.getMgmDayStyle(mContext, date);
        viewVoipNotification.setTextViewText(R.id.notifcation_voip_missing_call_date, formatedDate);

        if (mCallerPhoneItem != null) {
            String systemContactId = mCallerPhoneItem.getSystemContactId();
            if (!StringUtil.isEmpty(systemContactId)) {

                ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(systemContactId);

                // The placeholder photo is set first so the icon slot is filled even when the
                // image loader returns no bitmap.
                viewVoipNotification.setImageViewResource(R.id.notifcation_voip_missing_call_icon, R.drawable.walkie_talkie_default_contact_photo);
                Bitmap bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(mContext, contactItem);

                if (bitmap != null) {
                    viewVoipNotification.setImageViewBitmap(R.id.notifcation_voip_missing_call_icon, bitmap);
                }
            }
        }

        return viewVoipNotification;

    }

    @Override
    protected int notificationId() {
        return NotificationKey.NOTIFICATION_VOIP_MISSED_CALL;
    }

    @Override
    protected String notificationTag() {
        return mLocalId;
    }

    /**
     * After cancelling by (tag, id), the manager's holder and thread index are dropped for
     * `mLocalId`. A later missed call in the same thread then starts a new notification instead of
     * incrementing this one.
     */
    protected void cancelNotification(Context context, String tag, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
        VoipNotificationManager.getInstance(mContext).removeMissedCallNotifIndex(mLocalId);
    }


    /**
     * An empty local id does nothing. The application context is used, so this works without
     * relying on `mContext`.
     */
    public void clear(String localId) {

        if (!StringUtil.isEmpty(localId)) {
            cancelNotification(SmartMsApplication.getContext(),
                    localId, NotificationKey.NOTIFICATION_VOIP_MISSED_CALL);
        }
    }


    @Override
    protected PendingIntent configIntent() {

        final Intent intent = new Intent(mContext, NotificationActivity.class);
        // Extras tell `NotificationActivity` which thread to open and which missed call the tap
        // came from.
        Bundle bundle = new Bundle();
        intent.putExtra("activity_type", NotificationKey.ACTIVITY_MESSAGE);
        bundle.putInt("ENTRANCE_TYPE", 10);
        bundle.putString("data_thread", mThreadId);
        bundle.putBoolean("data_notification", true);
        bundle.putString("missing_call_local_id", mLocalId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(mLocalId);

        // The request code is the thread id parsed as an int, so the thread id must be numeric.
        // Each thread gets its own `PendingIntent`, and `FLAG_UPDATE_CURRENT` replaces the extras
        // when the same thread is shown again.
        return PendingIntent.getActivity(mContext, Integer.valueOf(voipSessionItem.getThreadId()),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Increments the count on this instance only, not on the holder, then shows the notification
     * again.
     */
    public void refreshView() {
        mNumberOfMissedCall++;
        showNotification();
    }

    /**
     * Handles the broadcast sent when the user dismisses the notification. It unregisters itself
     * afterwards, so each registration made in `createNotification` fires at most once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("notification_data");
            if (!StringUtil.isEmpty(data)) {
                clear(data);
            }
            mContext.unregisterReceiver(this);
        }
    };

    /**
     * Returns null, and nothing is built, when the application is disabled or `configIntent`
     * yields no intent.
     */
    @Override
    protected Notification createNotification() {
        Notification notification = null;

        if (!SmartMsApplication.getInstance().isEnabled()) {
            Logger.w(TAG, "Application is not active. Can't show notification!");
            return null;
        }

        /**
         * Pending intent that opens NotificationActivity for the missed call
         */
        final PendingIntent intent = configIntent();
        if (intent == null) {
            Logger.d(TAG, "No intent received");
            return null;
        }

        /* create the delete intent  */

        String notificationDeleteIntentAction = mLocalId;
        // Using the local id as the action makes the receiver's filter match only this call's
        // dismissal.
        Intent deleteIntent = new Intent(notificationDeleteIntentAction);
        deleteIntent.putExtra("notification_data", mLocalId);

        // Request code 0 with no flags; distinct actions still give distinct `PendingIntent`s,
        // since `Intent` equality includes the action.
        final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, 0, deleteIntent, 0);
        mContext.registerReceiver(receiver, new IntentFilter(notificationDeleteIntentAction));

        notification = new NotificationCompat.Builder(mContext)
                .setDeleteIntent(deletePendingIntent)
                .build();

        // Plain assignment replaces whatever flags the builder set. The later `|=` only adds to
        // it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = configTopText();
        notification.icon = configTopIcon();
        notification.when = System.currentTimeMillis();
        notification.contentView = createView();
        notification.contentIntent = intent;

        SmartMsPreference pref = SmartMsPreference.getInstance(mContext);
        // An empty preference means the default sound. The mute index means silence. A ringtone id
        // that `CommonUtil` resolves gives a custom sound URI, and an id it cannot resolve falls
        // back to the default sound.
        String notificationSoundId = pref.getString("setting_notification_sound_uri_index", "");
        boolean vibration = pref.getBoolean("setting_notification_vibration", true);

        boolean defaultSound = true;
        if (!StringUtil.isEmpty(notificationSoundId)) {
            if (notificationSoundId.equals(mContext.getResources().getString(R.string.setting_notification_mute_index))) {
                defaultSound = false;
            } else {
                MgmRingTone ring = CommonUtil.getRingtoneInformation(mContext, notificationSoundId);
                if (ring != null) {
                    notification.sound = Uri.withAppendedPath(ring.getUriPrefix(), notificationSoundId);
                    defaultSound = false;
                }
            }
        }

        if (defaultSound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (vibration) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // `FLAG_ONLY_ALERT_ONCE` keeps a repost under the same tag and id, as when the count
        // grows, from sounding or vibrating again.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_ONLY_ALERT_ONCE;

        notification.ledARGB = LED_COLOR;
        notification.ledOnMS = LED_TIME_ON;
        notification.ledOffMS = LED_TIME_OFF;

        return notification;
    }

}
