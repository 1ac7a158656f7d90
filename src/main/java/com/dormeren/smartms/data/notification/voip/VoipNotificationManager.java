/*
 * Singleton that shows, refreshes and cancels VoIP notifications, keeping in-memory maps of the
 * holders behind them. Active-call holders are keyed by local id and rebuilt into notifications
 * when `onChanged` reports call or participant events for the current configuration's session.
 * Missed calls are grouped by thread: the first one in a thread is stored and shown, and later
 * ones in that thread bump the stored holder's count and repost it. The active call's local id is
 * also written to `SmartMsPreference`, and `cancelActiveSessionNotification` reads it back from
 * there rather than from memory.
 */
package com.dormeren.smartms.data.notification.voip;

import android.app.NotificationManager;
import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.notification.voip.holder.ActiveSessionVoipNoticationHolder;
import com.dormeren.smartms.data.notification.voip.holder.BaseVoipNotificationHolder;
import com.dormeren.smartms.data.notification.voip.holder.MissedCallVoipNotificationHolder;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.exception.InvalidNotificationArgumentException;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;

import java.util.HashMap;
import java.util.Map;

public class VoipNotificationManager implements ActionObserver {

    private static final String TAG = Logger.getTagForClass(VoipNotificationManager.class);

    private final Context mContext;
    private static volatile VoipNotificationManager mInstance;
    /**
     * Keyed by the local id of the first missed call in a thread; that holder absorbs the counts
     * of later calls in the thread.
     */
    private Map<String, MissedCallVoipNotificationHolder> mMissedCallNotificationHolderMap = new HashMap<>();
    /**
     * Active-call holders by local id; only entries present here are refreshed by `onChanged`.
     */
    private Map<String, ActiveSessionVoipNoticationHolder> mActiveSessionNotificationHolderMap = new HashMap<>();
    /**
     * Thread id mapped to the local id of the missed-call notification currently shown for that
     * thread.
     */
    private Map<String, String> mMissingNotificationIndex = new HashMap<>();
    private static final String LOCAL_ID_KEY = "LOCAL_ID";


