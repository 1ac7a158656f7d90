/*
 * Parses W3C-style dates with one regular expression and formats them with a fresh
 * SimpleDateFormat on each call. Parsing builds each result in its own calendar, set to the zone
 * the text names, so neither method touches the inherited calendar.
 */
package com.dormeren.smartms.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates in the W3C profile of ISO 8601 (W3C-DTF): "1997", "1997-07", "1997-07-16",
 * "1997-07-16T19:20+01:00", "1997-07-16T19:20:30Z", "1997-07-16T19:20:30.45-05:00". The basic form
 * without separators ("19970716T192030Z") is read too; a time without zone is local time.
 * Parsing reads the longest such date at the parse position.
 * Formats as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" (UTC).
 */
public class W3CDateFormat extends DateFormat {

    private static final long serialVersionUID = 1L;

    /**
     * Groups 1 to 7 are year, month, day, hour, minute, second and fraction, and group 8 is the
     * zone. Each part needs the one before it, so "1997-07T10" matches only "1997-07".
     */
    private static final Pattern W3C_PATTERN = Pattern.compile(
            "(\\d{4})(?:-?(\\d{2})(?:-?(\\d{2})(?:T(\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?"
                    + "(Z|[+-]\\d{2}(?::?\\d{2})?)?)?)?)?");

    public W3CDateFormat() {
        // Neither parse nor format reads these two fields; they only fill the fields DateFormat
        // inherits.
        calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        numberFormat = NumberFormat.getIntegerInstance(Locale.US);
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return toAppendTo.append(format.format(date));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        if (source == null) {
            pos.setErrorIndex(0);
            return null;
        }
        // lookingAt on the text from the index reads the longest date prefix, so matcher.end()
        // counts from that index.
        Matcher matcher = W3C_PATTERN.matcher(source.substring(pos.getIndex()));
        if (!matcher.lookingAt()) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        String zone = matcher.group(8);
        TimeZone timeZone;
        if (zone == null) {
            timeZone = TimeZone.getDefault();
        } else if (zone.equals("Z")) {
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            String digits = zone.replace(":", "");
            // An offset becomes a GMT id: "-0530" or "-05:30" gives "GMT-05:30", and "+01" gives
            // "GMT+01:00".
            timeZone = TimeZone.getTimeZone("GMT" + digits.substring(0, 3)
                    + (digits.length() > 3 ? ":" + digits.substring(3) : ":00"));
        }
        Calendar c = new GregorianCalendar(timeZone, Locale.US);
        // clear() resets every field, so the parts the text leaves out take the defaults set
        // below, and milliseconds stay 0 without a fraction.
        c.clear();
        c.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
        c.set(Calendar.MONTH, number(matcher.group(2), 1) - 1);
        c.set(Calendar.DAY_OF_MONTH, number(matcher.group(3), 1));
        c.set(Calendar.HOUR_OF_DAY, number(matcher.group(4), 0));
        c.set(Calendar.MINUTE, number(matcher.group(5), 0));
        c.set(Calendar.SECOND, number(matcher.group(6), 0));
        String fraction = matcher.group(7);
        if (fraction != null) {
            // The fraction is padded or cut to three digits: ".45" gives 450 ms and ".1234" gives
            // 123 ms.
            c.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }
        pos.setIndex(pos.getIndex() + matcher.end());
        return c.getTime();
    }

    private static int number(String text, int defValue) {
        return text == null ? defValue : Integer.parseInt(text);
    }
}
