// Stand-in for the phone's media store (authority media), its external images, videos and audio:
// rows kept in memory, each item's bytes in a file under the app's cache folder named by its _data.
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStandInProvider extends SqliteStandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT,"
                        + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " is_pending INTEGER NOT NULL DEFAULT 0, _size INTEGER NOT NULL DEFAULT 0,"
                        + " orientation INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, datetaken INTEGER,"
                        + " _size INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, album TEXT, artist TEXT, mime_type TEXT,"
                        + " date_modified INTEGER, _size INTEGER NOT NULL DEFAULT 0)",
        };
    }

    /** The table of the uri's kind (external/images/media, external/video/media, external/audio/media). */
    private static String table(Uri uri) {
        List<String> kind = uri.getPathSegments();
        return kind.contains("video") ? "video" : kind.contains("audio") ? "audio" : "images";
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives fixed types: every video item is video/mp4 and every other item, audio
        // included, is image/jpeg, whereas the platform reports the item's stored mime type.
        if (table(uri).equals("video")) {
            return isItem(uri) ? "video/mp4" : "vnd.android.cursor.dir/video";
        }
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return isItem(uri)
                ? select(table(uri), projection, "_id = ?", new String[] { uri.getLastPathSegment() },
                        selection, selectionArgs, sortOrder)
                : select(table(uri), projection, null, null, selection, selectionArgs, sortOrder);
    }

    /** A row for a new item gets its file here; one for a file already stored keeps its _data. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = insertRow(table, values);
        if (values.get("_data") == null) {
            String name = id + (table.equals("video") ? ".mp4" : ".jpg");
            File file = new File(new File(getContext().getCacheDir(), "media"), name);
            file.getParentFile().mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", file.getAbsolutePath());
            mDb.update(table, data, "_id = ?", new String[] { String.valueOf(id) });
        }
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notify(inserted);
        return inserted;
    }

    /** The item's file, or null for a row that does not exist. */
    private File file(Uri uri) {
        Cursor row = query(uri, new String[] { "_data" }, null, null, null);
        try {
            return isItem(uri) && row.moveToFirst() ? new File(row.getString(0)) : null;
        } finally {
            row.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** An update also records the file's current size, as the media scanner would. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file != null) {
            values.put("_size", file.length());
        }
        int count = isItem(uri)
                ? mDb.update(table(uri), values, and("_id = ?", selection),
                        concat(new String[] { uri.getLastPathSegment() }, selectionArgs))
                : mDb.update(table(uri), values, selection, selectionArgs);
        notify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file != null) {
            file.delete();
            return mDb.delete(table(uri), and("_id = ?", selection),
                    concat(new String[] { uri.getLastPathSegment() }, selectionArgs));
        }
        // Delete sends no change notification in this stub, whereas the platform's media store
        // notifies observers of removed items.
        return mDb.delete(table(uri), selection, selectionArgs);
    }
}
