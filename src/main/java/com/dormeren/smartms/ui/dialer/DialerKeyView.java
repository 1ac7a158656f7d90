package com.dormeren.smartms.ui.dialer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;

/**
 * Class modeling a single dialer Key
 */
public class DialerKeyView extends LinearLayout {

    private View mview; // the Key layout
    private LinearLayout mkeyLayout; //the central layout
    private DialerCentralKeyListener mdialerCentralKeyListener; // The callback called on central key event
    private TextView mkeynumber; // The number of the key
    private TextView mkeytext; // Extra text written below the number
    private Rect mrect; // Rect used to detect the area of the central keyLayout and the touched Key position

    public DialerKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        initEvent();
    }

    public DialerKeyView(Context context) {
        super(context);
        initView();
        initEvent();
    }

    /**
     * initialise the view for each dialer Key and access their layout components
     */
    private void initView() {
        mview = View.inflate(getContext(), R.layout.dialer_key, this);

        mkeyLayout = (LinearLayout) mview.findViewById(R.id.keyrootview);

        mkeytext = (TextView) mview.findViewById(R.id.keytext);
        mkeynumber = (TextView) mview.findViewById(R.id.keynumber);
    }

    /**
     * initialise the touch and long click events management for this Key
     */
    private void initEvent() {
        mkeyLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The key is reported before any colour change. The rect is captured only when a
                // listener is set, so without one a move never releases the key colour.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mdialerCentralKeyListener != null) {
                        // Calls the callback listener
                        mdialerCentralKeyListener
                                .onDialerCentralKeyDown(mkeynumber.getText().toString());

                        // Pre-calculate the rect of the touched Key
                        mrect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                    }

                }
                // The rect is in parent coordinates, so the view-relative touch point is shifted
                // by the view's origin. For example, with left 100, top 200 and a touch at x 30, y
                // 40, the point tested is (130, 240).
                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // If the touch position left the touched Key, show it as released
                    if (mrect != null && !mrect.contains(v.getLeft() + (int) event.getX(), v.getTop()
                            + (int) event.getY())) {
                        setKeyColor(false);
                    }

                } else {
                    // Released on ACTION_UP or ACTION_CANCEL, pressed otherwise
                    setKeyColor(event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL ? false : true);
                }
                // Returning false leaves the event unconsumed, so the layout's own touch handling,
                // including the long-click listener below, still runs.
                return false;
            }
        });

        mkeyLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on "0" sends "+" after the "0" already reported on touch-down, so
                // the listener receives both.
                if (mkeynumber.getText().toString().equals("0") && mdialerCentralKeyListener != null)
                    mdialerCentralKeyListener.onDialerCentralKeyDown("+");
                return false;
            }
        });

    }

    // Set the number and text font color
    private void setKeyColor(Boolean pressed) {
        // Pressed keys show white text; released keys use the dialer_key_bg colour.
        if (pressed) {
            mkeynumber.setTextColor(getResources().getColor(R.color.white));
            mkeytext.setTextColor(getResources().getColor(R.color.white));
        } else {
            mkeynumber.setTextColor(getResources().getColor(R.color.dialer_key_bg));
            mkeytext.setTextColor(getResources().getColor(R.color.dialer_key_bg));
        }
    }

    /**
     * Set the central key callback and the displayed texts
     *
     * @param dialerCentralKeyListener
     * @param keyNumber
     * @param keyText
     */
    public void setKey(DialerCentralKeyListener dialerCentralKeyListener, String keyNumber,
            String keyText) {
        setDialerCentralKeyListener(dialerCentralKeyListener);
        // GONE removes the text line from layout, so a number-only key takes no space for it.
        if (keyText == null) {
            mkeytext.setVisibility(View.GONE);
            mview.invalidate();
        } else {
            mkeytext.setText(keyText);
        }
        mkeynumber.setText(keyNumber);
    }

    /**
     * Replaces any previous listener. With null, presses are not reported and the key colour is
     * not released on move.
     */
    public void setDialerCentralKeyListener(DialerCentralKeyListener listener) {
        mdialerCentralKeyListener = listener;
    }

    /**
     * Gets triggered on central key touch event
     */
    public interface DialerCentralKeyListener {
        /**
         * key is the key's number text, or "+" after a long press on "0".
         */
        void onDialerCentralKeyDown(String key);
    }
}
