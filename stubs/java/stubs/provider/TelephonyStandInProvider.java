// Stand-in for the phone's message stores (authorities sms, mms and mms-sms): SMS, MMS headers,
// conversations (threads) and their canonical recipient addresses, kept in memory.
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An SMS inserted without a thread joins (or opens) the conversation of its address; a
 * conversation's date follows its newest message (SMS dates in ms, MMS dates in s) and it goes
 * away with its last message. A change is announced on the message URI and on the conversations.
 */
public class TelephonyStandInProvider extends SqliteStandInProvider {

    private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, MMS = 4, MMS_ID = 5,
            CONVERSATIONS = 6, CONVERSATION_ID = 7, CANONICAL_ADDRESSES = 8, CANONICAL_ADDRESS = 9,
            THREAD_ID = 10;
    private static final List<String> BOXES = java.util.Arrays.asList("all", "inbox", "sent",
            "draft", "outbox", "failed", "queued");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address", CANONICAL_ADDRESS);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
    }

    /** Keeps a thread's count and date in step with its messages, and drops it when empty. */
    private static String threadUpkeep(String ref) {
        // Only message_count and date are kept up here; the platform also sets a thread's snippet
        // and read state from its messages, which stay at their column defaults in this stub.
        return "UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = " + ref
                + ") + (SELECT COUNT(*) FROM pdu WHERE thread_id = " + ref + "), date = MAX("
                + "IFNULL((SELECT MAX(date) FROM sms WHERE thread_id = " + ref + "), 0),"
                + " IFNULL((SELECT MAX(date) * 1000 FROM pdu WHERE thread_id = " + ref + "), 0))"
                + " WHERE _id = " + ref + "; DELETE FROM threads WHERE _id = " + ref
                + " AND message_count = 0;";
    }

    @Override
    protected String[] schema() {
        List<String> ddl = new ArrayList<String>();
        ddl.add("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        ddl.add("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0)");
        ddl.add("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT)");
        ddl.add("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, sub TEXT, m_type INTEGER)");
        for (String table : new String[] { "sms", "pdu" }) {
            ddl.add("CREATE TRIGGER " + table + "_inserted AFTER INSERT ON " + table + " BEGIN "
                    + threadUpkeep("NEW.thread_id") + " END");
            ddl.add("CREATE TRIGGER " + table + "_updated AFTER UPDATE OF thread_id, date ON " + table
                    + " BEGIN " + threadUpkeep("OLD.thread_id") + threadUpkeep("NEW.thread_id") + " END");
            ddl.add("CREATE TRIGGER " + table + "_deleted AFTER DELETE ON " + table + " BEGIN "
                    + threadUpkeep("OLD.thread_id") + " END");
        }
        return ddl.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (match(uri)) {
        case THREAD_ID:
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
            return cursor;
        case CONVERSATIONS:
            // This stub returns the threads rows themselves, whereas the platform returns one row
            // per conversation built from its newest message unless simple=true is given.
            return select("threads", projection, null, null, selection, selectionArgs, sortOrder);
        case CANONICAL_ADDRESSES:
            return select("canonical_addresses", projection, null, null, selection, selectionArgs,
                    sortOrder);
        default:
            return select(table(uri), projection, where(uri), whereArgs(uri), selection,
                    selectionArgs, sortOrder == null ? "date DESC" : sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        values = new ContentValues(values);
        if (match == CANONICAL_ADDRESS) {
            return ContentUris.withAppendedId(uri, insertRow("canonical_addresses", values));
        }
        // Any caller may write messages in this stub, whereas on the platform only the default SMS
        // app's writes reach the provider.
        if (match != SMS && match != SMS_BOX && match != MMS) {
            throw new UnsupportedOperationException("insert " + uri);
        }
        if (match == SMS_BOX) {
            values.put(Telephony.Sms.TYPE, BOXES.indexOf(uri.getLastPathSegment()));
        }
        if (match != MMS) {
            if (values.getAsLong(Telephony.Sms.DATE) == null) {
                values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            }
            Long threadId = values.getAsLong(Telephony.Sms.THREAD_ID);
            if (threadId == null || threadId <= 0) {
                values.put(Telephony.Sms.THREAD_ID, threadId(
                        Collections.singletonList(values.getAsString(Telephony.Sms.ADDRESS))));
            }
        }
        Uri inserted = Uri.parse("content://" + (match == MMS ? "mms" : "sms") + "/"
                + insertRow(table(uri), values));
        notify(inserted, Telephony.MmsSms.CONTENT_CONVERSATIONS_URI);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == THREAD_ID || match >= CONVERSATIONS) {
            throw new UnsupportedOperationException("update " + uri);
        }
        int count = mDb.update(table(uri), values, and(where(uri), selection),
                concat(whereArgs(uri), selectionArgs));
        notify(uri, Telephony.MmsSms.CONTENT_CONVERSATIONS_URI);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count;
        if (match == CONVERSATION_ID) {
            String[] thread = { uri.getLastPathSegment() };
            count = mDb.delete("sms", and("thread_id = ?", selection), concat(thread, selectionArgs))
                    + mDb.delete("pdu", and("thread_id = ?", selection), concat(thread, selectionArgs));
        } else if (match <= MMS_ID) {
            count = mDb.delete(table(uri), and(where(uri), selection),
                    concat(whereArgs(uri), selectionArgs));
        } else {
            throw new UnsupportedOperationException("delete " + uri);
        }
        notify(uri, Telephony.MmsSms.CONTENT_CONVERSATIONS_URI);
        return count;
    }

    /**
     * The conversation of exactly these recipients, opened if there is none yet: recipients are
     * kept as canonical address ids, sorted and joined by spaces.
     */
    private long threadId(List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String address : recipients) {
            // Addresses match in this stub only when their strings are equal, whereas the platform
            // compares phone numbers loosely, so differently formatted forms of one number share
            // an address.
            long id = firstId("SELECT _id FROM canonical_addresses WHERE address = ?", address);
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put("address", address);
                id = insertRow("canonical_addresses", values);
            }
            ids.add(id);
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        long threadId = firstId("SELECT _id FROM threads WHERE recipient_ids = ?", recipientIds);
        if (threadId < 0) {
            ContentValues values = new ContentValues();
            values.put("recipient_ids", recipientIds);
            values.put("date", System.currentTimeMillis());
            values.put("type", ids.size() > 1 ? 1 : 0);
            threadId = insertRow("threads", values);
        }
        return threadId;
    }

    private long firstId(String sql, String arg) {
        Cursor cursor = mDb.rawQuery(sql, new String[] { arg });
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH || (match == SMS_BOX && BOXES.indexOf(uri.getLastPathSegment()) < 0)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        return match == MMS || match == MMS_ID ? "pdu" : "sms";
    }

    private static String where(Uri uri) {
        int match = MATCHER.match(uri);
        return match == SMS_ID || match == MMS_ID ? "_id = ?"
                : match == SMS_BOX && !"all".equals(uri.getLastPathSegment()) ? "type = ?" : null;
    }

    private static String[] whereArgs(Uri uri) {
        int match = MATCHER.match(uri);
        return match == SMS_ID || match == MMS_ID ? new String[] { uri.getLastPathSegment() }
                : where(uri) != null ? new String[] { String.valueOf(BOXES.indexOf(uri.getLastPathSegment())) }
                : null;
    }
}
