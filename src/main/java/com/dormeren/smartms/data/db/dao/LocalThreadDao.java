/*
 * Reads and writes rows of the threads table in the local SQLite database and turns result rows
 * into ThreadItem or attachment objects. Write methods build ContentValues from a ThreadItem, or
 * take caller-supplied values, and call insert, update, delete or insertWithOnConflict on the
 * "threads" table. Most read methods build raw SQL from the shared column list in
 * SIMPLE_THREAD_PROJECTION, aliasing the table as "thread", then read the first row or every row
 * into ThreadItem objects and close the cursor. The two methods that return a Cursor leave closing
 * it to the caller. Message-list and unread queries switch between the SMS columns and the mgm
 * columns based on the "display_sms_message" preference, so changing that preference changes which
 * threads appear and how they are ordered.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-instance state apart from the inherited database accessors, so every method stands
 * alone and can be called in any order. Writable handles are used for insert, update and delete;
 * readable handles are used for queries.
 */
public class LocalThreadDao extends BaseDao {

    /**
     * Log tag shared by every method here; each query logs its full SQL text at verbose level
     * before running it.
     */
    private static final String TAG = Logger.getTagForClass(LocalThreadDao.class);

    /**
     * Convenience overload that fetches a writable database from the context and delegates to the
     * overload below, returning the same row id.
     */
    public long insertThread(Context context, ThreadItem inThreadItem) {
        SQLiteDatabase db = getWritableDatabase(context);
        return insertThread(inThreadItem, db);
    }

    /**
     * Copies every persisted ThreadItem field except thread_id into a new row, so the row's
     * thread_id comes from the table definition, not from the item. Returns 0 when the item is
     * null and nothing is written. Otherwise it returns SQLiteDatabase.insert's result: the new
     * row id, or -1 when the insert fails. A caller can tell the two cases apart because 0 means
     * skipped and -1 means failed.
     */
    public long insertThread(ThreadItem inThreadItem, SQLiteDatabase db) {
        long insertId = 0;
        if (inThreadItem == null) {
            Logger.d(TAG, "insert thread : thread is null");
        } else {
            Logger.d(TAG, "Insert thread : " + inThreadItem.toString());
            ContentValues initValues = new ContentValues();
            initValues.put("date", inThreadItem.getDate());
            initValues.put("mgm_date", inThreadItem.getMgmDate());
            initValues.put("failed_type", inThreadItem.getFailedType());
            initValues.put("group_id", inThreadItem.getGroupId());
            initValues.put("group_contact_ids", inThreadItem.getGroupContactIds());
            initValues.put("group_name", inThreadItem.getGroupName());
            initValues.put("has_draft", inThreadItem.hasDraft());
            initValues.put("last_message_id", inThreadItem.getLastMessageId());
            initValues.put("last_mgm_message_id", inThreadItem.getLastMessageMgmId());
            initValues.put("recipient_ids", inThreadItem.getRecipientIds());
            initValues.put("system_thread_id", inThreadItem.getSystemThreadId());
            initValues.put("thread_type", inThreadItem.getThreadType());
            initValues.put("is_business", inThreadItem.getIsBusiness());
            initValues.put("owner", inThreadItem.getOwner());
            initValues.put("unread_count", inThreadItem.getUnreadCount());
            initValues.put("unread_mgm_count", inThreadItem.getUnreadMgmCount());
            // The boolean is stored explicitly as 1 or 0 because queries elsewhere in this class
            // filter with "active_group = 1".
            initValues.put("active_group", inThreadItem.isActiveGroup() ? 1 : 0);
            initValues.put("composed_avatar", inThreadItem.getComposedAvatar());
            initValues.put("thread_uuid", inThreadItem.getThreadUuid());
            // Nothing is written when the item is null, so a result of 0 here always means the
            // item was missing and the insert was never attempted.
            insertId = db.insert("threads", null, initValues);
            // Row ids from a successful insert are positive, so any value of 0 or less counts as a
            // failure in this log.
            if (insertId > 0) {
                Logger.i(TAG, "Thread inserted succesfully with id=" + insertId);
            } else {
                Logger.w(TAG, "Thread insert failed");
            }
        }
        return insertId;
    }

    /**
     * Applies caller-built ContentValues to the single row whose thread_id equals the item's id.
     * Returns the number of rows changed: 0 for a null item, for null or empty values, or when no
     * row has that id. Only the item's id is read; its other fields are ignored, and only the
     * columns present in values are touched.
     */
    public long updateThread(Context context, ThreadItem inThreadItem, ContentValues values) {
        long affectedRows = 0;
        if (inThreadItem == null) {
            Logger.w(TAG, "updateThread : null threadItem");
        } else if (values == null || values.size() == 0) {
            Logger.w(TAG, "updateThread : value empty");
        } else {
            SQLiteDatabase db = getWritableDatabase(context);
            String whereClause = null;
            // The id is concatenated straight into the WHERE clause, not bound as an argument, so
            // it must render as a plain SQL literal. For example, an id of 12 yields
            // "thread_id=12".
            whereClause = "thread_id" + "=" + inThreadItem.getId();
            affectedRows = db.update("threads", values, whereClause, null);
        }
        return affectedRows;
    }

