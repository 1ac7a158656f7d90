/*
 * Stores, updates, deletes and queries rows of the local SQLite "messages" table, sometimes joined
 * with "delivery", "attachments" and "failed_requests", and turns rows back into typed message
 * objects. Writes go through getContentValues, which maps each message subclass to its own set of
 * columns and a message_type value; reads dispatch on the stored message_type to pick which
 * message class to build from the cursor. Most methods open the database from a Context through
 * BaseDao, while overloads taking an SQLiteDatabase let callers reuse a handle they already hold,
 * for example inside their own transaction. Queries that return a Cursor leave closing it to the
 * caller; all other queries close their cursor before returning.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.BaseSystemMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/*
** LocalMessageDao must contain only database interaction methods
*/

public class LocalMessageDao extends BaseDao {

    /**
     * Log tag derived from the class, passed to every Logger call here so these log lines can be
     * filtered together.
     */
    private static final String TAG = Logger.getTagForClass(LocalMessageDao.class);

    // ********************************
    //
    // Insertion
    //
    // ********************************

    public long insertSystemMessage(BaseSystemMessage message, SQLiteDatabase mDB) {
        // Starts at 0 so a null message returns 0, which callers can tell apart from a real row id
        // and from the -1 that SQLiteDatabase.insert reports on failure.
        long rowId = 0;
        if (message == null) {
            Logger.d(TAG, "insertMessages : message is null");
        } else {
            // Columns and message_type come from the shared mapper, so a system message is stored
            // exactly like one inserted through insertMessage.
            ContentValues values = getContentValues(message);
            // Uses the caller's database handle without opening or closing it, so this insert
            // joins whatever transaction the caller has begun on that handle.
            rowId = mDB.insert("messages", null, values);
        }
        return rowId;
    }


    public long insertSystemMessage(Context context, BaseSystemMessage message) {
        long rowId = 0;
        if (message == null) {
            Logger.d(TAG, "insertMessages : message is null");
        } else {
            // Opens the writable database itself, unlike the overload above that receives a
            // handle.
            SQLiteDatabase mDB = getWritableDatabase(context);
            ContentValues values = getContentValues(message);
            rowId = mDB.insert("messages", null, values);
        }
        return rowId;
    }

    /**
     * insert message in database
     *
     * @param context is the context of thread
     * @param message SMS to insert in database
     */

    public long insertMessage(Context context, BaseMessage message) {
        // Stays 0 when the message is null; otherwise holds the new row id, or -1 when the insert
        // fails.
        long rowId = 0;
        if (message == null) {
            Logger.d(TAG, "insertMessage : message is null");
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            ContentValues values = getContentValues(message);
            // Verbose log of every column value about to be written, including the message body.
            Logger.v(TAG, "insertMessage =" + values.toString());
            rowId = mDB.insert("messages", null, values);
        }
        return rowId;
    }

    /**
     * Same as insertMessage(Context, BaseMessage) but writes through the given handle, so several
     * inserts can share one open database or transaction.
     */
    public long insertMessage(BaseMessage message, SQLiteDatabase mDB) {
        long rowId = 0;
        if (message == null) {
            Logger.d(TAG, "insertMessage : message is null");
        } else {
            ContentValues values = getContentValues(message);
            Logger.v(TAG, "insertMessage =" + values.toString());
            rowId = mDB.insert("messages", null, values);
        }
        return rowId;
    }

    // ********************************
    //
    // ContentValues getters
    //
    // ********************************
    private ContentValues getContentValues(BaseMessage message) {
        // Stays null for a null message and for any subclass not matched below; each branch builds
        // a fresh set of columns.
        ContentValues values = null;
        if (message == null) {
            // Nothing to do
        } else if (message instanceof SmsMessage) {

            SmsMessage smsMessage = (SmsMessage) message;
            values = new ContentValues();
            // SMS rows are the ones keyed by system_message_id; updateMessageItem and
            // deleteMessageBySystemId match on this column.
            values.put("system_message_id", smsMessage.getSystemId());
            values.put("ref_thread_id", smsMessage.getThreadId());
            values.put("body", smsMessage.getBody());
            values.put("box_type", smsMessage.getBoxType());
            // Booleans are stored as 1 or 0 because SQLite has no boolean column type; read and
            // hidden follow the same rule below.
            values.put("hidden", smsMessage.isHidden() ? 1 : 0);
            values.put("local_date", smsMessage.getLocalDate());
            values.put("server_date", smsMessage.getServerDate());
            values.put("read", smsMessage.isRead() ? 1 : 0);
            values.put("message_type", LocalDB.TableMessages.MESSAGE_TYPE_SMS);
            // The uuid is what queryMessageByUUID, hasMessageWithUUID and updateSendStateByUUID
            // look rows up by.
            values.put("uuid", smsMessage.getUuid());

        } else if (message instanceof MmsMessage) {

            // The MMS branch writes sub but no body or hidden, so those columns keep their schema
            // defaults on insert and are left untouched on update.
            MmsMessage mmsMessage = (MmsMessage) message;
            values = new ContentValues();
            values.put("system_message_id", mmsMessage.getSystemId());
            values.put("ref_thread_id", mmsMessage.getThreadId());
            values.put("box_type", mmsMessage.getBoxType());
            values.put("sub", mmsMessage.getSub());
            values.put("local_date", mmsMessage.getLocalDate());
            values.put("server_date", mmsMessage.getServerDate());
            values.put("read", mmsMessage.isRead() ? 1 : 0);
            values.put("message_type", LocalDB.TableMessages.MESSAGE_TYPE_MMS);
            values.put("uuid", mmsMessage.getUuid());
        } else if (message instanceof MgmMessage) {
            MgmMessage mgmMessage = (MgmMessage) message;
            values = new ContentValues();
            // MGM rows point at their attachment through ref_attachment_id, which
            // queryMessageByAttachmetId and queryAllMessagesNotDownloadedAttachment join or filter
            // on.
            values.put("ref_attachment_id", mgmMessage.getAttachmentId());
            values.put("body", mgmMessage.getBody());
            values.put("ref_thread_id", mgmMessage.getThreadId());
            values.put("uuid", mgmMessage.getUuid());
            values.put("box_type", mgmMessage.getBoxType());
            values.put("local_date", mgmMessage.getLocalDate());
            values.put("server_date", mgmMessage.getServerDate());
            values.put("read", mgmMessage.isRead() ? 1 : 0);
            values.put("hidden", mgmMessage.isHidden() ? 1 : 0);
            values.put("message_type", LocalDB.TableMessages.MESSAGE_TYPE_MGM);
            // Only MGM rows carry group_added_users; other branches leave it unset.
            values.put("group_added_users", mgmMessage.getAddedUsers());
        }
        // Service messages
        else if (message instanceof ServiceMessage) {
            ServiceMessage serviceMessage = (ServiceMessage) message;
            values = new ContentValues();
            values.put("ref_thread_id", serviceMessage.getThreadId());
            values.put("box_type", serviceMessage.getBoxType());
            values.put("local_date", serviceMessage.getLocalDate());
            values.put("server_date", serviceMessage.getServerDate());
            // Service messages keep the type value the object carries instead of one fixed
            // constant, so any of the service sub-types is stored as given.
            values.put("message_type", serviceMessage.getMessageType());
            // Service rows are written as already read whatever the object says; VOIP rows below
            // get the same treatment.
            values.put("read", LocalDB.TableMessages.READ_TRUE);
        }
        // VOIP Messages
        else if (message instanceof VoipMessage) {
            VoipMessage voipMessage = (VoipMessage) message;
            values = new ContentValues();
            values.put("ref_thread_id", voipMessage.getThreadId());
            values.put("uuid", voipMessage.getUuid());
            values.put("box_type", voipMessage.getBoxType());
            values.put("local_date", voipMessage.getLocalDate());
            values.put("server_date", voipMessage.getServerDate());
            values.put("read", LocalDB.TableMessages.READ_TRUE);
            values.put("message_type", LocalDB.TableMessages.MESSAGE_TYPE_VOIP);
            // VOIP rows keep their own voip_box_type and call_count next to the general box_type.
            values.put("voip_box_type", voipMessage.getVoipBoxType());
            values.put("call_count", voipMessage.getCallCount());
        }
        return values;
    }


