/*
 * Bottom bar for the thread list with new-message, VoIP call and menu buttons. initView finds the
 * buttons after inflating, but click handlers are attached only when setThreadBottomBarListener is
 * called; each click is then forwarded to that listener if one is set. setVoipCallAvailable shows
 * or hides the call button by combining the caller's flag with a device version check.
 */
package com.dormeren.smartms.ui.view.thread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.BaseBottomBar;
import com.dormeren.smartms.util.CompatibilityUtil;

public class ThreadBottomBar extends BaseBottomBar {

    /**
     * Starts as true, but the call button's visibility changes only when setVoipCallAvailable
     * runs.
     */
    private boolean isVoipCallAvailable = true;
    private ImageButton mNewMessage;
    private ImageButton mVoipCallBtn;
    private ImageButton mMenu;

    private ThreadBottomBarListener mBarListener;

    public ThreadBottomBar(Context context) {
        super(context);
    }

    public ThreadBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreadBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context) {
        View.inflate(context, R.layout.thread_bottom_bar, this);
        mNewMessage = (ImageButton) findViewById(R.id.bottom_new_message);
        mMenu = (ImageButton) findViewById(R.id.bottom_menu);
        mVoipCallBtn = (ImageButton) findViewById(R.id.bottom_voip_call);
    }

    /**
     * Needs initView to have assigned all three buttons first. A second call replaces the earlier
     * handlers rather than adding more.
     */
    private void initEvent() {
        mNewMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBarListener != null) {
                    mBarListener.onClickNewMessage(mNewMessage);
                }
            }
        });
        mVoipCallBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBarListener != null) {
                    mBarListener.onClickCall(mVoipCallBtn);
                }
            }
        });
        mMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBarListener != null) {
                    // Unlike the other two buttons, the menu click passes the whole bar instead of
                    // the tapped button.
                    mBarListener.onClickMenu(ThreadBottomBar.this);
                }
            }
        });
    }

    /**
     * @return the isVoipCallAvailable
     */
    public boolean isVoipCallAvailable() {
        return isVoipCallAvailable;
    }

    /**
     * @param isVoipCallAvailable the isVoipCallAvailable to set
     */
    public void setVoipCallAvailable(boolean isVoipCallAvailable) {
        this.isVoipCallAvailable = isVoipCallAvailable;
        // Example: setVoipCallAvailable(true) on a Gingerbread device still hides the button, yet
        // the field stores true, so isVoipCallAvailable() reports true while the button is gone.
        // GONE also frees the button's space.
        boolean isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();
        if (!isVoipCallAvailable || !isVoipEnableWithDeviceVersion) {
            mVoipCallBtn.setVisibility(View.GONE);
        } else {
            mVoipCallBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View getMenuView() {
        return mMenu;
    }

    /**
     * Until this runs, taps on the three buttons do nothing here. Passing null still installs
     * handlers, and they then ignore every click.
     */
    public void setThreadBottomBarListener(ThreadBottomBarListener pTBBL) {
        this.mBarListener = pTBBL;
        initEvent();
    }

    public interface ThreadBottomBarListener {

        public void onClickNewMessage(View v);

        public void onClickCall(View v);

        public void onClickMenu(View v);

    }

}
