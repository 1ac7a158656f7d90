/*
 * Checks date conversion between text and epoch milliseconds with the default zone pinned, so
 * local-time output is the same on any machine. It covers parsing the W3C reception time, writing
 * and parsing ISO 8601 in local and UTC form, and a calendar event's times going into .ics text
 * and back.
 */
package com.dormeren.smartms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormeren.smartms.data.helper.CalendarParseHelper;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.DateUtil;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatsTest {

    private TimeZone mDefaultZone;

    @Before
    public void setUp() {
        mDefaultZone = TimeZone.getDefault();
        // Paris is UTC+1 in March, so the local-time assertions below expect +01:00 and 10:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so it is restored here for any test that runs later.
        TimeZone.setDefault(mDefaultZone);
    }

    /** The server's messagereceptiontime header: W3C date with fraction and offset, or the basic UTC form. */
    @Test
    public void w3cDatesAreReadInTheirOwnZone() {
        // 12:37:25.45 at +02:00 is 10:37:25.450 UTC. The next line is the same second without a
        // fraction, so the two values differ by exactly 450 ms.
        assertEquals(1367836645450L, DateUtil.getW3CDate("2013-05-06T12:37:25.45+02:00").getTime());
        assertEquals(1367836645000L, DateUtil.getW3CDate("20130506T103725Z").getTime());
    }

    /** A calendar attachment's start goes out with toISO8601 and is read back with convertIso8601toDate. */
    @Test
    public void iso8601RoundTrip() {
        // 1425286800000 ms is 2015-03-02 09:00:00 UTC, which is 10:00 in Paris.
        Date start = new Date(1425286800000L);
        assertEquals("2015-03-02T10:00:00+01:00", DateUtil.toISO8601(start));
        assertEquals("2015-03-02T09:00:00Z", DateUtil.toISO8601_UTC(start));
        // The local form with an offset and the UTC form with Z must parse to the same instant.
        assertEquals(start, DateUtil.convertIso8601toDate(DateUtil.toISO8601(start)));
        assertEquals(start, DateUtil.convertIso8601toDate(DateUtil.toISO8601_UTC(start)));
    }

    /** An event written to an .ics file (generateW3cDate) is read back at the same times. */
    @Test
    public void icsEventDatesRoundTrip() {
        CalendarEventModel event = new CalendarEventModel();
        event.setTitle("Meeting");
        event.setStartDatetimeStamp(1425286800000L);
        event.setEndDateTimeStamp(1425290400000L);
        event.setCreationDateTimeStamp(1425200000000L);

        String ics = CalendarParseHelper.convertToICSContent(event);
        CalendarEventModel parsed = CalendarParseHelper.parseIcsContent(ics);

        // The .ics text carries local wall-clock time, 10:00 rather than the UTC 09:00.
        assertTrue(ics, ics.contains("20150302T100000"));
        assertEquals(1425286800000L, parsed.getStartDatetimeStamp());
        assertEquals(1425290400000L, parsed.getEndDateTimeStamp());
        assertEquals(1425200000000L, parsed.getCreationDateTimeStamp());
    }
}
