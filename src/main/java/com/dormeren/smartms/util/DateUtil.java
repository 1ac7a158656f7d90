package com.dormeren.smartms.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.dormeren.smartms.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: display styles, W3C and ISO 8601 texts, durations.
 */
public class DateUtil {

    private static final String TAG = "DateUtil";

    public static final long ONE_DAY_MILL = 24L * 60 * 60 * 1000;

    /** The basic ISO 8601 form of iCalendar dates, e.g. 20130506T123725Z. */
    private static final String W3C_BASIC_PATTERN = "yyyyMMdd'T'HHmmss'Z'";

    public static long getCurrentDateInMills() {
        return System.currentTimeMillis();
    }

    /**
     * The time for today's dates, "yesterday" for yesterday's, else the date.
     */
    public static String getMgmDayStyle(Context context, Date date) {
        long time = date.getTime();
        long now = System.currentTimeMillis();
        if (isSameDay(time, now)) {
            return getMgmTimeStyle(context, date);
        }
        if (isSameDay(time, now - ONE_DAY_MILL)) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    /**
     * The time of day in the user's 12/24-hour setting.
     */
    public static String getMgmTimeStyle(Context context, Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * @return the date (no time) in the default locale, or "" for null
     */
    public static String getDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Parses a W3C date (see {@link W3CDateFormat}).
     *
     * @return the date, or null if the text is none
     */
    public static Date getW3CDate(String w3cDate) {
        if (w3cDate == null) {
            return null;
        }
        try {
            return new W3CDateFormat().parse(w3cDate);
        } catch (ParseException e) {
            Logger.w(TAG, "not a W3C date: " + w3cDate);
            return null;
        }
    }

    /**
     * The iCalendar date of the timestamp ("yyyyMMdd'T'HHmmss'Z'"), written in the default time
     * zone, the zone CalendarParseHelper reads it back in.
     */
    public static String generateW3cDate(long timestamp) {
        return new SimpleDateFormat(W3C_BASIC_PATTERN, Locale.US).format(new Date(timestamp));
    }

    /**
     * @return e.g. "2015-03-02T09:00:00Z"
     */
    public static String toISO8601_UTC(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @return the local time with its offset, e.g. "2015-03-02T10:00:00+01:00"
     */
    public static String toISO8601(Date date) {
        String text = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        // +0100 becomes +01:00
        return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
    }

    /**
     * Parses an ISO 8601 date, as written by toISO8601 or toISO8601_UTC.
     *
     * @return the date, or null if the text is none
     */
    public static Date convertIso8601toDate(String iso8601) {
        return getW3CDate(iso8601);
    }

    /**
     * @return the duration as "mm:ss", or "h:mm:ss" from one hour on
     */
    public static String getFormattedDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * @return true if both times fall on the same day in the default time zone
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Shows a W3C date (e.g. a YouTube video's publishing date) as a date in the default locale.
     *
     * @return the formatted date, or the text itself if it is no date
     */
    public static String getDateInFormat(String w3cDate) {
        Date date = getW3CDate(w3cDate);
        return date == null ? w3cDate : getDate(date);
    }

    /**
     * The start and end of an event as HTML lines ("From: ...<br/>To: ..."); the end shows only
     * its time when it is on the start's day.
     */
    public static String getCalendarDateFormat(Context context, Date startDate, Date endDate) {
        String longPattern = context.getString(R.string.calendar_date_long_format);
        String endPattern = isSameDay(startDate.getTime(), endDate.getTime())
                ? context.getString(R.string.calendar_date_short_format) : longPattern;
        return context.getString(R.string.calendar_detail_date_from, format(startDate, longPattern))
                + "<br/>" + context.getString(R.string.calendar_detail_date_to, format(endDate, endPattern));
    }

    /**
     * @return the length in milliseconds of the last given number of months, up to now
     */
    public static long getTimestampByMonth(int months) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, -months);
        return now - calendar.getTimeInMillis();
    }
}
