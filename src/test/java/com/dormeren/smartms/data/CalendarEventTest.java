package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.CalendarContract;

import com.dormeren.smartms.data.helper.CalendarParseHelper;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.provider.CalendarDataProvider;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.provider.CalendarStandInProvider;

/** Calendar attachments: the iCalendar text sent and received, and the phone's calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {

    /**
     * GregorianCalendar months are zero-based, so 2 is March. START is 2024-03-10 10:00 in the
     * default zone.
     */
    private static final long START = new GregorianCalendar(2024, 2, 10, 10, 0, 0).getTimeInMillis();
    /**
     * 3600000 ms makes the event exactly one hour long.
     */
    private static final long END = START + 3600000L;

    @After
    public void tearDown() {
        DataTestSupport.dropSingletons();
    }

    @Test
    public void eventSentAsIcsIsReadBackWithItsOrganizer() {
        String ics = CalendarParseHelper.convertToICSContent(event());
        // as another calendar application would add it
        ics = ics.replace("END:VEVENT", "ORGANIZER;CN=Ann:mailto:ann@corp.example\r\nEND:VEVENT");

        CalendarEventModel received = CalendarParseHelper.parseIcsContent(ics);

        assertEquals("Review", received.getTitle());
        // The comma and semicolon have meaning in iCalendar text, yet the description must come
        // back exactly as it was set.
        assertEquals("Budget, slides; notes", received.getDescription());
        assertEquals("Room 4", received.getLocation());
        assertEquals(START, received.getStartDatetimeStamp());
        assertEquals(END, received.getEndDateTimeStamp());
        assertEquals("mailto:ann@corp.example", received.getOrganiser());
    }

    @Test
    public void unfinishedIcsGivesNoEvent() {
        // The text has no END:VEVENT or END:VCALENDAR, and that must give null rather than a
        // partial event.
        assertNull(CalendarParseHelper.parseIcsContent("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:x\r\n"));
    }

    @Test
    public void allDayIcsFromAnotherAppGivesNoEventRatherThanACrash() {
        String ics = CalendarParseHelper.convertToICSContent(event())
                .replaceAll("DTEND:\\w+", "DTEND;VALUE=DATE:20240311");
        assertNull(CalendarParseHelper.parseIcsContent(ics));
    }

    @Test
    public void eventSavedInThePhoneCalendarIsListedInItsMonth() {
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        Context context = DataTestSupport.freshApp();
        CalendarDataProvider calendar = CalendarDataProvider.getInstance(context);

        // A positive return means the insert produced a row id.
        assertTrue(calendar.insertCalendar(event()) > 0);

        // The month argument is zero-based like START's, so 2 finds the March event and 3, April,
        // finds nothing.
        List<CalendarEventModel> march = calendar.getCalendarListInMonth(2024, 2);
        assertEquals(1, march.size());
        assertEquals("Review", march.get(0).getTitle());
        assertEquals(START, march.get(0).getStartDatetimeStamp());
        assertTrue(calendar.getCalendarListInMonth(2024, 3).isEmpty());
    }

    private static CalendarEventModel event() {
        CalendarEventModel event = new CalendarEventModel();
        event.setTitle("Review");
        event.setDescription("Budget, slides; notes");
        event.setLocation("Room 4");
        event.setStartDatetimeStamp(START);
        event.setEndDateTimeStamp(END);
        // The creation time is set one day, 86400000 ms, before the start.
        event.setCreationDateTimeStamp(START - 86400000L);
        return event;
    }
}
