/*
 * Defines the app's SQLite schema as SQL strings assembled from nested constant interfaces, and
 * applies it in two ways. create runs eleven CREATE TABLE statements on an empty database. upgrade
 * runs, on an AsyncTask worker thread, every cumulative migration block whose threshold is at or
 * above the stored oldVersion: ALTER TABLE column additions, UPDATE back-fills built from
 * correlated subqueries, helper calls and data-provider cache resets. The nested interfaces hold
 * the table names, column names and integer codes that both the DDL and the back-fill SQL are
 * built from. Around the migration, the did_upgrade_finish preference and the app's receivers are
 * switched off first and back on when the task finishes.
 */
package com.dormeren.smartms.data.db.schema;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.service.receiver.ReceiverManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * Holds only static members and nested interfaces. create and upgrade keep no state of their own
 * and act only on the SQLiteDatabase and Context passed to them.
 */
public class LocalDB {
    /**
     * Database file name. Nothing in this class reads it, so it matters only to the code that
     * opens the database by name.
     */
    public static final String NAME = "smartms.db";
    /**
     * Current schema version. The highest block in upgrade is guarded by oldVersion <= 10, so a
     * database already stored at 11 runs no migration step. A new version number has no migration
     * work unless a block with a matching guard exists.
     */
    public static final int VERSION = 11;
    /**
     * Log tag used by create for the debug line it writes before each CREATE TABLE.
     */
    private static final String TAG = Logger.getTagForClass(LocalDB.class);
    /**
     * Reads the CREATE TABLE text that SQLite stored for the attachments table in sqlite_master.
     * The version-4 step scans this text for a unique server_id column, and the query yields no
     * row when the table does not exist.
     */
    private static final String CHECK_SERVER_ID_CONSTRAINT = "select sql from sqlite_master where  name ='"
            + TableAttachment.TABLE_NAME + "'";
    /**
     * DDL for contacts. system_contact_id is unique, but SQLite lets several rows hold NULL in a
     * unique column, so only contacts that carry a system id are kept distinct. display_name,
     * normalized_name and version are NOT NULL with no default, so an insert that omits any of
     * them fails. Every integer flag defaults to its 0-valued constant, and picture_timestamp
     * defaults to -1.
     */
    private static final String create_table_contacts = "create table "
            + TableContacts.TABLE_NAME + "("
            + (TableContacts.COLUMN_ID + " integer primary key autoincrement,")
            + (TableContacts.COLUMN_SYSTEM_CONTACT_ID + " integer unique,") + (TableContacts.COLUMN_DISPLAY_NAME + " text not null,")
            + (TableContacts.COLUMN_NORMALIZED_NAME + " text not null,") + (TableContacts.COLUMN_PHOTO_URI + " text,")
            + (TableContacts.COLUMN_SORT_KEY + " text,") + (TableContacts.COLUMN_VERSION + " text not null,")
            + (TableContacts.COLUMN_MGM_TYPE + " integer not null default " + TableContacts.MGM_TYPE_NORMAL + ",")
            + (TableContacts.COLUMN_ADMIN + " integer not null default " + TableContacts.TYPE_NORMAL + ",")
            + (TableContacts.COLUMN_HIDDEN + " integer not null default " + TableContacts.NOT_HIDDEN + ",")
            + (TableContacts.COLUMN_EMAIL + " text ,") + (TableContacts.COLUMN_POSITION + " text ,")
            + (TableContacts.COLUMN_FIRST_NAME + " text ,") + (TableContacts.COLUMN_LAST_NAME + " text,")
            + (TableContacts.COLUMN_PICTURE_TIMESTAMP + " text  default -1 ,")
            + (TableContacts.COLUMN_GROUP_NAME + " text,")
            + (TableContacts.COLUMN_GROUP_PHONE_NUMBERS + " text default null,") + (TableContacts.COLUMN_GROUP_ID + " integer  ,")
            + (TableContacts.COLUMN_CONTACT_IDS + " text  default null ,")
            + (TableContacts.COLUMN_IS_TOTR_INSTALLED + " integer not null default " + TableContacts.TOTR_NOT_INSTALLED + ",")
            + (TableContacts.COLUMN_IS_GROUP + " integer not null default " + TableContacts.NOT_GROUP + ",")
            + (TableContacts.COLUMN_IS_PUSHED_FROM_SERVER + " integer not null default " + TableContacts.NOT_PUSHED_FROM_SERVER + ",")
            + (TableContacts.COLUMN_ALLOW_VOIP + " integer not null default " + TableContacts.VOIP_NOT_ALLOWED + ",")
            + (TableContacts.COLUMN_ALLOW_WALKIE_TALKIE + " integer not null default " + TableContacts.POC_NOT_ALLOWED + ",")
            + (TableContacts.COLUMN_ALLOW_CALL_OUT + " integer not null default " + TableContacts.CALL_OUT_NOT_ALLOWED + ");");

    /**
     * DDL for phones. international_number is both NOT NULL and UNIQUE, so a second row with the
     * same number is rejected; system_recipient_id is unique wherever it is set. is_valid has no
     * default and must be supplied on insert. phone_type defaults to PHONE_TYPE_MOBILE (2), sync
     * starts at SYNC_REQUIRED (0), and the remaining flags start at their 0-valued constants.
     */
    private static final String create_table_phones = "create table " + TablePhones.TABLE_NAME + "("
            + (TablePhones.COLUMN_ID + " integer primary key autoincrement,")
            + (TablePhones.COLUMN_SYSTEM_CONTACT_ID + " integer,") + (TablePhones.COLUMN_SYSTEM_RECIPIENT_ID + " integer unique,")
            + (TablePhones.COLUMN_PHONE_TYPE + " integer not null default " + TablePhones.PHONE_TYPE_MOBILE + ",")
            + (TablePhones.COLUMN_PHONE_TYPE_CUSTOM_VALUE + " text,")
            + (TablePhones.COLUMN_MGM_TYPE + " integer not null default " + TablePhones.MGM_TYPE_NORMAL + ",")
            + (TablePhones.COLUMN_DEVICE_TYPE + " integer not null default " + TablePhones.DEVICE_TYPE_UNKOWN + ",")
            + (TablePhones.COLUMN_INTERNATIONAL_NUMBER + " text unique not null,")
            + (TablePhones.COLUMN_IS_VALID + " integer not null,") + (TablePhones.COLUMN_FQDN + " text,")
            + (TablePhones.COLUMN_SYNC + " integer not null default " + TablePhones.SYNC_REQUIRED + ",")
            + (TablePhones.COLUMN_ADMIN + " integer not null default " + TablePhones.TYPE_NORMAL + ",")
            + (TablePhones.COLUMN_HIDDEN + " integer not null default " + TablePhones.NOT_HIDDEN + ",")
            + (TablePhones.COLUMN_IS_TOTR_INSTALLED + " integer not null default " + TablePhones.TOTR_NOT_INSTALLED + ",")
            + (TablePhones.COLUMN_IS_PUSHED_FROM_SERVER + " integer not null default " + TablePhones.NOT_PUSHED_FROM_SERVER + ",")
            + (TablePhones.COLUMN_ALLOW_VOIP + " integer not null default " + TablePhones.VOIP_NOT_ALLOWED + ",")
            + (TablePhones.COLUMN_ALLOW_WALKIE_TALKIE + " integer not null default " + TablePhones.POC_NOT_ALLOWED + ",")
            + (TablePhones.COLUMN_ALLOW_CALL_OUT + " integer not null default " + TablePhones.CALL_OUT_NOT_ALLOWED)
            + ");";

    /**
     * DDL for messages. system_message_id and ref_attachment_id are each unique, so one attachment
     * row can back at most one message, while any number of messages may leave either column NULL.
     * local_date is the only required date; server_date is nullable. box_type defaults to
     * BOX_TYPE_ALL (0), message_type to SMS (0), read and hidden to 0, and call_count to 0.
     */
    private static final String create_table_messages = "create table " + TableMessages.TABLE_NAME + "("
            + (TableMessages.COLUMN_ID + " integer primary key autoincrement,")
            + (TableMessages.COLUMN_SYSTEM_MESSAGE_ID + " integer unique,") + (TableMessages.COLUMN_THREAD_ID + " integer ,")
            + (TableMessages.COLUMN_ATTACHMENT_ID + " integer unique,") + (TableMessages.COLUMN_SUB + " text,")
            + (TableMessages.COLUMN_BODY + " text,") + (TableMessages.COLUMN_BOX_TYPE + " integer not null default "
                    + TableMessages.BOX_TYPE_ALL + ",") + (TableMessages.COLUMN_LOCAL_DATE + " text not null,")
            + (TableMessages.COLUMN_SERVER_DATE + " text ,") + (TableMessages.COLUMN_FALLBACK_UUID + " text ,")
            + (TableMessages.COLUMN_MESSAGE_TYPE + " integer not null default " + TableMessages.MESSAGE_TYPE_SMS + ",")
            + (TableMessages.COLUMN_READ + " integer not null default " + TableMessages.READ_FALSE + ",")
            + (TableMessages.COLUMN_UUID + " text,")
            + (TableMessages.COLUMN_HIDDEN + " integer not null default " + TableMessages.HIDDEN_FALSE + ",")
            + (TableMessages.COLUMN_VOIP_BOX_TYPE + " integer,") + (TableMessages.COLUMN_GROUP_ADDED_USERS + " text default null , ")
            + (TableMessages.COLUMN_CALL_COUNT + " integer default 0);");

    /**
     * DDL for delivery. ref_message_id points at messages._id by value only, with no REFERENCES
     * clause, so the database does not remove delivery rows when their message is deleted. The
     * address and both dates are required, while the delivery code itself is nullable and has no
     * default.
     */
    private static final String create_table_delivery = "create table " + TableDelivery.TABLE_NAME + "("
            + (TableDelivery.COLUMN_ID + " integer primary key autoincrement,")
            + (TableDelivery.COLUMN_MESSAGE_ID + " integer not null,") + (TableDelivery.COLUMN_ADDRESS + " text not null,")
            + (TableDelivery.COLUMN_SERVER_DATE + " text not null,") + (TableDelivery.COLUMN_LOCAL_DATE + " text not null,")
            + (TableDelivery.COLUMN_DELIVERY + " integer,") + (TableDelivery.COLUMN_FALLBACK_UUID + " text,")
            + (TableDelivery.COLUMN_FAIL_REASON + " text default null )") + ";";

