package com.dormeren.smartms.util.timer;

import android.os.CountDownTimer;

/**
 * A count-down that tells its listener when it has finished. Calling onFinish early ends the
 * count-down there, so the listener hears of it once.
 */
public class ObservableTimer extends CountDownTimer {

    private final ObservableTimerListener mListener;

    public ObservableTimer(long millisInFuture, long countDownInterval, ObservableTimerListener listener) {
        super(millisInFuture, countDownInterval);
        mListener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        cancel();
        if (mListener != null) {
            mListener.timerFinished();
        }
    }
}
