// Stand-in for the phone's contacts provider (authority com.android.contacts): contacts, raw
// contacts and their data rows (names, phones, e-mails, photos, IM...), kept in memory.
package stubs.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Every raw contact is its own contact unless it is given a contact_id. A contact's name is its
 * structured name, else its first phone number; any change to a raw contact or its data raises
 * the raw contact's version, as the platform does.
 */
public class ContactsStandInProvider extends SqliteStandInProvider {

    /**
     * This stub matches only these paths; lookup, phone lookup and other ContactsContract URIs
     * that the platform serves throw IllegalArgumentException here.
     */
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, RAW = 4, RAW_ID = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, EMAILS = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/#", DATA_ID);
    }

    private static String firstData(String mimetype) {
        return "(SELECT d.data1 FROM view_data d WHERE d.contact_id = r.contact_id AND d.mimetype = '"
                + mimetype + "' ORDER BY d._id LIMIT 1)";
    }

    @Override
    protected String[] schema() {
        String dataColumns = "";
        for (int i = 1; i <= 15; i++) {
            dataColumns += ", data" + i + (i == 15 ? " BLOB" : " TEXT");
        }
        // Here display_name falls back from the structured name only to the first phone number, so
        // a contact with just an e-mail gets null; the platform also takes nickname, organization
        // and e-mail as name sources.
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " account_name TEXT, account_type TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
                        + dataColumns + ")",
                "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id",
                "CREATE VIEW contacts AS SELECT _id, display_name, display_name AS sort_key, photo_id,"
                        + " has_phone_number FROM (SELECT r.contact_id AS _id, COALESCE("
                        + firstData(StructuredName.CONTENT_ITEM_TYPE) + ", "
                        + firstData(Phone.CONTENT_ITEM_TYPE) + ") AS display_name,"
                        + " (SELECT d._id FROM view_data d WHERE d.contact_id = r.contact_id"
                        + " AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
                        + " EXISTS (SELECT 1 FROM view_data d WHERE d.contact_id = r.contact_id"
                        + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                        + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.contact_id)",
                "CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN UPDATE raw_contacts"
                        + " SET version = version + 1 WHERE _id = NEW.raw_contact_id; END",
                "CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN UPDATE raw_contacts"
                        + " SET version = version + 1 WHERE _id = NEW.raw_contact_id; END",
                "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN UPDATE raw_contacts"
                        + " SET version = version + 1 WHERE _id = OLD.raw_contact_id; END",
                "CREATE TRIGGER raw_updated AFTER UPDATE ON raw_contacts WHEN NEW.version = OLD.version"
                        + " BEGIN UPDATE raw_contacts SET version = version + 1 WHERE _id = NEW._id; END",
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (match(uri)) {
        case CONTACTS:
            return select("contacts", projection, null, null, selection, selectionArgs, sortOrder);
        case CONTACT_ID:
            return select("contacts", projection, "_id = ?", id(uri, 1), selection, selectionArgs,
                    sortOrder);
        case CONTACT_PHOTO:
            return select("view_data", projection, "contact_id = ? AND mimetype = ?",
                    new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE },
                    selection, selectionArgs, sortOrder);
        case RAW:
            return select("raw_contacts", projection, "deleted = 0", null, selection,
                    selectionArgs, sortOrder);
        case RAW_ID:
            return select("raw_contacts", projection, "_id = ?", id(uri, 1), selection,
                    selectionArgs, sortOrder);
        case DATA_ID:
            return select("view_data", projection, "_id = ?", id(uri, 1), selection,
                    selectionArgs, sortOrder);
        default:
            // Phone and e-mail rows in this stub carry only the data columns and contact_id,
            // whereas the platform's data URIs also join in contact columns such as display_name.
            return select("view_data", projection, mimetypeWhere(uri), mimetypeArgs(uri),
                    selection, selectionArgs, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        values = new ContentValues(values);
        Uri inserted;
        if (match == RAW) {
            long id = insertRow("raw_contacts", values);
            // A contact_id given by the caller is kept in this stub, whereas on the platform
            // RawContacts.CONTACT_ID is read-only and set by aggregation.
            if (values.get(RawContacts.CONTACT_ID) == null) {
                mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?",
                        new Object[] { id });
            }
            inserted = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        } else if (match == DATA || match == PHONES || match == EMAILS) {
            if (match != DATA) {
                values.put(Data.MIMETYPE, mimetypeArgs(uri)[0]);
            }
            // as the platform does, a phone row also keeps its number in E.164 form
            if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))
                    && values.get(Phone.NORMALIZED_NUMBER) == null && values.get(Phone.NUMBER) != null) {
                values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(
                        values.getAsString(Phone.NUMBER), Locale.getDefault().getCountry()));
            }
            inserted = ContentUris.withAppendedId(Data.CONTENT_URI, insertRow("data", values));
        } else {
            throw new UnsupportedOperationException("insert " + uri);
        }
        notify(uri, RawContacts.CONTENT_URI);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count;
        if (match == RAW || match == RAW_ID) {
            count = mDb.update("raw_contacts", values, and(match == RAW_ID ? "_id = ?" : null,
                    selection), concat(match == RAW_ID ? id(uri, 1) : null, selectionArgs));
        } else if (match == DATA || match == DATA_ID || match == PHONES || match == EMAILS) {
            count = mDb.update("data", values, dataRows(uri, selection), dataArgs(uri, selectionArgs));
        } else {
            // Updating a contact throws in this stub, whereas the platform lets callers update
            // some contact columns such as starred.
            throw new UnsupportedOperationException("update " + uri);
        }
        notify(uri, RawContacts.CONTENT_URI);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count;
        if (match == DATA || match == DATA_ID || match == PHONES || match == EMAILS) {
            count = mDb.delete("data", dataRows(uri, selection), dataArgs(uri, selectionArgs));
        } else {
            String where;
            String[] args;
            if (match == RAW || match == RAW_ID) {
                where = and(match == RAW_ID ? "_id = ?" : null, selection);
                args = concat(match == RAW_ID ? id(uri, 1) : null, selectionArgs);
            } else if (match == CONTACT_ID) {
                where = "contact_id = ?";
                args = id(uri, 1);
            } else {
                throw new UnsupportedOperationException("delete " + uri);
            }
            // Data and raw contact rows are removed at once in this stub, whereas the platform
            // only sets a raw contact's deleted flag when the caller is not a sync adapter.
            mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")",
                    args);
            count = mDb.delete("raw_contacts", where, args);
        }
        notify(uri, RawContacts.CONTENT_URI);
        return count;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String[] id(Uri uri, int segment) {
        return new String[] { uri.getPathSegments().get(segment) };
    }

    private static String mimetypeWhere(Uri uri) {
        int match = MATCHER.match(uri);
        return match == PHONES || match == EMAILS ? "mimetype = ?" : null;
    }

    private static String[] mimetypeArgs(Uri uri) {
        int match = MATCHER.match(uri);
        return match == PHONES ? new String[] { Phone.CONTENT_ITEM_TYPE }
                : match == EMAILS ? new String[] { Email.CONTENT_ITEM_TYPE } : null;
    }

    /** Data rows picked through the view, so selections may name contact_id. */
    private static String dataRows(Uri uri, String selection) {
        String where = MATCHER.match(uri) == DATA_ID ? "_id = ?" : mimetypeWhere(uri);
        String rows = and(where, selection);
        return rows == null ? null : "_id IN (SELECT _id FROM view_data WHERE " + rows + ")";
    }

    private static String[] dataArgs(Uri uri, String[] selectionArgs) {
        return concat(MATCHER.match(uri) == DATA_ID ? id(uri, 1) : mimetypeArgs(uri),
                selectionArgs);
    }
}