    /**
     * DDL for threads. thread_uuid and group_id are unique text columns, so no two threads share
     * either value, though any number of threads may leave them NULL. last_message_id and date are
     * NOT NULL with no default. mgm_date defaults to -1 and unread_mgm_count to 0, the same values
     * the version-9 ALTER statements give existing rows.
     */
    private static final String create_table_threads = "create table " + TableThreads.TABLE_NAME + "("
            + (TableThreads.COLUMN_ID + " integer primary key autoincrement,")
            + (TableThreads.COLUMN_SYSTEM_THREAD_ID + " integer,") + (TableThreads.COLUMN_UUID + " text unique,")
            + (TableThreads.COLUMN_LAST_MESSAGE_ID + " integer not null,") + (TableThreads.COLUMN_LAST_MGM_MESSAGE_ID + " integer,")
            + (TableThreads.COLUMN_RECIPIENT_IDS + " text default null,")
            + (TableThreads.COLUMN_GROUP_CONTACT_IDS + " text default null,") + (TableThreads.COLUMN_DATE + " text not null,")
            + (TableThreads.COLUMN_MGM_DATE + " text default -1,")
            + (TableThreads.COLUMN_FAILED_TYPE + " integer not null default " + TableThreads.FAILED_TYPE_NONE + ",")
            + (TableThreads.COLUMN_HAS_DRAFT + " integer not null default " + TableThreads.HAS_DRAFT_FALSE + ",")
            + (TableThreads.COLUMN_UNREAD_COUNT + " integer not null default 0,")
            + (TableThreads.COLUMN_UNREAD_MGM_COUNT + " integer not null default 0,") + (TableThreads.COLUMN_GROUP_ID + " text unique,")
            + (TableThreads.COLUMN_GROUP_NAME + " text,")
            + (TableThreads.COLUMN_THREAD_TYPE + " integer not null default " + TableThreads.THREAD_TYPE_ONE_TO_ONE + ",")
            + (TableThreads.COLUMN_ACTIVE_GROUP + " integer,") + (TableThreads.COLUMN_IS_BUSINESS + " integer not null default "
                    + TableThreads.NOT_BUSINESS + ",") + (TableThreads.COLUMN_OWNER + " integer not null default " + TableThreads.NOT_OWNER
                            + ",")
            + (TableThreads.COLUMN_COMPOSED_AVATAR + " text);");

    /**
     * DDL for attachments. server_id is plain nullable text here. The version-4 step looks for the
     * older form "server_id text unique" in sqlite_master, and a table created from this string
     * never matches it. type, transfer_type and attachment_size must be given on insert;
     * bytes_transfered starts at 0 and attachment_status at STATUS_INITIAL (0).
     */
    private static final String create_table_attachment = "create table " + TableAttachment.TABLE_NAME + "("
            + (TableAttachment.COLUMN_ID + " integer primary key autoincrement,")
            + (TableAttachment.COLUMN_SERVER_ID + " text ,") + (TableAttachment.COLUMN_TYPE + " integer not null,")
            + (TableAttachment.COLUMN_TRANSFER_TYPE + " integer not null,") + (TableAttachment.COLUMN_MIME_TYPE + " text,")
            + (TableAttachment.COLUMN_ORIGINAL_PATH + " text,") + (TableAttachment.COLUMN_THUMBNAIL_PATH + " text,")
            + (TableAttachment.COLUMN_ATTACHMENT_SIZE + " integer not null,")
            + (TableAttachment.COLUMN_BYTES_TRANSFERED + " integer not null default 0,")
            + (TableAttachment.COLUMN_ATTACHMENT_STATUS + " integer not null default " + TableAttachment.STATUS_INITIAL + ",")
            + (TableAttachment.COLUMN_ATTACHMENT_EXTRA + " text);");

    /**
     * DDL for failed_requests. token is unique, so storing a second request with the same token
     * fails. start_date is declared as long; SQLite has no such type and, by its affinity rules,
     * gives the column NUMERIC affinity.
     */
    private static final String create_table_failed_request = "create table " + TableFailedRequests.TABLE_NAME + "("
            + (TableFailedRequests.COLUMN_ID + " integer primary key autoincrement,")
            + (TableFailedRequests.COLUMN_TOKEN + " text unique,") + (TableFailedRequests.COLUMN_STATUS + " integer,")
            + (TableFailedRequests.COLUMN_REQUEST_TYPE + " integer not null,") + (TableFailedRequests.COLUMN_MESSAGE_ID + " text,")
            + (TableFailedRequests.COLUMN_REQUEST_EXTRA + " text,") + (TableFailedRequests.COLUMN_RECIPIENTS + " text,")
            + (TableFailedRequests.COLUMN_GROUP_RECIPIENTS + " text,") + (TableFailedRequests.COLUMN_ATTACHMENT_IDS + " text,")
            + (TableFailedRequests.COLUMN_START_DATE + " long not null);");

    /**
     * DDL for cug: an id plus one JSON text column. The version-1 step creates the same table from
     * a literal string that uses identical names.
     */
    private static final String create_table_cug = "create table " + TableCUG.TABLE_NAME + "("
            + (TableCUG.COLUMN_ID + " integer primary key autoincrement,") + (TableCUG.COLUMN_JSON_CONTENT + " text);");

    /**
     * DDL for external_attachments, with three nullable text columns besides the id. The version-5
     * step also executes this string, which is how databases at version 5 or lower gain the table.
     */
    private static final String create_table_external_attachment = "create table " + TableExternalAttachment.TABLE_NAME + "("
            + (TableExternalAttachment.COLUMN_ID + " integer primary key autoincrement,")
            + (TableExternalAttachment.COLUMN_EXTRA + " text ,") + (TableExternalAttachment.COLUMN_IDENTIFIER + " text ,")
            + (TableExternalAttachment.COLUMN_PROVIDER + " text);");

    /**
     * DDL for voip_session. creation_call_time is required. start_call_time and end_call_time are
     * NOT NULL but default to the text '0', so a session row always has both set. end_call_status
     * defaults to DEFAULT_END_CALL_STATUS (-1), outside the 1 to 9 range of the status codes, and
     * read defaults to READ_TRUE (1). The version-8 step also executes this string.
     */
    private static final String create_table_voip_session = "create table " + TableVoipSession.TABLE_NAME + "("
            + (TableVoipSession.COLUMN_ID + " integer primary key autoincrement,")
            + (TableVoipSession.COLUMN_SESSION_ID + " text ,") + (TableVoipSession.COLUMN_SESSION_TYPE + " integer ,")
            + (TableVoipSession.COLUMN_SESSION_MEDIA_TYPE + " integer ,") + (TableVoipSession.COLUMN_LOCAL_IP + " text,")
            + (TableVoipSession.COLUMN_LOCAL_PORT + " text,") + (TableVoipSession.COLUMN_REMOTE_IP + " text,")
            + (TableVoipSession.COLUMN_REMOTE_PORT + " text,") + (TableVoipSession.COLUMN_SW_TO + " text,")
            + (TableVoipSession.COLUMN_SW_OUT + " text,") + (TableVoipSession.COLUMN_MESSAGE_ID + "  integer ,")
            + (TableVoipSession.COLUMN_THREAD_ID + "  integer ,")
            + (TableVoipSession.COLUMN_READ + "  integer  not null default " + TableVoipSession.READ_TRUE + ",")
            + (TableVoipSession.COLUMN_CREATION_CALL_TIME + "  text not null,") + (TableVoipSession.COLUMN_RECEIVE_CALL_TIME + "  text ,")
            + (TableVoipSession.COLUMN_START_CALL_TIME + "  text not null default '0',")
            + (TableVoipSession.COLUMN_END_CALL_TIME + "  text  not null default '0',")
            + (TableVoipSession.COLUMN_END_CALL_STATUS + "  integer default " + TableVoipSession.DEFAULT_END_CALL_STATUS + ",")
            + (TableVoipSession.COLUMN_SESSION_GROUP_ID + " text default null)" + ";");

    /**
     * DDL for voip_channel. channel_session_id is NOT NULL and unique, so each session id can own
     * only one channel row. active_channel starts at CHANNEL_INACTIVE (0). The version-10 step
     * also executes this string.
     */
    private static final String create_table_voip_channel = "create table " + TableVoipChannel.TABLE_NAME + "("
            + (TableVoipChannel.COLUMN_ID + " integer primary key autoincrement,")
            + (TableVoipChannel.COLUMN_CHANNEL_SESSION_ID + " integer not null unique,")
            + (TableVoipChannel.COLUMN_LAST_ACTIVATION_START_DATE + " text,")
            + (TableVoipChannel.COLUMN_LAST_ACTIVATION_END_DATE + " text,")
            + (TableVoipChannel.COLUMN_ACTIVE_CHANNEL + " integer not null default " + TableVoipChannel.CHANNEL_INACTIVE) + ");";

    /**
     * The ALTER statements are only for older databases: each adds a column that a create string
     * above already declares, so running one against a freshly created table fails with a
     * duplicate column error. This one is run by the version-2 step.
     */
    private static final String ALTER_MIME_TYPE_COLUMN = "ALTER TABLE " + TableAttachment.TABLE_NAME + " ADD COLUMN "
            + TableAttachment.COLUMN_MIME_TYPE + " text;";

    /**
     * Run inside the version-8 try block; existing message rows read NULL in the new column.
     */
    private static final String ALTER_GROUP_ADDED_USERS_COLUMN = "ALTER TABLE " + TableMessages.TABLE_NAME + " ADD COLUMN "
            + TableMessages.COLUMN_GROUP_ADDED_USERS + " text default null;";

    /**
     * Run first in the version-6 step. No default is given, so every existing message has a NULL
     * server_date until the two back-fill UPDATEs that follow it.
     */
    private static final String ALTER_SERVER_DATE_COLUMN = "ALTER TABLE " + TableMessages.TABLE_NAME + " ADD COLUMN "
            + TableMessages.COLUMN_SERVER_DATE + " text;";

    /**
     * Run by the version-5 step; existing failed requests read NULL in the new column.
     */
    private static final String ALTER_REQUEST_EXTRA_COLUMN = "ALTER TABLE " + TableFailedRequests.TABLE_NAME + " ADD COLUMN "
            + TableFailedRequests.COLUMN_REQUEST_EXTRA + " text;";

    /**
     * Run by the version-5 step. SQLite's ADD COLUMN cannot carry a UNIQUE constraint and this one
     * declares none, so on an upgraded database thread_uuid lacks the uniqueness that create
     * declares. Existing threads read NULL here; the same step then calls
     * UpgradeHelper.handleUpgradeFillThreadUuidColumn.
     */
    private static final String ALTER_THREAD_UUID_COLUMN = "ALTER TABLE " + TableThreads.TABLE_NAME + " ADD COLUMN "
            + TableThreads.COLUMN_UUID + " text;";

