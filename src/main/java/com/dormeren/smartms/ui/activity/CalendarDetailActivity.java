/*
 * Shows one calendar event passed in the launch Intent as a serialized CalendarEventModel, with
 * its title, formatted date range and optional location. A short mode extra (display, save or
 * send, default display) sets the action button: hidden for display, otherwise labelled save or
 * send. onCreate must read the intent before initView and initData, since the button state depends
 * on mMode and the text fields read the event. Saving asks for confirmation, inserts the event
 * through CalendarDataProvider and, when a positive id comes back, shows an information dialog
 * whose button finishes the activity. Sending asks for confirmation and returns the event to the
 * caller with RESULT_OK.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.provider.CalendarDataProvider;
import com.dormeren.smartms.ui.view.calendar.CalendarDetailActionBar;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;

public class CalendarDetailActivity extends BaseActivity implements View.OnClickListener,
        CalendarDetailActionBar.CalendarActionBarListener {

    private CustomFontTextView mCalendartTitleTextView;
    private CustomFontTextView mCalendartDateTextView;
    private Button mCalendarDetailBtn;
    /**
     * Callers must store the mode as a short because it is read with getShortExtra; a missing
     * extra gives MODE_DISPLAY.
     */
    public static final String MODE_KEY = "mode_key";
    public static final short MODE_DISPLAY = 1;
    public static final short MODE_SAVE = 2;
    public static final short MODE_SEND = 3;
    private short mMode;
    private CalendarDetailActionBar mCalendarDetailActionBar;
    private CustomFontTextView mCalendarLocationTextView;
    /**
     * Read from the intent under CalendarEventModel.TAG; initData uses it directly, so a launch
     * without it fails during onCreate.
     */
    private CalendarEventModel mCalendarEventItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_detail);
        // Must run first: initView reads mMode and initData reads mCalendarEventItem.
        initResolver();
        initView();
        initEvent();
        initData();
    }

    private void initView() {
        mCalendartTitleTextView = (CustomFontTextView) findViewById(R.id.calendar_detail_title);
        mCalendartDateTextView = (CustomFontTextView) findViewById(R.id.calendar_detail_date);
        mCalendarDetailBtn = (Button) findViewById(R.id.calendar_detail_btn);
        mCalendarDetailActionBar = (CalendarDetailActionBar) findViewById(R.id.calendar_detail_action_bar);
        mCalendarLocationTextView = (CustomFontTextView) findViewById(R.id.calendar_detail_location);

        // A mode outside the three constants leaves the button visible with its layout text, and
        // onClick then does nothing.
        if (mMode == MODE_DISPLAY) {
            mCalendarDetailBtn.setVisibility(View.GONE);
        } else if (mMode == MODE_SAVE) {
            mCalendarDetailBtn.setText(R.string.calendar_detail_save_btn);
        } else if (mMode == MODE_SEND) {
            mCalendarDetailBtn.setText(R.string.calendar_detail_send_btn);
        }

    }

    private void initEvent() {
        mCalendarDetailBtn.setOnClickListener(this);
        mCalendarDetailActionBar.setCalendarActionBarListener(this);
    }

    private void initResolver() {
        mCalendarEventItem = (CalendarEventModel) getIntent().getSerializableExtra(CalendarEventModel.TAG);
        mMode = getIntent().getShortExtra(MODE_KEY, MODE_DISPLAY);
    }

    private void initData() {
        mCalendartTitleTextView.setText(mCalendarEventItem.getTitle());
        // Both stamps are given to Date as milliseconds since the epoch.
        final long startDateTimeStamp = mCalendarEventItem.getStartDatetimeStamp();
        final long endDateTimeStamp = mCalendarEventItem.getEndDateTimeStamp();
        final Date startDate = new Date(startDateTimeStamp);
        final Date endDate = new Date(endDateTimeStamp);
        final String dateFormat = DateUtil.getCalendarDateFormat(getApplicationContext(), startDate, endDate);
        // DateUtil returns markup, which Html.fromHtml turns into styled text for the view.
        mCalendartDateTextView.setText(Html.fromHtml(dateFormat));
        // hide the location if the string is empty
        if (StringUtil.isEmpty(mCalendarEventItem.getLocation())) {
            mCalendarLocationTextView.setVisibility(View.GONE);
        } else {
            mCalendarLocationTextView.setText(mCalendarEventItem.getLocation());
        }

    }

    @Override
    public void onClick(final View v) {

        // Only the action button is registered with this listener; in display mode the button is
        // gone, and its case does nothing anyway.
        switch (mMode) {
            case MODE_DISPLAY:
                break;
            case MODE_SAVE:

                DialogUtil.getStandardDialog(CalendarDetailActivity.this, R.string.calendar_detail_save_dialog_title,
                        R.string.calendar_detail_save_dialog_content, R.string.global_yes, R.string.global_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        final CalendarDataProvider calendarDataProvider = CalendarDataProvider
                                                .getInstance(getApplicationContext());
                                        // A result of zero or less shows no further dialog and
                                        // leaves the activity open.
                                        final long calendarEventId = calendarDataProvider.insertCalendar(mCalendarEventItem);
                                        if (calendarEventId > 0) {
                                            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    dialog.dismiss();
                                                    // The activity ends only after the user acknowledges
                                                    // the saved message.
                                                    finish();

                                                }

                                            };
                                            DialogUtil.getInformationDialog(CalendarDetailActivity.this,
                                                    R.string.calendar_detail_saved_dialog_title,
                                                    R.string.calendar_detail_saved_dialog_content, clickListener).show();
                                        }
                                        break;
                                    case DialogUtil.DIALOG_CANCEL:
                                        dialog.dismiss();
                                        break;

                                    default:
                                        break;
                                }

                            }

                        }).show();
                break;
            case MODE_SEND:
                DialogUtil.getStandardDialog(CalendarDetailActivity.this, R.string.calendar_detail_send_dialog_title,
                        R.string.calendar_detail_send_dialog_content, R.string.global_yes, R.string.global_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        final Intent intent = new Intent();
                                        // The event goes back under the same key it arrived with,
                                        // so the caller can read it the way this activity reads
                                        // its launch intent.
                                        intent.putExtra(CalendarEventModel.TAG, mCalendarEventItem);
                                        setResult(Activity.RESULT_OK, intent);
                                        // Finishing right after setResult delivers RESULT_OK and
                                        // the event to the caller's onActivityResult.
                                        finish();
                                        break;
                                    case DialogUtil.DIALOG_CANCEL:
                                        dialog.dismiss();
                                        break;

                                    default:
                                        break;
                                }

                            }

                        }).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClickBackBtn() {
        // No result is set here, so a caller that launched in send mode receives the default
        // cancelled result.
        finish();
    }

}
