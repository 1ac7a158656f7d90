/*
 * Detects whether the soft keyboard is shown by watching this container's size. The first measured
 * height is kept as the full-size baseline. Each later size change posts a check 50 ms later that
 * compares the new height against that baseline. When the view has not grown, it measures how much
 * of the root view the visible window frame leaves uncovered at the bottom, and reports visibility
 * and that height to a single listener.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dormeren.smartms.util.Logger;

public class MessageContainerLayout extends LinearLayout {

    private static final String TAG = Logger.getTagForClass(MessageContainerLayout.class);
    private static final boolean DEBUG_LOGS = false;

    private OnInputVisibleListener mOnInputVisibleListener;

    /**
     * Baseline height: zero until the first measure pass, then fixed for the life of the view.
     */
    private int mHeight = 0;
    /**
     * Created on the thread that builds the view, so posted checks run on that thread.
     */
    private Handler mHandler = new Handler();

    public MessageContainerLayout(Context context) {
        super(context);
    }

    public MessageContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change posts its own check, so several checks can run one after another when
        // sizes change quickly.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOnInputVisibleListener != null) {
                    // A height no greater than the baseline may mean the keyboard has pushed in; a
                    // taller size is reported as keyboard hidden without measuring.
                    if (h <= mHeight) {
                        Rect r = new Rect();
                        getWindowVisibleDisplayFrame(r);
                        int screenHeight = getRootView().getHeight();
                        // With a 1920px root and a visible frame ending at 1100, the difference is
                        // 820, so the keyboard is reported visible with height 820.
                        int heightDifference = screenHeight - r.bottom;
                        Logger.d(TAG, "onSizeChanged : heightDifference : " + heightDifference);
                        // Differences of 100 pixels or less are reported as no keyboard, though
                        // the height is still passed on below.
                        if (heightDifference > 100) {
                            mOnInputVisibleListener.onSoftInputVisible(true);
                        } else {
                            mOnInputVisibleListener.onSoftInputVisible(false);
                        }
                        mOnInputVisibleListener.onChangeKeyboardHeight(heightDifference);
                    } else {
                        mOnInputVisibleListener.onSoftInputVisible(false);
                    }
                }
            }
        }, 50);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // Only the first measurement is kept; later passes, including ones shrunk by the keyboard,
        // leave the baseline unchanged.
        if (mHeight == 0) {
            mHeight = measuredHeight;
            Logger.i(TAG, "onMeasure =>onMeasure called! " + mHeight);
        }
    }

    public void setInputVisibleListener(OnInputVisibleListener onInputVisibleListener) {
        this.mOnInputVisibleListener = onInputVisibleListener;
    }

    public interface OnInputVisibleListener {
        void onSoftInputVisible(boolean visible);

        void onChangeKeyboardHeight(int height);
    }
}