    /**
     * Run in the version-9 step. Threads read NULL here until UPGRADE__LAST_MGM_MESSAGE_ID writes
     * the column two statements later.
     */
    private static final String ALTER_LAST_MGM_MESSAGE_ID_COLUMN = "ALTER TABLE " + TableThreads.TABLE_NAME + " ADD COLUMN "
            + TableThreads.COLUMN_LAST_MGM_MESSAGE_ID + " integer;";

    /**
     * SQLite accepts NOT NULL on an added column only when a non-NULL default is given, as here.
     * Existing threads start at 0 and are then recounted by UPGRADE__UNREAD_MGM_COUNT.
     */
    private static final String ALTER_UNREAD_MGM_COUNT_COLUMN = "ALTER TABLE " + TableThreads.TABLE_NAME + " ADD COLUMN "
            + TableThreads.COLUMN_UNREAD_MGM_COUNT + " integer not null default 0;";

    /**
     * Run in the version-9 step immediately before UPGRADE__THREAD_MGM_DATE, which writes this
     * column.
     */
    private static final String ALTER_MGM_DATE_COLUMN = "ALTER TABLE " + TableThreads.TABLE_NAME + " ADD COLUMN "
            + TableThreads.COLUMN_MGM_DATE + " text default -1;";

    /**
     * The six allow_* ALTERs run in the version-8 try block. Unlike the create strings they omit
     * NOT NULL, but existing rows still read the default, here VOIP_NOT_ALLOWED (0).
     */
    private static final String ALTER_PHONE_ALLOW_VOIP_COLUMN = "ALTER TABLE " + TablePhones.TABLE_NAME + " ADD COLUMN "
            + TablePhones.COLUMN_ALLOW_VOIP + " integer default " + TablePhones.VOIP_NOT_ALLOWED + ";";

    /**
     * Existing phones read POC_NOT_ALLOWED (0) in the added column.
     */
    private static final String ALTER_PHONE_ALLOW_WALKIE_TALKIE_COLUMN = "ALTER TABLE " + TablePhones.TABLE_NAME + " ADD COLUMN "
            + TablePhones.COLUMN_ALLOW_WALKIE_TALKIE + " integer default " + TablePhones.POC_NOT_ALLOWED + ";";

    /**
     * Existing phones read CALL_OUT_NOT_ALLOWED (0) in the added column.
     */
    private static final String ALTER_PHONE_ALLOW_CALL_OUT_COLUMN = "ALTER TABLE " + TablePhones.TABLE_NAME + " ADD COLUMN "
            + TablePhones.COLUMN_ALLOW_CALL_OUT + " integer default " + TablePhones.CALL_OUT_NOT_ALLOWED + ";";

    /**
     * Same pattern for contacts: once these three run, existing rows read 0 for allow_voip,
     * allow_walkie_talkie and allow_call_out.
     */
    private static final String ALTER_CONTACT_ALLOW_VOIP_COLUMN = "ALTER TABLE " + TableContacts.TABLE_NAME + " ADD COLUMN "
            + TableContacts.COLUMN_ALLOW_VOIP + " integer default " + TableContacts.VOIP_NOT_ALLOWED + ";";

    private static final String ALTER_CONTACT_ALLOW_WALKIE_TALKIE_COLUMN = "ALTER TABLE " + TableContacts.TABLE_NAME + " ADD COLUMN "
            + TableContacts.COLUMN_ALLOW_WALKIE_TALKIE + " integer default " + TableContacts.POC_NOT_ALLOWED + ";";

    private static final String ALTER_CONTACT_ALLOW_CALL_OUT_COLUMN = "ALTER TABLE " + TableContacts.TABLE_NAME + " ADD COLUMN "
            + TableContacts.COLUMN_ALLOW_CALL_OUT + " integer default " + TableContacts.CALL_OUT_NOT_ALLOWED + ";";

    /**
     * No default, so voip_box_type stays NULL on every message that existed before the version-8
     * step.
     */
    private static final String ALTER_MESSAGE_COLUMN_VOIP_BOX_TYPE = "ALTER TABLE " + TableMessages.TABLE_NAME + " ADD COLUMN "
            + TableMessages.COLUMN_VOIP_BOX_TYPE + " integer;";

    /**
     * Added with default 0, as in create, so existing rows get 0.
     */
    private static final String ALTER_MESSAGE_COLUMN_CALL_COUNT = "ALTER TABLE " + TableMessages.TABLE_NAME + " ADD COLUMN "
            + TableMessages.COLUMN_CALL_COUNT + " integer default 0;";

    /**
     * Back-fills server_date for received messages (box_type 1) from their delivery row. The
     * column names are unqualified; delivery has no _id column, so _id binds to the outer messages
     * row and makes the subquery correlated. When several delivery rows match, SQLite uses the
     * first row the subquery returns; when none matches, server_date is set to NULL. Example:
     * inbox message 7 with a delivery row whose delivery_server_date is '1500' gets server_date
     * '1500'.
     */
    private static final String UPGRADE__INCOMING_MESSAGE_SERVER_DATE = "UPDATE "

            + " " + TableMessages.TABLE_NAME + " SET " + TableMessages.COLUMN_SERVER_DATE + " = ( SELECT "
            + TableDelivery.COLUMN_SERVER_DATE + " FROM " + TableDelivery.TABLE_NAME + " WHERE " + TableDelivery.COLUMN_MESSAGE_ID
            + " = " + TableMessages.COLUMN_ID + " ) WHERE " + TableMessages.COLUMN_BOX_TYPE + " = " + TableMessages.BOX_TYPE_INBOX;

    /**
     * Every message whose box type is not inbox, including drafts and BOX_TYPE_ALL (0), copies its
     * local_date into server_date. box_type is NOT NULL, so together with the incoming statement
     * each message is covered exactly once: one filters box_type = 1, the other box_type <> 1.
     */
    private static final String UPGRADE__OUTGOING_MESSAGE_SERVER_DATE = "UPDATE " + " " + TableMessages.TABLE_NAME + " SET "
            + TableMessages.COLUMN_SERVER_DATE + " = " + TableMessages.COLUMN_LOCAL_DATE + " where " + TableMessages.COLUMN_BOX_TYPE
            + " <> " + TableMessages.BOX_TYPE_INBOX;

    /**
     * Sets each thread's date to the largest server_date among its messages. thread_id is
     * unqualified, but messages has only ref_thread_id, so it binds to the outer threads row. The
     * WHERE repeats the subquery so that threads with no messages, or whose messages all lack a
     * server_date, keep their old date instead of being set to NULL, which the NOT NULL date
     * column would reject. Example: server dates '100', '300' and NULL give '300'.
     */
    private static final String UPGRADE__THREAD_DATE = "UPDATE " + " " + TableThreads.TABLE_NAME + " SET "

            + TableThreads.COLUMN_DATE + " = " + " ( SELECT " + " max (" + TableMessages.COLUMN_SERVER_DATE + " ) " + "FROM "
            + TableMessages.TABLE_NAME + " " + "WHERE " + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " ) WHERE "
            + " ( SELECT " + " max (" + TableMessages.COLUMN_SERVER_DATE + " ) " + "FROM " + TableMessages.TABLE_NAME + " "
            + "WHERE " + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " ) not NULL";

    /**
     * Recounts unread_count for every thread, since the UPDATE has no WHERE: the number of its
     * messages whose type is SMS, MMS or MGM (0, 1, 2) and that are neither hidden nor read. count
     * returns 0 when nothing matches, so such threads get 0 rather than NULL. Example: a thread
     * holding two unread SMS, one unread VoIP message (type 15) and one hidden unread MGM gets 2.
     */
    private static final String UPGRADE__UNREAD_COUNT = "UPDATE " + " " + TableThreads.TABLE_NAME + " SET "

            + TableThreads.COLUMN_UNREAD_COUNT + " = " + " ( "

            + " SELECT " + " count ( " + TableMessages.COLUMN_ID + " ) " + "FROM " + TableMessages.TABLE_NAME + " " + "WHERE "
            + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " AND "

            + " ( " + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_MGM + " OR "
            + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_MMS + " OR "
            + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_SMS + " " + ") " + " AND "

            + TableMessages.COLUMN_HIDDEN + " = " + TableMessages.HIDDEN_FALSE + " AND " + TableMessages.COLUMN_READ + " = "
            + TableMessages.READ_FALSE + " " + ")";

    /**
     * Marks as read every message whose type is not SMS, MGM or MMS, which covers VoIP (15) and
     * all the service types. Types 0 to 2 keep their read flag unchanged.
     */
    private static final String UPGRADE__READ_MESSAGE = "UPDATE " + " " + TableMessages.TABLE_NAME + " SET "

            + TableMessages.COLUMN_READ + " = 1" + " WHERE "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_MGM + " AND "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_SMS + " AND "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_MMS;

    /**
     * Sets mgm_date to the newest server_date among the thread's messages whose type is neither
     * MMS nor SMS. The update applies
     * only to threads that have at least one message with a non-NULL server_date whose type is
     * neither MMS nor SMS. Every other thread keeps its current mgm_date, which is -1 right after
     * ALTER_MGM_DATE_COLUMN.
     */
    private static final String UPGRADE__THREAD_MGM_DATE = "UPDATE " + " " + TableThreads.TABLE_NAME + " SET "

            + TableThreads.COLUMN_MGM_DATE + " = " + " ( SELECT " + " max (" + TableMessages.COLUMN_SERVER_DATE + " ) "

            + "FROM " + TableMessages.TABLE_NAME + " WHERE "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_MMS + " AND "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_SMS + " AND "

            + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " ) WHERE "

            + " ( SELECT " + " max (" + TableMessages.COLUMN_SERVER_DATE + " ) " + "FROM "
            + TableMessages.TABLE_NAME + " "

            + "WHERE "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_MMS + " AND "

            + TableMessages.COLUMN_MESSAGE_TYPE + " <> " + TableMessages.MESSAGE_TYPE_SMS + " AND "

            + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " ) not NULL";

    /**
     * Deletes threads that no message references through ref_thread_id. Because the test is NOT
     * IN, a single message with a NULL ref_thread_id makes the condition NULL for every thread,
     * and then no thread is deleted. Example: threads 1, 2 and 3 with messages only in 1 and 3
     * deletes thread 2.
     */
    private static final String UPGRADE__DELETE_EMPTY_THREAD = "DELETE " + " FROM " + TableThreads.TABLE_NAME + " WHERE "

