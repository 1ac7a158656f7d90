/*
 * Converts between a CalendarEventModel and iCalendar text using the ICalendar component and
 * property classes. convertToICSContent builds a VCALENDAR holding one VEVENT from the model's
 * fields and serialises it. parseIcsContent parses the text and copies VEVENT properties into a
 * new model. It turns the three date strings into epoch milliseconds through getDateFromW3CFormat,
 * which reads the compact yyyyMMdd'T'HHmmss'Z' form. A format error, or a missing or unparseable
 * date, makes parsing return null.
 */
package com.dormeren.smartms.data.helper;

import android.annotation.SuppressLint;

import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressLint("SimpleDateFormat")
public class CalendarParseHelper {

    private static final String PRODUCT_ID = "-//DORMEREN//TOTR//EN";
    private static final String VERSION = "2.0";

    /**
     * Convert the given {@link CalendarEventModel} into an Ical item
     * 
     * @param calendarEventItem the event to convert
     * @return the iCalendar content
     */
    public static String convertToICSContent(CalendarEventModel calendarEventItem) {

        // Create the beginning of the vcalendar
        ICalendar.Component calendarComponent = new ICalendar.Component("VCALENDAR", null);

        ICalendar.Property versionProperty = new ICalendar.Property("VERSION", VERSION);
        calendarComponent.addProperty(versionProperty);

        ICalendar.Property ProductIdProperty = new ICalendar.Property("PRODID", PRODUCT_ID);
        calendarComponent.addProperty(ProductIdProperty);

        // VEvent instruction within the vcalendar
        ICalendar.Component vEventComponent = new ICalendar.Component("VEVENT", null);

        // A fresh random UID is generated on every call, so converting the same model twice yields
        // two events with different UIDs.
        ICalendar.Property uidProperty = new ICalendar.Property("UID", UUID.randomUUID()
                .toString());
        vEventComponent.addProperty(uidProperty);

        // The model supplies already formatted date strings, and they are copied unchanged.
        ICalendar.Property creationDateProperty = new ICalendar.Property("DTSTAMP",
                calendarEventItem.getCreationDateW3CFormat());
        vEventComponent.addProperty(creationDateProperty);

        ICalendar.Property startDateProperty = new ICalendar.Property("DTSTART",
                calendarEventItem.getStartDateW3CFormat());
        vEventComponent.addProperty(startDateProperty);

        ICalendar.Property endDateProperty = new ICalendar.Property("DTEND",
                calendarEventItem.getEndDateW3CFormat());
        vEventComponent.addProperty(endDateProperty);

        ICalendar.Property summaryProperty = new ICalendar.Property("SUMMARY", calendarEventItem.getTitle());
        vEventComponent.addProperty(summaryProperty);

        ICalendar.Property descriptionProperty = new ICalendar.Property("DESCRIPTION",
                calendarEventItem.getDescription());
        vEventComponent.addProperty(descriptionProperty);

        ICalendar.Property locationProperty = new ICalendar.Property("LOCATION", calendarEventItem.getLocation());
        vEventComponent.addProperty(locationProperty);

        // The sequence int is written as decimal text, which parseIcsContent reads back with
        // Integer.parseInt.
        ICalendar.Property sequenceProperty = new ICalendar.Property("SEQUENCE",
                Integer.toString(calendarEventItem.getSequence()));
        vEventComponent.addProperty(sequenceProperty);

        // End the vevent
        calendarComponent.addChild(vEventComponent);

        return calendarComponent.toString();
    }

