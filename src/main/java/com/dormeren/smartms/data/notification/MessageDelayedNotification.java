/*
 * Base for message notifications that are posted at once and then held in a static, id-keyed map
 * so that a background task can cancel them after a delay set by the subclass. showNotification
 * builds the notification, stores it, posts it, and queues the counting task on the application
 * thread pool if none is queued. On each pass the task cancels and removes entries that count as
 * ongoing and have been held at least the delay, waits that delay, and ends when the map is empty
 * or has no ongoing entry. Subclasses supply the delay, the thread type, a data string that serves
 * as the dismiss broadcast action, and handling of that string on dismissal.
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
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.dormeren.smartms.BuildConfig;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public abstract class MessageDelayedNotification extends BaseNotification {

	static final String TAG = Logger.getTagForClass(DelayedNotification.class);

	/**
	 * The counting task currently queued, or null when none is; showNotification starts a new one
	 * only while this is null.
	 */
	protected static volatile Runnable mThread = null;

	/**
	 * Keyed by notification id. A new notification with an existing id replaces the old entry.
	 * Reads and writes, and the check of mThread, lock on the map.
	 */
	protected static SparseArray<DelayedNotificationHolder> mDelayedNotifications = new SparseArray<MessageDelayedNotification.DelayedNotificationHolder>();

	/**
	 * Records when an entry was first stored, so the task can measure how long it has been held.
	 */
	protected class DelayedNotificationHolder extends NotificationHolder {

		private long mStartTime;

		public DelayedNotificationHolder(final Notification notification, final String tag,
				final int id) {
			super(notification, tag, id);
			mStartTime = System.currentTimeMillis();
		}

		public long getStartTime() {
			return mStartTime;
		}

		public void setStartTime(long time) {
			mStartTime = time;
		}
	}

	public MessageDelayedNotification(Context context) {
		super(context);
	}

	/**
	 * Method that prepare the notification
	 *
	 * @return Notification new notification instance
	 */
	protected Notification createNewMessageNotification() {
		// The subclass's data string is both the delete intent's action and its extra, so the
		// receiver registered for that action passes the string to clearNotificationData when the
		// user dismisses the notification.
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

				final String mData = getNotificationData();
				final Intent dismiss = new Intent(mData);
				dismiss.putExtra("notification_data", mData);
				final PendingIntent pendingIntent = PendingIntent.getBroadcast(
						mContext, 0, dismiss, 0);
				mContext.registerReceiver(receiver, new IntentFilter(mData));
				n = new NotificationCompat.Builder(mContext).setDeleteIntent(pendingIntent)
						.build();
				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.tickerText = tickerText;
				n.icon = smallIcon;
				n.when = System.currentTimeMillis();
				n.contentView = contentView;
				n.contentIntent = p;

				SmartMsPreference preferences = SmartMsPreference.getInstance(mContext);
				boolean defaultSound = true;
				boolean vibrationNotification = true;
				// Group threads get no sound and no vibration when the silence-group preference is
				// on. Otherwise vibration follows its preference, on by default, and the sound
				// follows the empty, mute or ringtone rules, with an unknown ringtone falling back
				// to the default sound.
				int threadType = getThreadType();
				if (
						(preferences.getBoolean("setting_notification_silence_message_group", false)
								&& threadType == ThreadItem.THREAD_TYPE_GROUP)
					) {
					defaultSound = false;
					vibrationNotification = false;
				} else {
					vibrationNotification = preferences.getBoolean("setting_notification_vibration", true);

					String soudUriId = preferences.getString(
							"setting_notification_sound_uri_index",
							"");
					if (!StringUtil.isEmpty(soudUriId)) {
						String mute = mContext.getResources().getString(
								R.string.setting_notification_mute_index);
						if (soudUriId.equals(mute)) {
							defaultSound = false;
						} else {
							final MgmRingTone item = CommonUtil.getRingtoneInformation(
									mContext, soudUriId);
							if (item != null) {
								final Uri soundUri = Uri.withAppendedPath(
										item.getUriPrefix(), soudUriId);
								n.sound = soundUri;
								defaultSound = false;
							}
						}
					}

				}

				if (defaultSound) {
					n.defaults |= Notification.DEFAULT_SOUND;
				}

				if (vibrationNotification) {
					n.defaults |= Notification.DEFAULT_VIBRATE;
				}

				n.flags |= Notification.FLAG_SHOW_LIGHTS;
				n.ledARGB = Color.GREEN;
				n.ledOnMS = LED_TIME_ON;
				n.ledOffMS = LED_TIME_OFF;
			}
		}
		return n;
	}

	/**
	 * A repost under an id already held replaces the entry but keeps the earlier start time, so
	 * repeats do not extend its life: with a 30000 ms delay, posts at t=0 and t=20000 still expire
	 * at t=30000. Storing, posting and the mThread check all happen under the map lock.
	 */
	@Override
	public void showNotification() {
		final Notification n = createNewMessageNotification(); // create new instance
		String tag = notificationTag();
		int id = notificationId();
		if (n != null) {
			Logger.d(TAG, "Show notification with id: " + id);
			DelayedNotificationHolder mgmNotification = new DelayedNotificationHolder(n, tag, id);
			synchronized (mDelayedNotifications) {
				if (mDelayedNotifications.get(id) != null) {
					Logger.d(TAG, "New same type notification, update");
					// New same type notification come by, update only
					DelayedNotificationHolder existedNotification = mDelayedNotifications.get(id);
					mgmNotification.setStartTime(existedNotification.getStartTime());
				}
				Logger.d(TAG, "Add notification with start time: " + mgmNotification.getStartTime());
				mDelayedNotifications.put(id, mgmNotification);
				if (isValidToShow()) {
					((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, id, n);
				}

				if (mThread == null) {
					Logger.d(TAG, "createCountingThread while mThread == null");
					createCountingThread();
				}
			}
		}
	}

	private void createCountingThread() {
		mThread = new Runnable() {

			// Each pass collects entries whose flags include FLAG_ONGOING_EVENT and whose age has
			// reached delayTime (start 1000, now 31000, delay 30000 gives 30000 >= 30000), cancels
			// them, and removes them only after the scan. A negative delay skips the scan
			// entirely.
			@Override
			public void run() {
				// Create new cache for keeping obsolete notifications to clear out of the notification bar
				SparseArray<DelayedNotificationHolder> obselete = new SparseArray<MessageDelayedNotification.DelayedNotificationHolder>();
				long now;
				int delayTime = getDelayTime();

				LOOP: while (true) {
					now = System.currentTimeMillis();

					synchronized (mDelayedNotifications) {
						if (now > -1 && delayTime > -1) {
							for (int i = 0; i < mDelayedNotifications.size(); i++) {
								int key = mDelayedNotifications.keyAt(i);
								DelayedNotificationHolder holder = mDelayedNotifications.get(key);
								if (holder != null) {
									int flag = holder.getNotification().flags;
									boolean isShowing = (flag & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
									if (holder != null && isShowing && now - holder.getStartTime() >= delayTime) {
										obselete.put(key, holder);
										Logger.d(Logger.getTagForClass(MessageDelayedNotification.class), "" + (now - holder.getStartTime()));
									}
								}
							}

							if (obselete.size() > 0) {
								if (BuildConfig.DEBUG)
									Logger.i(TAG, "Clear notification");

								for (int i = 0; i < obselete.size(); i++) {
									int key = obselete.keyAt(i);
									DelayedNotificationHolder gNotification = obselete.get(key);
									if (gNotification != null) {
										clearNotification(gNotification.getTag(),
												gNotification.getId());
										if (gNotification.getNotification() != null) {
											// After the cancel, clearing these fields drops the
											// held notification's references to its view, intents
											// and sound.
											gNotification.getNotification().contentView = null;
											gNotification.getNotification().contentIntent = null;
											gNotification.getNotification().deleteIntent = null;
											gNotification.getNotification().icon = 0x0;
											gNotification.getNotification().sound = null;
											gNotification = null;
										}
									}
								}

								for (int i = 0; i < obselete.size(); i++) {
									int key = obselete.keyAt(i);
									mDelayedNotifications.remove(key);
								}
								obselete.clear();
							}
						}
					}

					try {
						// Thread.interrupted() reads and clears the interrupt flag; the wait
						// length is delayTime times access. Waiting on the Runnable releases only
						// its own monitor, not the map lock. An interrupt during the wait cancels
						// and forgets every held entry and ends the task.
						int access = Thread.interrupted() ? -1 : +1;
						Logger.i(TAG,
								"Check message dialog group storage: wait " + delayTime
										/ 1000 + "s");
						synchronized (this) {
							wait(delayTime * access);
						}
					} catch (InterruptedException e) {
						if (BuildConfig.DEBUG)
							Logger.i(TAG, "Clear Message handling notification has been interrupt");
						clearAll();
						break LOOP;
					}

					synchronized (mDelayedNotifications) {
						// The task stops when the map is empty or no entry is still ongoing. mThread
						// is then reset under the lock, so a later notification starts a new task.
						if (mDelayedNotifications.size() > 0) {
							boolean delayed = true;
							for (int i = 0; i < mDelayedNotifications.size(); i++) {
								int key = mDelayedNotifications.keyAt(i);
								DelayedNotificationHolder holder = mDelayedNotifications.get(key);
								if (holder != null) { // just in case not to be null
									int flag = holder.getNotification().flags;
									boolean isShowing = (flag & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;

									if (isShowing) {
										delayed = false;
										break;
									}
								}
							}

							if (delayed) {
								mThread = null;
								break;
							}
						} else {
							mThread = null;
							break;
						}
					}
				}
				// After an exit through the interrupt path, the task resets mThread only if it
				// still owns it, so a newer task is left in place.
				if (mThread == this) {
					mThread = null;
				}
				if (BuildConfig.DEBUG) {
					Logger.i(TAG, "Clearing this thread...");
				}
			}
		};

		SmartMsApplication.getThreadPool().addTask(mThread);
	}

	private void clearNotification(String tag, int id) {
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, id);
	}

	/**
	 * Cancels every notification still held and forgets them.
	 */
	private void clearAll() {
		synchronized (mDelayedNotifications) {
			for (int i = 0; i < mDelayedNotifications.size(); i++) {
				DelayedNotificationHolder holder = mDelayedNotifications.valueAt(i);
				clearNotification(holder.getTag(), holder.getId());
			}
			mDelayedNotifications.clear();
		}
	}

	/**
	 * Resets mThread without stopping a running task; the next showNotification then queues
	 * another.
	 */
	final void clearThread() {
		mThread = null;
	}

	/**
	 * Milliseconds an entry is held before the task cancels it, and also the pause between passes.
	 */
	protected abstract int getDelayTime();

	protected abstract int getThreadType();

	/**
	 * Used as the dismiss broadcast action and passed back to clearNotificationData on dismissal.
	 */
	protected abstract String getNotificationData();

	protected abstract void clearNotificationData(String mData);

	/**
	 * Receives the dismiss broadcast, passes a non-empty data string to clearNotificationData,
	 * then unregisters itself.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			final String data = i.getStringExtra("notification_data");
			if (!StringUtil.isEmpty(data)) {
				clearNotificationData(data);
			}
			mContext.unregisterReceiver(this);
		}
	};

}