            + TableThreads.COLUMN_ID + " NOT IN " + " ( " + " SELECT " + " DISTINCT" + "( " + TableMessages.COLUMN_THREAD_ID + " )" + " "
            + " FROM " + TableMessages.TABLE_NAME + " " + ") ";

    /**
     * Recounts unread_mgm_count for every thread, counting only messages of type MGM (2) that are
     * neither hidden nor read. It must follow ALTER_UNREAD_MGM_COUNT_COLUMN, since the column does
     * not exist before it. Threads without such messages get 0.
     */
    private static final String UPGRADE__UNREAD_MGM_COUNT = "UPDATE " + " " + TableThreads.TABLE_NAME + " SET "

            + TableThreads.COLUMN_UNREAD_MGM_COUNT + " = " + " ( "

            + " SELECT " + " count ( " + TableMessages.COLUMN_ID + " ) " + "FROM " + TableMessages.TABLE_NAME + " " + "WHERE "
            + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " AND "

            + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_MGM + " AND "

            + TableMessages.COLUMN_HIDDEN + " = " + TableMessages.HIDDEN_FALSE + " AND " + TableMessages.COLUMN_READ + " = "
            + TableMessages.READ_FALSE + " " + ")";

    /**
     * Sets last_mgm_message_id to the highest _id among the thread's visible messages of type MGM
     * (2) or VoIP (15), so it picks by id, not by date. With no WHERE clause every thread is
     * written, and a thread without such a message gets NULL, which the nullable column accepts.
     * Example: visible MGM ids 4 and 9 plus a hidden VoIP id 12 give 9.
     */
    private static final String UPGRADE__LAST_MGM_MESSAGE_ID = "UPDATE " + " " + TableThreads.TABLE_NAME + " SET "

            + TableThreads.COLUMN_LAST_MGM_MESSAGE_ID + " = " + " ( "

            + " SELECT " + " max ( " + TableMessages.COLUMN_ID + " ) " + "FROM " + TableMessages.TABLE_NAME + " " + "WHERE "
            + TableMessages.COLUMN_THREAD_ID + " = " + TableThreads.COLUMN_ID + " AND "

            + " ( " + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_MGM + " OR "
            + TableMessages.COLUMN_MESSAGE_TYPE + " = " + TableMessages.MESSAGE_TYPE_VOIP + " " + ") " + " AND "

            + TableMessages.COLUMN_HIDDEN + " = " + TableMessages.HIDDEN_FALSE + " " + ")";

    /**
     * Runs the eleven CREATE TABLE statements in a fixed order and logs each SQL text first, so
     * when execSQL throws, the last logged statement is the one that failed. No table declares a
     * REFERENCES clause, so constraints do not require this order. Only tables are created and no
     * rows are inserted; on a database that already holds one of these tables, the call fails at
     * that table and the tables after it are not created.
     */
    public static void create(SQLiteDatabase db) {
        Logger.d(TAG,
                "create table " + TableContacts.TABLE_NAME + " --> " + "sql : " + create_table_contacts);
        db.execSQL(create_table_contacts);
        Logger.d(TAG, "create table " + TablePhones.TABLE_NAME + " --> " + "sql : " + create_table_phones);
        db.execSQL(create_table_phones);
        Logger.d(TAG,
                "create table " + TableMessages.TABLE_NAME + " --> " + "sql : " + create_table_messages);
        db.execSQL(create_table_messages);
        Logger.d(TAG,
                "create table " + TableDelivery.TABLE_NAME + " --> " + "sql : " + create_table_delivery);
        db.execSQL(create_table_delivery);
        Logger.d(TAG,
                "create table " + TableThreads.TABLE_NAME + " --> " + "sql : " + create_table_threads);
        db.execSQL(create_table_threads);
        Logger.d(TAG,
                "create table attachment --> " + "sql : " + create_table_attachment);
        db.execSQL(create_table_attachment);
        Logger.d(TAG, "create table request --> " + "sql : "
                + create_table_failed_request);
        db.execSQL(create_table_failed_request);
        Logger.d(TAG, "create table " + TableCUG.TABLE_NAME + " --> " + "sql : " + create_table_cug);
        db.execSQL(create_table_cug);
        Logger.d(TAG, "create table external attachment --> " + "sql : " + create_table_external_attachment);
        db.execSQL(create_table_external_attachment);
        Logger.d(TAG, "create table voip session --> " + "sql : " + create_table_voip_session);
        db.execSQL(create_table_voip_session);
        Logger.d(TAG, "create table voip channel --> " + "sql : " + create_table_voip_channel);
        db.execSQL(create_table_voip_channel);
    }

    /**
     * Upgrades the database in the background, applying every migration step
     * newer than the old version in order. Receivers are disabled while the
     * upgrade runs and the loader, if any, is notified on start and finish.
     *
     * @param db The SQLite database to be upgraded
     */
    public static void upgrade(final Context context, final SQLiteDatabase db, final int oldVersion, int newVersion,
            final UpgradeHelper.IUpgradLoader upgradeLoader) {

        // AsyncTask splits the upgrade: onPreExecute runs before the worker starts, doInBackground
        // runs the migration off the calling thread, and onPostExecute runs on the main thread
        // afterwards. execute does not wait for the migration, so upgrade returns before it
        // completes. Completion is signalled only through upgradeLoader and the did_upgrade_finish
        // preference.
        new AsyncTask<Void, Long, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set to false before any step runs and back to true only in onPostExecute, so
                // code reading this flag sees false for the whole migration. If a step outside a
                // try block throws, onPostExecute is not called and the flag stays false.
                SmartMsPreference.getInstance(context).put("did_upgrade_finish", false);
                // Receivers stay off for the whole run; they are turned back on only in
                // onPostExecute, under the same condition as the flag above.
                ReceiverManager.disableAllReceiver(context);

                // upgradeLoader may be null, and every call on it is guarded.
                if (upgradeLoader != null) {
                    upgradeLoader.onStartUpgrade();
                }
            }

