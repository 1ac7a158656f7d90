/*
 * Checks the local SQLite store opened through DatabaseOpenHelper: a fresh schema, an upgrade from
 * version 9, and reading a contact whose group is NULL. Each test starts from
 * DataTestSupport.freshApp and the helper singleton for that context, and tearDown drops the
 * singletons afterwards. The upgrade test first opens the file at the current version and closes
 * the helper. It then reshapes the file by hand into a version 9 layout with sample rows, reopens
 * it through the helper, and waits for the did_upgrade_finish preference before checking the
 * rebuilt threads.
 */
package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.db.schema.UpgradeDao;
import com.dormeren.smartms.data.item.ContactItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private Context context;
    private DatabaseOpenHelper helper;

    @Before
    public void setUp() {
        context = DataTestSupport.freshApp();
        helper = DatabaseOpenHelper.getInstance(context);
    }

    @After
    public void tearDown() {
        // Runs after every test, even when an assertion failed, so a failing test does not skip
        // the singleton reset.
        DataTestSupport.dropSingletons();
    }

    @Test
    public void freshInstallCreatesEveryTableAtTheCurrentVersion() {
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(LocalDB.VERSION, db.getVersion());
        // containsAll rather than equality, so tables that SQLite or Android add on their own,
        // such as android_metadata, do not fail the check.
        assertTrue(tables(db).containsAll(Arrays.asList("contacts", "phones", "messages", "delivery",
                "threads", "attachments", "failed_requests", "cug", "external_attachments",
                "voip_session", "voip_channel")));
    }

    /** A version 9 store gains the MGM counters of its threads and the channel table. */
    @Test
    public void upgradeFromVersion9FillsMgmColumnsAndAddsChannels() throws Exception {
        // Opening through the helper first leaves a file at the current version; closing the
        // helper then releases that file before it is altered directly.
        String path = helper.getWritableDatabase().getPath();
        helper.close();
        // Opened without the helper, so nothing runs on the file while it is put back into the
        // version 9 shape.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        for (String column : new String[] { "last_mgm_message_id", "unread_mgm_count", "mgm_date" }) {
            old.execSQL("ALTER TABLE threads DROP COLUMN " + column);
        }
        old.execSQL("DROP TABLE voip_channel");
        // Thread 1 will hold both messages below; thread 2 gets none, and the upgrade is expected
        // to remove it.
        old.execSQL("INSERT INTO threads (thread_id, last_message_id, date) VALUES (1, 1, '500'), (2, 0, '1')");
        // Message 1 has message_type 2, read 0 and server date 500; message 2 has type 0 and read
        // 1. The checks below expect last_mgm_message_id 1, unread_mgm_count 1, mgm_date "500" and
        // unread_count 1. So only message 1 counts for the MGM columns, and only it is unread.
        old.execSQL("INSERT INTO messages (_id, ref_thread_id, body, local_date, server_date, message_type, read)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, 1, "hello", "400", "500", 2, 0,
                2, 1, "a later SMS", "800", "900", 0, 1 });
        // The stored version is lowered so that the next open through the helper finds 9 instead
        // of LocalDB.VERSION.
        old.setVersion(9);
        old.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        // At most 500 rounds of running the main looper's pending work and sleeping 10 ms, about
        // five seconds of sleep in all, ending as soon as the flag is set.
        for (int i = 0; i < 500 && !prefs.getBoolean("did_upgrade_finish", false); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(prefs.getBoolean("did_upgrade_finish", false));
        assertEquals(LocalDB.VERSION, db.getVersion());
        assertTrue(tables(db).contains("voip_channel"));
        Cursor thread = db.rawQuery("SELECT last_mgm_message_id, unread_mgm_count, mgm_date, unread_count"
                + " FROM threads WHERE thread_id = ?", new String[] { "1" });
        assertTrue(thread.moveToFirst());
        assertEquals(1, thread.getInt(0));
        assertEquals(1, thread.getInt(1));
        assertEquals("500", thread.getString(2));
        assertEquals(1, thread.getInt(3));
        thread.close();
        // the thread without any message is gone
        Cursor empty = db.rawQuery("SELECT 1 FROM threads WHERE thread_id = ?", new String[] { "2" });
        assertFalse(empty.moveToFirst());
        empty.close();
    }

    /** The upgrade's lookup and a contact item read a contact with no group (NULL contact_group_id). */
    @Test
    public void upgradeLookupFindsAContactWithoutAGroup() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO contacts (system_contact_id, display_name, normalized_name, version)"
                + " VALUES (7, 'Alice', 'alice', '1')");

        // The row was inserted without contact_group_id, so that column holds NULL for both
        // readers below.
        assertEquals("Alice", new UpgradeDao().queryContactBySystemContactId(db, "7").getContactName());
        Cursor cursor = db.rawQuery("SELECT * FROM contacts", null);
        cursor.moveToFirst();
        assertEquals("Alice", new ContactItem(cursor).getContactName());
        cursor.close();
    }

    /**
     * Collects the name of every table listed in sqlite_master; the set loses order and
     * duplicates, which the callers do not need.
     */
    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> tables = new HashSet<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables;
    }
}
