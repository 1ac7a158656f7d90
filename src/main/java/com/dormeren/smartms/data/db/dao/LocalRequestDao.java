/*
 * Stores FailedRequest records in the failed_requests table, where each row has an id column and a
 * token taken from the request's uuid. Rows can be counted, deleted or have their status changed
 * by token, deleted by id, or listed oldest first. Message-request rows are selected by age
 * against a timeout. Subscriber-data rows are listed newest first and deleted up to a given start
 * date. Context overloads get the database from the base class, while SQLiteDatabase overloads use
 * the caller's handle.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalRequestDao extends BaseDao {

	/**
	 * Log tag for this DAO's log output.
	 */
	private static final String TAG = Logger.getTagForClass(LocalRequestDao.class);

	/**
	 * insert new request row in the DataBase
	 * 
	 * @param context
	 * @param request
	 * @return return -1 in case of a problem or > 0 in case the insertion is done correctly
	 */
	public long insertRequest(Context context, FailedRequest request) {
		// -1 is returned for a null request, the same value insert gives on a database error.
		long result = -1;
		if (request == null) {
			Logger.d(TAG, "insert old request : request is null");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			ContentValues contentValues = new ContentValues();
			// The request's uuid goes into the token column, which queryExist, deleteRequestByUUID
			// and updateRequestStatus match on; the id column is not set here.
			contentValues.put("token", request.getUuid());
			contentValues.put("request_type", request.getRequestType());
			contentValues.put("message_id", request.getMessageId());
			contentValues.put("recipients", request.getRecipients());
			contentValues.put("group_recipients", request.getGroupRecipients());
			contentValues.put("request_status", request.getRequestStatus());
			contentValues.put("attachment_ids", request.getAttachmentIds());
			contentValues.put("start_date", request.getStartDate());
			contentValues.put("request_extra", request.getRequestExtra());

			result = db.insert("failed_requests", null, contentValues);
		}
		return result;
	}

	/**
	 * Insert new request row using the given database
	 * 
	 * @param db
	 * @param request
	 * @return return -1 in case of a problem or > 0 in case the insertion is done correctly
	 */
	public long insertRequest(SQLiteDatabase db, FailedRequest request) {
		// Same mapping as the Context overload, written through the caller's handle instead of one
		// obtained here.
		long result = -1;
		if (request == null) {
			Logger.d(TAG, "insert old request : request is null");
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("token", request.getUuid());
			contentValues.put("request_type", request.getRequestType());
			contentValues.put("message_id", request.getMessageId());
			contentValues.put("recipients", request.getRecipients());
			contentValues.put("group_recipients", request.getGroupRecipients());
			contentValues.put("request_status", request.getRequestStatus());
			contentValues.put("attachment_ids", request.getAttachmentIds());
			contentValues.put("start_date", request.getStartDate());
			contentValues.put("request_extra", request.getRequestExtra());

			result = db.insert("failed_requests", null, contentValues);
		}
		return result;
	}

	/**
	 * count the requests stored with the given token
	 * 
	 * @param context
	 *            context the context object
	 * @param token
	 *            the request token
	 * @return the number of matching requests
	 */
	public int queryExist(Context context, String token) {
		// Returns a row count, not a boolean: the same uuid inserted twice gives 2. An empty token
		// gives 0 without a query.
		int count = 0;
		if (StringUtil.isEmpty(token)) {
			return count;
		}
		SQLiteDatabase db = getReadableDatabase(context);
		String sql = "select count(" + "id" + ") from " + "failed_requests" + " where " + "token" + " = ?";

		Logger.v(TAG, "query --> " + sql);
		Cursor cursor = db.rawQuery(sql, new String[] { token });
		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public long deleteRequest(Context context, FailedRequest item) {
		// An id of 0 is logged and returns -1 without deleting. Otherwise the result is the count
		// from db.delete, which is 0 if the row is already gone.
		long result = -1;
		if (item == null) {
			Logger.v(TAG, "item is null can not be deleted");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			String whereClause = "id" + "=?";
			int id = item.getId();
			if (id == 0) {
				Logger.e(TAG, "Delete request fails (no id) " + item.toString());
			} else {
				String[] whereArgs = { String.valueOf(id) };
				result = db.delete("failed_requests", whereClause, whereArgs);
			}
		}
		return result;
	}

	public long deleteRequestByUUID(Context context, String uuid) {
		// Deletes every row carrying this token, which can be more than one if the same uuid was
		// inserted twice.
		long result = -1;
		if (StringUtil.isEmpty(uuid)) {
			Logger.v(TAG, "uuid is null request can not be deleted");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			String whereClause = "token" + "=?";
			String[] whereArgs = { uuid };
			result = db.delete("failed_requests", whereClause, whereArgs);
		}
		return result;
	}

	public long deleteRequest(SQLiteDatabase db, FailedRequest item) {
		// Same checks and results as the Context overload, but runs on the caller's handle.
		long result = -1;
		if (item == null) {
			Logger.v(TAG, "item is null can not be deleted");
		} else {
			String whereClause = "id" + "=?";
			int id = item.getId();
			if (id == 0) {
				Logger.e(TAG, "Delete request fails (no id) " + item.toString());
			} else {
				String[] whereArgs = { String.valueOf(id) };
				result = db.delete("failed_requests", whereClause, whereArgs);
			}
		}
		return result;
	}

	public List<FailedRequest> queryFailedRequestNeedDelete(Context context, long timeOut) {
		List<FailedRequest> reqList = null;
		// Captured once, so every row is compared against the same instant.
		long currentTime = System.currentTimeMillis();
		SQLiteDatabase db = getReadableDatabase(context);

		// Age test done in SQL, with numbers concatenated rather than bound. For example,
		// currentTime 1,000,000, timeOut 60,000 and start_date 930,000 give 70,000 >= 60,000, so
		// the row is selected. Only message-request rows are considered.
		String sql = "select * from " + "failed_requests" +
				" where " +
				"  (" + currentTime + " - " + "start_date" + ") >=" + timeOut +
				" and " + "request_type" + "=" + LocalDB.TableFailedRequests.REQUEST_TYPE_MESSAGE_REQUEST;

		Cursor cursor = db.rawQuery(sql, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (reqList == null) {
					reqList = new ArrayList<FailedRequest>();
				}
				FailedRequest request = new FailedRequest(cursor);
				reqList.add(request);
			}
			cursor.close();
		}
		return reqList;
	}

	public List<FailedRequest> queryAllFailedRequest(Context context) {
		List<FailedRequest> reqList = null;
		SQLiteDatabase db = getReadableDatabase(context);
		// Ordered oldest first by start_date; returns null rather than an empty list when the
		// table is empty.
		String sql = "select * from " + "failed_requests" + " order by " + "start_date" + " asc";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (reqList == null) {
					reqList = new ArrayList<FailedRequest>();
				}
				FailedRequest request = new FailedRequest(cursor);
				reqList.add(request);
			}
			cursor.close();
		}
		return reqList;
	}

	public void updateRequestStatus(Context context, String uuid, int requestStatus) {
		// Sets request_status on every row with this token. The row count from update is
		// discarded, so a token with no rows changes nothing and reports nothing.
		SQLiteDatabase db = getWritableDatabase(context);

		ContentValues contentValues = new ContentValues();
		contentValues.put("request_status", requestStatus);

		String whereClause = "token" + "=?";
		String[] whereArgs = { uuid };

		db.update("failed_requests", contentValues, whereClause, whereArgs);
	}

	public List<FailedRequest> getFailedSubscriberDataRequests(Context context) {
		List<FailedRequest> reqList = null;
		SQLiteDatabase db = getReadableDatabase(context);
		// Newest first, so the first element is the most recent subscriber-data request; null when
		// there are none.
		String sql = "select * from " + "failed_requests" + " where " + "request_type" + " = "
				+ String.valueOf(LocalDB.TableFailedRequests.REQUEST_TYPE_SUBSCRIBER_DATA_REQUEST) + " order by " + "start_date" + " desc";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (reqList == null) {
					reqList = new ArrayList<FailedRequest>();
				}
				FailedRequest request = new FailedRequest(cursor);
				reqList.add(request);
			}
			cursor.close();
		}
		return reqList;
	}

	public long deleteFailedSubscriberDataRequest(Context context, FailedRequest lastfailedRequest) {
		SQLiteDatabase db = getWritableDatabase(context);
		long result = -1;
		if (lastfailedRequest == null) {
			Logger.v(TAG, "item is null can not be deleted");
		} else {
			long fromDate = lastfailedRequest.getStartDate();
			// A start date of 0 is refused and gives -1.
			if (fromDate == 0) {
				Logger.v(TAG, "fromDate is 0 request can not be deleted");
			} else {
				// Deletes every subscriber-data row whose start_date is at or before the given
				// request's. For example, with rows at 100, 200 and 300, passing the request at
				// 200 removes 100 and 200 and keeps 300. Passing the first entry of
				// getFailedSubscriberDataRequests removes them all.
				String whereClause = "request_type" + " = " + String.valueOf(LocalDB.TableFailedRequests.REQUEST_TYPE_SUBSCRIBER_DATA_REQUEST)
						+ " AND " + "start_date" + "<= ?";
				String[] whereArgs = { String.valueOf(fromDate) };
				result = db.delete("failed_requests", whereClause, whereArgs);
			}
		}
		return result;
	}
}
