package com.dormeren.smartms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.CUGDataProvider;
import com.dormeren.smartms.data.provider.CalendarDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.FailedRequestDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.cache.ThreadRecipientNameCache;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.ContactsStandInProvider;
import stubs.provider.TelephonyStandInProvider;

/** A fresh app for each test, and the phone's providers (stand-ins) filled as a phone would. */
public final class DataTestSupport {

    /** Singletons that keep the context of the test that made them. */
    private static final Class<?>[] SINGLETONS = { DatabaseOpenHelper.class, AttachmentDataProvider.class,
            CalendarDataProvider.class, ContactDataProvider.class, CUGDataProvider.class,
            FailedRequestDataProvider.class, MessageDataProvider.class, MessageDeliveryDataProvider.class,
            PhoneDataProvider.class, SystemDataProvider.class, ThreadDataProvider.class,
            ThreadRecipientNameCache.class };

    private DataTestSupport() {
    }

    /**
     * Robolectric gives each test a new Application while static singletons outlive it: they are
     * dropped, then the app's own reset empties its database, caches and preferences.
     */
    public static Context freshApp() {
        dropSingletons();
        SmartMsApplication.getInstance().resetApplicationData();
        return RuntimeEnvironment.getApplication();
    }

    /** Also run after each test, so that no later test meets this test's context. */
    static void dropSingletons() {
        drop(SINGLETONS);
    }

    /** Forgets the instance each class keeps of itself (a database helper is closed first). */
    public static void drop(Class<?>... singletons) {
        try {
            for (Class<?> type : singletons) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        Object instance = field.get(null);
                        if (instance instanceof SQLiteOpenHelper) {
                            ((SQLiteOpenHelper) instance).close();
                        }
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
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
