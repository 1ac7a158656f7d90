package com.dormeren.smartms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import org.robolectric.Robolectric;

import stubs.provider.ContactsStandInProvider;
import stubs.provider.TelephonyStandInProvider;

/** Registers the stand-ins of the phone's providers for a test and fills them as a phone would. */
final class StandIns {

    private StandIns() {
    }

    static void register() {
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TelephonyStandInProvider.class, "sms;mms;mms-sms");
    }

    /** A phone contact with a name and mobile numbers; returns its contact id. */
    static String addContact(ContentResolver resolver, String name, String... numbers) {
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, rawId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return String.valueOf(rawId);
    }

    /** An SMS in the given box (1 inbox, 2 sent); returns its system id. */
    static String addSms(ContentResolver resolver, int box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, box);
        values.put(Telephony.Sms.READ, 1);
        Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
        return uri.getLastPathSegment();
    }
}