            // The version checks are separate if statements, not else-ifs, so the blocks cascade
            // upward from oldVersion. Example: oldVersion 8 runs the blocks for 8, 9 and 10 in
            // that order, and oldVersion 1 runs all ten. Each block relies on the schema left by
            // the blocks before it, so moving a statement to an earlier block can make it refer to
            // a column that does not exist yet.
            @Override
            protected Void doInBackground(Void... params) {

                // Creates cug from a literal that spells out the same names as TableCUG, instead
                // of using create_table_cug.
                if (oldVersion <= 1) {
                    db.execSQL(
                            "create table cug(cug_id integer primary key autoincrement,json_content text);");
                }

                // Adds attachment_mime_type to attachments.
                if (oldVersion <= 2) {
                    db.execSQL(ALTER_MIME_TYPE_COLUMN);
                }

                // Calls the UpgradeHelper methods first and clears the phone, contact and
                // attachment caches afterwards, so those providers do not keep data they read
                // before the helpers ran.
                if (oldVersion <= 3) {
                    UpgradeHelper.syncContactPhoneMgmIssue(db);
                    // For oldVersion 3 or lower this call runs unconditionally. The version-4
                    // block then repeats it only if sqlite_master still shows a unique server_id.
                    UpgradeHelper.removeServerIdConstraintFromAttachmentTable(db);

                    // Reset Phones Cache
                    PhoneDataProvider.getInstance(context).clearCache();

                    // Reset Contacts Cache
                    ContactDataProvider.getInstance(context).clearCache();

                    AttachmentDataProvider.getInstance(context).resetCache();
                }
                // Reached by every database at version 4 or lower, including those that just ran
                // block 3, so it checks the stored table text before acting instead of assuming
                // the constraint is present.
                if (oldVersion <= 4) {

                    // The cursor holds at most the single sql value of the attachments table.
                    Cursor cursor = db.rawQuery(CHECK_SERVER_ID_CONSTRAINT, null);

                    // moveToNext returns false when sqlite_master has no attachments row, and in
                    // that case nothing is changed.
                    if (cursor != null && cursor.moveToNext()) {
                        String createTableSql = cursor.getString(0);
                        // Matches the exact substring "server_id text unique", so the removal runs
                        // only when the table was created with that spacing and casing. For
                        // example, a table built from the current create_table_attachment stores
                        // "server_id text ," and is left alone.
                        if (!StringUtil.isEmpty(createTableSql)
                                && createTableSql.contains(TableAttachment.COLUMN_SERVER_ID + " text unique")) {
                            UpgradeHelper.removeServerIdConstraintFromAttachmentTable(db);
                        }
                    }
                    // Closed after the check on both paths, including when no row was found.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Adds thread_uuid and request_extra, creates external_attachments, then calls the
                // helper, which receives only context and not db, and finally resets the thread
                // cache.
                if (oldVersion <= 5) {
                    db.execSQL(ALTER_THREAD_UUID_COLUMN);
                    db.execSQL(ALTER_REQUEST_EXTRA_COLUMN);
                    // Runs the full create string because external_attachments does not exist
                    // before this version; executing it on a database that already has the table
                    // fails.
                    db.execSQL(create_table_external_attachment);

                    UpgradeHelper.handleUpgradeFillThreadUuidColumn(context);

                    // Reset Threads Cache
                    ThreadDataProvider.getInstance(context).resetCache();

                }

                // Adds server_date, fills it for outgoing and then incoming messages, then derives
                // thread dates from it. UPGRADE__THREAD_DATE has to come last because it reads the
                // server_date values that the two UPDATEs write.
                if (oldVersion <= 6) {
                    db.execSQL(ALTER_SERVER_DATE_COLUMN);
                    // The two server_date UPDATEs touch disjoint rows, so their order relative to
                    // each other does not change the result.
                    db.execSQL(UPGRADE__OUTGOING_MESSAGE_SERVER_DATE);
                    db.execSQL(UPGRADE__INCOMING_MESSAGE_SERVER_DATE);
                    db.execSQL(UPGRADE__THREAD_DATE);

                    // Reset Messages Cache
                    MessageDataProvider.getInstance(context).resetCache();

                    // Reset Threads Cache
                    ThreadDataProvider.getInstance(context).resetCache();
                }
                // For a database at version 7 this is the only work. A database coming from
                // version 6 or lower runs UPGRADE__THREAD_DATE a second time, which writes the
                // same values, because nothing in between changes server_date or the thread links.
                if (oldVersion <= 7) {
                    // Handle old messages data
                    db.execSQL(UPGRADE__THREAD_DATE);

                    // Reset Messages Cache
                    MessageDataProvider.getInstance(context).resetCache();

                    // Reset Threads Cache
                    ThreadDataProvider.getInstance(context).resetCache();
                }
                if (oldVersion <= 8) {
                    // Stores "0" under ClosedUserGroupsTimestamp before the schema changes, so
                    // this write happens even if a statement in the try block below fails.
                    SmartMsPreference.getInstance(context).putString("ClosedUserGroupsTimestamp", "0");

                    // All statements in this block share one try. If any execSQL throws, the
                    // statements after it are skipped, including the cache resets, the exception
                    // is dropped, and the upgrade continues with block 9.
                    try {
                        // voip_session is created first; the ALTERs that follow do not depend on
                        // it.
                        db.execSQL(create_table_voip_session);
                        db.execSQL(ALTER_CONTACT_ALLOW_VOIP_COLUMN);
                        db.execSQL(ALTER_CONTACT_ALLOW_CALL_OUT_COLUMN);
                        db.execSQL(ALTER_CONTACT_ALLOW_WALKIE_TALKIE_COLUMN);

                        db.execSQL(ALTER_PHONE_ALLOW_VOIP_COLUMN);
                        db.execSQL(ALTER_PHONE_ALLOW_CALL_OUT_COLUMN);
                        db.execSQL(ALTER_PHONE_ALLOW_WALKIE_TALKIE_COLUMN);
                        db.execSQL(ALTER_MESSAGE_COLUMN_VOIP_BOX_TYPE);
                        db.execSQL(ALTER_MESSAGE_COLUMN_CALL_COUNT);
                        db.execSQL(ALTER_GROUP_ADDED_USERS_COLUMN);

                        // Reset Messages Cache
                        MessageDataProvider.getInstance(context).resetCache();

                        // Reset Threads Cache
                        ThreadDataProvider.getInstance(context).resetCache();

                        // Reset Phones Cache
                        PhoneDataProvider.getInstance(context).clearCache();

                        // Reset Contacts Cache
                        ContactDataProvider.getInstance(context).clearCache();
                    } catch (Exception e) {

                    }
                }

                // Deletes empty threads and rebuilds the read flags and counters, runs the two
                // recipient helpers, then adds the MGM columns and fills each one right after it
                // is added.
                if (oldVersion <= 9) {

                    // Resets the stored configuration_version to "0".
                    SmartMsPreference prefernce = SmartMsPreference.getInstance(context);
                    prefernce.putString("configuration_version", "0");
                    // Runs first in this block, so the counters and dates written below are
                    // computed only for the threads that remain.
                    db.execSQL(UPGRADE__DELETE_EMPTY_THREAD);
                    // Marks VoIP and service messages as read before unread_count is rebuilt.
                    // UPGRADE__UNREAD_COUNT counts only types 0 to 2, so this step does not change
                    // that count.
                    db.execSQL(UPGRADE__READ_MESSAGE);
                    db.execSQL(UPGRADE__UNREAD_COUNT);
                    // Both UpgradeRecipientHelper calls receive context and db. They run after the
                    // unread counts are rebuilt and before last_mgm_message_id, unread_mgm_count
                    // and mgm_date exist.
                    UpgradeRecipientHelper.fixInvalidPhoneNumberForPhoneAndDelivery(context, db);
                    UpgradeRecipientHelper.handleUpgradeRecipientThread(db, context);
                    // Each ALTER here comes before the UPDATE that fills its column; an UPDATE run
                    // before its ALTER fails with no such column.
                    db.execSQL(ALTER_LAST_MGM_MESSAGE_ID_COLUMN);
                    db.execSQL(ALTER_UNREAD_MGM_COUNT_COLUMN);
                    db.execSQL(UPGRADE__LAST_MGM_MESSAGE_ID);
                    db.execSQL(UPGRADE__UNREAD_MGM_COUNT);
                    db.execSQL(ALTER_MGM_DATE_COLUMN);
                    db.execSQL(UPGRADE__THREAD_MGM_DATE);

                    // Reset Threads Cache
                    ThreadDataProvider.getInstance(context).resetCache();

                    // Reset Phones Cache
                    PhoneDataProvider.getInstance(context).clearCache();

                    // Reset Deliver Cache
                    MessageDeliveryDataProvider.getInstance(context).resetCache();
                }

                // Resets display_sms_message to 0 and creates voip_channel inside its own try. A
                // failing CREATE, for example on a database that already has the table, is caught
                // and ignored, and the task then returns normally.
                if (oldVersion <= 10) {

                    SmartMsPreference.getInstance(context).putInt("display_sms_message", 0);
                    try {
                        db.execSQL(create_table_voip_channel);

                    } catch (Exception e) {

                    }

                }

                // Returns null because the result type is Void; onPostExecute does not use its
                // argument.
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Marks the upgrade finished, re-enables the receivers that onPreExecute disabled,
                // then notifies the loader, in that order.
                SmartMsPreference.getInstance(context).put("did_upgrade_finish", true);
                ReceiverManager.enableAllReceiver(context);

                if (upgradeLoader != null) {
                    upgradeLoader.onFinishUpgrade();
                }
            }
        }.execute();
    }

    /**
     * Names and integer codes for the messages table. The DDL and the back-fill SQL above are
     * built from these strings, so changing a column string changes the schema only for newly
     * created databases; existing databases keep the old column name.
     */
    public interface TableMessages {
        public static final String TABLE_NAME = "messages";
        /**
         * The delivery back-fill subquery relies on delivery having no column called _id, so an
         * unqualified _id there binds to messages.
         */
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_SYSTEM_MESSAGE_ID = "system_message_id";
        /**
         * Thread link used by every thread back-fill. It is nullable, and a NULL here affects the
         * NOT IN test in UPGRADE__DELETE_EMPTY_THREAD.
         */
        public static final String COLUMN_THREAD_ID = "ref_thread_id";
        /**
         * Unique in the table, so each attachment belongs to at most one message.
         */
        public static final String COLUMN_ATTACHMENT_ID = "ref_attachment_id";
        public static final String COLUMN_SUB = "sub";
        public static final String COLUMN_BODY = "body";
        /**
         * Holds one of the BOX_TYPE_* codes. The server_date back-fill splits messages into
         * BOX_TYPE_INBOX and everything else. The codes 0 to 6 carry the same numbers as Android's
         * SMS message type constants of the same names.
         */
        public static final String COLUMN_BOX_TYPE = "box_type";
        /**
         * Required on every row; the version-6 step copies it into server_date for outgoing
         * messages.
         */
        public static final String COLUMN_LOCAL_DATE = "local_date";
        /**
         * Nullable. Thread date and mgm_date are derived from its per-thread maximum, using
         * SQLite's comparison of the stored values.
         */
        public static final String COLUMN_SERVER_DATE = "server_date";
        public static final String COLUMN_FALLBACK_UUID = "fallback_uuid";
        /**
         * Holds one of the call codes listed below, or NULL. Incoming codes are 1 to 4, outgoing 5
         * to 8 and missed 9 to 12; within each group the order is live audio, live video, PoC
         * audio, PoC video.
         */
        public static final String COLUMN_VOIP_BOX_TYPE = "voip_box_type";
        /**
         * Holds a MESSAGE_TYPE_* code. The back-fills count types 0 to 2 as unread candidates, use
         * 2 and 15 for last_mgm_message_id, and use every type other than 0 and 1 for mgm_date.
         */
        public static final String COLUMN_MESSAGE_TYPE = "message_type";
        public static final String COLUMN_GROUP_ADDED_USERS = "group_added_users";
        /**
         * READ_TRUE or READ_FALSE; both unread counters test for READ_FALSE (0).
         */
        public static final String COLUMN_READ = "read";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_CALL_COUNT = "call_count";
        /**
         * HIDDEN_TRUE or HIDDEN_FALSE. Hidden messages are left out of both unread counters and
         * out of last_mgm_message_id.
         */
        public static final String COLUMN_HIDDEN = "hidden";
        /********** this key is not a column of the table */
        public final static String TEMP_SYSTEM_THREAD_ID = "systemThreadId";

        /************************ Message Type int ******************************/
        /**
         * SMS messages
         */
        public static final int MESSAGE_TYPE_SMS = 0;
        /**
         * MMS messages
         */
        public static final int MESSAGE_TYPE_MMS = 1;
        /**
         * MGM messages
         */
        public static final int MESSAGE_TYPE_MGM = 2;

        /**
         * service creation group message
         */
        public static final int MESSAGE_TYPE_SERVICE_GROUP_ADD = 3;

        /**
         * Codes 3 to 14 and 16 to 18 are service message types. None of them is counted as unread,
         * and the version-9 step marks every existing one as read, together with VoIP.
         */
        public static final int MESSAGE_TYPE_SERVICE_GROUP_LEAVE = 4;

        public static final int MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP = 5;

        public static final int MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE = 6;

        public static final int MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME = 7;

        public static final int MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME = 8;

        public static final int MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME = 9;

        public static final int MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED = 10;

        public static final int MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP = 11;

        public static final int MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP = 12;

        public static final int MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP = 13;

        public static final int MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP = 14;

        /**
         * VoIP call message
         */
        public static final int MESSAGE_TYPE_VOIP = 15;

        public static final int MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED = 16;

        public static final int MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED = 17;

        public static final int MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION = 18;

        /************************ Box Type int ******************************/
        /**
         * All messages
         */
        public static final int BOX_TYPE_ALL = 0;
        /**
         * Received messages
         */
        public static final int BOX_TYPE_INBOX = 1;
        /**
         * Sent messages
         */
        public static final int BOX_TYPE_SENT = 2;
        /**
         * Drafts
         */
        public static final int BOX_TYPE_DRAFT = 3;
        /**
         * Outbox
         */
        public static final int BOX_TYPE_OUTBOX = 4;
        /**
         * Failed outgoing message
         */
        public static final int BOX_TYPE_FAILED = 5;
        /**
         * Queued to send later
         */
        public static final int BOX_TYPE_QUEUED = 6;

        /**
         * Message read
         */
        public static final int READ_TRUE = 1;

        /**
         * Message not read
         */
        public static final int READ_FALSE = 0;

        /************************ Hidden int ******************************/
        /**
         * Message hidden True
         */
        public static final int HIDDEN_TRUE = 1;

        /**
         * Message hidden False
         */
        public static final int HIDDEN_FALSE = 0;

        /************************ VoIP BOX Type int ******************************/
        /************** Call type = live *****************/
        /**
         * Incoming Call : Audio call
         */
        public static final int INCOMING_LIVE_AUDIO = 1;
        /**
         * Incoming Call : Video call
         */
        public static final int INCOMING_LIVE_VIDEO = 2;
        /**
         * Outgoing Call : Audio call
         */
        public static final int OUTGOING_LIVE_AUDIO = 5;
        /**
         * Outgoing Call : Video call
         */
        public static final int OUTGOING_LIVE_VIDEO = 6;
        /**
         * Missed Call : Audio call
         */
        public static final int MISSED_CALL_LIVE_AUDIO = 9;
        /**
         * Missed Call : Video call
         */
        public static final int MISSED_CALL_LIVE_VIDEO = 10;

        /************** Call type = PoC *****************/
        /**
         * Incoming Call : Audio POC
         */
        public static final int INCOMING_POC_AUDIO = 3;
        /**
         * Incoming Call : Video POC
         */
        public static final int INCOMING_POC_VIDEO = 4;
        /**
         * Outgoing Call : Audio POC
         */
        public static final int OUTGOING_POC_AUDIO = 7;
        /**
         * Outgoing Call : Video POC
         */
        public static final int OUTGOING_POC_VIDEO = 8;
        /**
         * Missed Call : Audio POC
         */
        public static final int MISSED_CALL_POC_AUDIO = 11;
        /**
         * Missed Call : Video POC
         */
        public static final int MISSED_CALL_POC_VIDEO = 12;

    }

    /**
     * Names and codes for the delivery table. Where messages has a field of the same meaning, the
     * delivery column carries a delivery_ prefix, so unqualified names in the correlated back-fill
     * subqueries resolve to one table only.
     */
    public interface TableDelivery {
        public static final String TABLE_NAME = "delivery";
        public static final String COLUMN_ID = "delivery_id";
        /**
         * Stores a messages._id by value and is not unique, so several delivery rows may carry the
         * same message id.
         */
        public static final String COLUMN_MESSAGE_ID = "ref_message_id";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_SERVER_DATE = "delivery_server_date";
        public static final String COLUMN_LOCAL_DATE = "delivery_local_date";
        /**
         * Holds one of the DELIVERY_* codes below. The column is nullable with no default, so
         * DELIVERY_PENDING (-1) is stored only when code writes it explicitly.
         */
        public static final String COLUMN_DELIVERY = "delivery";
        public static final String COLUMN_FALLBACK_UUID = "delivery_fallback_uuid";
        public static final String COLUMN_FAIL_REASON = "fail_reason";

        /************************ Delivery int ******************************/
        /**
         * Message delivered with success
         */
        public static final int DELIVERY_SUCCESS = 0;
        /**
         * Message failed to deliver
         */
        public static final int DELIVERY_FAIL = 1;
        /**
         * Waiting for message delivery callback
         */
        public static final int DELIVERY_PENDING = -1;

        /**
         * Message delivered to server
         */
        public static final int DELIVERY_SERVER_SUCCESS = 2;

    }

    public interface TableThreads {
        public static final String TABLE_NAME = "threads";
        /**
         * Named thread_id while messages uses ref_thread_id, so an unqualified thread_id inside a
         * subquery on messages binds to the outer threads row. The date, mgm_date, counter and
         * last-id back-fills all rely on this.
         */
        public static final String COLUMN_ID = "thread_id";
        public static final String COLUMN_SYSTEM_THREAD_ID = "system_thread_id";
        public static final String COLUMN_UUID = "thread_uuid";
        /**
         * NOT NULL with no default, so a thread row can be inserted only with a message id already
         * chosen.
         */
        public static final String COLUMN_LAST_MESSAGE_ID = "last_message_id";
        /**
         * Written by the version-9 back-fill as the highest visible MGM or VoIP message id, or
         * NULL.
         */
        public static final String COLUMN_LAST_MGM_MESSAGE_ID = "last_mgm_message_id";
        public static final String COLUMN_RECIPIENT_IDS = "recipient_ids";
        public static final String COLUMN_GROUP_CONTACT_IDS = "group_contact_ids";
        /**
         * Required text; the version-6 and version-7 steps rewrite it from the message server
         * dates.
         */
        public static final String COLUMN_DATE = "date";
        /**
         * Defaults to -1 rather than NULL, both in create and in the version-9 ALTER.
         */
        public static final String COLUMN_MGM_DATE = "mgm_date";
        public static final String COLUMN_FAILED_TYPE = "failed_type";
        public static final String COLUMN_HAS_DRAFT = "has_draft";
        /**
         * Rebuilt by the version-9 step as the number of unread, visible messages of types 0 to 2;
         * it defaults to 0.
         */
        public static final String COLUMN_UNREAD_COUNT = "unread_count";
        /**
         * Rebuilt by the version-9 step as the number of unread, visible MGM messages only.
         */
        public static final String COLUMN_UNREAD_MGM_COUNT = "unread_mgm_count";
        /**
         * Unique text, so one group id maps to at most one thread.
         */
        public static final String COLUMN_GROUP_ID = "group_id";
        public static final String COLUMN_GROUP_NAME = "group_name";
        /**
         * Holds a THREAD_TYPE_* code and defaults to THREAD_TYPE_ONE_TO_ONE (0).
         */
        public static final String COLUMN_THREAD_TYPE = "thread_type";
        public static final String COLUMN_ACTIVE_GROUP = "active_group";
        public static final String COLUMN_COMPOSED_AVATAR = "composed_avatar";
        public static final String COLUMN_IS_BUSINESS = "is_business";
        public static final String COLUMN_OWNER = "owner";

        /************************ Group int ******************************/
        /**
         * Group Active
         */
        public static final int GROUP_ACTIVE = 1;
        /**
         * Group Inactive
         */
        public static final int GROUP_INACTIVE = 0;

        /************************ Business int ******************************/
        /**
         * Business
         */
        public static final int BUSINESS = 1;
        /**
         * Not Business
         */
        public static final int NOT_BUSINESS = 0;

        /************************ Owner int ******************************/
        /**
         * Owner
         */
        public static final int OWNER = 1;
        /**
         * Not Owner
         */
        public static final int NOT_OWNER = 0;

        /************************ Thread break down *********+******************/
        /**
         * No Failed Message
         */
        public static final int FAILED_TYPE_NONE = 0;
        /**
         * Last Message Failed
         */
        public static final int FAILED_TYPE_LAST = 1;
        /**
         * Old Message Failed
         */
        public static final int FAILED_TYPE_NOT_LAST = 2;

        /************************ Draft int ******************************/
        /**
         * Has draft true
         */
        public static final int HAS_DRAFT_TRUE = 1;
        /**
         * Has draft false
         */
        public static final int HAS_DRAFT_FALSE = 0;

        /************************ Thread Type *********+******************/
        /**
         * 1-1 Thread
         */
        public static final int THREAD_TYPE_ONE_TO_ONE = 0;
        /**
         * 1-many Thread
         */
        public static final int THREAD_TYPE_ONE_TO_MANY = 1;
        /**
         * Group Thread
         */
        public static final int THREAD_TYPE_GROUP = 2;
        /**
         * Default Thread
         */
        public static final int THREAD_TYPE_DEFAULT_THREAD = 1;

    }

    /**
     * Names and codes for phones. system_contact_id, admin, hidden, is_TOTR_installed, is_pushed
     * and the allow_* columns use the same strings as in contacts, so a join of the two tables
     * must qualify them. The PHONE_TYPE_* numbers match Android's ContactsContract phone type
     * numbers of the same names; 1 has no constant here.
     */
    public interface TablePhones {
        public static final String TABLE_NAME = "phones";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_SYSTEM_CONTACT_ID = "system_contact_id";
        public static final String COLUMN_SYSTEM_RECIPIENT_ID = "system_recipient_id";
        public static final String COLUMN_PHONE_TYPE = "phone_type";
        public static final String COLUMN_PHONE_TYPE_CUSTOM_VALUE = "phone_type_custom_value";
        /**
         * Named mgm_type here but type_mgm in contacts, so the two tables do not share this column
         * name.
         */
        public static final String COLUMN_MGM_TYPE = "mgm_type";
        public static final String COLUMN_DEVICE_TYPE = "device_type";
        /**
         * Unique and required, so a phone number identifies at most one row.
         */
        public static final String COLUMN_INTERNATIONAL_NUMBER = "international_number";
        /**
         * There is no default in the DDL, so IS_VALID_TRUE or IS_VALID_FALSE must be supplied on
         * every insert.
         */
        public static final String COLUMN_IS_VALID = "is_valid";
        public static final String COLUMN_FQDN = "fqdn";
        /**
         * New rows start at SYNC_REQUIRED (0) through the column default.
         */
        public static final String COLUMN_SYNC = "sync";
        public static final String COLUMN_ADMIN = "admin";
        public static final String COLUMN_HIDDEN = "hidden";
        public static final String COLUMN_IS_TOTR_INSTALLED = "is_TOTR_installed";
        public static final String COLUMN_IS_PUSHED_FROM_SERVER = "is_pushed";
        /**
         * The three allow_* columns default to 0. On upgraded databases the version-8 step adds
         * them without NOT NULL.
         */
        public static final String COLUMN_ALLOW_VOIP = "allow_voip";
        public static final String COLUMN_ALLOW_WALKIE_TALKIE = "allow_walkie_talkie";
        public static final String COLUMN_ALLOW_CALL_OUT = "allow_call_out";

        /************************ Phone Type int ******************************/
        /**
         * Custom phone
         */
        public static final int PHONE_TYPE_CUSTOM = 0;
        /**
         * Mobile phone
         */
        public static final int PHONE_TYPE_MOBILE = 2;
        /**
         * Work phone
         */
        public static final int PHONE_TYPE_WORK = 3;
        /**
         * Work Fax phone
         */
        public static final int PHONE_TYPE_FAX_WORK = 4;
        /**
         * Home Fax phone
         */
        public static final int PHONE_TYPE_FAX_HOME = 5;
        /**
         * Pager phone
         */
        public static final int PHONE_TYPE_PAGER = 6;
        /**
         * Other phone
         */
        public static final int PHONE_TYPE_OTHER = 7;
        /**
         * Callback phone
         */
        public static final int PHONE_TYPE_CALLBACK = 8;
        /**
         * Car phone
         */
        public static final int PHONE_TYPE_CAR = 9;
        /**
         * Company main phone
         */
        public static final int PHONE_TYPE_COMPANY_MAIN = 10;
        /**
         * ISDN phone
         */
        public static final int PHONE_TYPE_ISDN = 11;
        /**
         * Main phone
         */
        public static final int PHONE_TYPE_MAIN = 12;
        /**
         * Other fax phone
         */
        public static final int PHONE_TYPE_OTHER_FAX = 13;
        /**
         * Radio phone
         */
        public static final int PHONE_TYPE_RADIO = 14;
        /**
         * Telex phone
         */
        public static final int PHONE_TYPE_TELEX = 15;
        /**
         * Tty/Tdd phone
         */
        public static final int PHONE_TYPE_TTY_TDD = 16;
        /**
         * Work Mobile phone
         */
        public static final int PHONE_TYPE_WORK_MOBILE = 17;
        /**
         * Work pager phone
         */
        public static final int PHONE_TYPE_WORK_PAGER = 18;
        /**
         * Assistant phone
         */
        public static final int PHONE_TYPE_ASSISTANT = 19;
        /**
         * MMS phone
         */
        public static final int PHONE_TYPE_MMS = 20;

        /************************ MGM Type int ******************************/
        /**
         * Normal phone
         */
        public static final int MGM_TYPE_NORMAL = 0;
        /**
         * MGM phone
         */
        public static final int MGM_TYPE_MGM = 1;

        /************************ Device Type int ******************************/
        /**
         * Unknwon Type
         */
        public static final int DEVICE_TYPE_UNKOWN = 0;
        /**
         * Android Type
         */
        public static final int DEVICE_TYPE_ANDROID = 1;
        /**
         * IOS Type
         */
        public static final int DEVICE_TYPE_IOS = 2;
        /**
         * Web Type
         */
        public static final int DEVICE_TYPE_WEBCHAT = 3;

        /************************ Validation int ******************************/
        /**
         * Valid phone
         */
        public static final int IS_VALID_TRUE = 1;
        /**
         * Not valid phone
         */
        public static final int IS_VALID_FALSE = 0;

        /************************ Sync int ******************************/
        /**
         * Synced phone
         */
        public static final int SYNC_COMPLETED = 1;
        /**
         * Requied Sync phone
         */
        public static final int SYNC_REQUIRED = 0;

        /************************ Admin int ******************************/
        /**
         * Admin phone
         */
        public static final int TYPE_ADMIN = 1;
        /**
         * Normal phone
         */
        public static final int TYPE_NORMAL = 0;

        /************************ Call out int ******************************/
        /**
         * Call out allowed
         */
        public static final int CALL_OUT_ALLOWED = 1;
        /**
         * Call out not allowed
         */
        public static final int CALL_OUT_NOT_ALLOWED = 0;

        /************************ POC int ******************************/
        /**
         * PoC allowed
         */
        public static final int POC_ALLOWED = 1;
        /**
         * PoC not allowed
         */
        public static final int POC_NOT_ALLOWED = 0;

        /************************ TOTR int ******************************/
        /**
         * Is TOTR Installed
         */
        public static final int TOTR_INSTALLED = 1;
        /**
         * Is TOTR not installed
         */
        public static final int TOTR_NOT_INSTALLED = 0;

        /************************ HIDDEN int ******************************/
        /**
         * Is Hidden
         */
        public static final int SHOULD_HIDDEN = 1;
        /**
         * Not Hidden
         */
        public static final int NOT_HIDDEN = 0;

        /************************ VoIP int ******************************/
        /**
         * VoIP active
         */
        public static final int VOIP_ALLOWED = 1;
        /**
         * VoIP inactive
         */
        public static final int VOIP_NOT_ALLOWED = 0;

        /************************ /PUSH int ******************************/
        /**
         * PUSHED active
         */
        public static final int PUSHED_FROM_SERVER = 1;
        /**
         * NOT_PUSHED inactive
         */
        public static final int NOT_PUSHED_FROM_SERVER = 0;

    }

    /**
     * Names and codes for attachments. TYPE_* values go in type, TRANSFER_TYPE_* values in
     * transfer_type and STATUS_* values in attachment_status.
     */
    public interface TableAttachment {
        public static final String TABLE_NAME = "attachments";
        /**
         * Same string as TableExternalAttachment.COLUMN_ID, so a query over both tables must
         * qualify attachment_id.
         */
        public static final String COLUMN_ID = "attachment_id";
        /**
         * Plain text on new databases. On older tables whose stored SQL reads "server_id text
         * unique", the version-4 step calls
         * UpgradeHelper.removeServerIdConstraintFromAttachmentTable.
         */
        public static final String COLUMN_SERVER_ID = "server_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_TRANSFER_TYPE = "transfer_type";
        /**
         * Added to older databases by the version-2 step.
         */
        public static final String COLUMN_MIME_TYPE = "attachment_mime_type";
        public static final String COLUMN_ORIGINAL_PATH = "original_path";
        public static final String COLUMN_THUMBNAIL_PATH = "thumbnail_path";
        public static final String COLUMN_ATTACHMENT_SIZE = "attachment_size";
        /**
         * Starts at 0 on insert unless a value is given.
         */
        public static final String COLUMN_BYTES_TRANSFERED = "bytes_transfered";
        /**
         * Starts at STATUS_INITIAL (0) on insert unless a value is given.
         */
        public static final String COLUMN_ATTACHMENT_STATUS = "attachment_status";
        public static final String COLUMN_ATTACHMENT_EXTRA = "extra";

        /************************ Type int ******************************/

        /**
         * Type chunk text
         */
        public static final int TYPE_CHUNK_TEXT = 0;
        /**
         * Type image
         */
        public static final int TYPE_IMAGE = 1;
        /**
         * Type video
         */
        public static final int TYPE_VIDEO = 2;
        /**
         * Type audio
         */
        public static final int TYPE_AUDIO = 3;
        /**
         * Type location
         */
        public static final int TYPE_LOCATION = 4;
        /**
         * Type Contact
         */
        public static final int TYPE_CONTACT = 5;
        /**
         * Type Chunk Contact
         */
        public static final int TYPE_CHUNK_CONTACT = 6;
        /**
         * Type Calendar
         */
        public static final int TYPE_CALENDAR = 7;
        /**
         * Type Chunk Calendar
         */
        public static final int TYPE_CHUNK_CALENDAR = 8;
        /**
         * Type Attached File
         */
        public static final int TYPE_FILE = 9;
        /**
         * Type Gif file
         */
        public static final int TYPE_GIF = 10;
        /**
         * Type Youtube
         */
        public static final int TYPE_YOUTUBE = 11;
        /**
         * Type Link
         */
        public static final int TYPE_LINK = 12;
        /**
         * Type News file
         */
        public static final int TYPE_NEWS = 13;

        /************************ Transfer Type int ******************************/
        /**
         * Transfer Type Upload
         */
        public static final int TRANSFER_TYPE_UPLOAD = 0;
        /**
         * Transfer Type Download
         */
        public static final int TRANSFER_TYPE_DOWNLOAD = 1;
        /**
         * Transfer Type Download for contact
         */
        public static final int TRANSFER_TYPE_CONTACT_DOWNLOAD = 2;

        /**
         * Transfer Type Download for link
         */
        public static final int TRANSFER_TYPE_LINK_DOWNLOAD = 3;

        /**
         * Transfer Type Download for Youtube
         */
        public static final int TRANSFER_TYPE_YOUTUBE_DOWNLOAD = 4;
        /**
         * Transfer Type Download for news
         */
        public static final int TRANSFER_TYPE_NEWS_DOWNLOAD = 5;

        /************************ Status int ******************************/
        /**
         * Status Initial
         */
        public static final int STATUS_INITIAL = 0;
        /**
         * Status Waiting
         */
        public static final int STATUS_WAITING = 1;
        /**
         * Status Transfer
         */
        public static final int STATUS_TRANSFER = 2;
        /**
         * Status Pending
         */
        public static final int STATUS_PENDING = 3;
        /**
         * Status Failed
         */
        public static final int STATUS_FAILED = 4;
        /**
         * Status Success
         */
        public static final int STATUS_SUCCESS = 5;
        /**
         * Status Not Available
         */
        public static final int STATUS_NOT_AVAILABLE = 6;

    }

    /**
     * Names and codes for failed_requests. request_type stores a REQUEST_TYPE_* code, and the
     * nullable request_status stores a REQUEST_STATUS_* code.
     */
    public interface TableFailedRequests {
        public static final String TABLE_NAME = "failed_requests";
        public static final String COLUMN_ID = "id";
        /**
         * Unique, so one token identifies at most one stored request.
         */
        public static final String COLUMN_TOKEN = "token";
        public static final String COLUMN_STATUS = "request_status";
        public static final String COLUMN_REQUEST_TYPE = "request_type";
        /**
         * Declared text, so SQLite stores a numeric message id written here as text.
         */
        public static final String COLUMN_MESSAGE_ID = "message_id";
        /**
         * Added to older databases by the version-5 step.
         */
        public static final String COLUMN_REQUEST_EXTRA = "request_extra";
        public static final String COLUMN_RECIPIENTS = "recipients";
        public static final String COLUMN_GROUP_RECIPIENTS = "group_recipients";
        public static final String COLUMN_ATTACHMENT_IDS = "attachment_ids";
        public static final String COLUMN_START_DATE = "start_date";

        /************************ Status int ******************************/
        /**
         * Request staus not started
         */
        public static final int REQUEST_STATUS_NOT_STARTED = 0;
        /**
         * Request status running
         */
        public static final int REQUEST_STATUS_RUNNING = 1;

        /************************ Type int ******************************/
        /**
         * Request Type : Message
         */
        public static final int REQUEST_TYPE_MESSAGE_REQUEST = 0;
        /**
         * Request Type : Leave Group
         */
        public static final int REQUEST_TYPE_LEAVE_GROUP_REQUEST = 1;
        /**
         * Request Type : Get new message request
         */
        public static final int REQUEST_TYPE_GET_NEW_MESSAGES_REQUEST = 2;
        /**
         * Request Type : Delete Attachment(s) request
         */
        public static final int REQUEST_TYPE_DELETE_ATTACHMENTS_REQUEST = 3;
        /**
         * Request Type : Delete Attachment request
         */
        public static final int REQUEST_TYPE_DELETE_ATACHMENT_REQUEST = 4;
        /**
         * Request Type : Cancel Attachment Request
         */
        public static final int REQUEST_TYPE_CANCEL_ATTACHMENT_REQUEST = 5;
        /**
         * Request Type : Attachment downloaded request
         */
        public static final int REQUEST_TYPE_ATTACHMENT_DOWNLOADED_REQUEST = 6;
        /**
         * Request Type : Delete Message request
         */
        public static final int REQUEST_TYPE_DELETE_MESSAGE_REQUEST = 7;

        /**
         * Request Type : Delete Conversation request
         */
        public static final int REQUEST_TYPE_DELETE_CONVERSATION_REQUEST = 8;
        /**
         * Request Type : Read Message request
         */
        public static final int REQUEST_TYPE_READ_MESSAGE_REQUEST = 9;

        /**
         * Request Type : get subscriber configuration data request
         */
        public static final int REQUEST_TYPE_SUBSCRIBER_DATA_REQUEST = 10;

    }

    /**
     * Names and codes for contacts. Every integer flag defaults to its 0-valued constant in
     * create_table_contacts.
     */
    public interface TableContacts {
        public static final String TABLE_NAME = "contacts";
        public static final String COLUMN_ID = "_id";
        /**
         * An integer column here, while threads.group_id is text.
         */
        public static final String COLUMN_GROUP_ID = "contact_group_id";
        /**
         * Unique in contacts but not in phones, where several phones may share one system contact
         * id.
         */
        public static final String COLUMN_SYSTEM_CONTACT_ID = "system_contact_id";
        public static final String COLUMN_DISPLAY_NAME = "display_name";
        public static final String COLUMN_NORMALIZED_NAME = "normalized_name";
        public static final String COLUMN_PHOTO_URI = "photo_uri";
        public static final String COLUMN_SORT_KEY = "sort_key";
        public static final String COLUMN_VERSION = "version";
        /**
         * The column name is type_mgm here, not mgm_type as in phones.
         */
        public static final String COLUMN_MGM_TYPE = "type_mgm";
        public static final String COLUMN_ADMIN = "admin";
        public static final String COLUMN_HIDDEN = "hidden";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_FIRST_NAME = "first_name";
        public static final String COLUMN_LAST_NAME = "last_name";
        /**
         * Text column that defaults to -1.
         */
        public static final String COLUMN_PICTURE_TIMESTAMP = "picture_timestamp";
        public static final String COLUMN_GROUP_NAME = "contact_group_name";
        public static final String COLUMN_GROUP_PHONE_NUMBERS = "group_phone_numbers";
        public static final String COLUMN_CONTACT_IDS = "contact_ids";
        public static final String COLUMN_IS_TOTR_INSTALLED = "is_TOTR_installed";
        public static final String COLUMN_IS_GROUP = "is_group";
        public static final String COLUMN_IS_PUSHED_FROM_SERVER = "is_pushed";
        public static final String COLUMN_ALLOW_VOIP = "allow_voip";
        public static final String COLUMN_ALLOW_WALKIE_TALKIE = "allow_walkie_talkie";
        public static final String COLUMN_ALLOW_CALL_OUT = "allow_call_out";

        /************************ MGM Type int ******************************/
        /**
         * Normal contact
         */
        public static final int MGM_TYPE_NORMAL = 0;
        /**
         * MGM contact
         */
        public static final int MGM_TYPE_MGM = 1;

        /************************ Admin int ******************************/
        /**
         * Admin contact
         */
        public static final int TYPE_ADMIN = 1;
        /**
         * Normal contact
         */
        public static final int TYPE_NORMAL = 0;

        /************************ HIDDEN int ******************************/
        /**
         * Is Hidden
         */
        public static final int SHOULD_HIDDEN = 1;
        /**
         * Not Hidden
         */
        public static final int NOT_HIDDEN = 0;

        /************************ Is TOTR int ******************************/
        /**
         * Is TOTR Installed
         */
        public static final int TOTR_INSTALLED = 1;
        /**
         * Is TOTR not installed
         */
        public static final int TOTR_NOT_INSTALLED = 0;

        /************************ Is Group int ******************************/
        /**
         * Group
         */
        public static final int GROUP = 1;
        /**
         * Not Group
         */
        public static final int NOT_GROUP = 0;

        /************************ VoIP int ******************************/
        /**
         * VoIP active
         */
        public static final int VOIP_ALLOWED = 1;
        /**
         * VoIP inactive
         */
        public static final int VOIP_NOT_ALLOWED = 0;

        /************************ POC int ******************************/
        /**
         * PoC allowed
         */
        public static final int POC_ALLOWED = 1;
        /**
         * PoC not allowed
         */
        public static final int POC_NOT_ALLOWED = 0;

        /************************ Call out int ******************************/
        /**
         * Call out allowed
         */
        public static final int CALL_OUT_ALLOWED = 1;
        /**
         * Call out not allowed
         */
        public static final int CALL_OUT_NOT_ALLOWED = 0;

        /************************ /PUSH int ******************************/
        /**
         * PUSHED active
         */
        public static final int PUSHED_FROM_SERVER = 1;
        /**
         * NOT_PUSHED inactive
         */
        public static final int NOT_PUSHED_FROM_SERVER = 0;

    }

    /**
     * Names for cug; the version-1 step hard-codes the same strings.
     */
    public interface TableCUG {
        public static final String TABLE_NAME = "cug";
        public static final String COLUMN_ID = "cug_id";
        public static final String COLUMN_JSON_CONTENT = "json_content";

    }

    /**
     * Names and provider strings for external_attachments.
     */
    public interface TableExternalAttachment {
        public static final String TABLE_NAME = "external_attachments";
        public static final String COLUMN_ID = "attachment_id";
        public static final String COLUMN_PROVIDER = "attachment_provider";
        public static final String COLUMN_EXTRA = "extra";
        public static final String COLUMN_IDENTIFIER = "identifier";

        /************************ PROVIDER ******************************/
        public static final String BING_IMAGE_PROVIDER = "BING_IMAGE";
        /**
         * Values written to attachment_provider, stored as text exactly as spelled here.
         */
        public static final String BING_NEWS_PROVIDER = "BING_NEWS";
        public static final String GIF_PROVIDER = "GIPHY";
        public static final String YOUTUBE_PROVIDER = "Youtube";

    }

    /**
     * Names and codes for voip_session. end_call_status stores one of the status codes 1 to 9 or
     * DEFAULT_END_CALL_STATUS, session_type a SESSION_TYPE_* code, session_media_type a
     * SESSION_MEDIA_* code, and read READ_TRUE or READ_FALSE.
     */
    public interface TableVoipSession {
        public static final String TABLE_NAME = "voip_session";
        public static final String COLUMN_ID = "voip_session_id";
        public static final String COLUMN_SESSION_ID = "session_id";
        public static final String COLUMN_SESSION_TYPE = "session_type";
        public static final String COLUMN_SESSION_MEDIA_TYPE = "session_media_type";
        public static final String COLUMN_LOCAL_IP = "local_ip";
        public static final String COLUMN_LOCAL_PORT = "local_port";
        public static final String COLUMN_REMOTE_IP = "remote_ip";
        public static final String COLUMN_REMOTE_PORT = "remote_port";
        public static final String COLUMN_SW_TO = "sw_to";
        public static final String COLUMN_SW_OUT = "sw_out";
        /**
         * This string and the thread one below match delivery's ref_message_id and messages'
         * ref_thread_id, so joins with those tables need qualified names.
         */
        public static final String COLUMN_MESSAGE_ID = "ref_message_id";
        public static final String COLUMN_THREAD_ID = "ref_thread_id";
        public static final String COLUMN_READ = "read";
        public static final String COLUMN_CREATION_CALL_TIME = "creation_call_time";
        public static final String COLUMN_RECEIVE_CALL_TIME = "receive_call_time";
        /**
         * Both call-time columns default to the text '0' rather than NULL.
         */
        public static final String COLUMN_START_CALL_TIME = "start_call_time";
        public static final String COLUMN_END_CALL_TIME = "end_call_time";
        public static final String COLUMN_END_CALL_STATUS = "end_call_status";
        /**
         * SQLite matches column names case-insensitively, so a query that spells this name in a
         * different case still refers to the same column.
         */
        public static final String COLUMN_SESSION_GROUP_ID = "sessionGroupId";

        /************************ End Call Status ******************************/
        /**
         * End Call Status unknown subscriber
         */
        public static final int UNKNOWN_SUBSCRIBER = 1;
        /**
         * End Call Status unanswering
         */
        public static final int UNANSWERING = 2;
        /**
         * End Call Status declined
         */
        public static final int DECLINED = 3;
        /**
         * End Call Status busy
         */
        public static final int BUSY = 4;
        /**
         * End Call Status internal error
         */
        public static final int INTERNAL_ERROR = 5;
        /**
         * End Call Status feature not allowed
         */
        public static final int FEATURE_NOT_ALLOWED = 6;
        /**
         * End Call Status cug denied
         */
        public static final int CUG_DENIED = 7;
        /**
         * End Call Status no network
         */
        public static final int NO_NETWORK = 8;
        /**
         * End Call Status success
         */
        public static final int END_CALL_STATUS_SUCCESS = 9;

        /**
         * The column default for end_call_status, so -1 marks a session whose end status has not
         * been written.
         */
        public static final int DEFAULT_END_CALL_STATUS = -1;

        /************************ Session Type ******************************/
        /**
         * Session Type Live
         */
        public static final int SESSION_TYPE_LIVE = 0;
        /**
         * Session Type POC
         */
        public static final int SESSION_TYPE_POC = 1;

        /************************ Session Media Type ******************************/
        /**
         * Session Media Type Audio
         */
        public static final int SESSION_MEDIA_AUDIO = 0;
        /**
         * Session Media Type Video
         */
        public static final int SESSION_MEDIA_VIDEO = 1;

        /************************ Read Type ******************************/
        /**
         * Message read
         */
        public static final int READ_TRUE = 1;

        /**
         * Message not read
         */
        public static final int READ_FALSE = 0;

    }

    /**
     * Names and states for voip_channel.
     */
    public interface TableVoipChannel {
        public static final String TABLE_NAME = "voip_channel";
        public static final String COLUMN_ID = "_id";
        /**
         * Unique and required, so there is one row per channel session id.
         */
        public static final String COLUMN_CHANNEL_SESSION_ID = "channel_session_id";
        public static final String COLUMN_LAST_ACTIVATION_START_DATE = "last_activation_start_date";
        public static final String COLUMN_LAST_ACTIVATION_END_DATE = "last_activation_end_date";
        /**
         * Holds CHANNEL_ACTIVE or CHANNEL_INACTIVE; new rows start inactive.
         */
        public static final String COLUMN_ACTIVE_CHANNEL = "active_channel";

        /************************ Channel State ******************************/
        /**
         * Active
         */
        public static final int CHANNEL_ACTIVE = 1;
        /**
         * Not Active
         */
        public static final int CHANNEL_INACTIVE = 0;
    }
}
