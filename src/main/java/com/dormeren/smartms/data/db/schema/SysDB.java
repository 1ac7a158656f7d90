package com.dormeren.smartms.data.db.schema;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony;

/**
 * URIs and column names of the phone's own message stores (SMS, MMS, conversations and their
 * recipients) and of its calendar, as the platform contracts name them.
 */
public class SysDB {

    public static final Uri smsUri = Telephony.Sms.CONTENT_URI;
    public static final Uri smsSentUri = Telephony.Sms.Sent.CONTENT_URI;
    public static final Uri mmsUri = Telephony.Mms.CONTENT_URI;
    public static final Uri mmsSmsUri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
    /**
     * Only the "simple" form of the conversations answers with the recipient_ids column.
     */
    public static final Uri threadsUri = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();
    public static final Uri canonicalAddressesUri = Uri.withAppendedPath(
            Telephony.MmsSms.CONTENT_URI, "canonical-addresses");
    /**
     * Insert target for a new recipient: the returned URI ends with its recipient id.
     */
    public static final Uri canonicalAddressesExtraUri = Uri.withAppendedPath(
            Telephony.MmsSms.CONTENT_URI, "canonical-address");
    /**
     * Queried with one "recipient" parameter per number, answers the (new or existing) thread id.
     */
    public static final Uri canonicalAddressesExtraUriSms = Uri.withAppendedPath(
            Telephony.MmsSms.CONTENT_URI, "threadID");

    public static final class Sms {
        public static final String column_sysId = BaseColumns._ID;
        public static final String column_address = Telephony.Sms.ADDRESS;
        public static final String column_body = Telephony.Sms.BODY;
        /** in milliseconds */
        public static final String column_date = Telephony.Sms.DATE;
        public static final String column_read = Telephony.Sms.READ;
        public static final String column_boxType = Telephony.Sms.TYPE;
        public static final String column_threadId = Telephony.Sms.THREAD_ID;
        /** -1 none, 0 complete, 32 pending, 64 failed */
        public static final String column_delivery = Telephony.Sms.STATUS;
        /** Not a platform column: read only where a store has it */
        public static final String column_hidden = "hidden";

        public static final int read_type_unread = 0;
        public static final int read_type_read = 1;

        public static final int BOX_TYPE_SENT = Telephony.Sms.MESSAGE_TYPE_SENT;
        public static final int BOX_TYPE_DRAFT = Telephony.Sms.MESSAGE_TYPE_DRAFT;
        public static final int BOX_TYPE_OUTBOX = Telephony.Sms.MESSAGE_TYPE_OUTBOX;
        public static final int BOX_TYPE_FAILED = Telephony.Sms.MESSAGE_TYPE_FAILED;
    }

    public static final class Mms {
        public static final String column_sysId = BaseColumns._ID;
        public static final String column_threadId = Telephony.Mms.THREAD_ID;
        public static final String column_box_type = Telephony.Mms.MESSAGE_BOX;
        /** in seconds */
        public static final String column_date = Telephony.Mms.DATE;
        public static final String column_sub = Telephony.Mms.SUBJECT;
        public static final String column_read = Telephony.Mms.READ;

        public static final int READ_TYPE_READ = 1;
    }

    public static final class Threads {
        public static final String column_id = BaseColumns._ID;
        public static final String column_recipient_ids = Telephony.Threads.RECIPIENT_IDS;
        public static final String column_date = Telephony.Threads.DATE;
        /** 0 one-to-one, 1 broadcast */
        public static final String column_recipient_type = Telephony.Threads.TYPE;
    }

    public static final class CanonicalAddresses {
        public static final String column_id = BaseColumns._ID;
        public static final String column_address = Telephony.CanonicalAddressesColumns.ADDRESS;
    }

    public static final class CalendarContract {

        public static final class Events {
            public static final Uri CONTENT_URI = android.provider.CalendarContract.Events.CONTENT_URI;
        }

        public static final class Instances {
            public static Cursor query(ContentResolver cr, String[] projection, long begin,
                    long end) {
                return android.provider.CalendarContract.Instances.query(cr, projection, begin, end);
            }
        }
    }
}
