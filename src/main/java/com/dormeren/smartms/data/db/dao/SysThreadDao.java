/*
 * Reads conversation threads from the system threads provider and deletes whole conversations
 * through the combined SMS/MMS URI. queryListOfAll turns each thread row into a ThreadItem and
 * resolves the row's recipient ids to phone numbers through SysPhoneDao. queryCursorOfAll returns
 * the raw cursor with the same four columns. deleteThreads passes each id to deleteThread, which
 * skips empty ids.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SysThreadDao {

	private final String TAG = Logger.getTagForClass(SysThreadDao.class);

	/**
	 * 
	 * @param context
	 * @param limit
	 *            The nb of returned items ;-1 if all items
	 * @param wantLastLog
	 *            Sets the thread date if true, "0" otherwise
	 * @return List of threads, null if none
	 */
	public List<ThreadItem> queryListOfAll(Context context, int limit,
			boolean wantLastLog) {

		List<ThreadItem> list = null;
		ContentResolver resolver = context.getContentResolver();
		Uri uri = SysDB.threadsUri;
		// A limit of 20 appends LIMIT 20 to the sort argument, while -1 adds nothing and returns
		// all threads.
		String limitQuery = "";
		if (limit > -1)
			limitQuery = " LIMIT " + limit;
		// The columns are read below by position 0 to 3, so the order of this projection must
		// match those getString and getInt indexes.
		String[] projection = { SysDB.Threads.column_id, SysDB.Threads.column_recipient_ids,
				SysDB.Threads.column_date, SysDB.Threads.column_recipient_type };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = resolver.query(uri, projection, selection,
				selectionArgs, sortOrder + limitQuery);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList<ThreadItem>();
				String systemThreadId = cursor.getString(0);
				String ids = cursor.getString(1);
				int recipientType = cursor.getInt(3);
				ThreadItem item = new ThreadItem();
				item._setSystemThreadId(systemThreadId);
				// A SysPhoneDao is created for each row and turns the thread's recipient id string
				// into the phone numbers stored on the item.
				SysPhoneDao sysPDao = new SysPhoneDao();
				String phoneGroups = sysPDao.convertSystemRecipientToNumbers(
						context, ids);
				item._setRecipientIds(phoneGroups);

				// Without wantLastLog, the date is set to the string 0 instead of the thread's
				// last date.
				if (wantLastLog) {
					String lastDate = cursor.getString(2);
					item._setDate(lastDate);

				} else
					item._setDate("0");
				item._setThreadType(recipientType);
				list.add(item);
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * Uses the same projection as queryListOfAll, with no limit. The caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor queryCursorOfAll(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = SysDB.threadsUri;
		String[] projection = { SysDB.Threads.column_id, SysDB.Threads.column_recipient_ids,
				SysDB.Threads.column_date, SysDB.Threads.column_recipient_type };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		return resolver.query(uri, projection, selection,
				selectionArgs, sortOrder);
	}

	public void deleteThread(Context context, String sysThreadId) {
		// Empty ids are only logged and never reach the provider.
		if (TextUtils.isEmpty(sysThreadId))
			Logger.w(TAG, "NO sysThreadId, maybe a pure IM thread!");
		else {
			ContentResolver contentResolver = context.getContentResolver();
			// The thread id is appended to the combined SMS/MMS URI and no selection is passed, so
			// that thread URI alone scopes the deletion.
			Uri smsUri = Uri.withAppendedPath(SysDB.mmsSmsUri, sysThreadId);
			contentResolver.delete(smsUri, null, null);
		}
	}

	/**
	 * Delete system messaging threads
	 * 
	 * @param context
	 *            The target context
	 * @param list
	 *            The system thread ids; empty ids (pure IM threads) are not
	 *            deleted
	 */
	public void deleteThreads(Context context, List<String> list) {
		// A null or empty list is only logged. Otherwise each id, empty ones included, goes to
		// deleteThread, which skips the empty ones.
		if (list == null || list.size() == 0)
			Logger.d(TAG, "");
		else {
			for (String sysThreadId : list) {
				deleteThread(context, sysThreadId);
			}

		}

	}
}
