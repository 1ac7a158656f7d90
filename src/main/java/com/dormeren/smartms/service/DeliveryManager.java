/*
 * Holds one timer per message thread for sending and another for delivery, and hands every request
 * queued on a thread to observers when its timer runs out. put*Timer groups requests by thread id.
 * The first request for a thread schedules a one-shot task whose delay in seconds comes from
 * preferences, and later requests join that list. When the task fires it removes the list under
 * the instance lock and posts it to a main-thread Handler, which passes it to the observers with
 * an action code. cancel* removes the timer and the list for the thread. Every change to the four
 * maps happens while holding the instance lock.
 */
package com.dormeren.smartms.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps sending and delivery fallback timers per message thread and notifies
 * the registered observers with the pending requests when a timer expires.
 */
public class DeliveryManager {
    private static final String TAG = Logger.getTagForClass(DeliveryManager.class);
    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully built instance.
     */
    private static volatile DeliveryManager instance;

    private final ActionObservable mActionObservable = new ActionObservable();
    private final Context mContext;
    private final SmartMsPreference mPreference;
    /**
     * A single worker thread, so expired timers run one after another and never in parallel.
     */
    private final ScheduledExecutorService mScheduledExecutor;
    /**
     * For each thread id, an entry in a schedule map and in the matching request store is added
     * and removed together.
     */
    private final Map<String, ScheduledFuture<?>> mSendingSchedules;
    private final Map<String, ArrayList<MessageRequest>> mSendingRequestStore;
    private final Map<String, ScheduledFuture<?>> mDeliverySchedules;
    private final Map<String, ArrayList<MessageRequest>> mDeliveryRequestStore;

    /**
     * Bound to the main Looper, so observers are always notified on the main thread, not on the
     * timer thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what is the Action code and obj is the ArrayList of MessageRequest built by the
            // notify methods.
            mActionObservable.notifyChanged(msg.what, msg.obj);
        }
    };

    public void registerObserver(ActionObserver observer) {
        mActionObservable.registerObserver(observer);
    }

    public void unregisterObserver(ActionObserver observer) {
        mActionObservable.unregisterObserver(observer);
    }


    /**
     * Only the first caller's Context is kept; later getInstance calls ignore their argument.
     */
    private DeliveryManager(Context context) {
        mContext = context;
        mPreference = SmartMsPreference.getInstance(context);
        mScheduledExecutor = Executors.newScheduledThreadPool(1);

        //key is the message thread id
        mSendingSchedules = new LinkedHashMap<String, ScheduledFuture<?>>();
        mSendingRequestStore = new LinkedHashMap<String, ArrayList<MessageRequest>>();

        mDeliverySchedules = new LinkedHashMap<String, ScheduledFuture<?>>();
        mDeliveryRequestStore = new LinkedHashMap<String, ArrayList<MessageRequest>>();
    }

