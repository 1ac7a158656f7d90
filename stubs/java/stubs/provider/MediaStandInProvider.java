// Stand-in for the phone's media store (authority media), its external images only: rows kept in
// memory, each image's bytes in a file under the app's cache folder named by the row's _data.
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStandInProvider extends SqliteStandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT,"
                        + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " is_pending INTEGER NOT NULL DEFAULT 0, _size INTEGER NOT NULL DEFAULT 0,"
                        + " orientation INTEGER NOT NULL DEFAULT 0)",
        };
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return isItem(uri)
                ? select("images", projection, "_id = ?", new String[] { uri.getLastPathSegment() },
                        selection, selectionArgs, sortOrder)
                : select("images", projection, null, null, selection, selectionArgs, sortOrder);
    }

    /** A row for a new image gets its file here; one for an image file already stored keeps its _data. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = insertRow("images", values);
        if (values.get("_data") == null) {
            File file = new File(new File(getContext().getCacheDir(), "media"), id + ".jpg");
            file.getParentFile().mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", file.getAbsolutePath());
            mDb.update("images", data, "_id = ?", new String[] { String.valueOf(id) });
        }
        Uri inserted = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        notify(inserted);
        return inserted;
    }

    /** The image's file, or null for a row that does not exist. */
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
                ? mDb.update("images", values, and("_id = ?", selection),
                        concat(new String[] { uri.getLastPathSegment() }, selectionArgs))
                : mDb.update("images", values, selection, selectionArgs);
        notify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file != null) {
            file.delete();
            return mDb.delete("images", and("_id = ?", selection),
                    concat(new String[] { uri.getLastPathSegment() }, selectionArgs));
        }
        return mDb.delete("images", selection, selectionArgs);
    }
}