    public VoipNotificationManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Double-checked locking on a volatile field. Only the context passed on the first call is
     * kept, and later arguments are ignored.
     */
    public static VoipNotificationManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoipNotificationManager.class) {
                if (mInstance == null) {
                    mInstance = new VoipNotificationManager(context);
                }
            }
        }
        return mInstance;
    }


    @Override
    public void onChanged(final int action, Object data) {

        String localId = null;
        switch (action) {
            case Action.VOIP_CALL_STATUS_IDLE:
            case Action.VOIP_CALL_STATUS_INCALL:
            case Action.VOIP_PARTICIPANT_JOINED:
            case Action.VOIP_PARTCIPANT_LEFT:
            case Action.VOIP_PARTICIPANT_REFUSED:
            case Action.VOIP_PARTICIPANT_INVITED:
                Configuration configuration = VoipStackManager.getInstance(mContext).getCurrentConfiguration();
                localId = configuration.localId;
                break;

            default:
                break;
        }
        refreshNotitification(action, data, localId);
    }

    /**
     * Holders are looked up in the active-session map, and only type 6 is refreshed.
     * Construction failures are swallowed.
     */
    private void refreshNotitification(int action, Object data, String localId) {
        if (!StringUtil.isEmpty(localId)) {
            BaseVoipNotificationHolder voipNoticationHolder = mActiveSessionNotificationHolderMap.get(localId);
            if (voipNoticationHolder != null) {
                try {
                    switch (voipNoticationHolder.getNotificationType()) {
                        case NotificationKey.NOTIFICATION_VOIP_CALL:
                            ActiveSessionVoipNoticationHolder activeSessionVoipNoticationHolder = (ActiveSessionVoipNoticationHolder) voipNoticationHolder;
                            ActiveSessionVoipNotification voipNotification =
                                    new ActiveSessionVoipNotification(mContext, activeSessionVoipNoticationHolder);
                            voipNotification.refreshView(action, data);
                            break;
                        default:
                            break;
                    }
                } catch (InvalidNotificationArgumentException e) {

                }
            }
        }
    }

    /**
     * A null holder or an empty local id is ignored. A holder that fails validation is dropped
     * without showing anything.
     */
    public void showNotification(BaseVoipNotificationHolder voipNoticationHolder) {

        if (voipNoticationHolder != null && !StringUtil.isEmpty(voipNoticationHolder.getLocalId())) {
            try {
                switch (voipNoticationHolder.getNotificationType()) {

                    case NotificationKey.NOTIFICATION_VOIP_CALL:
                        // Shows the active-call notification, persists its local id for
                        // cancelling, and keeps the holder so later events can rebuild it.
                        ActiveSessionVoipNoticationHolder activeSessionVoipNoticationHolder = (ActiveSessionVoipNoticationHolder) voipNoticationHolder;
                        ActiveSessionVoipNotification activeSessionVoipNotification = new ActiveSessionVoipNotification(mContext, activeSessionVoipNoticationHolder);
                        activeSessionVoipNotification.showNotification();
                        storeActiveSessionNotification(voipNoticationHolder.getLocalId());
                        mActiveSessionNotificationHolderMap.put(voipNoticationHolder.getLocalId(), activeSessionVoipNoticationHolder);
                        break;

                    case NotificationKey.NOTIFICATION_VOIP_MISSED_CALL:
                        MissedCallVoipNotificationHolder missedCallVoipNoticationHolder = (MissedCallVoipNotificationHolder) voipNoticationHolder;

                        // The session is looked up only to find its thread; with no session,
                        // nothing is shown.
                        VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(voipNoticationHolder.getLocalId());

                        if (voipSessionItem != null) {
                            // Example: missed calls A, B and C arrive in thread T. A has no index
                            // entry, so it is indexed, shown and stored. B and C find A's local
                            // id, call `addMissedCallCount` on A's holder and repost it, while
                            // their own holders are discarded. If the index entry exists but A's
                            // holder is gone, nothing is shown.
                            String localId = mMissingNotificationIndex.get(voipSessionItem.getThreadId());
                            if (!StringUtil.isEmpty(localId)) {
                                missedCallVoipNoticationHolder = mMissedCallNotificationHolderMap.get(localId);
                                if (missedCallVoipNoticationHolder != null) {
                                    missedCallVoipNoticationHolder.addMissedCallCount();
                                    MissedCallVoipNotification voipNotification = new MissedCallVoipNotification(mContext, missedCallVoipNoticationHolder);
                                    voipNotification.showNotification();
                                }
                            } else {
                                mMissingNotificationIndex.put(voipSessionItem.getThreadId(), missedCallVoipNoticationHolder.getLocalId());
                                MissedCallVoipNotification voipNotification = new MissedCallVoipNotification(mContext, missedCallVoipNoticationHolder);
                                voipNotification.showNotification();
                                // Only the first call of a thread is stored; later calls update that holder.
                                mMissedCallNotificationHolderMap.put(voipNoticationHolder.getLocalId(), missedCallVoipNoticationHolder);
                            }
                        }

                        break;

                    default:
                        break;
                }
            } catch (InvalidNotificationArgumentException e) {

            }
        }
    }


    /**
     * Cancels using the stored holder's local id as tag and its notification type as id, then
     * clears both the holder map and the thread index.
     */
    public void cancelMissedCallNotification(String threadId) {
        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "cancelMissedCallNotification => empty argument");
            return;
        }

        String localId = mMissingNotificationIndex.get(threadId);
        if (!StringUtil.isEmpty(localId)) {
            BaseVoipNotificationHolder voipNoticationHolder = mMissedCallNotificationHolderMap.get(localId);
            if (voipNoticationHolder != null) {
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(voipNoticationHolder.getLocalId(), voipNoticationHolder.getNotificationType());
            }
            // `removeMissedCallNotifIndex` clears the thread entry only when the session is still
            // found; the explicit removal on the next line covers the case where it is not.
            removeMissedCallNotifIndex(localId);
            mMissingNotificationIndex.remove(threadId);
        }

    }

    /**
     * The local id comes from preferences, so this works even when the holder map has no entry. An
     * empty stored value cancels nothing.
     */
    public void cancelActiveSessionNotification() {
        String localId = getActiveSessionNotificationLocalId();
        if (!StringUtil.isEmpty(localId)) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(localId, NotificationKey.NOTIFICATION_VOIP_CALL);
            mActiveSessionNotificationHolderMap.remove(localId);
        }
    }

    /**
     * Called by `MissedCallVoipNotification` when it cancels, so the next missed call in that
     * thread creates a fresh notification.
     */
    public void removeMissedCallNotifIndex(String localId) {
        mMissedCallNotificationHolderMap.remove(localId);
        VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(localId);
        if (voipSessionItem != null) {
            mMissingNotificationIndex.remove(voipSessionItem.getThreadId());
        }

    }

    /**
     * A single preference slot, so showing a new active call overwrites the previous id.
     */
    private void storeActiveSessionNotification(String localId) {
        SmartMsPreference.getInstance(mContext).put(LOCAL_ID_KEY, localId);
    }

    private String getActiveSessionNotificationLocalId() {
        return SmartMsPreference.getInstance(mContext).getString(LOCAL_ID_KEY, "");
    }
}
