/*
 * Reads, updates, inserts and deletes rows in the system SMS content provider, and deletes system
 * MMS rows, through the context's ContentResolver, using the URIs and column names held in SysDB.
 * Every query method walks its cursor and converts each row with getSmsMessageFromCursor, which
 * returns null for hidden or undated rows, so callers skip nulls. The list and SparseArray queries
 * also drop drafts, except queryListFromDate, which keeps them. Each method opens and closes its
 * own cursor, and no state is shared between calls apart from the auto-deletion preference read by
 * queryCursorOfAll.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.SparseArray;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SysSmsDao {

	private final String TAG = Logger.getTagForClass(SysSmsDao.class);

	/**
	 * Returns the non-draft, non-hidden, dated SMS rows in the provider's default order. The list
	 * is created on the first row, so the result is null when the cursor is null or has no rows,
	 * but an empty list when rows exist and all of them are filtered out.
	 */
	public List<SystemSmsMessage> queryListOfAll(Context context) {

		List<SystemSmsMessage> list = null;

		ContentResolver resolver = context.getContentResolver();
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		// A null projection, selection and sort order fetch every column of every row.
		Cursor cursor = resolver.query(SysDB.smsUri, null, selection,
				selectionArgs, sortOrder);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList<SystemSmsMessage>();
				SystemSmsMessage message = getSmsMessageFromCursor(context,
						cursor);
				if (message != null
						&& message.getBoxType() != SysDB.Sms.BOX_TYPE_DRAFT) {
					list.add(message);
				}

			}
			cursor.close();
		}
		return list;
	}

	/**
	 * @param context
	 * @param threadId
	 *            The system thread id
	 * @return List of the thread's non-draft messages, null if none
	 */
	public List<SystemSmsMessage> querySystemMessageByThreadId(Context context,
			String threadId) {

		// As in queryListOfAll, the list is created on the first matching row, so a thread holding
		// only drafts gives an empty list, not null.
		List<SystemSmsMessage> list = null;

		ContentResolver resolver = context.getContentResolver();
		String selection = SysDB.Sms.column_threadId + "=?";
		String[] selectionArgs = new String[] { threadId };
		String sortOrder = null;
		Cursor cursor = resolver.query(SysDB.smsUri, null, selection,
				selectionArgs, sortOrder);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList<SystemSmsMessage>();

				SystemSmsMessage message = getSmsMessageFromCursor(context,
						cursor);
				if (message != null
						&& message.getBoxType() != SysDB.Sms.BOX_TYPE_DRAFT) {
					list.add(message);
				}

			}
			cursor.close();
		}
		return list;

	}

	/**
	 * Limits the query to messages no older than the auto-deletion duration in milliseconds stored
	 * in preferences. The cursor is returned open and the caller must close it.
	 */
	private Cursor queryCursorOfAll(Context context) {
		ContentResolver resolver = context.getContentResolver();
		String selection = SysDB.Sms.column_date + ">=?";
		SmartMsPreference smartMsPreferences = SmartMsPreference
				.getInstance(context);
		long deletionDate = smartMsPreferences.getLong(
				"setting_storage_auto_deletion_date", 0L);
		long currentDate = System.currentTimeMillis();
		// Example: a stored duration of 86400000 with the clock at 1000000000000 gives the
		// condition date >= 999913600000.
		long selectionDate = currentDate - deletionDate;
		String[] selectionArgs = new String[] { String.valueOf(selectionDate) };
		String sortOrder = null;
		// No auto deletion duration set: query all messages
		if (deletionDate == 0) {
			selection = null;
			selectionArgs = null;
		}
		return resolver.query(SysDB.smsUri, null, selection,
				selectionArgs, sortOrder);
	}

	/**
	 * @param context
	 * @param threadId
	 *            The system thread id
	 */
	public void markMessagesAsReadByThreadId(Context context, String threadId) {

		ContentResolver resolver = context.getContentResolver();
		Uri uri = SysDB.smsUri;
		ContentValues contentValues = new ContentValues();
		// One provider update sets the read flag on every SMS row of the thread, whatever its box
		// type.
		contentValues.put(SysDB.Sms.column_read, SysDB.Sms.read_type_read);

		String whereCondition = SysDB.Sms.column_threadId + "=?";
		String[] whereArgs = new String[] { threadId };
		resolver.update(uri, contentValues, whereCondition, whereArgs);
	}

	/**
	 * @param context
	 * @param sysId
	 *            The System message id
	 */
	public void markMessageAsRead(Context context, String sysId) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = SysDB.smsUri;
		ContentValues contentValues = new ContentValues();
		contentValues.put(SysDB.Sms.column_read, SysDB.Sms.read_type_read);

		String whereCondition = SysDB.Sms.column_sysId + "=?";
		String[] whereArgs = new String[] { sysId };
		resolver.update(uri, contentValues, whereCondition, whereArgs);
	}

	/**
	 * @param context
	 * @param item
	 *            The SMS to insert
	 * @param address
	 *            The recipient address
	 * @param status
	 *            Delivery state: 1 and 0 are mapped to their system values,
	 *            any other value to the default one
	 */
	public Uri insertSentSms(Context context, SmsMessage item,
			String address, int status) {

		if (item == null)
			return null;
		Logger.d(TAG, "insertSentSms " + address + " " + status
				+ " boxtype " + item.getBoxType());

		int deliveryType = Telephony.Sms.STATUS_PENDING;
		if (status == MessageDelivery.DELIVERY_FAIL)
			deliveryType = Telephony.Sms.STATUS_FAILED;
		else if (status == MessageDelivery.DELIVERY_SUCCESS)
			deliveryType = Telephony.Sms.STATUS_COMPLETE;

		ContentValues values = new ContentValues();
		values.put(SysDB.Sms.column_date, item.getLocalDate());
		values.put(SysDB.Sms.column_read,
				item.isRead() ? SysDB.Sms.read_type_read
						: SysDB.Sms.read_type_unread);
		// The box type is always set to sent, whatever item.getBoxType() holds, and the address
		// comes from the parameter rather than from the item.
		values.put(SysDB.Sms.column_boxType, SysDB.Sms.BOX_TYPE_SENT);
		values.put(SysDB.Sms.column_address, address);
		values.put(SysDB.Sms.column_body, item.getBody());
		values.put(SysDB.Sms.column_threadId, item.getSystemThreadId());
		values.put(SysDB.Sms.column_delivery, deliveryType);
		ContentResolver resolver = context.getContentResolver();
		// Returns whatever URI the provider's insert gives back for the new row.
		return resolver.insert(SysDB.smsSentUri, values);
	}

	/**
	 * 
	 * @param context
	 * @param fromDate
	 *            timestamp in millis of the starting date
	 * @return List of matching messages
	 */
	public List<BaseMessage> queryListFromDate(Context context, String fromDate) {

		// Unlike the other list queries, drafts are kept here, and only rows that
		// getSmsMessageFromCursor rejects are dropped. fromDate is passed as a string selection
		// argument.
		List<BaseMessage> list = null;

		ContentResolver resolver = context.getContentResolver();
		String selection = SysDB.Sms.column_date + ">=?";
		String[] selectionArgs = new String[] { fromDate };
		String sortOrder = null;
		Cursor cursor = resolver.query(SysDB.smsUri, null, selection,
				selectionArgs, sortOrder);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList<BaseMessage>();

				SystemSmsMessage message = getSmsMessageFromCursor(context,
						cursor);
				if (message != null) {
					list.add(message);
				}

			}
			cursor.close();
		}
		return list;

	}

	/**
	 * Delete a sms from the system provider.
	 * 
	 * @param context
	 *            target context
	 * @param systemId
	 *            the row id to delete
	 */
	public void deleteSms(Context context, String systemId) {
		final ContentResolver contentResolver = context.getContentResolver();
		final String selection = SysDB.Sms.column_sysId + "=?";
		final String[] selectionArgs = new String[] { systemId };
		// Deletes the SMS rows whose id column equals systemId. The count of deleted rows is not
		// returned.
		contentResolver.delete(SysDB.smsUri, selection, selectionArgs);
	}

	/**
	 * Delete a mms from the system provider.
	 * 
	 * @param context
	 *            target context
	 * @param systemId
	 *            the row id to delete
	 */
	public void deleteMms(Context context, String systemId) {
		final ContentResolver contentResolver = context.getContentResolver();
		final String selection = SysDB.Mms.column_sysId + "=?";
		final String[] selectionArgs = new String[] { systemId };
		// Same as deleteSms, but runs against the MMS URI and its id column.
		contentResolver.delete(SysDB.mmsUri, selection, selectionArgs);
	}

	public SparseArray<SystemSmsMessage> queryArrayOfAllSystemSms(
			Context context) {

		// Uses the auto-deletion-limited cursor, so messages older than the configured duration
		// never reach the array.
		Cursor cursor = queryCursorOfAll(context);
		SparseArray<SystemSmsMessage> mapOfAllSystemSms = new SparseArray<SystemSmsMessage>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SystemSmsMessage sysSms = getSmsMessageFromCursor(context,
						cursor);
				if (sysSms != null) {
					String systemId = sysSms.getSystemId();
					if (systemId != null
							&& sysSms.getBoxType() != SysDB.Sms.BOX_TYPE_DRAFT) {
						// Keyed by the numeric system id. A non-numeric id makes Integer.parseInt
						// throw, and a repeated id replaces the earlier entry.
						mapOfAllSystemSms.put(Integer.parseInt(systemId), sysSms);
					}
				}
			}
			cursor.close();
		}
		// Never null: the array is empty when the cursor is null or when every row is skipped.
		return mapOfAllSystemSms;
	}

	/**
	 * Reads the row the cursor is on by column name, so the cursor must already be positioned by
	 * moveToNext. Any projection that contains these columns works.
	 */
	private SystemSmsMessage getSmsMessageFromCursor(Context context,
			Cursor cursor) {
		String sysId = cursor.getString(cursor
				.getColumnIndex(SysDB.Sms.column_sysId));
		String address = cursor.getString(cursor
				.getColumnIndex(SysDB.Sms.column_address));
		String body = cursor.getString(cursor
				.getColumnIndex(SysDB.Sms.column_body));
		String date = cursor.getString(cursor
				.getColumnIndex(SysDB.Sms.column_date));
		int read = cursor.getInt(cursor.getColumnIndex(SysDB.Sms.column_read));
		int boxType = cursor.getInt(cursor
				.getColumnIndex(SysDB.Sms.column_boxType));

		String systemThreadId = cursor.getString(cursor
				.getColumnIndex(SysDB.Sms.column_threadId));

		boolean isHidden = false;
		// When the provider has no hidden column, getColumnIndex returns -1 and the message counts
		// as visible.
		if (cursor.getColumnIndex(SysDB.Sms.column_hidden) > 0) {
			isHidden = cursor
					.getInt(cursor.getColumnIndex(SysDB.Sms.column_hidden)) == 1;
		}

		SystemSmsMessage message = null;
		// Hidden rows and rows with an empty date produce null, which every caller in this class
		// skips.
		if (!isHidden && !StringUtil.isEmpty(date)) {
			// Map the system delivery value: 0 -> 0, (32, 64] -> 1, else -1
			int status = MessageDelivery.DELIVERY_PENDING;
			int deliveryStatus = cursor.getInt(cursor
					.getColumnIndex(SysDB.Sms.column_delivery));
			if (deliveryStatus == Telephony.Sms.STATUS_COMPLETE)
				status = MessageDelivery.DELIVERY_SUCCESS;
			else if (deliveryStatus > 32 && deliveryStatus <= 64)
				status = MessageDelivery.DELIVERY_FAIL;

			// The address is converted to international form before it is stored on the message.
			address = PhoneNumberUtil.getInternationalNumber(context, address);

			message = new SystemSmsMessage();
			message._setSystemId(sysId);
			message._setSystemThreadId(systemThreadId);
			message._setAddress(address);
			message._setBody(body);
			// The provider's single date value is used for both the local date and the server
			// date.
			message._setLocalDate(date);
			message._setServerDate(date);
			// Read is true only when the column equals the provider's read value; any other value
			// counts as unread.
			message._setRead(read == SysDB.Sms.read_type_read);
			message._setDelivery(status);
			message._setBoxType(boxType);
		}
		return message;
	}

}