    // ********************************
    //
    // Message total queries
    //
    // ********************************
    public int queryMessagesTotal(Context context) {
        int count = 0;
        // A count needs only reading, but the writable handle is fetched here, as in several other
        // queries of this class.
        SQLiteDatabase mDB = getWritableDatabase(context);

        // Builds "select count(_id) from messages" with no WHERE clause, so hidden rows, drafts
        // and every message type are all counted.
        StringBuffer countSql = new StringBuffer();
        countSql.append("select count(");
        countSql.append("_id");
        countSql.append(") from ");
        countSql.append("messages");


        Logger.v(TAG, "queryMessagesTotal --> " + countSql.toString());
        // A count query returns exactly one row even on an empty table, so moveToNext succeeds and
        // the result is 0 in that case.
        Cursor countCursor = mDB.rawQuery(countSql.toString(), null);
        if (countCursor != null) {
            if (countCursor.moveToNext()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }
        return count;
    }

    // ********************************
    //
    // Message Queries
    //
    // ********************************

    private String MESSAGE_PROJECTION() {
        // Shared column list for every SELECT that builds message objects from a cursor; a column
        // missing here is absent from those cursors, where getColumnIndex gives -1 for it. The
        // leading and trailing spaces let it be placed straight between SELECT and FROM.
        return " _id,"
                + "system_message_id,"
                + "message_type,"
                + "body,"
                + "box_type,"
                + "local_date,"
                + "server_date,"
                + "fallback_uuid,"
                + "read,"
                + "sub,"
                + "ref_attachment_id,"
                + "uuid,"
                + "ref_thread_id,"
                + "voip_box_type,"
                + "group_added_users,"
                + "call_count,"
                + "hidden"
                + " ";

    }

    // Hides SMS and MMS messages unless the user chose to display them
    private String CHECK_ADD_SYSTEM_MESSAGE_FILTER(Context context) {
        // Empty by default so callers can append the result unconditionally.
        String filter = "";
        SmartMsPreference mStorage = SmartMsPreference.getInstance(context);
        // The preference is read as an int with 0 as the default, so an unset preference also
        // applies the filter; any non-zero value shows these rows.
        boolean checkSystem = mStorage.getInt("display_sms_message", 0) == 0;
        if (checkSystem) {
            // Begins with " AND " because it is appended after an existing WHERE clause, never
            // used as the first condition.
            filter = " AND message_type <> 1 AND message_type <> 0 ";
        }
        return filter;
    }

    /**
     * Returns the open cursor of one thread's visible messages; the caller must close it. Hidden
     * rows, rows whose box_type equals BOX_TYPE_DRAFT, and, depending on the preference, message
     * types 0 and 1 are excluded.
     */
    public Cursor queryCursorByLocalThreadId(Context context, String threadId) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        String query;

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(MESSAGE_PROJECTION());
        sql.append(" FROM ");
        sql.append("messages");
        sql.append(" WHERE ");
        sql.append("ref_thread_id");
        sql.append("=");
        // The thread id is bound as a parameter instead of being concatenated, while the constants
        // below are spliced in as literals.
        sql.append("?");
        sql.append(" AND ");
        sql.append("hidden");
        sql.append(" = ");
        sql.append(LocalDB.TableMessages.HIDDEN_FALSE);
        sql.append(" AND ");
        sql.append("box_type");
        sql.append(" <> ");
        sql.append(LocalDB.TableMessages.BOX_TYPE_DRAFT);
        // Must come after the last fixed condition and before ORDER BY, because the filter text
        // starts with AND.
        sql.append(CHECK_ADD_SYSTEM_MESSAGE_FILTER(context));
        sql.append(" ORDER BY ");
        // Ordering by _id ascending lists messages in insertion order, oldest row first.
        sql.append("_id");
        sql.append(" ASC ");

        query = sql.toString();
        Logger.v(TAG, "queryCursorByLocalThreadId --> " + query);
        // String.valueOf turns a null threadId into the text "null", so a null id matches no row
        // instead of throwing.
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(threadId)});
        return cursor;
    }

    /**
     * Same query as queryCursorByLocalThreadId minus the preference-driven type filter, so all
     * message types still visible and not drafts are returned; the caller closes the cursor.
     */
    public Cursor queryCursorByLocalThreadIdNoFilter(Context context, String threadId) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        String query;

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(MESSAGE_PROJECTION());
        sql.append(" FROM ");
        sql.append("messages");
        sql.append(" WHERE ");
        sql.append("ref_thread_id");
        sql.append("=");
        sql.append("?");
        sql.append(" AND ");
        sql.append("hidden");
        sql.append(" = ");
        sql.append(LocalDB.TableMessages.HIDDEN_FALSE);
        sql.append(" AND ");
        sql.append("box_type");
        sql.append(" <> ");
        sql.append(LocalDB.TableMessages.BOX_TYPE_DRAFT);

        sql.append(" ORDER BY ");
        sql.append("_id");
        sql.append(" ASC ");

        query = sql.toString();
        Logger.v(TAG, "queryCursorByLocalThreadId --> " + query);
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(threadId)});
        return cursor;
    }

    /**
     * Reads the raw hidden flag of one message by _id; returns 0 both when the row is not hidden
     * and when no row has that id.
     */
    public int queryMessageHidden(Context context, String messageId) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        String query;

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append("hidden");
        sql.append(" FROM ");
        sql.append("messages");
        sql.append(" WHERE ");
        sql.append("_id");
        sql.append("=");
        sql.append("?");

        query = sql.toString();
        Logger.v(TAG, "queryCursorByLocalThreadId --> " + query);
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(messageId)});
        int result = 0;
        // No row means moveToFirst fails and the default of 0 is returned.
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    // ********************************
    //
    // Messages modification
    //
    // ********************************

    public void markMessageAsRead(Context context, String messageId) {
        // An empty or null id only logs; nothing is written.
        if (StringUtil.isEmpty(messageId)) {
            Logger.d(TAG, "updateMessageRead : messageId is null");
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("read", LocalDB.TableMessages.READ_TRUE);
            // The read<>? guard leaves rows already marked read untouched, so repeated calls
            // change nothing; the number of updated rows is not returned.
            String whereClause = "_id=? AND read<>?";
            String[] whereArgs = new String[]{messageId, String.valueOf(LocalDB.TableMessages.READ_TRUE)};
            mDB.update("messages", values, whereClause, whereArgs);
        }
    }

    /**
     * Looks up a message by uuid and builds an SMS, MGM or VOIP object depending on its stored
     * type; null for an empty uuid, no match, or any other type.
     */
    public BaseMessage queryMessageByUUID(Context context, String messageUUID) {
        BaseMessage message = null;
        if (StringUtil.isEmpty(messageUUID)) {
            message = null;
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM messages WHERE uuid=?";

            Logger.v(TAG, "queryMessagesByUUID -->sql : " + query);

            messageCursor = mDB.rawQuery(query, new String[]{messageUUID});
            if (messageCursor == null) {
                message = null;
            } else {
                // Only the first matching row is used; if several rows share the uuid, the rest
                // are ignored.
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    // Rows of any other message_type, such as MMS or service rows, fall to default
                    // and leave the result null.
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                            message = new VoipMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Queries if this user had messages already with this uitesp
     *
     * @param uiTesPh is uitesp phone number
     * @return true if contact has messages already
     */

    public boolean queryCountMessageForPhone(Context context, String uiTesPh) {
        boolean isExist = false;
        int MessageCount;

        SQLiteDatabase mDB = getReadableDatabase(context);

        Cursor MessageCountCursor;
        String query;

        // Counts messages joined to delivery rows for the given address; one message with several
        // matching delivery rows counts more than once, which still only affects the
        // greater-than-zero test.
        query = "SELECT count(*)  FROM messages m ,delivery d WHERE d.address = ?  and m._id = d.ref_message_id";
        Logger.v(TAG, "queryServiceMessageisExist -->sql : " + query);

        MessageCountCursor = mDB.rawQuery(query, new String[]{String.valueOf(uiTesPh)});
        // Starts at -1 so that a missing row also gives false below.
        MessageCount = -1;

        if (MessageCountCursor.moveToFirst()) {
            MessageCount = MessageCountCursor.getInt(0);
        }
        MessageCountCursor.close();
        if (MessageCount > 0) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Finds the message linked to an attachment id; only an MGM row yields an object, any other
     * type or no match returns null.
     */
    public BaseMessage queryMessageByAttachmetId(Context context, String attachmentId) {
        BaseMessage message = null;
        if (!StringUtil.isEmpty(attachmentId)) {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM " +
                    "messages" + " WHERE " +
                    "ref_attachment_id=?";

            Logger.v(TAG, "queryMessagesByUUID -->sql : " + query);

            messageCursor = mDB.rawQuery(query, new String[]{attachmentId});
            if (messageCursor != null) {
                // Only the first row is read; further messages sharing the attachment id are
                // ignored.
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }

                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * query Message is exist for threadId
     *
     * @param uiTesPh  is uitesp phone number
     * @param threadId is the id of thread
     * @return true if there are service message in the thread already
     */
    public boolean queryServiceMessageisExist(Context context, String uiTesPh, String threadId) {
        // Returns true when the thread already holds a message of type
        // MESSAGE_TYPE_SERVICE_GROUP_LEAVE whose delivery row carries the given address.
        boolean isExist = false;
        int MessageCount;

        SQLiteDatabase mDB = getReadableDatabase(context);

        Cursor MessageCountCursor;
        String query;

        query = "SELECT count(*)  FROM messages m ,"
                + "delivery" + " d  WHERE m." +
                "message_type" + "=" + LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE + "  and d." +
                "address" + " = ?  and m." +
                "ref_thread_id" + "=?" + " and " +
                "m." + "_id" + " = d." + "ref_message_id";
        Logger.v(TAG, "queryServiceMessageisExist -->sql : " + query);

        MessageCountCursor = mDB.rawQuery(query, new String[]{String.valueOf(uiTesPh), String.valueOf(threadId)});
        MessageCount = -1;

        if (MessageCountCursor.moveToFirst()) {
            MessageCount = MessageCountCursor.getInt(0);
        }
        MessageCountCursor.close();
        if (MessageCount > 0) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Finds a message by system_message_id and builds an SMS or MGM object from it; MMS and other
     * types give null, as do an empty id or no match.
     */
    public BaseMessage queryMessageBySystemMessageId(Context context, String systemMessageId) {
        BaseMessage message = null;
        if (!StringUtil.isEmpty(systemMessageId)) {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM " +
                    "messages" + " WHERE " +
                    "system_message_id=?";

            Logger.v(TAG, "queryMessagesByUUID -->sql : " + query);

            messageCursor = mDB.rawQuery(query, new String[]{systemMessageId});
            if (messageCursor != null) {
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Finds a message by local _id and builds an SMS, MGM or VOIP object; other types, no match or
     * an empty id return null.
     */
    public BaseMessage queryMessageById(Context context, String messageId) {
        BaseMessage message = null;
        if (StringUtil.isEmpty(messageId)) {
            message = null;
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM messages WHERE _id=?";

            Logger.v(TAG, "queryMessageById -->sql : " + query);

            messageCursor = mDB.rawQuery(query, new String[]{messageId});
            if (messageCursor == null) {
                message = null;
            } else {
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                            message = new VoipMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Sets box_type for every row with this uuid except rows whose box_type is 1, which this
     * update never changes.
     */
    public void updateSendStateByUUID(Context context, String uuid, int boxType) {
        if (!StringUtil.isEmpty(uuid)) {
            SQLiteDatabase mDB = getWritableDatabase(context);
            ContentValues values = new ContentValues();
            values.put("box_type", boxType);
            // The literal 1 in the WHERE clause is not bound; only the uuid is a parameter.
            String whereClause = "uuid=? and box_type<>1";
            mDB.update("messages", values, whereClause, new String[]{uuid});
        }
    }

    /**
     * Marks SMS rows hidden when they are tied to the fallback UUID either through the
     * delivery_fallback_uuid column or by containing it in their body.
     */
    public void updateSmsHiddenByFallbackId(Context context, String fallbackUUID) {
        if (StringUtil.isEmpty(fallbackUUID)) {
            // Nothing to do
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            StringBuffer updateSql = new StringBuffer();
            updateSql.append("update ");
            updateSql.append("messages");
            updateSql.append(" set ");
            updateSql.append("hidden");
            updateSql.append("=");
            updateSql.append(LocalDB.TableMessages.HIDDEN_TRUE);
            // The two opening parentheses group the fallback-column test and the body test, so the
            // message_type condition added later applies to both alternatives.
            updateSql.append(" where ((");
            updateSql.append("delivery_fallback_uuid");
            updateSql.append("=?");
            updateSql.append(" and ");
            updateSql.append("ref_message_id");
            updateSql.append(" = ");
            updateSql.append("_id");
            updateSql.append(" ) ");

            updateSql.append(" or ");
            updateSql.append("body");
            updateSql.append(" like ");
            // SQL concatenation builds the pattern around the second bound value; for a UUID "abc"
            // the body test becomes body LIKE '%abc%', matching any body that contains it.
            updateSql.append("'%' || ? || '%')");


            updateSql.append(" and ");
            updateSql.append("message_type");
            updateSql.append("=");
            updateSql.append(LocalDB.TableMessages.MESSAGE_TYPE_SMS);

            String query = updateSql.toString();
            Logger.v(TAG, "updateSmsHiddenByFallbackId --> " + query);
            // execSQL with bind arguments runs the statement without returning a count; the same
            // UUID fills both placeholders, in the order they appear.
            mDB.execSQL(query, new Object[]{fallbackUUID, fallbackUUID});
        }
    }

    /**
     * Counts delivery_id values for SMS rows joined to delivery with this fallback UUID; 0 for an
     * empty UUID.
     */
    public int querySmsFallbackCount(Context context, String fallbackUUID) {
        int count = 0;
        if (StringUtil.isEmpty(fallbackUUID)) {
            // Nothing to do
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            StringBuffer sql = new StringBuffer();
            sql.append("select count(");
            sql.append("delivery_id");
            sql.append(")");
            sql.append(" from ");
            sql.append("messages");
            sql.append(" , ");
            sql.append("delivery");
            sql.append(" where ");
            sql.append("delivery_fallback_uuid");
            sql.append("=? and ");
            sql.append("message_type");
            sql.append("=");
            sql.append(LocalDB.TableMessages.MESSAGE_TYPE_SMS);
            sql.append(" and ");
            sql.append("_id");
            sql.append("=");
            sql.append("ref_message_id");
            String query = sql.toString();

            Logger.v(TAG, "querySmsFallbackCount --> " + query);

            Cursor countCursor = mDB.rawQuery(query, new String[]{fallbackUUID});
            if (countCursor != null) {
                // The count query yields one row even when nothing matches, so moveToNext is not
                // checked before reading column 0.
                countCursor.moveToNext();
                count = countCursor.getInt(0);

                countCursor.close();
            }
        }
        return count;
    }

    /**
     * Collects the box_type of each non-hidden message whose local_date equals the given text; the
     * comparison is exact, not a range.
     */
    public List<Integer> queryFailedStatusByDate(Context context, String localReceivedDate) {
        ArrayList<Integer> list = null;
        if (StringUtil.isEmpty(localReceivedDate)) {
            // Nothing to do
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            StringBuffer sql = new StringBuffer();
            sql.append("select ");
            sql.append("box_type");
            sql.append(" from ");
            sql.append("messages");
            sql.append(" where ");
            sql.append("local_date");
            sql.append("=?");
            sql.append(" and ");
            sql.append("hidden");
            sql.append(" = ");
            sql.append(LocalDB.TableMessages.HIDDEN_FALSE);
            String query = sql.toString();

            Logger.v(TAG, "queryFailedStatusByDate--> " + query);

            Cursor cursor = mDB.rawQuery(query, new String[]{localReceivedDate});
            // The list is created only on the first row, so callers receive null, not an empty
            // list, when nothing matches or the date is empty.
            boolean hasRows = false;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!hasRows) {
                        list = new ArrayList<Integer>();
                        hasRows = true;
                    }
                    // The column index is looked up inside the loop; it is the same for every row
                    // since the projection has only box_type.
                    int boxTypeIndex = cursor.getColumnIndex("box_type");
                    int boxType = cursor.getInt(boxTypeIndex);
                    list.add(boxType);
                }
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Pass-through update on the messages table; the caller supplies columns, WHERE clause and
     * arguments, and the count of changed rows is discarded.
     */
    public void updateMessage(Context context, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        mDB.update("messages", values, where, whereArgs);
    }

    /**
     * Counts MGM rows in BOX_TYPE_SENT when isSent is true, otherwise in BOX_TYPE_INBOX,
     * optionally restricted to a server date window.
     */
    public int queryIMCount(Context context, boolean isSent, long lastResetStatisticDate) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        StringBuffer sql = new StringBuffer();
        sql.append("select count(");
        sql.append("_id");
        sql.append(") from ");
        sql.append("messages");
        sql.append(" where ");
        sql.append("message_type");
        sql.append("=");
        sql.append(LocalDB.TableMessages.MESSAGE_TYPE_MGM);
        sql.append(" and ");
        sql.append("box_type");
        sql.append("=");
        if (isSent) {
            sql.append(LocalDB.TableMessages.BOX_TYPE_SENT);
        } else {
            sql.append(LocalDB.TableMessages.BOX_TYPE_INBOX);

        }
        // Zero means no reset date, so all matching rows are counted; any other value keeps rows
        // whose server_date is at least that number.
        if (lastResetStatisticDate != 0) {
            sql.append(" and ");
            sql.append("server_date");
            sql.append(">=");
            // The long is written into the SQL as a numeric literal, e.g. 1500 gives " and
            // server_date>=1500", instead of being bound.
            sql.append(Long.toString(lastResetStatisticDate));
        }
        String query = sql.toString();

        Logger.v(TAG, "queryIMCount--> " + query);

        Cursor cursor = mDB.rawQuery(query, null);
        int result = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    // ********************************
    //
    // Messages deletion
    //
    // ********************************

    public long deleteMessage(Context context, String mess_id) {
        // -1 marks an empty id that never reached the database; otherwise the result is the number
        // of rows deleted, 0 when the id did not exist.
        long rowAffected = -1;
        if (StringUtil.isEmpty(mess_id)) {
            Logger.d(TAG, "deleteMessage : localId is null");
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            String whereClause = "_id=?";
            int count = mDB.delete("messages", whereClause, new String[]{mess_id});
            if (count > 0) {
                Logger.d(TAG, "Message with id=" + mess_id + " deleted succesfully");
            } else {
                Logger.w(TAG, "Message with id=" + mess_id + " deletion failed");
            }
            rowAffected = count;
        }
        return rowAffected;
    }

    /**
     * Returns the ref_thread_id of the message with this _id, or null when no row matches.
     */
    public String queryThreadId(Context context, String messageId) {
        String threadId = null;
        Cursor threadIdCursor;

        String query = "SELECT ref_thread_id FROM ";
        query += "messages";
        query += " WHERE _id=?";

        SQLiteDatabase mDB = getReadableDatabase(context);

        Logger.v(TAG, "queryThreadId--> " + query);

        threadIdCursor = mDB.rawQuery(query, new String[]{String.valueOf(messageId)});
        if (threadIdCursor == null) {
            threadId = null;
        } else {
            // Loops over every row, so if more than one matched the last one read would win.
            while (threadIdCursor.moveToNext()) {
                int threadIdIndex = threadIdCursor.getColumnIndex("ref_thread_id");
                threadId = threadIdCursor.getString(threadIdIndex);
            }
            threadIdCursor.close();
        }
        return threadId;

    }

    /**
     * Deletes every message of each listed thread one row at a time and returns the ids removed,
     * so callers can clean up rows that refer to them. The list must not be null.
     */
    public List<String> deleteAllMessageByThreadId(Context context, List<String> localThreadIdList) {
        SQLiteDatabase mDB = getWritableDatabase(context);

        final List<String> messageIdList = new ArrayList<String>();

        String query = "SELECT _id FROM ";
        query += "messages";
        query += " WHERE ref_thread_id=?";

        Logger.v(TAG, "deleteAllMessageByThreadId--> " + query);

        for (final String localThreadId : localThreadIdList) {
            // A new cursor per thread id; each is closed before the next thread is queried.
            Cursor messageIdCursor = mDB.rawQuery(query, new String[]{localThreadId});
            while (messageIdCursor.moveToNext()) {
                int idMessageIndex = messageIdCursor.getColumnIndex("_id");
                final String messageId = messageIdCursor.getString(idMessageIndex);
                messageIdList.add(messageId);
                // Deletes through deleteMessage, which fetches the database again and logs each
                // outcome; the id is recorded even if that delete removes nothing.
                deleteMessage(context, messageId);
            }
            messageIdCursor.close();
        }
        return messageIdList;
    }

    /**
     * Builds a map from system id to SmsMessage for every row with message_type 0, reading the
     * columns directly instead of through the SmsMessage cursor constructor.
     */
    public SparseArray<SmsMessage> queryArrayOfAllSms(Context context) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor allSmsCursor;
        String query;

        query = "select " + MESSAGE_PROJECTION() + " from messages where message_type=0";
        Logger.v(TAG, "queryArrayOfAllSms--> " + query);

        SparseArray<SmsMessage> allSmsMessageMap = new SparseArray<SmsMessage>();
        allSmsCursor = mDB.rawQuery(query, null);
        int idMessageIndex;
        int sysIdIndex;
        int bodyIndex;
        int boxTypeIndex;
        int readIndex;
        int threadIdIndex;
        int uuidIndex;
        int localMessageDateIndex;
        int receiveMessageDateIndex;

        if (allSmsCursor != null) {
            // Column indexes are resolved once before the loop, since they are the same for every
            // row of the cursor.
            idMessageIndex = allSmsCursor.getColumnIndex("_id");
            sysIdIndex = allSmsCursor.getColumnIndex("system_message_id");
            bodyIndex = allSmsCursor.getColumnIndex("body");
            boxTypeIndex = allSmsCursor.getColumnIndex("box_type");
            readIndex = allSmsCursor.getColumnIndex("read");
            threadIdIndex = allSmsCursor.getColumnIndex("ref_thread_id");
            uuidIndex = allSmsCursor.getColumnIndex("uuid");
            localMessageDateIndex = allSmsCursor.getColumnIndex("local_date");
            receiveMessageDateIndex = allSmsCursor.getColumnIndex("server_date");

            while (allSmsCursor.moveToNext()) {
                String sysId = allSmsCursor.getString(sysIdIndex);
                String id = allSmsCursor.getString(idMessageIndex);
                // Rows without a system id cannot be keyed in the map, so they are logged and
                // skipped.
                if (sysId == null) {
                    Logger.w(TAG, "No SysId for SMS with localId=" + id);
                    continue;
                }
                String body = allSmsCursor.getString(bodyIndex);
                int bType = allSmsCursor.getInt(boxTypeIndex);
                int read = allSmsCursor.getInt(readIndex);
                String threadId = allSmsCursor.getString(threadIdIndex);
                String uuid = allSmsCursor.getString(uuidIndex);
                String localDate = allSmsCursor.getString(localMessageDateIndex);
                String serverDate = allSmsCursor.getString(receiveMessageDateIndex);

                final SmsMessage message = new SmsMessage();
                message._setSystemId(sysId);
                message._setId(id);
                message._setBody(body);
                message._setBoxType(bType);
                message._setLocalDate(localDate);
                message._setServerDate(serverDate);
                // The stored integer flag becomes a boolean here: only 1 counts as read, any other
                // value as unread.
                message._setRead(read == 1);
                message._setThreadId(threadId);
                message._setUuid(uuid);

                // Integer.valueOf requires a decimal system id; a non-numeric one throws
                // NumberFormatException. If two rows share a system id, the later row replaces the
                // earlier entry.
                allSmsMessageMap.put(Integer.valueOf(sysId), message);
            }
            allSmsCursor.close();
        }

        return allSmsMessageMap;
    }

    /**
     * Update or Add message in local Db
     */
    public long addOrUpdateMessageItem(Context context, BaseMessage mMessage) {
        // Inserts with CONFLICT_REPLACE: when the new row breaks a unique constraint of the table,
        // the conflicting row is deleted and the new one stored. getContentValues never sets _id,
        // so only other constraints of the schema can trigger the replace.
        long rowId = 0;
        if (mMessage == null) {
            Logger.d(TAG, "insertMessages : list is empty");
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            ContentValues values = getContentValues(mMessage);
            rowId = mDB.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return rowId;
    }

    public long addOrUpdateMessageItem(BaseMessage mMessage, SQLiteDatabase mDB) {
        long rowId = 0;
        if (mMessage == null) {
            Logger.d(TAG, "insertMessages : list is empty");
        } else {
            ContentValues values = getContentValues(mMessage);
            // Same replace-on-conflict insert through the caller's handle, which is neither opened
            // nor closed here.
            rowId = mDB.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return rowId;
    }

    /**
     * Applies caller-provided columns to one stored message; returns the number of rows changed,
     * or 0 when the message is null or the values are null or empty.
     */
    public long updateMessageItem(Context context, BaseMessage mMessage, ContentValues values) {
        long updates = 0;
        if (mMessage == null) {
            Logger.d(TAG, "updateMessageItem : message is empty");
        } else if (values == null || values.size() == 0) {
            Logger.d(TAG, "updateMessageItem : empty values");
        } else {
            String systemId;
            SQLiteDatabase mDB = getWritableDatabase(context);
            // SMS and MMS rows are matched by system_message_id; every other type is matched by
            // its local _id.
            if (mMessage instanceof SmsMessage) {
                SmsMessage sms = (SmsMessage) mMessage;
                systemId = sms.getSystemId();
                updates = mDB.update("messages", values, "system_message_id=?", new String[]{systemId});
            } else if (mMessage instanceof MmsMessage) {
                MmsMessage mms = (MmsMessage) mMessage;
                systemId = mms.getSystemId();
                updates = mDB.update("messages", values, "system_message_id=?", new String[]{systemId});
            } else {
                String id = mMessage.getId();
                updates = mDB.update("messages", values, "_id=?", new String[]{id});
            }
        }
        return updates;
    }

    /**
     * Updates an SMS/MMS message, matched by its system id, in local database
     */
    public long updateMessageItem(BaseMessage mMessage, SQLiteDatabase mDB) {
        // Rewrites a stored message with all columns from getContentValues, matching on
        // system_message_id, and returns the number of rows changed.
        long updates = 0;
        if (mMessage == null) {
            Logger.d(TAG, "updateMessages : message is empty");
        } else {
            String systemId = null;
            // Only SMS and MMS objects supply a system id here; for other types systemId stays
            // null before the update runs.
            if (mMessage instanceof SmsMessage) {
                SmsMessage smsMessage = (SmsMessage) mMessage;
                systemId = smsMessage.getSystemId();
            } else if (mMessage instanceof MmsMessage) {
                MmsMessage mmsMessage = (MmsMessage) mMessage;
                systemId = mmsMessage.getSystemId();
            }

            ContentValues values = getContentValues(mMessage);
            updates = mDB.update("messages", values, "system_message_id=?", new String[]{systemId});
        }
        return updates;
    }

    /**
     * Opens the writable database and delegates, so both overloads share the same null check and
     * logging.
     */
    public long deleteMessageBySystemId(Context context, String system_id) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        return deleteMessageBySystemId(system_id, mDB);
    }

    public long deleteMessageBySystemId(String system_id, SQLiteDatabase mDB) {
        long rowAffected = -1;
        // Only null is rejected; an empty string still reaches the delete and matches rows with an
        // empty system_message_id.
        if (system_id == null) {
            Logger.d(TAG, "system_id is null");
        } else {
            String table = "messages";
            String whereClause = "system_message_id=?";
            int count = mDB.delete(table, whereClause, new String[]{system_id});
            if (count > 0) {
                Logger.d(TAG, "Message with system_id=" + system_id + " deleted succesfully");
            } else {
                Logger.w(TAG, "Message with system_id=" + system_id + " deletion failed");
            }
            rowAffected = count;
        }
        return rowAffected;
    }

    public ArrayList<BaseMessage> queryAllMessagesNotDownloadedAttachment(Context context) {
        final SQLiteDatabase mDB = getReadableDatabase(context);
        ArrayList<BaseMessage> messages = null;
        // Joins each message to its attachment row and keeps those with no original_path and whose
        // type is not 4; the unqualified type and original_path columns are resolved by SQLite
        // against the joined tables.
        final String query = "SELECT " + MESSAGE_PROJECTION() + " FROM messages , attachments " + "WHERE messages.ref_attachment_id = attachments.attachment_id AND type <> 4 AND original_path is null";
        final Cursor messageCursor = mDB.rawQuery(query, null);

        if (messageCursor != null) {
            final int msgTypeIndex = messageCursor.getColumnIndex("message_type");
            // The list is created as soon as the cursor exists, so an empty list, not null, means
            // no match.
            messages = new ArrayList<BaseMessage>();
            while (messageCursor.moveToNext()) {
                final int type = messageCursor.getInt(msgTypeIndex);
                // Only MGM rows become objects; other message types in the join are skipped.
                switch (type) {
                    case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                        final MgmMessage mgmMessage = new MgmMessage(messageCursor);
                        messages.add(mgmMessage);
                        break;
                    default:
                        break;
                }
            }
            messageCursor.close();
        }

        return messages;
    }

    /**
     * Tells whether a message with this uuid exists on the received side (box_type 1, when isSent
     * is false) or on any other side (when isSent is true).
     */
    public boolean hasMessageWithUUID(Context context, String uuid, boolean isSent) {
        boolean result = false;
        if (!StringUtil.isEmpty(uuid)) {
            SQLiteDatabase mDB = getReadableDatabase(context);
            // Starts at -1 so that a missing row reads as no match.
            int count = -1;
            Cursor countCursor;
            String queryCountMessage;
            String appendQuery = "";
            if (isSent) {
                appendQuery = " AND box_type<>1";
            } else {
                appendQuery = " AND box_type=1";
            }

            queryCountMessage = "SELECT COUNT(*) FROM messages WHERE uuid=?" + appendQuery;

            Logger.v(TAG, "hasMessageWithUUID--> " + queryCountMessage);

            countCursor = mDB.rawQuery(queryCountMessage, new String[]{uuid});
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    public String queryLastMessageId(Context context, String threadId) {
        String messageId = null;
        if (!StringUtil.isEmpty(threadId)) {
            Cursor messageIdCursor;

            // SQLite fills a bare column in an aggregate query from the row that holds the max, so
            // "max(_id), _id" yields the newest matching message id.
            String query = "select max(_id";
            // Counts message types 0, 1, 2 and 15 only when not hidden, while types 16 and 17
            // count whether hidden or not.
            query += ")  ,_id from messages where ref_thread_id=?" +
                    " AND " +
                    " ( " +
                    " ( " +
                    " ( message_type = 2" +
                    " OR message_type = 1" +
                    " OR message_type = 0" +
                    " OR message_type = 15" +
                    " ) " +
                    " AND hidden = 0" +
                    " ) " +
                    " OR " +
                    " ( " +
                    "message_type = 16" +
                    " OR message_type = 17" +
                    " ) " +
                    " ) ";


            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "getMessageId--> " + query);

            messageIdCursor = mDB.rawQuery(query, new String[]{threadId});
            // The aggregate always returns one row; with no matching messages its _id is NULL, so
            // getString gives null.
            if (messageIdCursor.moveToFirst()) {
                int idMessageIndex = messageIdCursor.getColumnIndex("_id");

                messageId = messageIdCursor.getString(idMessageIndex);
            }
            messageIdCursor.close();

        }
        return messageId;
    }

    /**
     * Same as queryLastMessageId but message types 0 and 1 are left out, so only types 2 and 15
     * (not hidden) and 16 or 17 are considered.
     */
    public String queryLastMgmMessageId(Context context, String threadId) {
        String messageId = null;
        if (!StringUtil.isEmpty(threadId)) {

            final String query = "select max(_id)" + "  ,_id " +
                    " from messages where ref_thread_id=?" +
                    " AND " +
                    " ( " +
                    " ( " +
                    " ( message_type = 2" +
                    " OR message_type = 15" +
                    " ) " +
                    " AND hidden = 0" +
                    " ) " +
                    " OR " +
                    " ( " +
                    "message_type = 16" +
                    " OR message_type = 17" +
                    " ) " +
                    " ) ";


            final SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "queryLastMgmMessageId--> " + query);

            final Cursor messageIdCursor = mDB.rawQuery(query, new String[]{threadId});
            if (messageIdCursor.moveToFirst()) {
                final int idMessageIndex = messageIdCursor.getColumnIndex("_id");

                messageId = messageIdCursor.getString(idMessageIndex);
            }
            messageIdCursor.close();

        }
        return messageId;
    }

    /**
     * Returns the message of the thread at the latest non-hidden server_date strictly before the
     * given date, built as the class that fits its type; null for empty arguments or no match.
     */
    public BaseMessage queryNotHiddenMessageBeforeDate(Context context, String threadId, String laseDate) {
        BaseMessage message = null;
        if (StringUtil.isEmpty(threadId) || StringUtil.isEmpty(laseDate)) {
            message = null;
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;
            // The inner query finds the date among non-hidden rows, but the outer one only matches
            // thread and date, so any row of the thread with that exact date can be returned and
            // only the first one read is used.
            query = "select " + MESSAGE_PROJECTION() + " from messages where " +
                    "ref_thread_id=?" + " and " +
                    "server_date=(select max(server_date) from messages where " +
                    "ref_thread_id=?" + " and " +
                    "server_date < ?" + " and hidden = 0)";
            Logger.v(TAG, "queryNotHiddenMessageBeforeDate--> " + query);

            // The thread id is bound twice, once for the outer and once for the inner query,
            // followed by the cut-off date.
            messageCursor = mDB.rawQuery(query, new String[]{threadId, threadId, laseDate});
            if (messageCursor == null) {
                message = null;
            } else {
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        // All listed service sub-types share ServiceMessage, which reads the exact
                        // type from the cursor.
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED:
                        case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION:
                            message = new ServiceMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                            message = new VoipMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }

                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Returns the server_date of the newest qualifying message, using the same type and hidden
     * rules as queryLastMessageId; null when none qualify.
     */
    public String queryLastMessageDate(Context context, String threadId) {
        String messageDate = null;
        if (!StringUtil.isEmpty(threadId)) {
            Cursor messageDateCursor;

            // The max(_id) aggregate makes SQLite take server_date from the row with the highest
            // _id, not the highest date; e.g. ids 7 and 9 with dates 500 and 300 yield 300.
            String query = "select max(_id";
            query += ") , server_date from messages where ref_thread_id=?" +
                    " AND " +
                    " ( " +
                    " ( " +
                    " ( message_type = 2" +
                    " OR message_type = 1" +
                    " OR message_type = 0" +
                    " OR message_type = 15" +
                    " ) " +
                    " AND hidden = 0" +
                    " ) " +
                    " OR " +
                    " ( " +
                    "message_type = 16" +
                    " OR message_type = 17" +
                    " ) " +
                    " ) ";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "getMessagedate--> " + query);

            messageDateCursor = mDB.rawQuery(query, new String[]{threadId});
            if (messageDateCursor.moveToFirst()) {
                int serverDateIndex = messageDateCursor.getColumnIndex("server_date");
                messageDate = messageDateCursor.getString(serverDateIndex);
            }
            messageDateCursor.close();

        }

        return messageDate;
    }

    /**
     * Same as queryLastMessageDate restricted to message types 2 and 15 (not hidden) and 16 or 17.
     */
    public String queryLastMgmMessageDate(Context context, String threadId) {
        String messageDate = null;
        if (!StringUtil.isEmpty(threadId)) {

            final String query = "select max(_id)" + " , server_date" +
                    " from messages where ref_thread_id=?" +
                    " AND " +
                    " ( " +
                    " ( " +
                    " ( message_type = 2" +
                    " OR message_type = 15" +
                    " ) " +
                    " AND hidden = 0" +
                    " ) " +
                    " OR " +
                    " ( " +
                    "message_type = 16" +
                    " OR message_type = 17" +
                    " ) " +
                    " ) ";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "getMessagedate--> " + query);

            final Cursor messageDateCursor = mDB.rawQuery(query, new String[]{threadId});
            if (messageDateCursor.moveToFirst()) {
                final int serverDateIndex = messageDateCursor.getColumnIndex("server_date");
                messageDate = messageDateCursor.getString(serverDateIndex);
            }
            messageDateCursor.close();

        }

        return messageDate;
    }

    /**
     * True when the thread has at least one row with box_type 3; false for an empty thread id or a
     * count of 0.
     */
    public boolean hasDraftMessage(Context context, String threadId) {
        boolean result = false;
        int count = -1;
        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {
            Cursor countCursor;
            String query = "select count(_id";
            query += ") from messages where ref_thread_id=?" + " and box_type=3";
            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "hasDraftMessage--> " + query);

            countCursor = mDB.rawQuery(query, new String[]{threadId});
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            countCursor.close();
        }
        return result;

    }


    /**
     * Combines two counts into a thread failure state: FAILED_TYPE_NONE when no row has box_type
     * 5, FAILED_TYPE_LAST when one such row sits at the thread's latest server_date, else
     * FAILED_TYPE_NOT_LAST; -1 for an empty thread id.
     */
    public int failedTypeMessage(Context context, String threadId) {
        int failedType = -1;
        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {
            int failedMessage = countFailedMessages(context, threadId);
            if (failedMessage == 0) {
                failedType = LocalDB.TableThreads.FAILED_TYPE_NONE;
            } else {
                // Reached only when failures exist; e.g. 3 rows with box_type 5, none at the
                // latest date, give 0 here and the NOT_LAST state.
                int failedForLastMessage = countFailedForLastMessage(context, threadId);
                if (failedForLastMessage == 0) {
                    failedType = LocalDB.TableThreads.FAILED_TYPE_NOT_LAST;
                } else {
                    failedType = LocalDB.TableThreads.FAILED_TYPE_LAST;
                }
            }
        }
        return failedType;
    }

    private int countFailedMessages(Context context, String threadId) {
        // -1 only for an empty thread id, which failedTypeMessage already excludes before calling.
        int count = -1;
        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {
            Cursor countCursor;
            String query = " select count(_id";
            query += ") from messages where ref_thread_id=?" + " and box_type=5";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "countFailedMessages--> " + query);

            countCursor = mDB.rawQuery(query, new String[]{threadId});
            // Reset to 0 so a missing row reports no failures instead of -1.
            count = 0;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }

        return count;
    }

    private int countFailedForLastMessage(Context context, String threadId) {
        int count = -1;
        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {
            Cursor countCursor;
            String query = "select count(_id";
            // Compares with the latest server_date of the whole thread, so several rows tied at
            // that date are all counted if their box_type is 5.
            query += ") from messages where ref_thread_id=?" + " and box_type"
                    + "=5 and server_date=(select max(server_date) from messages where "
                    + "ref_thread_id=?"
                    + ") ";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "countFailedForLastMessage--> " + query);

            // The same thread id fills both placeholders, outer then inner.
            countCursor = mDB.rawQuery(query, new String[]{threadId, threadId});

            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }

        return count;

    }

    /**
     * Counts unread, non-hidden messages of types 0, 1 and 2 in the thread; -1 for an empty thread
     * id.
     */
    public int countUnreadMessage(Context context, String threadId) {
        int count = -1;
        Cursor countCursor;

        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {

            String query = "select count(_id";
            query += ") from messages where ref_thread_id=?" +
                    " and " +
                    " ( " +
                    "message_type = 2" +
                    " OR message_type = 1" +
                    " OR message_type = 0" +
                    " ) " +
                    " AND hidden = 0" + " and " +
                    "read = 0";
            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "countUnreadMessage--> " + query);

            countCursor = mDB.rawQuery(query, new String[]{threadId});
            count = -1;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }
        return count;
    }

    /**
     * Counts unread type 2 rows in the thread, hidden or not; -1 for an empty thread id.
     */
    public int queryCountUnreadMgmMessage(Context context, String threadId) {
        int count = -1;

        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {
            final String query = "SELECT "
                    + " COUNT ( _id ) "
                    + " FROM messages"
                    + " WHERE ref_thread_id = ?" + " AND message_type = 2 AND read = 0";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "countUnreadMessage--> " + query);

            final Cursor countCursor = mDB.rawQuery(query, new String[]{threadId});
            count = -1;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }
        return count;
    }

    /**
     * Counts thread rows by the same rule as queryLastMessageId: types 0, 1, 2 and 15 when not
     * hidden, plus 16 and 17 regardless; -1 for an empty thread id.
     */
    public int countRemainingMessages(Context context, String threadId) {
        int count = -1;
        Cursor countCursor;

        if (StringUtil.isEmpty(threadId)) {
            // nothing to do
        } else {

            // count(ref_thread_id) skips NULLs, but every counted row already equals the bound id,
            // so it equals a plain row count.
            String query = " SELECT count(ref_thread_id)" + " FROM "
                    + "messages" + " WHERE ref_thread_id=?" +
                    " AND " +
                    " ( " +
                    " ( " +
                    " ( message_type = 2" +
                    " OR message_type = 1" +
                    " OR message_type = 0" +
                    " OR message_type = 15" +
                    " ) " +
                    " AND hidden = 0" +
                    " ) " +
                    " OR " +
                    " ( " +
                    "message_type = 16" +
                    " OR message_type = 17" +
                    " ) " +
                    " ) ";

            SQLiteDatabase mDB = getReadableDatabase(context);

            Logger.v(TAG, "countRemainingMessages--> " + query);

            countCursor = mDB.rawQuery(query, new String[]{threadId});
            count = -1;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
        }

        return count;

    }

    /**
     * Returns every message with this uuid and stored type, built as SMS, MGM or VOIP; a type
     * outside those three yields an empty list, and an empty uuid yields null.
     */
    public List<BaseMessage> queryMessagesByUUID(Context context, String messageUUID, int messageType) {
        List<BaseMessage> messages = null;
        if (StringUtil.isEmpty(messageUUID)) {
            messages = null;
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM messages WHERE uuid=? and " +
                    "message_type = " + messageType;

            Logger.v(TAG, "queryMessagesByUUID -->sql : " + query);

            messageCursor = mDB.rawQuery(query, new String[]{messageUUID});
            if (messageCursor == null) {
                messages = null;
            } else {
                messages = new ArrayList<BaseMessage>();
                while (messageCursor.moveToNext()) {
                    BaseMessage message = null;
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            messages.add(message);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            messages.add(message);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                            message = new VoipMessage(messageCursor);
                            messages.add(message);
                            break;
                        default:
                            break;
                    }
                }
                messageCursor.close();
            }
        }
        return messages;
    }

    /**
     * Deletes the given messages by local id inside one transaction and returns the total removed,
     * or -1 for a null or empty list.
     */
    public long deleteListMessages(Context context, List<BaseMessage> messages) {
        long rowAffected = -1;
        if (messages == null || messages.size() == 0) {
            Logger.d(TAG, "deleteListMessages : null messages");
        } else {
            StringBuilder splippedMessagesIdsBuilder = new StringBuilder();
            // Builds a comma-separated id list only for the log lines below, e.g. ids 4 and 7 give
            // "4,7".
            for (int i = 0; i < messages.size(); i++) {
                if (i == 0) {
                    splippedMessagesIdsBuilder.append(messages.get(i).getId());
                } else {
                    splippedMessagesIdsBuilder.append(",").append(messages.get(i).getId());
                }
            }
            String splippedMessagesIds = splippedMessagesIdsBuilder.toString();

            SQLiteDatabase mDB = getWritableDatabase(context);
            int count = 0;
            // One transaction makes the deletes commit together; if any delete throws,
            // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
            mDB.beginTransaction();
            try {
                for (BaseMessage item : messages) {
                    // String.valueOf turns a null id into the text "null", which matches no row.
                    count += mDB.delete("messages", "_id=?", new String[]{String.valueOf(item.getId())});
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            if (count > 0) {
                Logger.d(TAG, "Messages with ids " + splippedMessagesIds + " deleted succesfully");
            } else {
                Logger.w(TAG, "Messages with ids " + splippedMessagesIds + " deletion failed");
            }
            rowAffected = count;
        }
        return rowAffected;
    }

    /**
     * Deletes only type 2 rows of the thread and returns how many were removed, or -1 for an empty
     * thread id.
     */
    public long deleteMGMMessageByThreadId(Context context, String local_thread_id) {
        long rowAffected = -1;
        if (StringUtil.isEmpty(local_thread_id)) {
            Logger.d(TAG, "deleteMessage : localId is null");
        } else {
            SQLiteDatabase mDB = getWritableDatabase(context);
            String whereClause = "ref_thread_id=?" + "  AND message_type = 2";
            int count = mDB.delete("messages", whereClause, new String[]{local_thread_id});
            if (count > 0) {
                Logger.d(TAG, "Message with thread id=" + local_thread_id + " deleted succesfully");
            } else {
                Logger.w(TAG, "Message with thread id=" + local_thread_id + " deletion failed");
            }
            rowAffected = count;
        }
        return rowAffected;
    }

    /**
     * Finds the message whose delivery row has this fallback UUID and address, building an SMS,
     * MGM or VOIP object; null for an empty UUID, no match or another type.
     */
    public BaseMessage queryMessageByFallBackUUID(Context context, String fallBackUUID, String address) {
        BaseMessage message = null;
        if (StringUtil.isEmpty(fallBackUUID)) {
            message = null;
        } else {
            SQLiteDatabase mDB = getReadableDatabase(context);
            Cursor messageCursor;
            String query;

            query = "SELECT " + MESSAGE_PROJECTION() + " FROM messages , " +
                    "delivery" + " WHERE delivery_fallback_uuid=? and " +
                    "_id=ref_message_id" +
                    " and address=?";

            Logger.v(TAG, "queryMessageByFallBackUUID -->sql : " + query);

            // A null address is bound as the text "null" by String.valueOf.
            messageCursor = mDB.rawQuery(query, new String[]{fallBackUUID, String.valueOf(address)});
            if (messageCursor == null) {
                message = null;
            } else {
                if (messageCursor.moveToNext()) {
                    int msgTypeIndex = messageCursor.getColumnIndex("message_type");
                    int type = messageCursor.getInt(msgTypeIndex);
                    switch (type) {
                        case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                            message = new SmsMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                            message = new MgmMessage(messageCursor);
                            break;
                        case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                            message = new VoipMessage(messageCursor);
                            break;
                        default:
                            break;
                    }
                }
                messageCursor.close();
            }
        }
        return message;
    }

    /**
     * Returns every message with server_date at or before the given value, as typed objects; types
     * without a matching class are skipped, and the result is null when nothing is built.
     */
    public List<BaseMessage> queryCursorMessageBeforeDate(Context context, String serverDate) {
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        List<BaseMessage> messages = null;
        String query;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        sql.append(MESSAGE_PROJECTION());
        sql.append(" FROM ");
        sql.append("messages");
        sql.append(" WHERE ");
        sql.append("server_date");
        sql.append("<=");
        sql.append("?");
        query = sql.toString();
        Logger.v(TAG, "queryCursorByLocalThreadId --> " + query);
        // The comparison is inclusive, so rows exactly at serverDate are returned too.
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(serverDate)});
        if (cursor == null) {
            messages = null;
        } else {
            while (cursor.moveToNext()) {
                BaseMessage message = null;
                int msgTypeIndex = cursor.getColumnIndex("message_type");
                int type = cursor.getInt(msgTypeIndex);
                switch (type) {
                    case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                        message = new SmsMessage(cursor);
                        break;
                    case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                        message = new MgmMessage(cursor);
                        break;
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION:
                        message = new ServiceMessage(cursor);
                        break;
                    case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                        message = new VoipMessage(cursor);
                        break;
                    default:
                        break;
                }
                // The list is created lazily, so a cursor full of unknown types still returns
                // null.
                if (message != null) {
                    if (messages == null) {
                        messages = new ArrayList<BaseMessage>();
                    }
                    messages.add(message);
                }
            }
            cursor.close();
        }
        return messages;

    }

    /**
     * Returns the unread type 2 rows with box_type 1 in the thread as MgmMessage objects, or null
     * when there are none or the thread id is empty.
     */
    public List<MgmMessage> queryUnreadMessageByThreadId(String threadId, Context context) {
        List<MgmMessage> mgmMessageList = null;
        // The database is fetched before the empty check, so it is opened even when the method
        // returns early.
        SQLiteDatabase mDB = getWritableDatabase(context);

        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "queryUnreadMessageByThreadId : could not retreive thread with empty threadID");
        } else {
            Cursor cursor;
            String query = "SELECT " + " " + MESSAGE_PROJECTION() + " FROM messages"
                    + " WHERE "
                    + "message_type=2"
                    + " and "
                    + "box_type=1"
                    + " and "
                    + "read=0"
                    + " and "
                    + "ref_thread_id=?";
            Logger.v(TAG, "queryUnreadMessageByThreadId --> " + query);
            cursor = mDB.rawQuery(query, new String[]{threadId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (mgmMessageList == null) {
                        mgmMessageList = new ArrayList<MgmMessage>();
                    }
                    MgmMessage mgmMessage = new MgmMessage(cursor);
                    mgmMessageList.add(mgmMessage);
                }
                cursor.close();
            }
        }
        return mgmMessageList;
    }

    /**
     * Same selection as queryUnreadMessageByThreadId, but returns only the uuid of each row; null
     * when none match.
     */
    public List<String> queryUnreadMessageUUIDByThreadId(String threadId, Context context) {
        List<String> mgmMessageList = null;
        SQLiteDatabase mDB = getWritableDatabase(context);

        if (StringUtil.isEmpty(threadId)) {
            Logger.w(TAG, "queryUnreadMessageUUIDByThreadId : could not retreive thread with empty threadID");
        } else {
            Cursor cursor;
            String query = "SELECT "
                    + " "
                    + "uuid"
                    + " FROM "
                    + "messages"
                    + " WHERE "
                    + "message_type"
                    + " = "
                    + "2"
                    + " AND "
                    + "box_type"
                    + " = "
                    + "1"
                    + " AND "
                    + "read"
                    + " = "
                    + "0"
                    + " AND "
                    + "ref_thread_id"
                    + " = "
                    + "?";
            Logger.v(TAG, "queryUnreadMessageUUIDByThreadId --> " + query);
            cursor = mDB.rawQuery(query, new String[]{threadId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (mgmMessageList == null) {
                        mgmMessageList = new ArrayList<String>();
                    }
                    int uuidIndex = cursor.getColumnIndex("uuid");
                    String messageUUID = cursor.getString(uuidIndex);
                    mgmMessageList.add(messageUUID);
                }
                cursor.close();
            }
        }
        return mgmMessageList;
    }

    /**
     * Returns type 2 rows with box_type 1 in the thread whose server_date is after the given date,
     * as MgmMessage objects, or null when none match.
     */
    public List<MgmMessage> queryInBoxMgmMessageAfterDate(Context context, String date, String threadId, boolean byServerDate) {

        List<MgmMessage> mgmMessageList = null;
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        // The bound is inclusive by default; byServerDate makes it strict, e.g. date 100 keeps a
        // row at 100 only when byServerDate is false.
        String signe = " >= ";
        if (byServerDate) {
            signe = " > ";
        }
        // Selects all columns with "*", not the shared projection, before MgmMessage reads them
        // from the cursor.
        String query = "SELECT " + " * " + " FROM messages"
                + " WHERE server_date" + signe + "?"
                + " and message_type=2"
                + " and box_type=1"
                + " and ref_thread_id=?";
        Logger.v(TAG, "queryUnreadMgmMessageByDate --> " + query);
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(date), String.valueOf(threadId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (mgmMessageList == null) {
                    mgmMessageList = new ArrayList<MgmMessage>();
                }
                MgmMessage mgmMessage = new MgmMessage(cursor);
                mgmMessageList.add(mgmMessage);
            }
            cursor.close();
        }
        return mgmMessageList;
    }

    /**
     * Returns the thread's rows other than message types 0 and 1 as typed objects; unknown types
     * are skipped, and null is returned when none are built.
     */
    public List<BaseMessage> querySMMessageByThreadId(Context context, String threadId) {
        List<BaseMessage> messageList = null;
        SQLiteDatabase mDB = getWritableDatabase(context);
        Cursor cursor;
        String query = "SELECT " + " * " + " FROM messages"
                + " WHERE message_type<>1"
                + " and message_type<>0"
                + " and ref_thread_id=?";

        Logger.d(TAG, "querySMMessageByThreadId --> " + query);
        cursor = mDB.rawQuery(query, new String[]{String.valueOf(threadId)});

        if (cursor == null) {
            messageList = null;
        } else {
            while (cursor.moveToNext()) {
                BaseMessage message = null;
                int msgTypeIndex = cursor.getColumnIndex("message_type");
                int type = cursor.getInt(msgTypeIndex);
                switch (type) {
                    case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                        message = new SmsMessage(cursor);
                        break;
                    case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                        message = new MgmMessage(cursor);
                        break;
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED:
                    case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION:
                        message = new ServiceMessage(cursor);
                        break;

                    case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                        message = new VoipMessage(cursor);
                        break;
                    default:
                        break;
                }
                if (message != null) {
                    if (messageList == null) {
                        messageList = new ArrayList<BaseMessage>();
                    }
                    messageList.add(message);
                }
            }
            cursor.close();
        }

        return messageList;
    }

    /**
     * True when any row has exactly this server_date; false for an empty date or no match.
     */
    public boolean hasMessageWithServerDate(Context context, String serverDate) {
        boolean result = false;
        if (!StringUtil.isEmpty(serverDate)) {
            SQLiteDatabase mDB = getReadableDatabase(context);
            int count = -1;
            Cursor countCursor;
            String queryCountMessage = "SELECT COUNT(*) FROM messages WHERE server_date=?";
            Logger.v(TAG, "hasMessageWithServerDate --> " + queryCountMessage);

            countCursor = mDB.rawQuery(queryCountMessage, new String[]{serverDate});
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
            if (count > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Finds type 2 rows with box_type 4 joined to a delivery row whose delivery value is -1 and
     * with no failed_requests entry of request_type 0, returning them as MgmMessage objects or
     * null when none match.
     */
    public List<MgmMessage> queryPendingMgmMessageNotSavedForRetry(Context context) {
        List<MgmMessage> mgmMessageList = null;
        SQLiteDatabase mDB = getReadableDatabase(context);

        final Cursor cursor;
        String query = "SELECT "
                + " " + MESSAGE_PROJECTION()
                + " FROM messages,delivery"
                + " WHERE "
                + "_id = ref_message_id AND "
                + "delivery = -1 AND "
                + "message_type = 2 AND "
                + "box_type = 4 AND "
                + "_id NOT IN "
                + "(" + " SELECT message_id FROM failed_requests"
                + " WHERE request_type = 0)";

        Logger.v(TAG, "queryPendingNotFailedMgmMessage --> " + query);
        cursor = mDB.rawQuery(query, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (mgmMessageList == null) {
                    mgmMessageList = new ArrayList<MgmMessage>();
                }
                MgmMessage mgmMessage = new MgmMessage(cursor);
                mgmMessageList.add(mgmMessage);
            }
            cursor.close();
        }

        return mgmMessageList;
    }
}
