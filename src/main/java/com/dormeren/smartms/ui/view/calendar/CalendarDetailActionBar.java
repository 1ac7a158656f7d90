/*
 * Inflates a calendar detail action bar whose back button and subtitle both report a back click to
 * a single registered listener.
 */
package com.dormeren.smartms.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;

public class CalendarDetailActionBar extends LinearLayout implements
        View.OnClickListener {

    private ImageButton mActionBarBackBtn;
    private TextView mActionBarSubTitleTextView;
    private CalendarActionBarListener mCalendarActionBarListener;

    public CalendarDetailActionBar(Context context) {
        this(context, null);
    }

    public CalendarDetailActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        // initEvent must follow initView, because it sets listeners on the views that initView
        // looks up.
        initEvent();
    }

    private void initView() {
        inflate(getContext(), R.layout.action_bar_calendar_detail, this);
        mActionBarBackBtn = (ImageButton) findViewById(R.id.action_bar_detail_calendar_back_btn);
        mActionBarSubTitleTextView = (TextView) findViewById(R.id.action_bar_detail_calendar_sub_title);
    }

    private void initEvent() {
        mActionBarBackBtn.setOnClickListener(this);
        mActionBarSubTitleTextView.setOnClickListener(this);

    }


    /**
     * The clicked view is not checked, so tapping the subtitle acts exactly like the back button.
     * With no listener set, the click does nothing.
     */
    @Override
    public void onClick(View v) {
        if (mCalendarActionBarListener != null) {
            mCalendarActionBarListener.onClickBackBtn();
        }
    }

    public CalendarActionBarListener getCalendarActionBarListener() {
        return mCalendarActionBarListener;
    }

    /**
     * Replaces any earlier listener; passing null makes clicks on both views do nothing.
     */
    public void setCalendarActionBarListener(CalendarActionBarListener calendarActionBarListener) {
        mCalendarActionBarListener = calendarActionBarListener;
    }

    /**
     * Implemented by the host screen to react to a back click from either the button or the
     * subtitle.
     */
    public interface CalendarActionBarListener {
        void onClickBackBtn();
    }
}
