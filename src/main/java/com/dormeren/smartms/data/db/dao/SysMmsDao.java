/*
 * Reads MMS rows from the system MMS provider into MmsMessage objects: either every message inside
 * the storage retention window or all messages of one thread. Both list methods read the same
 * six-column projection by position (id, thread id, box type, date, subject, read flag). They
 * return null rather than an empty list when there is no cursor or no row.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SysMmsDao {

	private final String TAG = Logger.getTagForClass(SysMmsDao.class);

	public List<MmsMessage> queryListOfAll(Context context) {
		List<MmsMessage> list = null;

		Cursor cursor = this.queryCursorOfAll(context);
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null) {
					list = new ArrayList<MmsMessage>();
				}

				String systemMsgId = cursor.getString(0);
				String systemThreadId = cursor.getString(1);
				int type = cursor.getInt(2);
				String date = cursor.getString(3);
				String sub = cursor.getString(4);
				// A message counts as read only when the column equals SysDB.Mms.READ_TYPE_READ;
				// any other value maps to unread.
				boolean isRead = cursor.getInt(5) == SysDB.Mms.READ_TYPE_READ ? true
						: false;
				
				MmsMessage mms = new MmsMessage();
				mms._setSystemId(systemMsgId);
				mms._setSystemThreadId(systemThreadId);
				mms._setBoxType(type);
				mms._setSub(sub);
				mms._setRead(isRead);
				
				list.add(mms);
			}

			cursor.close();
		}

		return list;
		
	}
	
	/**
	 * Returns null when the thread has no messages or the query returns no cursor.
	 */
	public List<MmsMessage> queryMMSByThreadId(Context context,
			String systemThreadId) {
		List<MmsMessage> list = null;

		Cursor cursor = this.queryCursorByThreadId(context, systemThreadId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null) {
					list = new ArrayList<MmsMessage>();
				}

				String systemMsgId = cursor.getString(0);
				String sysThreadId = cursor.getString(1);
				int type = cursor.getInt(2);
				String date = cursor.getString(3);
				String sub = cursor.getString(4);
				boolean isRead = cursor.getInt(5) == SysDB.Mms.READ_TYPE_READ ? true
						: false;
				
				MmsMessage mms = new MmsMessage();
				mms._setSystemId(systemMsgId);
				mms._setSystemThreadId(sysThreadId);
				mms._setBoxType(type);
				mms._setSub(sub);
				mms._setRead(isRead);
				
				list.add(mms);
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * The retention setting is in milliseconds, and the cutoff is now minus that duration.
	 * Example: a one-day retention of 86,400,000 ms keeps only rows dated no earlier than 86,400
	 * seconds before now. The caller must close the returned cursor.
	 */
	private Cursor queryCursorOfAll(Context context) {
		ContentResolver contentResolver = context.getContentResolver();

		Uri uri = SysDB.mmsUri;
		String[] projection = new String[] { SysDB.Mms.column_sysId,
				SysDB.Mms.column_threadId, SysDB.Mms.column_box_type,
				SysDB.Mms.column_date, SysDB.Mms.column_sub,
				SysDB.Mms.column_read };

		String selection = SysDB.Mms.column_date + ">=?";
		long retentionDuration = SmartMsPreference.getInstance(context)
				.getLong(
						"setting_storage_auto_deletion_date",
						0L);
		long newDate = System.currentTimeMillis();
		long startdate = newDate - retentionDuration;
		// The MMS store dates its rows in seconds.
		String[] selectionArgument = new String[]{String.valueOf(startdate / 1000)};

		// A zero retention duration means no date filter
		if (retentionDuration == 0) {
			selection = null;
			selectionArgument = null;
		}
		String orderBy = null;

		return contentResolver.query(uri, projection, selection,
				selectionArgument, orderBy);
	}

	/**
	 * Filters on the thread id with a bound argument and no sort order. The caller must close the
	 * returned cursor.
	 */
	private Cursor queryCursorByThreadId(Context context,
			String systemThreadId) {
		ContentResolver contentResolver = context.getContentResolver();

		Uri uri = SysDB.mmsUri;
		String[] projection = new String[] { SysDB.Mms.column_sysId,
				SysDB.Mms.column_threadId, SysDB.Mms.column_box_type,
				SysDB.Mms.column_date, SysDB.Mms.column_sub,
				SysDB.Mms.column_read };

		String selection = SysDB.Sms.column_threadId + "=?";
		String[] selectionArgument = new String[] { systemThreadId };
		String orderBy = null;

		return contentResolver.query(uri, projection, selection,
				selectionArgument, orderBy);
	}

}