    /**
     * Parse the given iCal content and create {@link CalendarEventModel}
     * object from these values
     * 
     * @param icsContent the iCalendar content
     * @return the parsed event, or null if the content is malformed
     */
    public static CalendarEventModel parseIcsContent(String icsContent) {

        CalendarEventModel calendarEventItem = null;

        try {
            // Created before parsing, so the PRODID is kept even when the text has no VEVENT; in
            // that case the returned model carries only the product id.
            calendarEventItem = new CalendarEventModel();

            // Parsing calendar
            ICalendar.Component rootComponent = ICalendar.parseCalendar(icsContent);

            // Get over product and set it on model
            String productID = rootComponent.getFirstPropertyValue("PRODID");
            calendarEventItem.setProductId(productID);

            // Parsing Event
            List<ICalendar.Component> components = rootComponent.getComponents();

            // Every VEVENT writes into the same model, so with several events the last one's
            // values overwrite earlier ones; components with other names are skipped.
            for (ICalendar.Component component : components) {
                if (component.getName().equals("VEVENT")) {

                    String startDateTimeStamp = component
                            .getFirstPropertyValue("DTSTART");
                    String endDateTimeStamp = component.getFirstPropertyValue("DTEND");
                    String sequence = component.getFirstPropertyValue("SEQUENCE");
                    String creationDateTimeStamp = component
                            .getFirstPropertyValue("DTSTAMP");
                    String location = component.getFirstPropertyValue("LOCATION");
                    String summary = component.getFirstPropertyValue("SUMMARY");
                    String transp = component.getFirstPropertyValue("TRANSP");
                    String uid = component.getFirstPropertyValue("UID");
                    String organiser = component.getFirstPropertyValue("ORGANIZER");
                    String description = component.getFirstPropertyValue("DESCRIPTION");

                    Date endDate = getDateFromW3CFormat(endDateTimeStamp);
                    Date creationDate = getDateFromW3CFormat(creationDateTimeStamp);
                    Date startDate = getDateFromW3CFormat(startDateTimeStamp);
                    // All three dates are required. If DTSTART, DTEND or DTSTAMP is absent or does
                    // not match the format, the result is null rather than a partial model.
                    if (endDate == null || creationDate == null || startDate == null)
                        return null;

                    calendarEventItem.setCreationDateTimeStamp(creationDate.getTime());
                    calendarEventItem.setEndDateTimeStamp(endDate.getTime());
                    calendarEventItem.setStartDatetimeStamp(startDate.getTime());

                    // Location is set only when StringUtil.isNull is false; otherwise the model
                    // keeps its default location.
                    if (!StringUtil.isNull(location))
                        calendarEventItem.setLocation(location);

                    // Sequence is parsed only when non-empty. Integer.parseInt throws
                    // NumberFormatException for text like "1a", and the FormatException handler
                    // below does not catch it.
                    if (!StringUtil.isEmpty(sequence))
                        calendarEventItem.setSequence(Integer.parseInt(sequence));
                    // These five fields are set whatever their values, so a missing property
                    // leaves the matching model field null.
                    calendarEventItem.setTitle(summary);
                    calendarEventItem.setDescription(description);
                    calendarEventItem.setTransp(transp);
                    calendarEventItem.setUid(uid);
                    calendarEventItem.setOrganiser(organiser);
                }
            }
        } catch (ICalendar.FormatException e) {
            calendarEventItem = null;
        }
        return calendarEventItem;
    }

    /**
     * Return the Date object from a w3c date format string
     * 
     * @param w3cFormat the date string
     * @return the parsed date, or null if it cannot be parsed
     */
    private static Date getDateFromW3CFormat(String w3cFormat) {

        Date date = null;

        // A new formatter per call means no SimpleDateFormat instance is shared between calls. The
        // quoted 'Z' is matched as a literal letter, so 20130506T123725Z is read as 12:37:25 in
        // the formatter's default time zone.
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'") {
            // date format for 20130506T123725Z
            private static final long serialVersionUID = 1L;

            @Override
            public Date parse(String source, ParsePosition pos) {
                // DateFormat.parse(String) goes through this overload. The regex first removes a
                // colon followed by exactly two digits at the end of the string, then normal
                // parsing runs.
                return super.parse(source.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
            }

        };

        try {
            // A null input skips parsing and returns null; a ParseException also leaves the result
            // null, which parseIcsContent treats as a missing date.
            if (w3cFormat != null)
                date = df.parse(w3cFormat);
        } catch (ParseException e) {
            // leaving date null
        }

        return date;
    }

}
