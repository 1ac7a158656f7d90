/*
 * A toggle button whose checked state changes only after its listener confirms, possibly later. A
 * click disables and dims the button, passes the requested state to the
 * OnToggleChangeStateListener, and reverts the flip. The ToggleCallBack applies the change again
 * only if confirmed, then re-enables the button at full opacity. An internal checked-change
 * listener keeps the gravity and padding in step with the state.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.ViewUtil;

@SuppressWarnings("deprecation")
public class SwToggleButton extends ToggleButton
{
    private OnToggleChangeStateListener mOnToggleChangeStateListener;

    public SwToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
        initEvent();
    }

    public SwToggleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwToggleButton(Context context)
    {
        this(context, null);
    }

    private void initView()
    {
        setBackgroundResource(R.drawable.sw_background_toggle_button_selector);
        // Checked puts the label at the right with 20 px of right padding; unchecked puts it at
        // the left with 20 px of left padding.
        setGravity(isChecked() ? Gravity.RIGHT : Gravity.LEFT);
        setPadding(isChecked() ? 0 : 20, 0, isChecked() ? 20 : 0, 0);
    }

    private void initEvent()
    {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // Without a listener, the click's normal toggle stands.
                if (mOnToggleChangeStateListener != null)
                {
                    // The button stays disabled at 0.3 alpha until the callback answers.
                    setEnabled(false);
                    ViewUtil.setViewAlpha(v, 0.3f);
                    mOnToggleChangeStateListener.onChecked(isChecked(), new ToggleCallBack() {
                        @Override
                        public void onResponse(boolean isConfirmed)
                        {
                            if (isConfirmed)
                            {
                                toggle();
                            }
                            setEnabled(true);
                            ViewUtil.setViewAlpha(v, 1f);

                        }
                    });
                    // The click has already flipped the state before this listener runs, so the
                    // isChecked() passed above is the requested state, and this toggle puts it
                    // back until confirmation.
                    toggle();
                }
            }
        });
        // Registered through super because this class's override of the standard setter drops any
        // listener.
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    setGravity(Gravity.RIGHT);
                    setPadding(0, 0, 20, 0);
                }
                else
                {
                    setGravity(Gravity.LEFT);
                    setPadding(20, 0, 0, 0);
                }
            }
        });
    }

    public void setOnCheckedChangeListener(OnToggleChangeStateListener onCheckedChangeListener)
    {
        mOnToggleChangeStateListener = onCheckedChangeListener;
    }

    /**
     * Ignores outside checked-change listeners, which keeps the internal layout listener in place.
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
    }

    public interface ToggleCallBack
    {
        public void onResponse(boolean isConfirmed);
    }

    public interface OnToggleChangeStateListener
    {
        public void onChecked(boolean isChecked, ToggleCallBack callBack);
    }

}
