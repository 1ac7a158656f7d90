/*
 * Reads and writes events in the platform calendar provider through the content resolver, not the
 * app database. Inserts fill a fixed set of event columns from a CalendarEventModel. The two month
 * queries build the same month window but differ by API level. One reads instances through SysDB
 * and maps rows with the model's cursor constructor. The other filters raw events by dtstart and
 * dtend and copies the columns by hand.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarDao extends BaseDao {

	private static final String TAG = Logger.getTagForClass(CalendarDao.class);
	
	public CalendarDao() {
	}

	/**
	 * Insert new calendar event.
	 * 
	 * @param calendarEvent
	 *            the event to insert
	 * @return long the inserted event id
	 */
	public long insertCalendar(Context context, CalendarEventModel calendarEvent) {
		// Stays 0 when the event is null or the provider returns no URI, so 0 means nothing was
		// inserted.
		long identifier = 0;
		if (calendarEvent == null) {
			Logger.d(TAG, "calendarEvent is null");
		} else {
			ContentValues contentCalendarEvent = new ContentValues();
			// Every event is written to calendar id 1.
			contentCalendarEvent.put("calendar_id", Integer.valueOf(1));
			contentCalendarEvent.put("title", calendarEvent.getTitle());
			contentCalendarEvent.put("dtstart", calendarEvent.getStartDatetimeStamp());
			contentCalendarEvent.put("dtend", calendarEvent.getEndDateTimeStamp());
			contentCalendarEvent.put("organizer", calendarEvent.getOrganiser());
			contentCalendarEvent.put("eventLocation", calendarEvent.getLocation());
			// specific api 14
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				contentCalendarEvent.put("eventTimezone", TimeZone.getDefault().getID());

			Uri uri = context.getContentResolver().insert(SysDB.CalendarContract.Events.CONTENT_URI, contentCalendarEvent);

			if (uri == null) {
				Logger.w(TAG, "insertCalendar : insert returned null uri");
			} else {
				// The last path segment of the returned URI holds the new row id; a URI ending in
				// 42 yields 42.
				identifier = Long.parseLong(uri.getLastPathSegment());
			}
		}
		return identifier;
	}

	/**
	 * Retrieves all calendar events peristed for a given month (api 14)
	 * 
	 * @param pYear
	 *            - Year
	 * @param pMonth
	 *            - Month
	 * @return List<CalendarEvent> calendarEventList
	 */
	public List<CalendarEventModel> queryCalendarListInMonthForICS(Context context, int pYear, int pMonth) {
		List<CalendarEventModel> listCalendarEvent = null;

		// For a given date start from calendar of month
		GregorianCalendar calendarStartDay = new GregorianCalendar(pYear, pMonth, 1, 0, 0, 1);
		// End of calendar month
		GregorianCalendar calendarEndOfMonth = new GregorianCalendar(pYear, pMonth, 1, 23, 59, 59);
		// pMonth is zero-based as in GregorianCalendar, so 1 means February. getActualMaximum then
		// moves to that month's last day, 28 or 29, so the window runs from 00:00:01 on day 1 to
		// 23:59:59 on the last day.
		calendarEndOfMonth.set(GregorianCalendar.DATE, calendarEndOfMonth.getActualMaximum(GregorianCalendar.DATE));
		// The bounds are passed in milliseconds; this path reads begin and end for each occurrence
		// instead of dtstart and dtend.
		Cursor cursorEventIncalendarMonth = SysDB.CalendarContract.Instances.query(
				context.getContentResolver(),
				new String[] { "calendar_id", "title", "description",
						"begin", "end", "organizer", "eventLocation" }, calendarStartDay.getTimeInMillis(),
				calendarEndOfMonth.getTimeInMillis());
		// A missing cursor gives null here, while the pre-ICS query returns an empty list in the
		// same case.
		if (cursorEventIncalendarMonth == null) {
			Logger.w(TAG, "queryCalendarListInMonth : cursor is null");
			listCalendarEvent = null;
		} else {
			listCalendarEvent = new ArrayList<CalendarEventModel>();
			while (cursorEventIncalendarMonth.moveToNext()) {
				CalendarEventModel calendarEvent = new CalendarEventModel(cursorEventIncalendarMonth);
				listCalendarEvent.add(calendarEvent);
			}

			cursorEventIncalendarMonth.close();
		}
		return listCalendarEvent;
	}

	/**
	 * Retrieves all calendar events peristed for a given month (api 13 below)
	 * 
	 * @param pYear
	 *            - Year
	 * @param pMonth
	 *            - month
	 * @return List<CalendarEvent>
	 */
	public List<CalendarEventModel> queryCalendarListInMonthPreICS(Context context, int pYear, int pMonth) {
		// For a given date start from calendar of month
		GregorianCalendar calendarStartDay = new GregorianCalendar(pYear, pMonth, 1, 0, 0, 1);
		// End of calendar month
		GregorianCalendar calendarEndOfMonth = new GregorianCalendar(pYear, pMonth, 1, 23, 59, 59);
		// Same window as the ICS query; because the start is one second past midnight, an event
		// beginning exactly at midnight on day 1 fails the dtstart >= test.
		calendarEndOfMonth.set(GregorianCalendar.DATE, calendarEndOfMonth.getActualMaximum(GregorianCalendar.DATE));
		// Construction de la requette
		String requete = "dtstart" + ">=" + calendarStartDay.getTimeInMillis() + " and " +
				"dtend" + "<=" + calendarEndOfMonth.getTimeInMillis();
		// Query on native calendar database
		Cursor cursorEventIncalendarMonth = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "calendar_id", "title", "description",
						"dtstart", "dtend", "eventLocation" }, requete, null,
				null);
		// A missing cursor yields an empty list here, never null.
		if (cursorEventIncalendarMonth == null) {
			Logger.w(TAG, "queryCalendarListInMonthPreICS : cursor is null");
			return new ArrayList<CalendarEventModel>();
		}
		List<CalendarEventModel> listCalendarEvent = new ArrayList<CalendarEventModel>();
		while (cursorEventIncalendarMonth.moveToNext()) {
			CalendarEventModel calendarEvent = new CalendarEventModel();
			// Column indexes are looked up again for each row. organizer is not in the projection
			// and is never set on the model.
			int calendarIdIndex = cursorEventIncalendarMonth.getColumnIndex("calendar_id");
			long calendarId = cursorEventIncalendarMonth.getLong(calendarIdIndex);
			int calendarDescriptionIndex = cursorEventIncalendarMonth.getColumnIndex("description");
			String calendarDescription = cursorEventIncalendarMonth.getString(calendarDescriptionIndex);
			int calendarTitleIndex = cursorEventIncalendarMonth.getColumnIndex("title");
			String calendarTitle = cursorEventIncalendarMonth.getString(calendarTitleIndex);
			int calendarDtStartIndex = cursorEventIncalendarMonth.getColumnIndex("dtstart");
			long calendarDtStart = cursorEventIncalendarMonth.getLong(calendarDtStartIndex);

			int calendarDtEndIndex = cursorEventIncalendarMonth.getColumnIndex("dtend");
			long calendarDtEnd = cursorEventIncalendarMonth.getLong(calendarDtEndIndex);
			int eventLocationIndex = cursorEventIncalendarMonth.getColumnIndex("eventLocation");
			String eventLocation = cursorEventIncalendarMonth.getString(eventLocationIndex);

			calendarEvent.setStartDatetimeStamp(calendarDtStart);
			calendarEvent.setEndDateTimeStamp(calendarDtEnd);
			calendarEvent.setDescription(calendarDescription);
			calendarEvent.setTitle(calendarTitle);
			calendarEvent.setLocation(eventLocation);
			listCalendarEvent.add(calendarEvent);
		}

		cursorEventIncalendarMonth.close();
		return listCalendarEvent;
	}
}
