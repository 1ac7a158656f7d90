/*
 * Shows a month calendar grid with a list of the selected day's events, and opens an event's
 * detail screen from that list. The shared mMonthSelected calendar is moved by the previous and
 * next buttons, by the today button and by taps on spill-over cells from neighbouring months. Each
 * move retitles the header, rebuilds the grid, then posts a loader to mHandler that fills
 * calendarList for that month. Day taps post their event filter to the same handler, so the list
 * reads the month just loaded. A RESULT_OK from the detail screen is passed back to this
 * activity's caller, which then closes this activity.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.provider.CalendarDataProvider;
import com.dormeren.smartms.ui.adapter.CalendarGridAdapter;
import com.dormeren.smartms.ui.adapter.CalendarListEventAdapter;
import com.dormeren.smartms.ui.view.calendar.CalendarActionBar;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarViewActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = Logger.getTagForClass(CalendarViewActivity.class);
    /**
     * Tags the detail launch so onActivityResult forwards only results that come from that screen.
     */
    private static final int CALENDAR_DETAIL_REQUEST_CODE = 1;

    /**
     * Cursor for the shown month. setNextMonth, setPreviousMonth and the today button change it in
     * place, and both loaders read it when they fetch events.
     */
    private GregorianCalendar mMonthSelected;

    private CalendarActionBar mActionBar;
    private GridView mGridViewTopDays;
    private GridView mGridViewCalendar;
    private CustomFontTextView mTitleMonth;
    private CustomFontTextView mTitleYear;
    private ListView mListViewEventsInDay;

    private CalendarGridAdapter mAdapterGridView;
    private CalendarListEventAdapter mAdapterListView;

    /**
     * Events of the month last loaded by calendarUpdater or calendarTodayUpdater; day filters read
     * it, so they must run after the loader for the shown month.
     */
    private List<CalendarEventModel> calendarList;

    private Handler mHandler;
    /**
     * Locale used for the titles, the weekday names and today's date; setView picks it once
     * through getLocaleDefaultSupported.
     */
    private Locale localeDefaultSupported;

    private View.OnClickListener mClickBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mClickTodayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GregorianCalendar todayDate = (GregorianCalendar) GregorianCalendar.getInstance(localeDefaultSupported);
            // If today's month or year differs from the one shown, jump to day 1 of today's month and
            // rebuild with today selected. Otherwise simulate a tap on today's cell, so its events
            // load through gridClickListner.
            if (todayDate.get(Calendar.MONTH) != mMonthSelected.get(Calendar.MONTH)
                    || todayDate.get(Calendar.YEAR) != mMonthSelected.get(Calendar.YEAR)) {
                mMonthSelected.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), 1);
                refreshTodayCalendar();
            } else {
                View currentDateView = mAdapterGridView.getCurentDateView();
                int currentDatePosition = mAdapterGridView.getCurentDatePosition();
                mGridViewCalendar.performItemClick(currentDateView, currentDatePosition, 0);
            }
        }
    };

    private AdapterView.OnItemClickListener gridClickListner = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The list is emptied at once and stays blank until the posted filter runs.
            mAdapterListView.clearListEvents();
            // dayString holds one dash-separated date per grid cell. Its third part is the day,
            // stripped of leading zeros before parsing, so a part of "07" becomes "7" and then 7.
            final String selectedGridDate = CalendarGridAdapter.dayString.get(position);
            String[] separatedTime = selectedGridDate.split("-");
            String gridvalueString = separatedTime[2].replaceFirst("^0*", "");
            int daySelectedGridDate = Integer.parseInt(gridvalueString);

            ((CalendarGridAdapter) parent.getAdapter()).setSelected(v);

            // Navigate through months.
            if (daySelectedGridDate > 10 && (position < 8)) {
                // A day above 10 among the first eight cells is taken as the previous month's
                // tail, e.g. 30 at position 2, so the view moves back a month. The tapped view is
                // then deselected, because the rebuilt grid no longer shows that date in that
                // cell.
                setPreviousMonth();
                refreshCalendar();
                ((CalendarGridAdapter) parent.getAdapter()).setDeselectedView(v);
            } else if (daySelectedGridDate < 7 && (position > 28)) {
                // Likewise a day below 7 past position 28 is taken as the next month's head, e.g.
                // 3 at position 33. The filter below still uses the tapped date string after the
                // move.
                setNextMonth();
                refreshCalendar();
                ((CalendarGridAdapter) parent.getAdapter()).setDeselectedView(v);
            }

            // The month reload is posted to mHandler, so the filter is posted after it and runs
            // once calendarList holds the shown month.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapterListView.filterEventInDay(selectedGridDate, calendarList);
                }
            });
        }

    };

    /**
     * Loads the events for mMonthSelected's year and month into calendarList and hands them to the
     * grid. It is posted to mHandler rather than run inline, so it runs only after the current
     * click or setup code returns.
     */
    public Runnable calendarUpdater = new Runnable() {
        @Override
        public void run() {
            // Update calendar
            calendarList = CalendarDataProvider.getInstance(CalendarViewActivity.this)
                    .getCalendarListInMonth(mMonthSelected.get(GregorianCalendar.YEAR), mMonthSelected.get(GregorianCalendar.MONTH));
            mAdapterGridView.setEventsItems(calendarList);
        }
    };

    /**
     * Does the same load as calendarUpdater, then fills the list for the grid's current-date cell,
     * so today's events show without a tap. refreshTodayCalendar uses it after the today button
     * jumps to another month.
     */
    public Runnable calendarTodayUpdater = new Runnable() {
        @Override
        public void run() {
            // Update Today calendar
            calendarList = CalendarDataProvider.getInstance(CalendarViewActivity.this)
                    .getCalendarListInMonth(mMonthSelected.get(GregorianCalendar.YEAR), mMonthSelected.get(GregorianCalendar.MONTH));
            mAdapterGridView.setEventsItems(calendarList);

            // Today view
            int currentDatePosition = mAdapterGridView.getCurentDatePosition();
            mAdapterListView.clearListEvents();
            mAdapterListView.filterEventInDay(CalendarGridAdapter.dayString.get(currentDatePosition), calendarList);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // initViews must run before setView, which attaches adapters and listeners to the views it
        // found.
        initViews();
        setView();
    }

    private void initViews() {
        this.mActionBar = (CalendarActionBar) findViewById(R.id.calendar_action_bar);
        this.mTitleMonth = (CustomFontTextView) findViewById(R.id.txt_top_month);
        this.mTitleYear = (CustomFontTextView) findViewById(R.id.txt_top_year);
        this.mGridViewTopDays = (GridView) findViewById(R.id.gridview_top_days);
        this.mGridViewCalendar = (GridView) findViewById(R.id.gridview_calendar);
        this.mListViewEventsInDay = (ListView) findViewById(R.id.list_event_in_day);
    }

    private void setView() {

        // The locale is chosen first because the titles, the weekday header and the month cursor
        // below all use it. Setting it as the process default makes code that reads
        // Locale.getDefault() agree with it.
        localeDefaultSupported = getLocaleDefaultSupported();
        Locale.setDefault(localeDefaultSupported);

        // Top Action Bar
        this.mActionBar.setOnClickBackListener(mClickBackListener);
        this.mActionBar.setOnClickTodayListener(mClickTodayListener);

        // Header Calendar
        mMonthSelected = (GregorianCalendar) GregorianCalendar.getInstance(localeDefaultSupported);
        // "MMMM" gives the full month name, which is upper-cased with the same locale so the case
        // rules match the language.
        mTitleMonth.setText(((String) android.text.format.DateFormat.format("MMMM", mMonthSelected)).toUpperCase(localeDefaultSupported));
        mTitleYear.setText(android.text.format.DateFormat.format("yyyy", mMonthSelected));
        ArrayAdapter<String> adapterTopDays = new ArrayAdapter<>(this, R.layout.calendar_days_top_item, R.id.txt_days_of_week, getDaysOfWeek());
        this.mGridViewTopDays.setAdapter(adapterTopDays);

        // Calendar days
        mAdapterGridView = new CalendarGridAdapter(this, mMonthSelected);
        mGridViewCalendar.setAdapter(mAdapterGridView);
        mGridViewCalendar.setOnItemClickListener(gridClickListner);

        // Events list
        mAdapterListView = new CalendarListEventAdapter(this);
        mListViewEventsInDay.setAdapter(mAdapterListView);
        mListViewEventsInDay.setOnItemClickListener(this);

        // The Handler binds to the thread running onCreate, so posted loaders and filters run
        // there in the order they were posted. This first post fills in the opening month's
        // events.
        mHandler = new Handler();
        mHandler.post(calendarUpdater);

        // set the next/previous
        RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old day's events are cleared before the month changes. No filter is posted
                // here, so the list stays empty until a day is tapped.
                mAdapterListView.clearListEvents();
                setPreviousMonth();
                refreshCalendar();
            }
        });

        RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapterListView.clearListEvents();
                setNextMonth();
                refreshCalendar();

            }
        });

    }

    /**
     * getShortWeekdays is indexed by the Calendar day constants 1 to 7, with index 0 unused. So
     * the header always starts on Sunday, whatever the locale's first day of the week.
     */
    private String[] getDaysOfWeek() {
        // Custom Days of Week
        DateFormatSymbols symbols = new DateFormatSymbols(localeDefaultSupported);
        String[] dayNames = symbols.getShortWeekdays();
        String topDaysOfWeek[] = new String[]{
                dayNames[Calendar.SUNDAY],
                dayNames[Calendar.MONDAY],
                dayNames[Calendar.TUESDAY],
                dayNames[Calendar.WEDNESDAY],
                dayNames[Calendar.THURSDAY],
                dayNames[Calendar.FRIDAY],
                dayNames[Calendar.SATURDAY]
        };
        return topDaysOfWeek;
    }

    /**
     * Moves the cursor forward one month. From the last month (MONTH 11 in the Gregorian calendar)
     * it wraps to January of the next year, on day 1. Otherwise only MONTH goes up, e.g. 4 becomes
     * 5, and the year and day stay as they were.
     */
    protected void setNextMonth() {
        if (mMonthSelected.get(GregorianCalendar.MONTH) == mMonthSelected.getActualMaximum(GregorianCalendar.MONTH)) {
            mMonthSelected.set((mMonthSelected.get(GregorianCalendar.YEAR) + 1),
                    mMonthSelected.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            mMonthSelected.set(GregorianCalendar.MONTH,
                    mMonthSelected.get(GregorianCalendar.MONTH) + 1);
        }
    }

    /**
     * Mirrors setNextMonth. From MONTH 0 it wraps to the last month of the previous year, on day
     * 1, so January of year Y becomes December of Y-1. Otherwise MONTH drops by one.
     */
    protected void setPreviousMonth() {
        if (mMonthSelected.get(GregorianCalendar.MONTH) == mMonthSelected
                .getActualMinimum(GregorianCalendar.MONTH)) {
            mMonthSelected.set((mMonthSelected.get(GregorianCalendar.YEAR) - 1),
                    mMonthSelected.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            mMonthSelected.set(GregorianCalendar.MONTH,
                    mMonthSelected.get(GregorianCalendar.MONTH) - 1);
        }
    }

    /**
     * Brings the screen in line with mMonthSelected: the titles, then the grid with today not
     * highlighted, then a posted event load. Callers move the cursor before calling this.
     */
    public void refreshCalendar() {
        mTitleMonth.setText(((String) android.text.format.DateFormat.format("MMMM", mMonthSelected)).toUpperCase(localeDefaultSupported));
        mTitleYear.setText(android.text.format.DateFormat.format("yyyy", mMonthSelected));
        mAdapterGridView.setTodayIsSelected(false);
        mAdapterGridView.refreshDaysInCalendarView();
        mHandler.post(calendarUpdater);
    }

    /**
     * Works like refreshCalendar, but marks today as selected and posts calendarTodayUpdater, so
     * the list also fills with today's events.
     */
    public void refreshTodayCalendar() {
        mTitleMonth.setText(((String) android.text.format.DateFormat.format("MMMM", mMonthSelected)).toUpperCase(localeDefaultSupported));
        mTitleYear.setText(android.text.format.DateFormat.format("yyyy", mMonthSelected));
        mAdapterGridView.setTodayIsSelected(true);
        mAdapterGridView.refreshDaysInCalendarView();
        mHandler.post(calendarTodayUpdater);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CalendarEventModel calendarEventModel = (CalendarEventModel) mAdapterListView.getItem(position);

        // The tapped event goes into the intent under CalendarEventModel.TAG, with MODE_SEND under
        // "mode_key". The detail screen's answer comes back through onActivityResult.
        Intent intent = new Intent(getApplicationContext(), CalendarDetailActivity.class);
        intent.putExtra("mode_key", CalendarDetailActivity.MODE_SEND);
        intent.putExtra(CalendarEventModel.TAG, calendarEventModel);
        startActivityForResult(intent, CALENDAR_DETAIL_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the detail screen is forwarded, with its data, to whoever started
        // this activity, which then closes. Any other result leaves the calendar open.
        if (requestCode == CALENDAR_DETAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Keeps the device locale when its language is French, English, Spanish ("es") or Catalan
     * ("ca"), and falls back to Locale.US otherwise. For example, a German device gets US month
     * and weekday names.
     */
    private Locale getLocaleDefaultSupported() {
        if (!Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) &&
                !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) &&
                !Locale.getDefault().getLanguage().equals("es") &&
                !Locale.getDefault().getLanguage().equals("ca")) {
            return Locale.US;
        }

        return Locale.getDefault();
    }

}
