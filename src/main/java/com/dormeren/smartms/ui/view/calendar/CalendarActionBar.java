/*
 * Inflates a calendar action bar with a back button, a title and a today label, applies the app's
 * custom fonts, and lets callers attach click listeners to the back button and the today label.
 */
package com.dormeren.smartms.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FontUtil;

public class CalendarActionBar extends LinearLayout {

    private ImageButton mImageButtonBack;
    private CustomFontTextView mTextViewTitle;
    private CustomFontTextView mTextViewToday;

    public CalendarActionBar(Context context) {
        // Passes null attributes so both constructors share the one path that calls initView.
        this(context, null);
    }

    public CalendarActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View actionBarView = inflate(context, R.layout.calendar_action_bar, this);
        // Fonts are applied to the whole inflated tree, which includes the title and today text
        // views.
        FontUtil.initializeCustomFonts(context, actionBarView);
        mImageButtonBack = (ImageButton) findViewById(R.id.btn_back_calendar_action_bar);
        mTextViewTitle = (CustomFontTextView) findViewById(R.id.txt_title_calendar_action_bar);
        mTextViewToday = (CustomFontTextView) findViewById(R.id.txt_today_calendar_action_bar);
    }

    /**
     * Replaces any earlier listener on the back button, and passing null clears it. The same holds
     * for the today listener below.
     */
    public void setOnClickBackListener(View.OnClickListener onClickBackListener) {
        mImageButtonBack.setOnClickListener(onClickBackListener);
    }

    public void setOnClickTodayListener(View.OnClickListener onClickTodayListener) {
        mTextViewToday.setOnClickListener(onClickTodayListener);
    }
}
