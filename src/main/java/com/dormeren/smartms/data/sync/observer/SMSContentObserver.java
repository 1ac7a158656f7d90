/*
 * Watches the combined MMS/SMS content URI and its descendants, and hands recently received SMS
 * messages to one listener. Each change notification starts a new thread that queries the messages
 * from the last 60 seconds and sends each SmsMessage through a Handler. The Handler then calls the
 * listener on its looper's thread. registerObserver must be called before anything is delivered.
 * After unregisterObserver, messages still queued are dropped. Each change re-reads a full minute,
 * so the same SMS can reach the listener more than once.
 */
package com.dormeren.smartms.data.sync.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Observes the system SMS/MMS content provider and notifies the listener of new SMS
 *
 */
public class SMSContentObserver {
    private final static String TAG = Logger.getTagForClass(SMSContentObserver.class);

    private Context mContext;
    private SystemSMSObserver mObserver;
    private SMSCertificationListener mListener;
    /**
     * Bound to the looper passed to the constructor, or to the constructing thread's looper when
     * none is passed; listener callbacks run on that thread.
     */
    private SMSContentObserverHandler mHandler;

    private ContentResolver mResolver;


    public interface SMSCertificationListener {
        public void onNewSMS(SmsMessage message);
    }


    public SMSContentObserver(Context context, Looper looper) {
        mContext = context;
        mResolver = mContext.getContentResolver();

        // Handler's no-argument constructor takes the current thread's Looper, so a null looper
        // means the constructor must run on a thread that has one.
        if (looper != null) {
            mHandler = new SMSContentObserverHandler(this, looper);
        } else {
            mHandler = new SMSContentObserverHandler(this);
        }

        // Created without a Handler, so onChange runs on whichever thread the system delivers it
        // on, not through mHandler.
        mObserver = new SystemSMSObserver(null);
    }

    public void registerObserver(SMSCertificationListener listener) {
        mListener = listener;
        // Passing true also reports changes to URIs below this one, such as individual messages.
        mResolver.registerContentObserver(SysDB.mmsSmsUri, true, mObserver);
    }

    public void unregisterObserver() {
        mListener = null;
        mResolver.unregisterContentObserver(mObserver);
    }

    private final class SystemSMSObserver extends ContentObserver {

        public SystemSMSObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.i(TAG, "watched the sys messages changed");
            // Each notification gets its own query thread, so a burst of changes starts several
            // queries at once.
            new Thread(new ObserverRunable()).start();
        }

        private class ObserverRunable implements Runnable {

            @Override
            public void run() {
                // Returns the system messages received during the last minute.
                final String searchSMSFrom = String.valueOf(System.currentTimeMillis() - 60 * 1000L);
                List<BaseMessage> items = SystemDataProvider.getInstance(mContext)
                        .getSysMessageListFromDate(searchSMSFrom);
                if (items != null && items.size() != 0) {
                    for (BaseMessage item : items) {
                        // Non-SMS items are logged and skipped, so only SmsMessage objects reach
                        // the listener.
                        if (!(item instanceof SmsMessage)) {
                            Logger.w(TAG, "Not SMS message!");
                            continue;
                        }
                        if (mHandler == null) {
                            Logger.w(TAG, "Hanlder is null!");
                            continue;
                        }
                        Message msg = Message.obtain();
                        msg.obj = item;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Logger.w(TAG, "Last 6 seconds SMS list is empty!");
                }
            }
        }

    }

    private class SMSContentObserverHandler extends Handler {

        private WeakReference<SMSContentObserver> mSelf;

        public SMSContentObserverHandler(SMSContentObserver self) {
            mSelf = new WeakReference<>(self);
        }

        public SMSContentObserverHandler(SMSContentObserver self, Looper looper) {
            super(looper);
            mSelf = new WeakReference<>(self);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The observer is held weakly; once it has been collected, queued messages are
            // discarded.
            SMSContentObserver observer = mSelf.get();
            if (observer == null) {
                return;
            }
            if (msg.obj instanceof SmsMessage) {
                SmsMessage message = (SmsMessage) msg.obj;
                // Copying mListener to a local means the null check and the call use the same
                // value, even if unregisterObserver clears the field from another thread in
                // between.
                SMSCertificationListener listener = mListener;
                if (listener != null) {
                    listener.onNewSMS(message);
                }
            }
        }

    }

}
