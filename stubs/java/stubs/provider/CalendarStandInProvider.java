// Stand-in for the phone's calendar provider (authority com.android.calendar): one visible
// calendar (id 1), its events and their instances in a time window, kept in memory.
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Events do not repeat, so each event is one instance from dtstart to dtend; an instances query
 * returns the events overlapping its window.
 */
public class CalendarStandInProvider extends SqliteStandInProvider {

    /**
     * Only events, one event and instances are matched in this stub; the calendars, reminders and
     * attendees URIs that the platform serves throw IllegalArgumentException here.
     */
    private static final int EVENTS = 1, EVENT_ID = 2, INSTANCES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_displayName TEXT, visible INTEGER NOT NULL DEFAULT 1)",
                "INSERT INTO calendars (calendar_displayName) VALUES ('Phone')",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_id INTEGER NOT NULL REFERENCES calendars(_id), title TEXT,"
                        + " description TEXT, dtstart INTEGER, dtend INTEGER, organizer TEXT,"
                        + " eventLocation TEXT, eventTimezone TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW instances AS SELECT e._id AS event_id, e.calendar_id, e.title,"
                        + " e.description, e.dtstart AS begin, e.dtend AS end, e.organizer,"
                        + " e.eventLocation, c.visible FROM events e"
                        + " JOIN calendars c ON c._id = e.calendar_id WHERE e.deleted = 0",
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (match(uri)) {
        case INSTANCES:
            return select("instances", projection, "begin < ? AND end > ?", new String[] {
                    uri.getPathSegments().get(3), uri.getPathSegments().get(2) }, selection,
                    selectionArgs, sortOrder);
        case EVENT_ID:
            return select("events", projection, "_id = ?", new String[] {
                    uri.getLastPathSegment() }, selection, selectionArgs, sortOrder);
        default:
            return select("events", projection, "deleted = 0", null, selection, selectionArgs,
                    sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != EVENTS) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        Uri inserted = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                insertRow("events", values));
        notify(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("events", values, where(uri, selection), args(uri, selectionArgs));
        notify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed at once in this stub, whereas the platform keeps an event deleted by a
        // caller that is not a sync adapter and sets its deleted flag.
        int count = mDb.delete("events", where(uri, selection), args(uri, selectionArgs));
        notify(uri);
        return count;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String where(Uri uri, String selection) {
        int match = match(uri);
        if (match == INSTANCES) {
            throw new UnsupportedOperationException("write " + uri);
        }
        return and(match == EVENT_ID ? "_id = ?" : null, selection);
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return concat(match(uri) == EVENT_ID ? new String[] { uri.getLastPathSegment() } : null,
                selectionArgs);
    }
}
