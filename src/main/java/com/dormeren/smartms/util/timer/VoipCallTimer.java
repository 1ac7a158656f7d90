/*
 * Counts the elapsed time of a call once per second and reports it to one registered listener,
 * along with periodic quality checks. start() schedules a java.util.Timer whose task, on the
 * timer's background thread, only posts REFRESH_TIMER messages to a TimerHandler, so listener
 * callbacks run on the Looper thread that called start(). stop() posts STOPED_TIMER and tears the
 * timer down. Each start() builds a fresh Timer and handler, and the field mTimerHandler marks
 * which handler is current, so ticks from an earlier run are dropped. One instance is shared
 * across the process through getInstance().
 */
package com.dormeren.smartms.util.timer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class VoipCallTimer {

    private TimerTask mTimerTask;
    /**
     * Handler of the current run, null between stop() and the next start(). TimerHandler compares
     * itself to this field to ignore stale ticks.
     */
    private TimerHandler mTimerHandler;

    /**
     * Message codes understood by TimerHandler: periodic refresh and stop notification.
     */
    private static final int REFRESH_TIMER = 0;
    private static final int STOPED_TIMER = 1;

    private Timer mTimer;
    private long mStartMillis;
    private long mStopMillis;
    private TimerListener mListener;

    /**
     * volatile so the double-checked lock in getInstance() never hands another thread a partly
     * constructed instance.
     */
    private static volatile VoipCallTimer mInstance;

    private Context mContext;
    private final static String TAG = Logger.getTagForClass(VoipCallTimer.class);

    /**
     * Only the first call creates the instance, so only the first context passed is kept; the
     * context arguments of later calls are ignored.
     */
    public static VoipCallTimer getInstance(Context context) {
        if (mInstance == null)
            synchronized (VoipCallTimer.class) {
                if (mInstance == null) {
                    mInstance = new VoipCallTimer(context);
                }
            }
        return mInstance;
    }

    private VoipCallTimer(Context context) {
        this.mContext = context;
    }

    /**
     * Starting the timer
     * <p>
     * Stop any previous timer, and create another and start it
     */
    public void start() {
        // Dropping the old handler before building new ones means ticks still queued from the
        // previous run fail the this == mTimerHandler check and are ignored.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            mTimerHandler = null;
        }

        mTimer = new Timer();
        // A Handler built without a Looper argument binds to the current thread's Looper, so
        // start() must be called from a thread that has one.
        mTimerHandler = new TimerHandler();

        if (mListener != null) {
            mListener.onCallTimeStart();
            Logger.d("VOIP_TIMER|" + TAG, "TimerListener : onCallTimeStart");
        }

        // The start time is taken after onCallTimeStart() returns, so time spent in the listener
        // is not counted.
        mStartMillis = System.currentTimeMillis();
        mStopMillis = System.currentTimeMillis();
        // The first run is immediate (delay 0) and later runs come every 1000 ms, so the listener
        // gets an elapsed time near zero right away.
        mTimer.schedule(getTimerTask(), 0, 1000);
    }

    /**
     * Stop the timer, and save the stop time for further usage
     */
    public void stop() {
        if (mTimer != null) {
            // The stop message is sent through the handler before the field is cleared, and the
            // STOPED_TIMER branch does not check for the current handler, so onCallTimeStop still
            // arrives after mTimerHandler is nulled.
            this.mTimerHandler.obtainMessage(STOPED_TIMER).sendToTarget();
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            mTimerHandler = null;
            mStopMillis = System.currentTimeMillis();
        }
    }

    /**
     * Returns an instance of timer task to handle time changes in a separate thread
     *
     * @return the timer task that handle each second changes
     */
    private TimerTask getTimerTask() {
        // Captured in a final local so the task keeps posting to the handler of its own run even
        // after start() or stop() replaces the field.
        final TimerHandler handler = mTimerHandler;
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(REFRESH_TIMER).sendToTarget();
            }
        };
        return mTimerTask;
    }

    /**
     * Returns a string formatted representation of spent time
     *
     * @return a string represents the spent time since timer start
     */
    private String getFormattedTimer() {
        long millis = System.currentTimeMillis() - mStartMillis;
        return DateUtil.getFormattedDuration(millis);
    }

    /**
     * Timer handler to manage time changes and periodic QOS checks
     *
     */
    @SuppressLint("HandlerLeak")
    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_TIMER:
                    // Ticks from a handler that is no longer current, after stop() or a restart,
                    // are discarded here.
                    if (mListener != null && this == mTimerHandler) {
                        long millis = System.currentTimeMillis() - mStartMillis;
                        String formattedTimer = DateUtil.getFormattedDuration(millis);
                        mListener.onTick(formattedTimer);
                        // The resource is read on every tick and used as a divisor below, so it
                        // must be non-zero or the modulo throws ArithmeticException.
                        long qosDelay = mContext.getResources().getInteger(R.integer.qos_check_delay);
                        Logger.d(TAG, "QOS :check time to display QOS: spent time is" + (millis / 1000) % qosDelay);
                        // Whole elapsed seconds modulo the delay. With qos_check_delay 10, ticks
                        // landing in seconds 0, 10, 20 and so on call onCheckQos, including the
                        // very first tick at 0 s.
                        if ((millis / 1000) % qosDelay == 0) {
                            if (mListener != null) {
                                Logger.d(TAG, "QOS :Time to check QOS");
                                mListener.onCheckQos(millis);
                            }
                        }
                    }
                    break;
                // Handled even though mTimerHandler is already null by the time this message runs.
                case STOPED_TIMER:
                    if (mListener != null) {
                        mListener.onCallTimeStop();
                        Logger.d("VOIP_TIMER|", "TimerListener : onCallTimeStop");
                    }

                    break;
            }
        }
    }

    /**
     * The listener is read on each message, so replacing it takes effect on the next tick. Null
     * silences all callbacks without stopping the timer.
     */
    public void setListener(TimerListener listener) {
        this.mListener = listener;
    }


    /**
     * Listener to check call duration changes
     *
     */
    public interface TimerListener {
        /**
         * Receives the elapsed time formatted by DateUtil, on the handler's thread.
         */
        void onTick(String time);

        /**
         * Receives elapsed milliseconds whenever the whole seconds are a multiple of
         * qos_check_delay.
         */
        void onCheckQos(long millis);

        void onCallTimeStart();

        void onCallTimeStop();
    }
}