    public static DeliveryManager getInstance(Context context) {
        if (instance == null) {
            // Double-checked locking: only the first creation takes the class lock.
            synchronized (DeliveryManager.class) {
                if (instance == null) {
                    instance = new DeliveryManager(context);
                }
            }
        }
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////
    // SENDING
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void putSendingTimer(final MessageRequest request) {
        final String key = computeKey(request);
        ArrayList<MessageRequest> requests = mSendingRequestStore.get(key);
        // Only the first request for a thread starts a timer; later ones reuse it.
        if (requests == null) {
            // The preference string is parsed as whole seconds, for example "30" gives 30 seconds.
            // A non-numeric value throws NumberFormatException before anything is stored.
            int delayed = Integer.valueOf(mPreference.getString("sms_sending_fallback_delay", mContext.getResources().getString(R.string.service_configuration_sms_sending_fallback)));
            Logger.d(TAG, "add sending fallback timer for : " + key + " delayed " + delayed);
            requests = new ArrayList<MessageRequest>();
            requests.add(request);
            mSendingRequestStore.put(key, requests);
            // The exact list is captured so the task can tell whether its own batch is still the
            // one stored.
            final ArrayList<MessageRequest> timerRequests = requests;
            ScheduledFuture<?> schedule = mScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "got sending fallback timer for " + key);
                    synchronized (DeliveryManager.this) {
                        // Reference comparison, not equals. Suppose a cancel and a new put replace
                        // thread 7's list with a new one while the old task waits for the lock.
                        // The old task then sees the new list, only logs, and leaves the new batch
                        // to its own timer.
                        if (mSendingRequestStore.get(key) == timerRequests) {
                            notifySendingFallBack(key);
                        } else {
                            Logger.d(TAG, "Requests not found for key " + key);
                        }
                    }
                }
            }, delayed, TimeUnit.SECONDS);
            // Stored so the cancel method can stop this task.
            mSendingSchedules.put(key, schedule);
        } else {
            Logger.d(TAG, "re-use sending fallback timer for : " + key);
            // join the timer already running for this key
            requests.add(request);
        }
    }

    /**
     * Works per thread, not per request, so cancelling one request drops every request queued for
     * that thread.
     */
    public synchronized void cancelSendingTimer(MessageRequest request) {
        String key = computeKey(request);
        ScheduledFuture<?> scheduledFuture = mSendingSchedules.remove(key);
        if (scheduledFuture != null) {
            // If the task has already fired, it waits for this lock and then finds none of its own
            // requests, so it only logs.
            scheduledFuture.cancel(true);
            Logger.d(TAG, "cancelSendingTimer " + key + " cancelled");
        } else {
            Logger.d(TAG, "cancelSendingTimer " + key + " not found");
        }
        // Removed even when no timer was found, so a leftover list never blocks a new timer.
        mSendingRequestStore.remove(key);
    }

    ////////////////////////////////////////////////////////////////////////////
    // DELIVERY
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void putNotificationTimer(final MessageRequest request) {
        final String key = computeKey(request);
        ArrayList<MessageRequest> requests = mDeliveryRequestStore.get(key);
        if (requests == null) {
            // Reads a different preference key and resource default from the sending timer, so the
            // two delays are configured separately.
            String delayedString = mPreference.getString("sms_delivery_fallback_delay_android", mContext.getResources().getString(R.string.service_configuration_sms_delivery_fallback_delay_android));
            int delayed = Integer.valueOf(delayedString);
            Logger.d(TAG, "add delivery fallback timer for : " + key + " delayed " + delayed);
            requests = new ArrayList<MessageRequest>();
            requests.add(request);
            mDeliveryRequestStore.put(key, requests);
            final ArrayList<MessageRequest> timerRequests = requests;
            ScheduledFuture<?> schedule = mScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "got delivery fallback timer for " + key);
                    synchronized (DeliveryManager.this) {
                        // Same identity check as the sending task, against the delivery store.
                        if (mDeliveryRequestStore.get(key) == timerRequests) {
                            notifyDeliveryFallBack(key);
                        } else {
                            Logger.d(TAG, "Requests not found for key " + key);
                        }
                    }
                }
            }, delayed, TimeUnit.SECONDS);
            mDeliverySchedules.put(key, schedule);
        } else {
            Logger.d(TAG, "re-use delivery fallback timer for : " + key);
            // join the timer already running for this key
            requests.add(request);
        }
    }

    public void cancelNotificationTimer(MgmMessage message, String ackValue) {
        // no-op
    }

    /**
     * The only cancel for delivery timers that changes any state.
     */
    public synchronized void cancelNotificationTimer(MessageRequest request) {
        String key = computeKey(request);
        ScheduledFuture<?> scheduledFuture = mDeliverySchedules.remove(key);
        if (scheduledFuture != null) {
            // A task that has already fired waits for this lock and then finds none of its own
            // requests, so it only logs.
            scheduledFuture.cancel(true);
            Logger.d(TAG, "cancelNotificationTimer " + key + " cancelled");
        } else {
            Logger.d(TAG, "cancelNotificationTimer " + key + " not found");
        }
        // Cleared whether or not a timer existed, so the next put for this thread starts a fresh
        // timer.
        mDeliveryRequestStore.remove(key);
    }

    ////////////////////////////////////////////////////////////////////////////
    // UTILS
    ////////////////////////////////////////////////////////////////////////////
    private String computeKey(MessageRequest request) {
        // Requests are grouped by thread id, so all messages in one thread share one timer.
        return request.getMessage().getThreadId();
    }

    /**
     * The lock is reentrant, so the call from inside the timer task's synchronized block does not
     * block. Removing both entries means the next put for this key starts a new timer.
     */
    private synchronized void notifySendingFallBack(String key) {
        mSendingSchedules.remove(key);
        ArrayList<MessageRequest> requests = mSendingRequestStore.remove(key);
        // The list can be absent if a cancel ran first.
        if(requests != null) {
            Message msg = Message.obtain();
            msg.what = Action.SENDING_FALL_BACK_NOTIFY;
            msg.obj = requests;
            // Handed to the main-thread Handler; observers receive the list itself, not a copy.
            handler.sendMessage(msg);
        }
        else
            Logger.d(TAG, "Requests not found for key " + key);
    }

    /**
     * Same steps as notifySendingFallBack on the delivery maps, posted with
     * DELIVERY_NOTIFICATION_NOTIFY.
     */
    private synchronized void notifyDeliveryFallBack(String key) {
        mDeliverySchedules.remove(key);
        ArrayList<MessageRequest> requests = mDeliveryRequestStore.remove(key);
        if(requests != null) {
            Message msg = Message.obtain();
            msg.what = Action.DELIVERY_NOTIFICATION_NOTIFY;
            msg.obj = requests;
            handler.sendMessage(msg);
        }
        else
            Logger.d(TAG, "Requests not found for key " + key);
    }
}