    /**
     * Overwrites a row from a full ThreadItem on a caller-supplied database, so it can take part
     * in the caller's transaction. Returns the affected row count, or 0 for a null item.
     * composed_avatar is not written here, so a stored avatar survives this update. The column set
     * otherwise matches insertThread.
     */
    public long updateThread(ThreadItem inThreadItem, SQLiteDatabase db) {
        long affectedRows = 0;
        if (inThreadItem == null) {
            affectedRows = 0;
        } else {
            ContentValues initValues = new ContentValues();
            initValues.put("date", inThreadItem.getDate());
            initValues.put("mgm_date", inThreadItem.getMgmDate());
            initValues.put("failed_type", inThreadItem.getFailedType());
            initValues.put("group_id", inThreadItem.getGroupId());
            initValues.put("group_name", inThreadItem.getGroupName());
            initValues.put("group_contact_ids", inThreadItem.getGroupContactIds());
            initValues.put("has_draft", inThreadItem.hasDraft());
            initValues.put("last_message_id", inThreadItem.getLastMessageId());
            initValues.put("last_mgm_message_id", inThreadItem.getLastMessageMgmId());
            initValues.put("recipient_ids", inThreadItem.getRecipientIds());
            initValues.put("system_thread_id", inThreadItem.getSystemThreadId());
            initValues.put("thread_type", inThreadItem.getThreadType());
            initValues.put("is_business", inThreadItem.getIsBusiness());
            initValues.put("owner", inThreadItem.getOwner());
            initValues.put("unread_count", inThreadItem.getUnreadCount());
            initValues.put("unread_mgm_count", inThreadItem.getUnreadMgmCount());
            // Puts the boolean object directly, while insertThread and addOrUpdateThread convert
            // it to 1 or 0 first. ContentValues binds a Boolean as an integer, so "active_group =
            // 1" filters still match rows updated here.
            initValues.put("active_group", inThreadItem.isActiveGroup());
            initValues.put("thread_uuid", inThreadItem.getThreadUuid());
            StringBuilder queryBuilder = null;
            // The row is matched by the item's local id. If no row has that id, db.update returns
            // 0 and nothing is inserted.
            queryBuilder = new StringBuilder("thread_id").append("=").append(inThreadItem.getId());
            affectedRows = db.update("threads", initValues, queryBuilder.toString(), null);
        }
        return affectedRows;
    }

    /**
     * Deletes the row with the given local thread id and returns the count deleted. Returns -1
     * when the id is null or empty, which callers can tell apart from 0, meaning no row had that
     * id.
     */
    public long deleteThread(Context context, String ThreadId) {
        long affectedRows = -1;
        if (StringUtil.isEmpty(ThreadId)) {
            Logger.d(TAG, "deleteThread : threadId is empty or null");
        } else {
            SQLiteDatabase db = getWritableDatabase(context);
            // ThreadId is appended unquoted, so a numeric string such as "12" becomes
            // "thread_id=12". A non-numeric value would be read as SQL text rather than compared
            // as a value.
            StringBuilder queryBuilder = new StringBuilder("thread_id").append("=").append(ThreadId);
            affectedRows = db.delete("threads", queryBuilder.toString(), null);
        }
        return affectedRows;
    }

    /**
     * Same as the context overload, but runs against a database supplied by the caller, so the
     * delete can join an open transaction. Uses the same -1 sentinel for an empty id.
     */
    public long deleteThread(String ThreadId, SQLiteDatabase db) {
        long affectedRows = -1;
        if (StringUtil.isEmpty(ThreadId)) {
            Logger.d(TAG, "deleteThread : threadId is empty or null");
        } else {
            StringBuilder queryBuilder = new StringBuilder("thread_id").append("=").append(ThreadId);
            affectedRows = db.delete("threads", queryBuilder.toString(), null);
        }
        return affectedRows;
    }

    /**
     * Returns the opening "select" and the column list shared by the ThreadItem queries. It ends
     * without a trailing comma, so callers append " from threads as thread" straight after it.
     * Every column is qualified with the "thread" alias, so the FROM clause must use that alias.
     * thread_id is also exposed as _id, the column name Android cursor adapters look for.
     */
    private String SIMPLE_THREAD_PROJECTION() {
        StringBuilder projectionStringBulder = new StringBuilder("select ");
        projectionStringBulder.append("thread.thread_id AS _id , ");
        projectionStringBulder.append("thread.thread_id ,");
        projectionStringBulder.append("thread.thread_uuid ,");
        projectionStringBulder.append("thread.system_thread_id ,");
        projectionStringBulder.append("thread.last_message_id ,");
        projectionStringBulder.append("thread.last_mgm_message_id ,");
        projectionStringBulder.append("thread.recipient_ids ,");
        projectionStringBulder.append("thread.date  ,");
        projectionStringBulder.append("thread.mgm_date ,");
        projectionStringBulder.append("thread.failed_type  ,");
        projectionStringBulder.append("thread.has_draft,");
        projectionStringBulder.append("thread.thread_type,");
        projectionStringBulder.append("thread.is_business,");
        projectionStringBulder.append("thread.owner,");
        projectionStringBulder.append("thread.unread_count,");
        projectionStringBulder.append("thread.unread_mgm_count,");
        projectionStringBulder.append("thread.group_name,");
        projectionStringBulder.append("thread.group_id ,");

        projectionStringBulder.append("thread.composed_avatar,");
        projectionStringBulder.append("thread.active_group,");
        projectionStringBulder.append("thread.group_contact_ids ");

        return projectionStringBulder.toString();
    }

    /**
     * Returns a join condition followed by an ORDER BY, not a standalone filter, so it must be the
     * last thing appended to a query that aliases messages as "message". When the preference
     * "display_sms_message" is 1, a thread is joined through last_message_id and sorted by date.
     * For the default 0 or any other value, it uses last_mgm_message_id and mgm_date. Threads
     * whose chosen last-message id matches no message row therefore drop out of the result.
     */
    private String CHECK_ADD_SYSTEM_THREAD_FILTER(Context context) {
        StringBuilder whereFilterBulder = new StringBuilder();
        if (SmartMsPreference.getInstance(context).getInt("display_sms_message", 0) == 1) {
            whereFilterBulder.append("thread.").append("last_message_id").append(" = ");
            whereFilterBulder.append("message.").append("_id").append(" order by ");
            whereFilterBulder.append("thread.").append("date").append(" desc");
        } else {
            whereFilterBulder.append("thread.").append("last_mgm_message_id").append(" = ");
            whereFilterBulder.append("message.").append("_id").append(" order by ");
            whereFilterBulder.append("thread.").append("mgm_date").append(" desc");
        }
        return whereFilterBulder.toString();
    }

