/*
 * Builds a month grid of "yyyy-MM-dd" day strings made of whole weeks, starting with the trailing
 * days of the previous month. Each cell is drawn with grey text when outside the month, a dot when
 * its date has an event, and backgrounds for the current date and the selected cell. The
 * constructor records the given calendar's date as the current date, moves that calendar to day 1
 * and fills the grid. The calendar is kept by reference, so moving it and calling
 * refreshDaysInCalendarView rebuilds the grid. setSelected and setDeselectedView pass the selected
 * cell between calls through previousViewSelected and a snapshot of the day list.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarGridAdapter extends BaseAdapter {

    private static final String TAG = Logger.getTagForClass(CalendarGridAdapter.class);

    /**
     * Static, so every instance of this adapter shares and rebuilds this one list; each entry is a
     * full "yyyy-MM-dd" date.
     */
    public static List<String> dayString;
    /**
     * A clone of currentMonth that getLastDayInPreviousMonth moves back one month; the grid's
     * first days are taken from it.
     */
    public GregorianCalendar previousMonth;
    private Context mContext;
    private LayoutInflater mInflater;
    private Calendar currentMonth;
    /**
     * Event start dates in "yyyy-MM-dd" form; a cell shows its dot when its date string is in this
     * list.
     */
    private List<String> listEventsItems;
    private DateFormat df;
    /**
     * The given calendar's date, taken before the constructor moves it to day 1; cells equal to it
     * get the current-date background.
     */
    private String curentDateString;
    /**
     * The cell view currently painted as selected; setSelected restores it first, and a refresh
     * sets it to null.
     */
    private View previousViewSelected;
    private View curentDateView;
    /**
     * When true, getView paints the current-date cell as selected; setDeselectedView sets it back
     * to false.
     */
    private boolean todaysIsSelected;
    private int curentDatePosition;
    /**
     * A copy of dayString taken when a cell is selected, so deselection still finds that cell's
     * date after the grid has been rebuilt for another month.
     */
    private ArrayList<String> previousDayString;

    public CalendarGridAdapter(Context context, GregorianCalendar monthCalendar) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Changes the default locale for the whole process, not just for this adapter.
        Locale.setDefault(Locale.US);
        df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        curentDateString = df.format(monthCalendar.getTime());
        this.currentMonth = monthCalendar;
        // refreshDaysInCalendarView needs the calendar on day 1, because the DAY_OF_WEEK it reads
        // must be the weekday of the first of the month.
        currentMonth.set(GregorianCalendar.DATE, 1);
        dayString = new ArrayList<>();
        previousDayString = new ArrayList<>();
        listEventsItems = new ArrayList<>();
        refreshDaysInCalendarView();
    }

    @Override
    public int getCount() {
        return dayString.size();
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        TextView txtDayCalendar;
        ImageView imgDotEvent;
        RelativeLayout layoutContainerCalendar;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holdView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendar_item, null);
            holdView = new ViewHolder();
            holdView.layoutContainerCalendar = (RelativeLayout) convertView.findViewById(R.id.container_item_calendar);
            holdView.txtDayCalendar = (TextView) convertView.findViewById(R.id.txt_calendar_day);
            holdView.imgDotEvent = (ImageView) convertView.findViewById(R.id.img_dot_event);
            convertView.setTag(holdView);
        } else holdView = (ViewHolder) convertView.getTag();
        // The position is stored as text so setDeselectedView can parse it back and look up this
        // cell's date in previousDayString.
        holdView.txtDayCalendar.setTag("" + position);

        String date = dayString.get(position);
        if (date.length() == 1) {
            date = "0" + date;
        }
        // Resets the dot drawable on each bind, because a recycled cell may still carry the
        // selected-dot drawable.
        holdView.imgDotEvent.setBackgroundResource(R.drawable.calendar_event_day);
        // Both lists hold "yyyy-MM-dd" strings, so a dot appears only on an exact string match.
        if (date.length() > 0 && listEventsItems != null && listEventsItems.contains(date)) {
            holdView.imgDotEvent.setVisibility(View.VISIBLE);
        } else {
            holdView.imgDotEvent.setVisibility(View.INVISIBLE);
        }

        // The helper also returns the day number without leading zeros, and that number becomes
        // the cell text below.
        Pair<Boolean, String> isDayPreviousOrNext = isDayInPreviousOrNextMonth(position, dayString);
        if (isDayPreviousOrNext.first) {
            holdView.txtDayCalendar.setTextColor(Color.GRAY);
            holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.grid_calendar_item_background);

        } else {
            holdView.txtDayCalendar.setTextColor(Color.BLACK);
            // current date background;
            if (dayString.get(position).equals(curentDateString)) {
                holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.calendar_current_date_bg);
                // The last position and view where the current date was drawn; the getters return
                // them, and they stay 0 and null until that cell has been bound.
                this.curentDatePosition = position;
                this.curentDateView = convertView;
                // Makes the current-date cell the remembered selection and takes the snapshot, so
                // the next setSelected can restore its normal look.
                if (todaysIsSelected) {
                    this.previousViewSelected = convertView;
                    previousDayString = new ArrayList<>(dayString);
                    holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.calendar_selected_date_bg);
                    holdView.txtDayCalendar.setTextColor(Color.WHITE);
                    holdView.imgDotEvent.setBackgroundResource(R.drawable.calendar_event_day_selected);
                }

            } else
                holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.grid_calendar_item_background);
        }
        holdView.txtDayCalendar.setText(isDayPreviousOrNext.second);
        return convertView;
    }

    public View setSelected(View view) {
        // Restores the previously selected cell before painting the new one; this also clears
        // todaysIsSelected.
        setDeselectedView(previousViewSelected);
        // The view must be a cell built by getView, since its tag has to hold a ViewHolder for
        // this cast.
        ViewHolder holdView = (ViewHolder) view.getTag();
        holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.calendar_selected_date_bg);
        holdView.imgDotEvent.setBackgroundResource(R.drawable.calendar_event_day_selected);
        holdView.txtDayCalendar.setTextColor(Color.WHITE);
        previousDayString = new ArrayList<>(dayString);
        previousViewSelected = view;
        return view;
    }

    public void setDeselectedView(View view) {
        todaysIsSelected = false;
        if (view != null) {
            ViewHolder holdView = (ViewHolder) view.getTag();
            holdView.imgDotEvent.setBackgroundResource(R.drawable.calendar_event_day);
            if (holdView.txtDayCalendar.getTag() != null) {
                // Parses the position stored in getView; it indexes the snapshot taken when this
                // view was selected, not the current dayString.
                int positionSelected = Integer.parseInt((String) holdView.txtDayCalendar.getTag());
                // Goes back to the current-date background when the deselected cell was the
                // current date, and to the plain background otherwise.
                if (previousDayString.get(positionSelected).equals(curentDateString)) {
                    holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.calendar_current_date_bg);
                } else {
                    holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.grid_calendar_item_background);
                }

                Pair<Boolean, String> isDayPreviousOrNext = isDayInPreviousOrNextMonth(positionSelected, previousDayString);
                if (isDayPreviousOrNext.first) {
                    holdView.txtDayCalendar.setTextColor(Color.GRAY);
                } else {
                    holdView.txtDayCalendar.setTextColor(Color.BLACK);
                }
            } else {
                // With no position tag, the cell falls back to black text on the plain background.
                holdView.txtDayCalendar.setTextColor(Color.BLACK);
                holdView.layoutContainerCalendar.setBackgroundResource(R.drawable.grid_calendar_item_background);
            }
        }
    }

    public void refreshDaysInCalendarView() {
        listEventsItems.clear();
        dayString.clear();
        Locale.setDefault(Locale.US);
        this.previousViewSelected = null;
        this.previousMonth = (GregorianCalendar) this.currentMonth.clone();
        // With Sunday counted as 1, the first of the month goes in column DAY_OF_WEEK - 1; for
        // example, a Wednesday first (4) needs three cells from the previous month.
        int firstDayInCurrentMonth = currentMonth.get(GregorianCalendar.DAY_OF_WEEK);
        // Gives the number of week rows in the month, so the grid length is a whole number of
        // weeks; for example, 5 rows make 35 cells.
        int maxNumberOfWeek = currentMonth.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        int countGridMonthLength = maxNumberOfWeek * 7;
        int maxPreviousMonthDay = getLastDayInPreviousMonth();
        // Worked example: a previous month with 30 days and a Wednesday first give 30 - 3 = 27, so
        // the walk starts at day 28 and shows 28, 29 and 30 before the 1st.
        int calFirstOffPreviousDays = maxPreviousMonthDay - (firstDayInCurrentMonth - 1);
        GregorianCalendar pmonthmaxset = (GregorianCalendar) previousMonth.clone();
        // When the first is a Sunday, the offset equals the month length and the day becomes
        // length + 1; the lenient calendar rolls that over to the 1st, so no previous-month days
        // are shown.
        pmonthmaxset.set(Calendar.DAY_OF_MONTH, calFirstOffPreviousDays + 1);

        for (int n = 0; n < countGridMonthLength; n++) {
            String itemvalue;
            itemvalue = df.format(pmonthmaxset.getTime());
            dayString.add(itemvalue);
            // Adding one day at a time crosses month and year ends, so the last cells hold days of
            // the next month.
            pmonthmaxset.add(GregorianCalendar.DATE, 1);
        }
        notifyDataSetChanged();
    }

    private int getLastDayInPreviousMonth() {
        // previousMonth was cloned on day 1, so stepping its month back never overflows into a
        // shorter month. January is handled separately and becomes December of the year before.
        if (currentMonth.get(GregorianCalendar.MONTH) == currentMonth.getActualMinimum(GregorianCalendar.MONTH)) {
            previousMonth.set((currentMonth.get(GregorianCalendar.YEAR) - 1),
                    currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            previousMonth.set(GregorianCalendar.MONTH, currentMonth.get(GregorianCalendar.MONTH) - 1);
        }
        // The length of the previous month, for example 31 when it is December.
        return previousMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
    }

    /**
     * Decides from position and day number alone: among the first 8 cells a day above 10 must
     * belong to the previous month, and after cell 28 a day below 7 must belong to the next. For
     * example, "29" at position 2 or "03" at position 30 returns true.
     */
    private Pair<Boolean, String> isDayInPreviousOrNextMonth(int position, List<String> arrayDaysString) {
        boolean isDayPrevOrNex;
        String dayGridValue = arrayDaysString.get(position);
        dayGridValue = dayGridValue.split("-")[2]; // get the gridDay number
        // Strips leading zeros, so "05" becomes "5" for display and parsing.
        dayGridValue = dayGridValue.replaceFirst("^0*", "");// remove the first 0's
        if (Integer.parseInt(dayGridValue) > 10 && position < 8) {
            isDayPrevOrNex = true;
        } else if (Integer.parseInt(dayGridValue) < 7 && position > 28) {
            isDayPrevOrNex = true;
        } else {
            isDayPrevOrNex = false;
        }
        return new Pair<>(isDayPrevOrNex, dayGridValue);
    }


    /**
     * Replaces the event dates with the start day of each event, formatted in the default time
     * zone; several events on one day give duplicate entries, which the contains check ignores.
     */
    public void setEventsItems(List<CalendarEventModel> eventsItems) {
        listEventsItems = new ArrayList<>();
        for (int i = 0; i < eventsItems.size(); i++) {
            GregorianCalendar eventStartDate = new GregorianCalendar();
            eventStartDate.setTimeInMillis(eventsItems.get(i).getStartDatetimeStamp());
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            listEventsItems.add(df.format(eventStartDate.getTime()));
        }
        notifyDataSetChanged();
    }

    public int getCurentDatePosition() {
        return curentDatePosition;
    }

    public View getCurentDateView() {
        return curentDateView;
    }

    /**
     * Takes effect the next time getView binds the current-date cell.
     */
    public void setTodayIsSelected(boolean todayIsSelected) {
        this.todaysIsSelected = todayIsSelected;
    }
}
