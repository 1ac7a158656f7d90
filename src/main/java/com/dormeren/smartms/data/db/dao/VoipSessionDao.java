/*
 * Stores and reads call-session records in the voip_session SQLite table, using database handles
 * obtained from BaseDao. Insert copies a VoipSessionItem's fields into columns. Update and delete
 * find the row by voip_session_id, taken from the item's id. Each SELECT builds its column list
 * from one shared projection and turns cursor rows into VoipSessionItem objects. Values are passed
 * as bound arguments, and each method closes its cursor after reading it.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VoipSessionDao extends BaseDao {

    /**
     * Log tag derived from the class, shared by every log call below.
     */
    private static final String TAG = Logger.getTagForClass(VoipSessionDao.class);

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure; it is also -1
     * when the item is null and nothing is written.
     */
    public long insertVoipSession(Context context, VoipSessionItem voipSessionItem) {
        long result = -1;
        if (voipSessionItem == null) {
            Logger.d(TAG, "insert old insertVoipSession : voipSessionItem is null");
        } else {
            SQLiteDatabase db = getWritableDatabase(context);

            ContentValues values = new ContentValues();
            values.put("session_id", voipSessionItem.getSessionId());
            values.put("session_type", voipSessionItem.getSessionType());
            values.put("session_media_type", voipSessionItem.getSessionMediaType());

            values.put("local_ip", voipSessionItem.getLocalIp());
            values.put("local_port", voipSessionItem.getLocalPort());

            values.put("remote_ip", voipSessionItem.getRemoteIp());
            values.put("remote_port", voipSessionItem.getRemotePort());

            values.put("sw_to", voipSessionItem.getSwTo());
            values.put("sw_out", voipSessionItem.getSwOut());

            values.put("ref_message_id", voipSessionItem.getMessageId());
            values.put("ref_thread_id", voipSessionItem.getThreadId());

            values.put("creation_call_time", voipSessionItem.getCreationCallTime());
            values.put("receive_call_time", voipSessionItem.getReceiveCallTime());
            // A null start or end time is stored as the text "0", the same sentinel that
            // resetCallTimeForDeclinedVoipSession compares against with '0'.
            values.put("start_call_time", voipSessionItem.getStartCallTime() == null ? "0" : voipSessionItem.getStartCallTime());
            values.put("end_call_time", voipSessionItem.getEndCallTime() == null ? "0" : voipSessionItem.getEndCallTime());
            // A zero end status is not written at all, so the row keeps whatever default the table
            // defines for end_call_status.
            if (voipSessionItem.getEndCallStatus() != 0) {
                values.put("end_call_status", voipSessionItem.getEndCallStatus());
            }

            // The boolean is stored as 1 or 0.
            int read = voipSessionItem.isRead() ? 1 : 0;
            values.put("read", read);

            values.put("sessionGroupId", voipSessionItem.getSessionGroupId());
            result = db.insert("voip_session", null, values);
        }
        return result;
    }

    /**
     * Delete voipsession by id
     */
    public long deleteVoipSession(Context context, VoipSessionItem voipSessionItem) {
        // Returns the number of rows deleted, or -1 when the item is null or has no usable id. An
        // id that is not numeric makes Integer.parseInt throw NumberFormatException before
        // anything is deleted.
        long result = -1;
        if (voipSessionItem == null) {
            Logger.v(TAG, "deleteVoipSession : voipSessionItem is null can not be deleted");
        } else {
            SQLiteDatabase db = getWritableDatabase(context);
            String selection = "voip_session_id=?";
            String id = voipSessionItem.getId();
            // An empty id or an id of "0" is treated as a row that was never stored, so no delete
            // is attempted.
            if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
                Logger.w(TAG, "deleteVoipSession : Delete voipSessionItem fails (no id) " + voipSessionItem.toString());
            } else {
                String selectionArgs[] = {String.valueOf(id)};
                result = db.delete("voip_session", selection, selectionArgs);
            }
        }
        return result;
    }

    /**
     * Applies the caller's ContentValues to the single row whose voip_session_id equals the item's
     * id, and returns the number of rows changed. It returns 0 when the item is null, the values
     * are null or empty, or the id is empty or "0".
     */
    public int updateVoipSession(Context context, VoipSessionItem voipSessionItem, ContentValues values) {
        int result = 0;
        if (voipSessionItem == null) {
            Logger.d(TAG, "updateVoipSession : voipSessionItem is empty");
        } else if (values == null || values.size() == 0) {
            Logger.d(TAG, "updateVoipSession : empty values");
        } else {
            SQLiteDatabase db = getWritableDatabase(context);
            String id = voipSessionItem.getId();
            if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
                Logger.w(TAG, "updateVoipSession : update voipSessionItem fails (no id) " + voipSessionItem.toString());
            } else {
                String table = "voip_session";
                String whereClause = "voip_session_id=?";
                String whereArgs[] = {id};
                result = db.update(table, values, whereClause, whereArgs);
            }
        }
        return result;
    }

    /**
     * Shared column list for every SELECT here, so VoipSessionItem(cursor) always sees the same
     * columns. voip_session_id is selected twice: once under the alias _id, the column name
     * Android cursor adapters expect, and once under its own name.
     */
    private String VOIP_SESSION_PROJECTION() {
        return " " +
                "voip_session_id" + " AS _id," +
                "voip_session_id" + "," +
                "session_id" + "," +
                "session_type" + "," +
                "session_media_type" + "," +

                "local_ip" + "," +
                "local_port" + "," +
                "remote_ip" + "," +
                "remote_port" + "," +

                "sw_to" + "," +
                "sw_out" + "," +

                "ref_message_id" + "," +
                "ref_thread_id" + "," +

                "creation_call_time" + "," +
                "receive_call_time" + "," +
                "start_call_time" + "," +
                "end_call_time" + "," +
                "end_call_status" + "," +

                "read" + "," +
                "sessionGroupId" + " ";
    }

    /**
     * Query voipSession by id
     */
    public VoipSessionItem queryVoipSessionByLocalId(Context context, String localId) {
        // Returns the row whose voip_session_id equals localId, or null if localId is empty or no
        // row matches.
        VoipSessionItem voipSessionItem = null;
        if (StringUtil.isEmpty(localId)) {
            Logger.d(TAG, "queryVoipSessionByLocalId : localId is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            final String where = "voip_session_id=?";
            String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session WHERE " + where;
            Logger.v(TAG, "queryVoipSessionByLocalId--> " + query);
            String args[] = {localId};
            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    voipSessionItem = new VoipSessionItem(cursor);
                }
                cursor.close();
            }
        }
        return voipSessionItem;
    }

    /**
     * Query voipSession list by voip message local id
     */
    public List<VoipSessionItem> queryVoipSessionByVoipMessageId(Context context, String voipMessageId) {
        // The list is created only when the first row arrives, so the method returns null rather
        // than an empty list when there are no matches or the id is empty. For example, a message
        // with two sessions yields a list of two items, and a message with none yields null.
        List<VoipSessionItem> mVoipSessionList = null;
        if (StringUtil.isEmpty(voipMessageId)) {
            Logger.d(TAG, "queryVoipSessionByVoipMessageId : voipMessageId is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            final String where = "ref_message_id=?";
            String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session WHERE " + where;
            Logger.v(TAG, "queryVoipSessionByVoipMessageId--> " + query);
            String args[] = {voipMessageId};
            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (mVoipSessionList == null) {
                        mVoipSessionList = new ArrayList<VoipSessionItem>();
                    }
                    VoipSessionItem voipSessionItem = new VoipSessionItem(cursor);
                    mVoipSessionList.add(voipSessionItem);
                }
                cursor.close();
            }
        }
        return mVoipSessionList;
    }


    /**
     * Query count of missed voipSessions by session id
     */
    public int queryCountOfMissedSession(Context context, String sessionId) {
        // The result has three outcomes: -1 for an empty sessionId, 0 when the cursor is null or
        // has no row, and otherwise the count returned by the query.
        int result = -1;
        if (StringUtil.isEmpty(sessionId)) {
            Logger.d(TAG, "queryCountOfMissedSession : sessionId is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);

            // Joins each session to its message through ref_message_id = _id and counts only
            // messages whose voip_box_type is one of the four listed values.
            String query = "SELECT  count(*) FROM voip_session,messages WHERE session_id=?"
                    + " and ref_message_id=_id and (voip_box_type=9 OR voip_box_type=10 OR voip_box_type=11 OR voip_box_type=12 )";
            Logger.v(TAG, "queryCountOfMissedSession --> " + query);
            String args[] = {sessionId};
            Cursor cursor = db.rawQuery(query, args);
            // The result is reset to 0 before the cursor is read, so a null cursor gives 0 rather
            // than -1.
            result = 0;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query last received voipSession by voip message local id
     */
    public VoipSessionItem queryLastVoipSessionByMessageId(Context context, String messageId) {
        VoipSessionItem voipSessionItem = null;
        if (StringUtil.isEmpty(messageId)) {
            Logger.d(TAG, "queryLastVoipSessionByMessageId : messageId is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            // ORDER BY and LIMIT are appended to the WHERE text, so only the newest session is
            // returned. For example, if the message has sessions received at 100 and 250, the one
            // at 250 is returned.
            final String where = "ref_message_id=? ORDER BY receive_call_time DESC  LIMIT 1 ";
            String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session"
                    + " WHERE " + where;
            Logger.v(TAG, "queryLastVoipSessionByMessageId--> " + query);
            String args[] = {messageId};

            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    voipSessionItem = new VoipSessionItem(cursor);
                }
                cursor.close();
            }
        }
        return voipSessionItem;
    }

    /**
     * Query number of calls for a specific local messageId
     */
    public int queryCountVoipSessionByMessageId(Context context, String messageId) {
        // Stays 0 when messageId is empty, so callers cannot tell an empty id apart from a message
        // that has no sessions.
        int count = 0;
        if (!StringUtil.isEmpty(messageId)) {
            SQLiteDatabase db = getReadableDatabase(context);
            final String query = "select count(*) from voip_session where ref_message_id = ?";
            Cursor cursor = db.rawQuery(query, new String[] {messageId});
            if (cursor != null) {
                count = 0;
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Query last active voipSession by thread id
     */
    public VoipSessionItem queryLastActiveVoipSessionByThreadId(Context context, String threadId) {
        VoipSessionItem voipSessionItem = null;
        if (StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "queryLastActiveVoipSessionByThreadId : thread is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            // The subquery finds the newest receive_call_time among this thread's sessions with
            // end_call_status=-1. The outer query matches this thread's active rows with that time,
            // and only the first is returned. With no such session, MAX yields NULL, nothing
            // matches, and the result is null.
            final String where =
                    "ref_thread_id=?  and end_call_status=-1  and "
                            + "receive_call_time =  ( SELECT MAX( receive_call_time ) FROM voip_session WHERE ref_thread_id=?"
                            + "  and end_call_status=-1)";
            String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session WHERE " + where;
            Logger.v(TAG, "queryLastActiveVoipSessionByThreadId--> " + query);
            // threadId is bound twice because the query has two placeholders: the first fills the
            // outer ref_thread_id and the second fills the subquery's.
            String args[] = {threadId, threadId};
            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                voipSessionItem = null;
                if (cursor.moveToNext()) {
                    voipSessionItem = new VoipSessionItem(cursor);
                }
                cursor.close();
            }
        }
        return voipSessionItem;
    }

    /**
     * Query voipSession by thread id and session Id
     */
    public VoipSessionItem queryVoipSessionByThreadIdAndSessionId(Context context, String threadId, String sessionId) {
        // Unlike the other queries, this one has no empty-input guard. String.valueOf turns a null
        // argument into the text "null", and that text is bound as the value.
        VoipSessionItem voipSessionItem = null;
        SQLiteDatabase db = getReadableDatabase(context);
        final String where = "ref_thread_id=?  and session_id=?";
        String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session WHERE " + where;
        Logger.v(TAG, "queryVoipSessionByThreadIdAndSessionId--> " + query);
        // Both arguments are bound in the same order as the placeholders: thread first, then
        // session.
        String args[] = {String.valueOf(threadId), String.valueOf(sessionId)};
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            voipSessionItem = null;
            // Only the first matching row is used, even if several rows share this thread and
            // session id.
            if (cursor.moveToNext()) {
                voipSessionItem = new VoipSessionItem(cursor);
            }
            cursor.close();
        }
        return voipSessionItem;
    }

    /**
     * Query boolean to know if there is an active voipSession list by thread id
     */
    public boolean hasActiveVoipSessionByThreadId(Context context, String threadId) {
        boolean result = false;
        if (StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "hasActiveVoipSessionByThreadId : thread is empty");
        } else {
            SQLiteDatabase db = getReadableDatabase(context);
            // Same subquery as queryLastActiveVoipSessionByThreadId, so both methods agree on
            // what counts as active.
            final String where =
                    "receive_call_time =  ( SELECT MAX( receive_call_time ) FROM voip_session WHERE ref_thread_id=?"
                            + "  and end_call_status=-1)";
            String query = "SELECT " + VOIP_SESSION_PROJECTION() + " FROM voip_session WHERE " + where;
            Logger.v(TAG, "hasActiveVoipSessionByThreadId--> " + query);
            // Only one placeholder is bound because the outer query has no thread filter. Any row
            // whose receive_call_time equals that thread's newest active time makes the result
            // true.
            String args[] = {threadId};
            Cursor cursor = db.rawQuery(query, args);
            if (cursor != null) {
                // Only the row count is used, so the projected columns are never read.
                int size = cursor.getCount();
                if (size != 0) {
                    result = true;
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Clears both call times on every row where exactly one of start_call_time and end_call_time
     * is above '0'. For example, start "1500" with end "0" becomes start "0" and end "0", while
     * rows with both times set or both unset are left as they are.
     */
    public void resetCallTimeForDeclinedVoipSession(Context context) {

        SQLiteDatabase db = getReadableDatabase(context);
        final String where =
                " (  ( start_call_time > '0'  AND end_call_time <= '0'  )  OR "
                        + " ( start_call_time <= '0'  AND end_call_time > '0'  )  ) ";

        String query = "UPDATE voip_session" +
                " SET start_call_time = '0'  , end_call_time = '0'  " +
                "WHERE " + where;

        Logger.v(TAG, "resetCallTimeForDeclinedVoipSession--> " + query);
        // execSQL returns nothing, so the caller does not learn how many rows were reset.
        db.execSQL(query);
    }
}
