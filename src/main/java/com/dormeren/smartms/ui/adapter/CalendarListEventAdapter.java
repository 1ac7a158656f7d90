/*
 * Lists the events of one day. filterEventInDay keeps, from a month's events, those whose start
 * timestamp formats to the given "yyyy-MM-dd" date. getView shows each event's start hour, split
 * into the hour digits and the AM/PM marker, and its title. The adapter owns its list:
 * filterEventInDay refills it in place and clearListEvents empties it, and each then calls
 * notifyDataSetChanged.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarListEventAdapter extends BaseAdapter {

    private static final String TAG = Logger.getTagForClass(CalendarListEventAdapter.class);
    private Context mContext;
    private List<CalendarEventModel> listCalendarEvents;
    private LayoutInflater mInflater;

    public CalendarListEventAdapter(Context context) {
        this.mContext = context;
        listCalendarEvents = new ArrayList<>();
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The date must be in "yyyy-MM-dd" form to match. Start times are read in the default time
     * zone, and matching events keep their input order.
     */
    public void filterEventInDay(String date, List<CalendarEventModel> listEventsInMonth) {
        listCalendarEvents.clear();
        for (int i = 0; i < listEventsInMonth.size(); i++) {
            GregorianCalendar eventStartDate = new GregorianCalendar();
            eventStartDate.setTimeInMillis(listEventsInMonth.get(i).getStartDatetimeStamp());
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            if (df.format(eventStartDate.getTime()).equals(date)) {
                listCalendarEvents.add(listEventsInMonth.get(i));
            }
        }
        notifyDataSetChanged();
    }

    public void clearListEvents() {
        listCalendarEvents.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listCalendarEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return listCalendarEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private class ViewHolder {
        TextView mTitleEvent;
        TextView mTimeEvent;
        TextView mSystemTimeEvent;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holdView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calendar_list_event_item, null);
            holdView = new ViewHolder();
            holdView.mTimeEvent = (TextView) convertView.findViewById(R.id.txt_time_event);
            holdView.mSystemTimeEvent = (TextView) convertView.findViewById(R.id.txt_system_time_event);
            holdView.mTitleEvent = (TextView) convertView.findViewById(R.id.txt_title_event);
            convertView.setTag(holdView);
        } else holdView = (ViewHolder) convertView.getTag();
        // The "hh a" format gives text like "09 PM", so substring(0, 2) is "09" and substring(3)
        // is "PM". This depends on the hour always having two digits followed by one space.
        String sHourEvent = getHourFromEvent(listCalendarEvents.get(position).getStartDatetimeStamp());
        holdView.mTimeEvent.setText(sHourEvent.substring(0, 2));
        holdView.mSystemTimeEvent.setText(sHourEvent.substring(3));
        holdView.mTitleEvent.setText(listCalendarEvents.get(position).getTitle());
        return convertView;
    }

    private String getHourFromEvent(long dateTimeEvent) {
        GregorianCalendar eventStartDate = new GregorianCalendar();
        eventStartDate.setTimeInMillis(dateTimeEvent);
        // "hh" is the 12-hour clock padded to two digits (01 to 12), and Locale.US keeps the AM/PM
        // marker in English.
        SimpleDateFormat df = new SimpleDateFormat("hh a", Locale.US);
        return "" + df.format(eventStartDate.getTime());
    }
}
