/*
 * Wires the dialer keyboard layout's twelve key views and its call button to one outside listener.
 * initView inflates the layout and gives each key its number and letters, registering this view as
 * each key's central-key listener. initEvent attaches the call button click. Key presses arrive
 * through onDialerCentralKeyDown and are passed on, as the key's label, to the DialerKeyListener
 * given to setDialerKeyListener. Until a listener is set, key presses and call clicks are ignored.
 */
package com.dormeren.smartms.ui.dialer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;

/**
 * Class modeling the dialer keyboard made of 12 dialerKeys.
 */
public class DialerKeyboardView extends LinearLayout implements
        DialerKeyView.DialerCentralKeyListener {

    private LinearLayout callKey; //The call key button
    /**
     * Reused for each key during initView, so after construction it refers to the last key set up,
     * "#".
     */
    private DialerKeyView dialerKey; // The current manipulated key
    private DialerKeyListener mdialerKeyListener; // The main callback listener, called when a dialerKey is pressed

    public DialerKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initEvent();
    }

    public DialerKeyboardView(Context context) {
        super(context);
        initView();
        initEvent();
    }

    /**
     * Must run before initEvent, because initEvent uses callKey, which is only found here.
     */
    private void initView() {
        View view = View.inflate(getContext(), R.layout.dialer_keyboard, this);
        dialerKey = (DialerKeyView) view.findViewById(R.id.button1);
        // A null text hides the letter line under the number, so keys "1", "*" and "#" show only
        // their number.
        dialerKey.setKey(this, "1", null);

        dialerKey = (DialerKeyView) view.findViewById(R.id.button2);
        dialerKey.setKey(this, "2", "ABC");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button3);
        dialerKey.setKey(this, "3", "DEF");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button4);
        dialerKey.setKey(this, "4", "GHI");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button5);
        dialerKey.setKey(this, "5", "JKL");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button6);
        dialerKey.setKey(this, "6", "MNO");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button7);
        dialerKey.setKey(this, "7", "PQRS");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button8);
        dialerKey.setKey(this, "8", "TUV");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button9);
        dialerKey.setKey(this, "9", "WXYZ");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button10);
        dialerKey.setKey(this, "*", null);

        dialerKey = (DialerKeyView) view.findViewById(R.id.button11);
        // The "+" here is only shown under the number. The key view itself reports "+" when "0" is
        // long-pressed.
        dialerKey.setKey(this, "0", "+");

        dialerKey = (DialerKeyView) view.findViewById(R.id.button12);
        dialerKey.setKey(this, "#", null);

        callKey = (LinearLayout) view.findViewById(R.id.callbutton);

    }

    private void initEvent() {
        //Register the onclick callback
        callKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets the call button be tapped before a listener is set without
                // throwing.
                if (mdialerKeyListener != null) {
                    mdialerKeyListener.onDialerCall();
                }
            }
        });
    }

    public void setDialerKeyListener(DialerKeyListener listener) {
        mdialerKeyListener = listener;
    }

    /**
     * Passes the dialerKey pressed to the main callback
     */
    @Override
    public void onDialerCentralKeyDown(String Key) {
        // Key is the pressed key's number text, for example "5" or "#", or "+" after a long press
        // on "0".
        if (mdialerKeyListener != null) {
            mdialerKeyListener.onDialerKeyDown(Key);
        }

    }

    /**
     * Gets triggered on key press and call button click
     */
    public interface DialerKeyListener {

        /**
         * Called when a key is first touched (touch down), not when it is released.
         */
        void onDialerKeyDown(String key);

        void onDialerCall();
    }
}
