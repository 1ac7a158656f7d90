/*
 * A top bar with a single back button whose click is passed to a TopBarOnClickListener. The bar
 * itself is the click handler and tells buttons apart by view id.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.Logger;

public class ContactVcardTopBar extends LinearLayout implements View.OnClickListener {

    private static final String TAG = Logger.getTagForClass(ContactVcardTopBar.class);

    private ImageButton mBack;
    private TopBarOnClickListener mOnClickListener;
    private Context mContext;
    private View view;

    public static int ACTION_SEND = 0;
    public static int ACTION_SAVE = 1;

    public interface TopBarOnClickListener {
        void onBackClick();

    }

    public ContactVcardTopBar(Context context) {
        this(context, null);
    }

    public ContactVcardTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // initView must run before initEvent, which attaches the handler to the button that
        // initView finds.
        initView(context);
        initEvent();
    }

    protected void initView(Context context) {
        view = inflate(context, R.layout.contact_vcard_top_bar, this);
        // The lookup runs on the inflated view, which is this bar itself because the layout is
        // attached to it as root.
        mBack = (ImageButton) view.findViewById(R.id.contact_vcard_top_bar_back);
    }

    private void initEvent() {
        mBack.setOnClickListener(this);
    }

    public void setOnTopBarClickListener(TopBarOnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_vcard_top_bar_back: {
                // With no registered listener the back click is ignored.
                if (mOnClickListener != null) {
                    mOnClickListener.onBackClick();
                }
            }
            break;
            default:
                break;
        }
    }

}
