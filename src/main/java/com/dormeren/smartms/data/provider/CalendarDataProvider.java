/*
 * A singleton that saves calendar events and fetches the events of a given month through a
 * CalendarDao, using the context stored at creation.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;
import android.os.Build;

import com.dormeren.smartms.data.db.dao.CalendarDao;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.Logger;

import java.util.List;

public class CalendarDataProvider {

	private Context mContext;
	private CalendarDao mCalendarDao;
	private static volatile CalendarDataProvider mInstance;
	private static final String TAG = Logger.getTagForClass(CalendarDataProvider.class);

	private CalendarDataProvider(Context context) {
		mContext = context;
		mCalendarDao = new CalendarDao();
	}

	public static CalendarDataProvider getInstance(Context context) {
		// Only the first call's context is used. Later contexts are ignored.
		if (mInstance == null) {
			synchronized (CalendarDataProvider.class) {
				if (mInstance == null)
					mInstance = new CalendarDataProvider(context);
			}
		}
		return mInstance;
	}

	public long insertCalendar(CalendarEventModel calendarEvent) {
		// A null event is logged as a warning and returns 0 without reaching the DAO.
		if (calendarEvent == null) {
			Logger.w(TAG, "insertCalendar : calendarEvent is null");
			return 0;
		}
		Logger.d(TAG, "insertCalendar with argument calendarEvent =>" + calendarEvent.toString());
		return mCalendarDao.insertCalendar(mContext, calendarEvent);
	}

	public List<CalendarEventModel> getCalendarListInMonth(int year, int month) {
		// API level 14 and above uses the ICS query, and older devices use the pre-ICS one. Both
		// receive the same year and month.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return mCalendarDao.queryCalendarListInMonthForICS(mContext, year, month);
		return mCalendarDao.queryCalendarListInMonthPreICS(mContext, year, month);
	}
}
