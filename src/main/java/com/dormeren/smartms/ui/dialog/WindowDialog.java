/*
 * Puts a short invitation-result text straight onto the window manager as a floating view, outside
 * any activity, and takes it down when its timer fires. One lazily created instance owns a single
 * TextView, so each show replaces the previous text and starts a fresh timer. The ObservableTimer
 * is given this object as its listener, and timerFinished ends in dismiss.
 */
package com.dormeren.smartms.ui.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.util.timer.ObservableTimer;
import com.dormeren.smartms.util.timer.ObservableTimerListener;

public class WindowDialog implements ObservableTimerListener{

    private WindowManager mWindowManager = null;
    private static WindowDialog mInstance;
    private View mView;
    private ObservableTimer mTimer;

    private WindowDialog() {
        mWindowManager = (WindowManager) SmartMsApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        mView = new TextView(SmartMsApplication.getContext());
    }

    public static WindowDialog getInstance() {
        if (mInstance == null) {
            mInstance = new WindowDialog();
        }
        return mInstance;
    }

    public void show(String displayName) {

        // Removing first leaves the view without a parent, so the attach step below is reached on
        // every call and the new text gets a timer of its own.
        dismiss();
        if(mTimer != null) {
            mTimer.onFinish();
        }

        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBX_8888;
        wmParams.flags = 2008;
        wmParams.gravity = Gravity.CENTER;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        String invitationText = SmartMsApplication.getContext().getResources().getString(R.string.invitation_result,displayName);
        ((TextView) mView).setText(invitationText);

        // addView throws if the view is already attached, hence the parent check; dismiss uses the
        // same test to decide whether removal is needed.
        if (mView.getParent() == null) {
            mWindowManager.addView(mView, wmParams);
            mTimer = new ObservableTimer(2500L, 2500L, this);
            mTimer.start();
        }
    }

    public void dismiss() {
        // Does nothing when the view is not attached, so the timer can call it after an earlier
        // dismiss.
        if (mView.getParent() != null) {
            mWindowManager.removeView(mView);
        }
    }

    @Override
    public void timerFinished() {
        dismiss();
    }
}
