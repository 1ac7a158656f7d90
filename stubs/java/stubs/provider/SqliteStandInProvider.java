// Stand-in support for the phone's system content providers: an in-memory SQLite store whose
// tables carry the platform contract's column names, so callers' selections run unchanged.
package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class SqliteStandInProvider extends ContentProvider {

    protected SQLiteDatabase mDb;

    /** DDL run once when the provider is created. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            mDb.execSQL(statement);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Rows of a table or view, limited by a fixed condition and the caller's selection. */
    protected Cursor select(String from, String[] projection, String where, String[] whereArgs,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(from);
        return builder.query(mDb, projection, and(where, selection),
                concat(whereArgs, selectionArgs), null, null, sortOrder);
    }

    protected long insertRow(String table, ContentValues values) {
        return mDb.insertOrThrow(table, BaseColumns._ID, values);
    }

    protected void notify(Uri... uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    protected static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
