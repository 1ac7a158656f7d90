package com.dormeren.smartms.ui.view.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View (icon image view) button in charge of switching the state of the PTT button to pressed or released. This icon is
 * a view graphical representation of the PTT button corresponding to the following states = disabled, enabled, pressed,
 * listening.
 * 
 */
public class PushButtonView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Debug
     */
    private static final String TAG = Logger.getTagForClass(PushButtonView.class);

    /**
     * mClientCurrentState defaults to 0, so before initView runs the view counts as STATE_ENABLE.
     */
    public static final int STATE_ENABLE = 0;
    public static final int STATE_DISABLE = 1;
    public static final int STATE_PUSHED = 2;
    public static final int STATE_LISTENING = 3;

    /**
     * current state
     */
    private int mClientCurrentState;

    /**
     * Handler refreshing the poc progress
     */
    private final PocTimerHandler mPocTimerHandler = new PocTimerHandler(this);

    /**
     * The timer task advances the progress only while this is true. Disabled and listening states
     * clear it to freeze the progress.
     */
    private boolean mIsPositiveProgressOrientation = false;

    /**
     * A cancelled Timer cannot be scheduled again, so every cancel below is followed by a new
     * Timer, except at detach outside a burst, where the next attach creates it.
     */
    private Timer mPocTimer = new Timer();

    private int mCurrentProgress;

    /**
     * TOKEN MAX TIME formed by value in session configurations in seconds / we multiply by 1000 to convert to
     * miliseconds
     * 
     * this is the time necessary to release the token
     * 
     * multiply by 1000 = to convert to ms
     */
    private int TOCKEN_MAX_TIME;

    /**
     * reverse speed
     */
    private static final int REVERSE_SPEED = 5;

    /**
     * message code to refresh the progress
     */
    private static final int REFRESH_PROGRESS_STATUS = 0;

    /**
     * listener for state change
     */
    private OnChangeStateListener mOnChangeStateListener;

    /**
     * push button and its circular progress
     */
    private ImageButton mPushImageButton;
    private ImageView mPushProgressImageView;

    /**
     * TextView display in the button
     */
    private TextView mTextView;

    public interface OnChangeStateListener {

        boolean onActionDown(boolean fromOnTouch);

        boolean onActionUp(boolean fromOnTouch);

        void onTokenRelease();
    }

    private boolean isPushedOnTouchScreen;

    public PushButtonView(Context context) {
        this(context, null);
    }

    public PushButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PushButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // TOCKEN_MAX_TIME must be set before any timer starts. initEvent must run after initView
        // because it needs mPushImageButton.
        initPocConfig();
        initView(context);
        initEvent();
    }

    /**
     * inflate the layout and bind its views
     * 
     * @param c
     *            context
     */
    private void initView(Context c) {
        View.inflate(c, R.layout.view_push_button, this);

        mPushImageButton = (ImageButton) findViewById(R.id.walkie_talkie_push_image_button);
        mPushProgressImageView = (ImageView) findViewById(R.id.walkie_talkie_progress);
        mTextView = (TextView) findViewById(R.id.walkie_talkie_push_button_text);

        // This moves the button from the default enabled state to disabled. It also cancels and
        // replaces the first Timer.
        setPushButtonState(PushButtonView.STATE_DISABLE);
    }

    private void initPocConfig() {
        // get the token and maxTimeout duration from preference
        TOCKEN_MAX_TIME = SmartMsPreference.getInstance(getContext()).getInt("service_configuration_voip_session_poc_burst_duration",
                getResources().getInteger(R.integer.service_configuration_voip_poc_delay)) * 1000;
    }

    public void initEvent() {
        mPushImageButton.setOnTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mPocTimer.cancel();
        mPocTimer = new Timer();
        if (mIsPositiveProgressOrientation) {
            startPocTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A burst keeps its timer: its last tick releases the token.
        if (!mIsPositiveProgressOrientation) {
            mPocTimer.cancel();
            mPocTimer.purge();
        }
        super.onDetachedFromWindow();
    }

    /**
     * start the timer advancing the circular progress; the token is released once the progress reaches 100
     */
    protected void startPocTimer() {
        /* for animation */
        mPocTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // This runs on the Timer thread. Drawing happens in the handler, which is bound to
                // the looper of the thread that built this view.
                synchronized (PushButtonView.this) {
                    if (mIsPositiveProgressOrientation) {
                        mCurrentProgress++;
                        Logger.d("VOIP_Walkie_Talkie|" + TAG, " send progress with value " + mCurrentProgress);
                        // One tick per period. For a 30 s burst, TOCKEN_MAX_TIME is 30000 and the
                        // period is 300 ms, so 100 ticks reach 100 % after about 30 s. A burst of 0 s
                        // gives a period of 0, and scheduleAtFixedRate throws.
                        mPocTimerHandler.obtainMessage(REFRESH_PROGRESS_STATUS).sendToTarget();
                    }
                }
            }
        }, 0, TOCKEN_MAX_TIME / 100);
    }

    /**
     * reinitialize the push button
     */
    private void reinitializePushButton() {
        /* cancel Timer */
        if (mPocTimer != null) {
            // Cancelling stops further ticks, and purge drops the cancelled tasks from the queue.
            mPocTimer.cancel();
            mPocTimer.purge();
        }

        /* initialize counters */
        mPocTimer = new Timer();
        synchronized (this) {
            mIsPositiveProgressOrientation = false;
            mCurrentProgress = 0;
        }

        /* draw circular progress bar by percentage */
        drawCircularBorderProgressBar(mCurrentProgress);

        /* reinitialise the push button */
        setPushButtonState(PushButtonView.STATE_ENABLE);
        mPushImageButton.setOnTouchListener(this);
    }

    public void setOnChangeStateListener(OnChangeStateListener onChangeStateListener) {
        mOnChangeStateListener = onChangeStateListener;
    }

    /**
     * touch up (push button)
     * 
     * @return true if the listener accepted the action up
     */
    public boolean touchUp() {
        boolean actionUp = false;
        if (mOnChangeStateListener != null) {
            // Releasing is accepted only from the pushed state. Other states are just logged.
            if (mClientCurrentState == PushButtonView.STATE_PUSHED) {
                actionUp = mOnChangeStateListener.onActionUp(false);
                // If the listener refuses, the view stays pushed and the progress keeps running
                // toward the token release.
                if (actionUp) {
                    /* reinitialise the view of the push button */
                    reinitializePushButton();
                }
            } else {
                Logger.d("VOIP_Walkie_Talkie|" + TAG, "touchUp (push button) : error should reset !!!");
            }
        }
        return actionUp;
    }

    /**
     * touch down (push button)
     * 
     * @return true if the listener accepted the action down
     */
    public boolean touchDown() {
        boolean actionDown = false;
        if (mOnChangeStateListener != null) {
            if (mClientCurrentState == PushButtonView.STATE_ENABLE) {
                // This always reports false as fromOnTouch, including when called from onTouch.
                actionDown = mOnChangeStateListener.onActionDown(false);
                /*
                 * start the progress and switch to pushed once the event is accepted
                 */
                if (actionDown) {
                    // Must be true before startPocTimer, because the first tick runs immediately
                    // with delay 0.
                    mIsPositiveProgressOrientation = true;
                    startPocTimer();

                    // The stored state is still STATE_ENABLE here, so the switch to pushed is
                    // allowed.
                    setPushButtonState(PushButtonView.STATE_PUSHED);
                }
            } else {
                Logger.d("VOIP_Walkie_Talkie|" + TAG, "touchDown (push button) : error should reset !!!");
            }
        }

        return actionDown;
    }

    /**
     * OnTouchListener
     */
    @Override
    public boolean onTouch(View pView, MotionEvent pEvent) {
        // isPushedOnTouchScreen follows the finger whatever the state. It only counts as consumed
        // when the listener accepted the action.
        boolean touchConsumed = false;
        switch (pEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            /* Touch has started */
            isPushedOnTouchScreen = true;
            if (mClientCurrentState == PushButtonView.STATE_ENABLE) {
                Logger.d("VOIP_Walkie_Talkie|" + TAG, "performClick onTouch : ACTION_DOWN");
                touchConsumed = touchDown();
            }

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:

            isPushedOnTouchScreen = false;
            if (mClientCurrentState == PushButtonView.STATE_PUSHED) {
                Logger.d("VOIP_Walkie_Talkie|" + TAG, "performClick onTouch : ACTION_UP");
                touchConsumed = touchUp();

            }
            break;
        default:
            break;
        }

        return touchConsumed;
    }

    public void setPushButtonState(int pState) {
        Logger.d("VOIP_Walkie_Talkie|" + TAG, "push button old state =>" + mClientCurrentState + " and next state" + pState);
        // Listening and disabled freeze the progress before anything else changes.
        if (pState == STATE_LISTENING || pState == STATE_DISABLE) {
            mIsPositiveProgressOrientation = false;
        }

        // the pushed state is managed programmatically
        if (pState == PushButtonView.STATE_PUSHED) {
            // we only allow to change to pushed state from the enabled state
            if (mClientCurrentState == PushButtonView.STATE_ENABLE) {
                mClientCurrentState = PushButtonView.STATE_PUSHED;
            }
        } else {
            // Any value other than STATE_PUSHED is stored as is, including unknown values.
            mClientCurrentState = pState;
        }

        // The visuals follow the requested pState, not the stored state. Requesting pushed from a
        // non-enabled state still draws the pushed look.
        switch (pState) {
        case STATE_DISABLE:
            mPushImageButton.setEnabled(false);
            mPushImageButton.setSelected(false);
            mPushImageButton.setPressed(false);

            mPushImageButton.setImageResource(R.drawable.walkie_talkie_enabled);
            mTextView.setVisibility(View.VISIBLE);
            ViewUtil.setViewAlpha(mTextView, 0.5f);
            mTextView.setTextColor(Color.WHITE);

            // cancel Timer
            if (mPocTimer != null) {
                mPocTimer.cancel();
                mPocTimer.purge();
            }

            mPocTimer = new Timer();
            synchronized (this) {
                mIsPositiveProgressOrientation = false;
                mCurrentProgress = 0;
            }

            // draw circular progress bar by percentage
            drawCircularBorderProgressBar(mCurrentProgress);

            break;
        case STATE_ENABLE:
            mPushImageButton.setOnTouchListener(this);
            mPushImageButton.setEnabled(true);
            mPushImageButton.setSelected(false);
            mPushImageButton.setPressed(false);

            mPushImageButton.setImageResource(R.drawable.walkie_talkie);
            mTextView.setVisibility(View.VISIBLE);
            ViewUtil.setViewAlpha(mTextView, 1.f);
            mTextView.setTextColor(Color.WHITE);

            // cancel Timer
            if (mPocTimer != null) {
                mPocTimer.cancel();
                mPocTimer.purge();
            }

            mPocTimer = new Timer();
            synchronized (this) {
                mIsPositiveProgressOrientation = false;
                mCurrentProgress = 0;
            }

            // draw circular progress bar by percentage
            drawCircularBorderProgressBar(mCurrentProgress);
            break;
        case STATE_LISTENING:
            // Removing the listener blocks touches while listening. STATE_ENABLE puts it back.
            mPushImageButton.setOnTouchListener(null);
            mPushImageButton.setEnabled(false);
            mPushImageButton.setSelected(true);
            mPushImageButton.setPressed(false);

            mPushImageButton.setImageResource(R.drawable.walkie_talkie_waiting);
            mTextView.setVisibility(View.GONE);

            // cancel Timer
            if (mPocTimer != null) {
                mPocTimer.cancel();
                mPocTimer.purge();
            }

            mPocTimer = new Timer();
            synchronized (this) {
                mIsPositiveProgressOrientation = false;
                mCurrentProgress = 0;
            }

            // draw circular progress bar by percentage
            drawCircularBorderProgressBar(mCurrentProgress);

            break;
        // Pushed leaves the timer and progress running. Every other state resets them to 0.
        case STATE_PUSHED:
            mPushImageButton.setEnabled(true);
            mPushImageButton.setSelected(false);
            mPushImageButton.setPressed(true);

            mPushImageButton.setImageResource(R.drawable.walkie_talkie_pressed);
            mTextView.setVisibility(View.VISIBLE);
            ViewUtil.setViewAlpha(mTextView, 1.f);
            mTextView.setTextColor(getResources().getColor(R.color.walkie_talkie_push_btn_pressed_text_color));

            break;
        default:
            // nothing to do here;
            break;
        }
    }

    public int getPushButtonState() {
        return mClientCurrentState;
    }

    public boolean isPushedOnTouchScreen() {
        return isPushedOnTouchScreen;
    }

    private class PocTimerHandler extends Handler {

        /**
         * reference of the push button view
         */
        private final WeakReference<PushButtonView> mPushButtonReference;

        public PocTimerHandler(PushButtonView wrap) {
            mPushButtonReference = new WeakReference<PushButtonView>(wrap);
        }

        @Override
        public void handleMessage(Message msg) {
            PushButtonView pushButtonView = mPushButtonReference.get();

            switch (msg.what) {
            case PushButtonView.REFRESH_PROGRESS_STATUS:
                /* draw the current progress */
                pushButtonView.drawCircularBorderProgressBar(pushButtonView.mCurrentProgress);
                // Reaching 100 ticks means TOCKEN_MAX_TIME has elapsed. The listener is told the
                // token is released, then the button is reset to enabled with a new Timer.
                if (pushButtonView.mCurrentProgress >= 100) {
                    if (pushButtonView.mOnChangeStateListener != null) {
                        pushButtonView.mOnChangeStateListener.onTokenRelease();
                    }

                    // reinitialize push to talk button
                    PushButtonView.this.reinitializePushButton();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * draw circular progress bar
     * 
     * @param percentage
     *            percentage
     */
    private void drawCircularBorderProgressBar(int percentage) {

        /* get bitmap of the circle with its border progress */
        Bitmap squareBitmap = BitmapUtil.drawCircularBorderProgressBar(percentage, getResources().getColor(R.color.activity_walkie_talkie_progress_color));
        // A new bitmap is built and set on every tick, so 100 times per burst.
        mPushProgressImageView.setImageBitmap(squareBitmap);
    }
}