    /**
     * Looks up one thread by local id with the id bound as a parameter. Returns null when the id
     * is null or empty, when the cursor is null, or when no row matches.
     */
    public ThreadItem queryThreadById(Context context, String threadId) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "queryThreadByThreadId : threadId is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            stringBuilder.append("thread_id").append("=?");

            Logger.v(TAG, "queryThreadByThreadId--> " + stringBuilder);

            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{threadId});
            if (cursor != null) {
                // The loop body breaks after the first row, so it only turns a first row, if
                // present, into a ThreadItem. Any further rows are ignored.
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Same single-row lookup as queryThreadById, keyed on thread_uuid instead. With no ORDER BY,
     * if several rows share a uuid, the one returned is whichever SQLite yields first.
     */
    public ThreadItem queryThreadByUUID(Context context, String threadUUID) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(threadUUID)) {
            Logger.d(TAG, "queryThreadByUUID : threadUUID is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.").append("thread_uuid").append("=?");

            Logger.v(TAG, "queryThreadByThreadId--> " + stringBuilder);

            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{threadUUID});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Returns the first thread whose group_id equals the bound value, or null for an empty id or
     * no match. No ORDER BY is applied, so with duplicate group ids the row returned is not chosen
     * by date.
     */
    public ThreadItem queryThreadByGroupId(Context context, String groupId) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(groupId)) {
            Logger.d(TAG, "queryThreadByGroupId :\u3000groupId is null");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            stringBuilder.append("group_id").append("=?");

            Logger.v(TAG, "queryThreadByGroupId--> " + stringBuilder);

            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{groupId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Builds the main thread list as an implicit join of threads and messages, using the condition
     * and ordering from CHECK_ADD_SYSTEM_THREAD_FILTER. The open cursor is returned to the caller,
     * who must close it. Each thread appears at most once per matching message row, so a thread
     * appears only if its chosen last-message id matches a message row.
     */
    public Cursor queryCursorOfMessageThreads(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION()).append(" FROM ");
        stringBuilder.append("threads").append(" as thread,");
        stringBuilder.append("messages").append(" as message");
        stringBuilder.append(" WHERE ").append(CHECK_ADD_SYSTEM_THREAD_FILTER(context));

        Logger.v(TAG, "queryCursorOfMessageThreads--> " + stringBuilder);

        return db.rawQuery(stringBuilder.toString(), null);
    }

    /**
     * Same join and ordering as queryCursorOfMessageThreads, limited to rows with is_business
     * equal to 1. The literal condition comes before the AND so that the appended filter, which
     * ends in ORDER BY, stays last in the SQL. The caller owns and must close the returned cursor.
     */
    public Cursor queryCursorOfBuisnessMessageThreads(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION()).append(" FROM ");
        stringBuilder.append("threads").append(" as thread,");
        stringBuilder.append("messages").append(" as message");
        stringBuilder.append("  WHERE thread.is_business = 1 AND ");
        stringBuilder.append(CHECK_ADD_SYSTEM_THREAD_FILTER(context));
        Logger.v(TAG, "queryCursorOfBuisnessMessageThreads--> " + stringBuilder);

        return db.rawQuery(stringBuilder.toString(), null);
    }

    /**
     * Maps system_thread_id to the local thread_id for every row, with both read as strings. The
     * map is created only when the first row is read, so an empty table gives null rather than an
     * empty map. Rows with a null or empty system id are skipped. If two rows share a system id,
     * the one read later overwrites the earlier entry.
     */
    public Map<String, String> queryThreadSystemIdAndLocalId(Context context) {
        Map<String, String> sysIdAndLocalId = null;
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder("select ").append("system_thread_id");
        stringBuilder.append(",");
        stringBuilder.append("thread_id").append(" from ").append("threads");

        Logger.v(TAG, "querySysIdAndLocalId--> " + stringBuilder);

        Cursor cursor = db.rawQuery(stringBuilder.toString(), null);
        if (cursor == null) {

            Logger.i(TAG, "cursor thread id is null");

        } else {

            Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());

            while (cursor.moveToNext()) {
                if (sysIdAndLocalId == null) {
                    sysIdAndLocalId = new HashMap<String, String>();
                }
                String systemId = cursor.getString(0);
                String threadId = cursor.getString(1);
                if(!StringUtil.isEmpty(systemId)){
                    sysIdAndLocalId.put(systemId, threadId);
                }
            }
            cursor.close();
        }
        return sysIdAndLocalId;
    }

    /**
     * Loads every thread row, in no defined order, as a list of ThreadItem objects. Returns null
     * instead of an empty list when the table is empty or the cursor is null.
     */
    public List<ThreadItem> queryAllThread(Context context) {
        List<ThreadItem> threadsFound = null;
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
        stringBuilder.append(" from ");
        stringBuilder.append("threads").append(" as thread");

        Logger.v(TAG, "querySysIdAndLocalId--> " + stringBuilder);

        Cursor cursor = db.rawQuery(stringBuilder.toString(), null);
        if (cursor == null) {

            Logger.i(TAG, "cursor thread id is null");

        } else {

            Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());

            while (cursor.moveToNext()) {
                if (threadsFound == null) {
                    threadsFound = new ArrayList<ThreadItem>();
                }
                ThreadItem foundItem = new ThreadItem(cursor);
                threadsFound.add(foundItem);
            }
            cursor.close();
        }
        return threadsFound;
    }

    /**
     * Returns count(thread_id), which counts rows with a non-null thread_id. An aggregate always
     * yields exactly one row, so the loop reads that value once. The result is 0 only if the
     * cursor is null or the count is zero.
     */
    public int getThreadCount(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append("count(").append("thread_id").append(")");
        stringBuilder.append(" from ").append("threads");

        Logger.v(TAG, "queryTotal--> " + stringBuilder);

        int total = 0;
        Cursor cursor = db.rawQuery(stringBuilder.toString(), null);
        if (null == cursor) {
            total = 0;
        } else {
            while (cursor.moveToNext()) {
                total = cursor.getInt(0);
                break;
            }
            cursor.close();
            cursor = null;
        }
        return total;
    }

    /**
     * Writes the thread with its own thread_id, using CONFLICT_REPLACE. If a row conflicts on a
     * unique constraint, for example the same thread_id, SQLite deletes that row and inserts this
     * one, so columns not listed here return to their defaults. Returns 0 for a null item;
     * otherwise it returns the new row id, or -1 on error. "thread_id" is passed as the
     * null-column hack.
     */
    public long addOrUpdateThread(Context context, ThreadItem threadItem) {
        long lastInsertId = 0;
        if (threadItem == null) {
            Logger.v(TAG, "createThread : message is null");
            return lastInsertId;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        ContentValues columnValuePairs = new ContentValues();

        columnValuePairs.put("thread_id", threadItem.getId());
        columnValuePairs.put("thread_uuid", threadItem.getThreadUuid());
        columnValuePairs.put("date", threadItem.getDate());
        columnValuePairs.put("mgm_date", threadItem.getMgmDate());
        columnValuePairs.put("failed_type", threadItem.getFailedType());
        columnValuePairs.put("group_id", threadItem.getGroupId());
        columnValuePairs.put("group_name", threadItem.getGroupName());
        columnValuePairs.put("group_contact_ids", threadItem.getGroupContactIds());
        columnValuePairs.put("has_draft", threadItem.hasDraft());
        columnValuePairs.put("last_message_id", threadItem.getLastMessageId());
        columnValuePairs.put("last_mgm_message_id", threadItem.getLastMessageMgmId());
        columnValuePairs.put("recipient_ids", threadItem.getRecipientIds());
        columnValuePairs.put("system_thread_id", threadItem.getSystemThreadId());
        columnValuePairs.put("thread_type", threadItem.getThreadType());
        columnValuePairs.put("is_business", threadItem.getIsBusiness());
        columnValuePairs.put("owner", threadItem.getOwner());
        columnValuePairs.put("unread_count", threadItem.getUnreadCount());
        columnValuePairs.put("unread_mgm_count", threadItem.getUnreadMgmCount());
        // Stored as 1 or 0 so that the "active_group = 1" filters in the lookup queries below
        // match this row.
        columnValuePairs.put("active_group", threadItem.isActiveGroup() ? 1 : 0);
        columnValuePairs.put("composed_avatar", threadItem.getComposedAvatar());
        lastInsertId = db.insertWithOnConflict("threads", "thread_id", columnValuePairs, SQLiteDatabase.CONFLICT_REPLACE);
        return lastInsertId;
    }

    /**
     * Maps the recipient_ids string to thread_id for every thread whose thread_type is not
     * THREAD_TYPE_GROUP. The map is keyed by the whole recipient string exactly as stored, so "111
     * 222" and "222 111" are different keys. Empty recipient strings are skipped, a later
     * duplicate key overwrites an earlier one, and the result is null when no rows are read.
     */
    public Map<String, String> queryNonGroupThreadRecipientsAndLocalId(Context context) {
        Map<String, String> recipientsAndLocalId = null;
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append("recipient_ids").append(",").append("thread_id");
        stringBuilder.append(" from ").append("threads").append(" where ");
        stringBuilder.append("thread_type").append(" <> ").append(ThreadItem.THREAD_TYPE_GROUP);

        Logger.v(TAG, "queryRecipientsAndLocalId--> " + stringBuilder);

        Cursor cursor = db.rawQuery(stringBuilder.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (recipientsAndLocalId == null) {
                    recipientsAndLocalId = new HashMap<String, String>();
                }
                String recipientIds = cursor.getString(0);
                String threadId = cursor.getString(1);
                if(!StringUtil.isEmpty(recipientIds)){
                	  recipientsAndLocalId.put(recipientIds, threadId);
                }
            }
            cursor.close();
            cursor = null;
        }
        return recipientsAndLocalId;
    }

    /**
     * Applies the given values to the row whose thread_id equals threadId and discards the
     * affected-row count. Returns early only for an empty id or null values; an empty
     * ContentValues is still passed on to db.update. Like deleteThread, it puts the id unquoted
     * into the WHERE clause.
     */
    public void updateThread(Context context, String threadId, ContentValues values) {
        if (StringUtil.isEmpty(threadId) || values == null) {
            Logger.w(TAG, "Update thread with thread id as null!");
            return;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        String whereClause = null;
        whereClause = "thread_id" + "=" + threadId;
        db.update("threads", values, whereClause, null);
    }

    /**
     * Finds the newest thread, by date, whose recipient_ids exactly equals the bound string.
     * threadType narrows the search: GROUP_THREAD requires a non-null group_id, NO_GROUP_THREAD
     * requires a null group_id, and any other value adds no filter. Only the first row of the
     * date-descending result is kept.
     */
    public ThreadItem queryThreadByRecipientNumbers(Context context, String recipientNumber, int threadType) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(recipientNumber)) {
            Logger.d(TAG, "queryThreadByRecipients : recipients is null ");
        } else {
            // Each extra filter starts with AND, so it can be appended directly after the bound
            // recipient_ids condition. When it is empty, the WHERE clause is unchanged.
            String addedFilter = "";
            switch (threadType) {
            case ThreadItem.GROUP_THREAD:
                addedFilter = "AND  thread.group_id not null ";
                break;
            case ThreadItem.NO_GROUP_THREAD:
                addedFilter = " AND  thread.group_id is null ";
                break;
            default:
                break;
            }
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            stringBuilder.append("recipient_ids").append("=?");
            stringBuilder.append(addedFilter);
            stringBuilder.append(" order by ");
            stringBuilder.append("thread.").append("date").append(" desc");
            Logger.v(TAG, "queryThreadByRecipients--> " + stringBuilder);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{recipientNumber});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Returns the newest active group thread, with active_group = 1, that has no recipient string
     * (null or empty) and whose group_contact_ids exactly equals the given value. The match is on
     * the whole stored string, so an id that appears inside a longer comma list does not match
     * here. LIMIT 1 with date descending keeps only the latest row.
     */
    public ThreadItem queryLastActiveThreadBySystemContactId(Context context, String systemContactsId) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(systemContactsId)) {
            Logger.d(TAG, "queryLastActiveThreadBySystemContactId systemContactId is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            // The parentheses keep "is null or = ''" together, so the OR applies only to
            // recipient_ids and does not bypass the active_group and group_contact_ids conditions.
            stringBuilder.append("active_group").append(" = 1 ").append(" and ").append(" (").append(" thread.").append("recipient_ids").append(" is null ").append(" ").append(" or ")
                    .append("thread.").append("recipient_ids").append(" = '").append("' ").append(" ").append(" ) ").append(" and ").append("thread.").append("group_contact_ids").append("= ?").append(" order by ")
                    .append("thread.").append("date").append(" desc ").append("LIMIT 1");
            Logger.v(TAG, "queryLastActiveThreadBySystemContactId--> " + stringBuilder);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{systemContactsId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Returns the newest one-to-one thread, with thread_type equal to THREAD_TYPE_ONE_TO_ONE and
     * no group_contact_ids, whose recipient_ids exactly equals the given number. Returns null for
     * an empty number or no match.
     */
    public ThreadItem queryThreadBySingleRecipientNumber(Context context, String inRecipientNumber) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(inRecipientNumber)) {
            Logger.d(TAG, "queryThreadBySingleRecipientNumber recipientNumber is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            stringBuilder.append("thread_type").append(" = ").append(ThreadItem.THREAD_TYPE_ONE_TO_ONE);
            stringBuilder.append(" AND ");
            stringBuilder.append("thread.").append("group_contact_ids").append(" IS NULL ");
            stringBuilder.append(" ").append(" AND ").append("thread.").append("recipient_ids").append("= ?");
            stringBuilder.append(" order by ");
            stringBuilder.append("thread.").append("date").append(" desc ").append("LIMIT 1");
            Logger.v(TAG, "queryThreadBySingleRecipientNumber --> " + stringBuilder);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{inRecipientNumber});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();

            }
        }
        return threadItemFound;
    }
    
    /**
     * Lists the attachments in one thread that still need downloading: incoming messages (box_type
     * inbox) whose attachment has no original_path and a status other than STATUS_SUCCESS.
     * Location attachments are excluded. Messages and attachments are joined on ref_attachment_id,
     * with the thread id bound as the only parameter. Returns null for an empty id, a null cursor,
     * or no qualifying row.
     */
    public List<BaseAttachment> queryAttachmentNotDownloadedByThreadById(Context context, String threadId){
    	List<BaseAttachment> attachmentFound = null;
        if (StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "queryAttachmentNotDownloadedByThreadById : recipients is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder("select ");
            stringBuilder.append("attach.").append("attachment_id").append(" ,");
            stringBuilder.append("attach.").append("server_id").append(" ,");
            stringBuilder.append("attach.").append("type").append(" ,");
            stringBuilder.append("attach.").append("original_path").append(" ");
            stringBuilder.append(" from ").append("messages").append(" as message,").append("attachments").append(" as attach");
            stringBuilder.append(" where ");
            // Implicit inner join: a message with no ref_attachment_id, or one pointing at no
            // attachment row, contributes nothing.
            stringBuilder.append("message.").append("ref_attachment_id").append(" = ").append("attach.").append("attachment_id");
            stringBuilder.append(" and ");
            stringBuilder.append("message.").append("ref_thread_id").append("=?");
            stringBuilder.append(" and ");
            stringBuilder.append("attach.").append("type").append(" <> ").append(LocalDB.TableAttachment.TYPE_LOCATION);
            stringBuilder.append(" and ");
            stringBuilder.append("attach.").append("original_path").append(" is null");
            stringBuilder.append(" and ");
            stringBuilder.append("attach.").append("attachment_status").append(" <> ").append(LocalDB.TableAttachment.STATUS_SUCCESS);
            stringBuilder.append(" and ");
            stringBuilder.append("message.").append("box_type").append(" = ").append(LocalDB.TableMessages.BOX_TYPE_INBOX);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{threadId});
            if (cursor == null) {
                attachmentFound = null;
            } else {
                while (cursor.moveToNext()) {
                    BaseAttachment baseAttachment = null;
                    // The selected column is "attach.type", but SQLite reports it under the bare
                    // name "type", which is why getColumnIndex uses the unqualified name. The same
                    // applies to the other three columns below.
                    int attachmentTypeInputColumn = cursor.getColumnIndex("type");
                    int attachmentType = cursor.getInt(attachmentTypeInputColumn);
                    // The numeric type picks the concrete attachment class. A type not listed
                    // leaves baseAttachment null, so that row is skipped without error.
                    switch (attachmentType) {
                    case LocalDB.TableAttachment.TYPE_IMAGE:
                        // image attachment
                        baseAttachment = new ImageAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_VIDEO:
                        // video attachment
                        baseAttachment = new VideoAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_AUDIO:
                        // audio attachment
                        baseAttachment = new AudioAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_LOCATION:
                        // location attachment
                        baseAttachment = new LocationAttachment();
                        break;

                    default:
                        break;
                    }
                    // Only the id, server id and path are copied, so other attachment fields stay
                    // at whatever the subclass constructor sets. For this query the path is always
                    // null because of the "original_path is null" condition.
                    if (baseAttachment != null) {
                        int attachmentServerIdInputColumn = cursor.getColumnIndex("server_id");
                        String attachmentServerId = cursor.getString(attachmentServerIdInputColumn);
                        int attachmentIdInputColumn = cursor.getColumnIndex("attachment_id");
                        String attachmentId = cursor.getString(attachmentIdInputColumn);
                        int attachmentPathInputColumn = cursor.getColumnIndex("original_path");
                        String attachmentPath = cursor.getString(attachmentPathInputColumn);
                        baseAttachment.setAttachmentPath(attachmentPath);
                        baseAttachment.setAttachmentId(attachmentId);
                        baseAttachment.setServerId(attachmentServerId);
                        if (attachmentFound == null) {
                            attachmentFound = new ArrayList<BaseAttachment>();
                        }
                        attachmentFound.add(baseAttachment);
                    }
                }
                cursor.close();
            }
        }
    	return attachmentFound;
    }
    
    /**
     * Lists the attachments in one thread that still need uploading: messages not in the inbox box
     * type whose attachment status is not STATUS_SUCCESS, excluding location attachments. Unlike
     * the download query, there is no original_path condition, so rows that have a local path are
     * returned, and their path is copied into the attachment. Returns null for an empty id or no
     * rows.
     */
    public List<BaseAttachment> queryAttachmentNotUploadedByThreadById(Context context, String threadId){
    	List<BaseAttachment> attachmentFound = null;
        if (StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "queryAttachmentNotDownloadedByThreadById : recipients is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder("select ");
            stringBuilder.append("attach.").append("attachment_id").append(" ,");
            stringBuilder.append("attach.").append("server_id").append(" ,");
            stringBuilder.append("attach.").append("type").append(" ,");
            stringBuilder.append("attach.").append("original_path").append(" ");
            stringBuilder.append(" from ").append("messages").append(" as message,").append("attachments").append(" as attach");
            stringBuilder.append(" where ");
            stringBuilder.append("message.").append("ref_attachment_id").append(" = ").append("attach.").append("attachment_id");
            stringBuilder.append(" and ");
            stringBuilder.append("message.").append("ref_thread_id").append("=?");
            stringBuilder.append(" and ");
            stringBuilder.append("attach.").append("type").append(" <> ").append(LocalDB.TableAttachment.TYPE_LOCATION);
            stringBuilder.append(" and ");
            stringBuilder.append("attach.").append("attachment_status").append(" <> ").append(LocalDB.TableAttachment.STATUS_SUCCESS);
            stringBuilder.append(" and ");
            // Using "<>" here instead of "=" in the download query splits the attachments into two
            // groups: inbox rows are candidates for download, and every other box type is a
            // candidate for upload.
            stringBuilder.append("message.").append("box_type").append(" <> ").append(LocalDB.TableMessages.BOX_TYPE_INBOX);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{threadId});
            if (cursor == null) {
                attachmentFound = null;
            } else {
                while (cursor.moveToNext()) {
                    BaseAttachment baseAttachment = null;
                    int attachmentTypeInputColumn = cursor.getColumnIndex("type");
                    int attachmentType = cursor.getInt(attachmentTypeInputColumn);
                    // Maps the type code to a concrete attachment class. Unknown codes produce no
                    // object, and the row is dropped further down.
                    switch (attachmentType) {
                    case LocalDB.TableAttachment.TYPE_IMAGE:
                        // image attachment
                        baseAttachment = new ImageAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_VIDEO:
                        // video attachment
                        baseAttachment = new VideoAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_AUDIO:
                        // audio attachment
                        baseAttachment = new AudioAttachment();
                        break;
                    case LocalDB.TableAttachment.TYPE_LOCATION:
                        // location attachment
                        baseAttachment = new LocationAttachment();
                        break;

                    default:
                        break;
                    }
                    if (baseAttachment != null) {
                        int attachmentServerIdInputColumn = cursor.getColumnIndex("server_id");
                        String attachmentServerId = cursor.getString(attachmentServerIdInputColumn);
                        int attachmentIdInputColumn = cursor.getColumnIndex("attachment_id");
                        String attachmentId = cursor.getString(attachmentIdInputColumn);
                        int attachmentPathInputColumn = cursor.getColumnIndex("original_path");
                        String attachmentPath = cursor.getString(attachmentPathInputColumn);
                        baseAttachment.setAttachmentPath(attachmentPath);
                        baseAttachment.setAttachmentId(attachmentId);
                        baseAttachment.setServerId(attachmentServerId);
                        if (attachmentFound == null) {
                            attachmentFound = new ArrayList<BaseAttachment>();
                        }
                        attachmentFound.add(baseAttachment);
                    }
                }
                cursor.close();
            }
        }
    	return attachmentFound;
    }

    /**
     * Finds every thread whose space-separated recipient_ids contains the given number as a whole
     * entry. All matches are returned in no defined order, or null when the input is empty or
     * nothing matches.
     */
    public List<ThreadItem> queryRelatedThreadsByRecipientNumbers(Context context, String recipientNumbers) {

        List<ThreadItem> related = null;
        if (StringUtil.isEmpty(recipientNumbers)) {
            Logger.w(TAG, "queryRelatedThreadsByRecipientNumbers : internationalNumbers is empty");
            return related;
        }
        // LIKE patterns matching the number at the start, middle or end of a space-separated list
        String beginPosition = recipientNumbers + " %";
        String middlePosition = "% " + recipientNumbers + " %";
        String endPosition = "% " + recipientNumbers;
        String singleRecipient = recipientNumbers;
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
        stringBuilder.append(" from ").append("threads");
        stringBuilder.append(" as thread where thread.");
        stringBuilder.append("recipient_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("recipient_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("recipient_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("recipient_ids").append(" = ?");
        Logger.v(TAG, "queryRelatedThreadsByRecipientNumbers--> " + stringBuilder);
        // The bind arguments follow the placeholder order: the three LIKE patterns, then the
        // exact-equality value.
        Cursor cursor = db.rawQuery(stringBuilder.toString(),
                new String[]{beginPosition, middlePosition, endPosition, singleRecipient});
        if (cursor == null) {
            Logger.i(TAG, "cursor thread id is null");
        } else {
            Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());
            while (cursor.moveToNext()) {
                if (related == null) {
                    related = new ArrayList<ThreadItem>();
                }
                ThreadItem foundItem = new ThreadItem(cursor);
                related.add(foundItem);
            }
            cursor.close();
        }
        return related;
    }

	/**
	 * Counts threads with no recipient string (null or empty) whose group_contact_ids exactly
	 * equals the given id. count(*) always yields one row, so the result is that count, or -1 only
	 * when the cursor is null. There is no empty check, and String.valueOf turns a null id into
	 * the text "null", which is then bound as the value.
	 */
	public int querCountGetRelatedThreadsBySystemContactIdForGroupContacts(Context context, String systemContactId) {
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuilder stringBuilder = new StringBuilder("SELECT ").append(" count(*) ");
        stringBuilder.append(" FROM ");
        stringBuilder.append("threads");
        // The OR pair is wrapped in parentheses so that the AND on group_contact_ids applies to
        // both the null case and the empty case.
        stringBuilder.append(" WHERE ").append(" ( ").append("recipient_ids").append(" is null ").append(" ").append(" or ").append("recipient_ids")
                .append(" = '").append("' ").append(" ").append(" ) ").append(" AND ");
        stringBuilder.append("group_contact_ids").append(" = ?");
        Logger.v(TAG, "queryThreadBySystemContactId--> " + stringBuilder);
        Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{String.valueOf(systemContactId)});
        if (cursor == null) {
            Logger.i(TAG, "cursor thread id is null");
            return -1;
        } else {
            int total = -1;
            Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());
            while (cursor.moveToNext()) {
            	total = cursor.getInt(0);
            	break;
            }
            cursor.close();
            return total;
        }
	}
    
    /**
     * Finds every thread whose comma-separated group_contact_ids contains the given id as a whole
     * entry, whatever the recipients, active_group or thread type. For id "7", the patterns are
     * "7,%", "%,7,%" and "%,7", plus the exact value "7". These match "7,9", "3,7,9", "3,7" and
     * "7", but not "17,27". Returns null when nothing matches. The input is not checked for empty.
     */
    public List<ThreadItem> querGetRelatedThreadsBySystemContactIdForGroupContacts(Context context, String systemContactId) {
    	List<ThreadItem> related = null;
        SQLiteDatabase db = getReadableDatabase(context);
        String beginPosition = systemContactId + ",%";
        String middlePosition = "%," + systemContactId + ",%";
        String endPosition = "%," + systemContactId;
        String singleRecipient = String.valueOf(systemContactId);
        StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
        stringBuilder.append(" from ").append("threads");
        stringBuilder.append(" as thread where thread.");
        stringBuilder.append("group_contact_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("group_contact_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("group_contact_ids").append(" like ?");
        stringBuilder.append(" or ");
        stringBuilder.append("thread.").append("group_contact_ids").append(" = ?");
        Logger.v(TAG, "queryThreadBySystemContactId--> " + stringBuilder);
        // The bind arguments follow the placeholder order: start, middle and end patterns, then
        // the exact value.
        Cursor cursor = db.rawQuery(stringBuilder.toString(),
                new String[]{beginPosition, middlePosition, endPosition, singleRecipient});
        if (cursor == null) {
            Logger.i(TAG, "cursor thread id is null");
        } else {
            Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());
            while (cursor.moveToNext()) {
                if (related == null) {
                    related = new ArrayList<ThreadItem>();
                }
                ThreadItem foundItem = new ThreadItem(cursor);
                related.add(foundItem);
            }
            cursor.close();
        }
        return related;
    }
    
    /**
     * Returns an open cursor over the threads without a recipient string whose group_contact_ids
     * exactly equals the given id, newest first by date. It returns null without querying when the
     * id is empty. A non-null cursor must be closed by the caller.
     */
    public Cursor queryCursorRelatedThreadsBySystemContactId(Context context, String systemContactId) {
        Cursor threadCursor = null;
        if (StringUtil.isEmpty(systemContactId)) {
            Logger.d(TAG, "queryCursorRelatedThreadsBySystemContactId : systemContactId is null ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread ").append(" where ");
            stringBuilder.append(" (").append("thread.").append("recipient_ids").append(" is null ").append(" ").append(" or ").append("thread.").append("recipient_ids")
                    .append(" = '").append("' ").append(" ").append(" ) ").append(" and ");
            stringBuilder.append("thread.").append("group_contact_ids").append(" = ?").append(" order by ");
            stringBuilder.append("thread.").append("date").append(" desc");
            Logger.v(TAG, "queryCursorRelatedThreadsBySystemContactId--> " + stringBuilder);
            threadCursor = db.rawQuery(stringBuilder.toString(), new String[]{systemContactId});

        }
        return threadCursor;
    }

    /**
     * Same SQL and result as queryLastActiveThreadBySystemContactId: the newest active thread with
     * no recipient string whose group_contact_ids exactly equals the value, or null. The argument
     * is expected to be the whole stored list, for example "3,5,9", since equality is used and not
     * LIKE.
     */
    public ThreadItem queryThreadWithContactGroupIds(Context context, String contactGroupIds) {
        ThreadItem threadItemFound = null;
        if (StringUtil.isEmpty(contactGroupIds)) {
            Logger.d(TAG, "queryThreadWithContactGroupIds: contactGroupIds is empty ");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
            stringBuilder.append(" from ").append("threads");
            stringBuilder.append(" as thread where thread.");
            stringBuilder.append("active_group").append(" = 1 ").append(" and ").append(" (").append(" thread.").append("recipient_ids").append(" is null ").append(" ").append(" or ")
                    .append("thread.").append("recipient_ids").append(" = '").append("' ").append(" ").append(" ) ").append(" and ").append("thread.").append("group_contact_ids").append("= ?")
                    .append(" order by ").append("thread.").append("date").append(" desc ").append("LIMIT 1");
            Logger.v(TAG, "queryThreadWithContactGroupIds -> " + stringBuilder);
            Cursor cursor = db.rawQuery(stringBuilder.toString(), new String[]{contactGroupIds});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadItemFound = new ThreadItem(cursor);
                    break;
                }
                cursor.close();
            }
        }
        return threadItemFound;
    }

    /**
     * Counts threads that have at least one unread message. The unread column depends on the
     * "display_sms_message" preference: unread_count when it is 1, unread_mgm_count otherwise.
     * This matches the column switch in CHECK_ADD_SYSTEM_THREAD_FILTER. With isOnlyBusiness set,
     * only rows whose is_business equals ThreadItem.BUSINESS are counted.
     */
    public int queryUnreadThreadCount(Context context, boolean isOnlyBusiness) {
        SQLiteDatabase db = getReadableDatabase(context);
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        sb.append(" ");
        sb.append("count(").append("thread_id").append(")");
        sb.append(" ");
        sb.append("from ").append("threads").append(" as thread ");
        sb.append(" where ");
        int displaySmsMessage = SmartMsPreference.getInstance(context).getInt("display_sms_message", 0);
        if (displaySmsMessage == 1) {
            sb.append("unread_count");
        } else {
            sb.append("unread_mgm_count");
        }
        sb.append(" > ").append(0);
        if (isOnlyBusiness) {
            sb.append(" and ");
            sb.append("is_business");
            sb.append("=");
            sb.append(ThreadItem.BUSINESS);
        }

        Logger.v(TAG, "queryUnreadThreadCount--> " + sb);
        Cursor cursor = db.rawQuery(sb.toString(), null);
        int total = 0;
        if (null == cursor) {
            total = 0;
        } else {
            // count() yields a single row, so the first value read is the total. The total stays 0
            // if the cursor is null.
            while (cursor.moveToNext()) {
                total = cursor.getInt(0);
                break;
            }
            cursor.close();
            cursor = null;
        }

        return total;
    }
    
    /**
     * Finds the newest active thread of the given thread_type that matches both the recipient
     * string and the contact-group string. An empty argument means the column must be absent, not
     * that it can be anything. Returns null, without querying, only when both arguments are empty.
     */
    public ThreadItem queryThreadByContactGroupIdsAndRecipientNumbers(Context context, String orderedContactGroupIds, String orderedRecipientNumbers, int threadType) {
    	 ThreadItem threadItemFound = null;
         if (StringUtil.isEmpty(orderedContactGroupIds) && StringUtil.isEmpty(orderedRecipientNumbers)) {
             Logger.d(TAG, "queryThreadWithContactGroupIdsAndRecipientNumbers: orderedContactGroupIds and/or orderedRecipientNumbers are empty ");
         } else {
        	 String orderedRecipientNumbersQueryString;
        	 String orderedContactGroupIdsQueryString;
        	 List<String> selectionArgs = new ArrayList<String>();
        	 // An empty recipient string matches rows where recipient_ids is null or ''. The SQL
        	 // opening bracket is placed before "recipient_ids" and the closing one after this
        	 // fragment, so the OR stays inside the parentheses.
        	 if(StringUtil.isEmpty(orderedRecipientNumbers)){
        		 orderedRecipientNumbersQueryString = " IS NULL OR thread."+"recipient_ids" + " = '" + "' ";
        	 }
        	 else{
        		 // Placeholders are added in SQL order, recipients first and contact ids second,
        		 // so selectionArgs lines up with the "?" marks whichever of the two are present.
        		 orderedRecipientNumbersQueryString = " = ? ";
        		 selectionArgs.add(orderedRecipientNumbers);
        	 }
        	 // An empty contact-group string matches only rows where group_contact_ids is NULL; an
        	 // empty string stored in that column does not match.
        	 if(StringUtil.isEmpty(orderedContactGroupIds)){
        		 orderedContactGroupIdsQueryString = " IS NULL ";
        	 }
        	 else{
        		 orderedContactGroupIdsQueryString = " = ? ";
        		 selectionArgs.add(orderedContactGroupIds);
        	 }
             SQLiteDatabase db = getReadableDatabase(context);
         StringBuilder stringBuilder = new StringBuilder(SIMPLE_THREAD_PROJECTION());
         stringBuilder.append(" from ").append("threads");
         stringBuilder.append(" as thread where thread.");
         stringBuilder.append("active_group").append(" = 1 ").append(" AND ");
         stringBuilder.append(" ( ");
         stringBuilder.append("recipient_ids");
         stringBuilder.append(orderedRecipientNumbersQueryString);
         stringBuilder.append(") ");
         // threadType is appended as a number literal, not bound. For example, with recipients
         // "111", no contact ids and type 1, the condition reads "recipient_ids = ? AND
         // thread_type = 1 AND group_contact_ids IS NULL", with args ["111"].
         stringBuilder.append(" AND ").append("thread_type").append(" = ").append(threadType);
         stringBuilder.append(" AND ").append("group_contact_ids");
         stringBuilder.append(orderedContactGroupIdsQueryString);

         stringBuilder.append(" order by ").append("thread.").append("date").append(" desc ").append("LIMIT 1");
         Logger.v(TAG, "queryThreadWithContactGroupIdsAndRecipientNumbers -> " + stringBuilder);
         // The argument list can hold zero, one or two values. It has zero when recipients are
         // empty and contact ids are empty, but that case returned earlier, so at least one value
         // is always bound here.
         Cursor cursor = db.rawQuery(stringBuilder.toString(), selectionArgs.toArray(new String[0]));
         if (cursor != null) {
             while (cursor.moveToNext()) {
                 threadItemFound = new ThreadItem(cursor);
                 break;
             }
             cursor.close();
         }
         }
         return threadItemFound;
    }

}
