package com.dormeren.smartms.data.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.dormeren.smartms.util.Logger;

/**
 * Delay loop of a {@link DelayedNotification}: posts each queued notification once its delay has
 * passed since its start time, marks it shown and drops it, and ends (clearing the notification's
 * thread slot) when nothing is left to wait for.
 */
public class CountingThread implements Runnable {

    private static final String TAG = Logger.getTagForClass(CountingThread.class);

    private final DelayedNotification mNotification;

    public CountingThread(DelayedNotification notification) {
        mNotification = notification;
    }

    @Override
    public void run() {
        NotificationManager mgr = (NotificationManager) mNotification.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        long delay = mNotification.getDelayTime();
        try {
            while (true) {
                long wait = delay;
                synchronized (mNotification.mDelayedNotifications) {
                    long now = System.currentTimeMillis();
                    for (int i = mNotification.mDelayedNotifications.size() - 1; i >= 0; i--) {
                        DelayedNotification.DelayedNotificationHolder holder = mNotification.mDelayedNotifications.valueAt(i);
                        long elapsed = now - holder.getStartTime();
                        if (elapsed >= delay) {
                            if (mNotification.isValidToShow()) {
                                Logger.i(TAG, "Show delayed notification (tag=" + holder.getTag() + ", id=" + holder.getId() + ")");
                                mgr.notify(holder.getTag(), holder.getId(), holder.getNotification());
                            }
                            mNotification.setShown(holder.getTag(), holder.getId());
                            mNotification.mDelayedNotifications.removeAt(i);
                        } else {
                            wait = Math.min(wait, delay - elapsed);
                        }
                    }
                    if (mNotification.mDelayedNotifications.size() == 0) {
                        // Cleared under the lock, so a notification queued after this check
                        // starts a new thread.
                        mNotification.clearThread();
                        break;
                    }
                }
                Thread.sleep(Math.max(wait, 1));
            }
        } catch (InterruptedException e) {
            Logger.i(TAG, "Delayed notification thread interrupted");
        } finally {
            if (DelayedNotification.mThread == this) {
                mNotification.clearThread();
            }
        }
    }
}
