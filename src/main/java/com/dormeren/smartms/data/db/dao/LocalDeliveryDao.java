/*
 * Reads and writes rows of the "delivery" table, where each row pairs a message id
 * (ref_message_id) and a recipient address with a delivery status, fail reason, local and server
 * dates and a fallback uuid, keyed by delivery_id. Writes map a MessageDelivery's seven fields
 * onto columns. Reads select those columns plus delivery_id and build MessageDelivery objects from
 * the cursor. Several queries join messages on ref_message_id = _id to filter by the hidden flag
 * or message_type. Methods taking a Context get the database from the base class, while
 * SQLiteDatabase overloads use the caller's handle. Invalid input is logged and reported through a
 * return value of -1, 0 or null.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalDeliveryDao extends BaseDao {

	/**
	 * Log tag used by every log call in this DAO.
	 */
	private static final String TAG = Logger.getTagForClass(LocalDeliveryDao.class);

	/**
	 * insert new delivery row in the DataBase
	 * 
	 * @param context
	 * @param messageDelivery
	 * @return return -1 in case of a problem or > 0 in case the insertion is
	 *         done correctly
	 */
	public long insertMessageDelivery(Context context, MessageDelivery messageDelivery) {
		// Stays -1 for a null delivery, the same value SQLiteDatabase.insert returns on a database
		// error, so callers check one value for both cases.
		long result = -1;
		if (messageDelivery == null) {
			Logger.d(TAG, "insert old messageDelivery : messageDelivery is null");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			ContentValues contentValues = new ContentValues();
			// delivery_id is not set here; the value returned by insert is the new row id.
			contentValues.put("address", messageDelivery.getRecipientAddress());
			contentValues.put("delivery", messageDelivery.getDelivery());
			contentValues.put("fail_reason", messageDelivery.getFailReason());
			contentValues.put("delivery_local_date", messageDelivery.getLocalDate());
			contentValues.put("ref_message_id", messageDelivery.getMessageId());
			contentValues.put("delivery_server_date", messageDelivery.getServerDate());
			contentValues.put("delivery_fallback_uuid", messageDelivery.getFallbackUuid());
			result = db.insert("delivery", null, contentValues);
		}
		return result;
	}

	/**
	 * insert new delivery row in the DataBase
	 * 
	 * @param db
	 * @param messageDelivery
	 * @return return -1 in case of a problem or > 0 in case the insertion is
	 *         done correctly
	 */
	public long insertMessageDelivery(SQLiteDatabase db, MessageDelivery messageDelivery) {
		// Same column mapping as the Context overload, but no database is obtained here: the
		// caller's handle is used, so this insert shares whatever transaction or connection the
		// caller holds on it.
		long result = -1;
		if (messageDelivery == null) {
			Logger.d(TAG, "insert old messageDelivery : messageDelivery is null");
		} else {
			ContentValues contentValues = new ContentValues();
			contentValues.put("address", messageDelivery.getRecipientAddress());
			contentValues.put("delivery", messageDelivery.getDelivery());
			contentValues.put("fail_reason", messageDelivery.getFailReason());
			contentValues.put("delivery_local_date", messageDelivery.getLocalDate());
			contentValues.put("ref_message_id", messageDelivery.getMessageId());
			contentValues.put("delivery_server_date", messageDelivery.getServerDate());
			contentValues.put("delivery_fallback_uuid", messageDelivery.getFallbackUuid());
			result = db.insert("delivery", null, contentValues);
		}
		return result;
	}

	/**
	 * delete the messageDelivery from the dataBase
	 * 
	 * @param context
	 * @param messageDelivery
	 * @return the number of deleted rows, or -1 if nothing could be deleted
	 */
	public long deleteMessageDelivery(Context context, MessageDelivery messageDelivery) {
		// -1 separates "not attempted" (null delivery or missing id) from 0, which db.delete
		// returns when the id matched no row.
		long result = -1;
		if (messageDelivery == null) {
			Logger.v(TAG, "messageDelivery is null can not be deleted");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			String whereClause = "delivery_id" + "=?";
			String id = messageDelivery.getId();
			// An empty id or one that parses to 0 counts as unsaved: "" or "0" log an error and
			// return -1. A non-numeric id such as "abc" makes Integer.parseInt throw
			// NumberFormatException instead.
			if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
				Logger.e(TAG, "Delete messageDelivery fails (no id) " + messageDelivery.toString());
			} else {
				// For example, id "42" is bound as "42", so the delete matches delivery_id=42.
				String[] whereArgs = { String.valueOf(id) };
				result = db.delete("delivery", whereClause, whereArgs);
			}
		}
		return result;
	}

	/**
	 * delete the all message delivery by Message Id
	 * 
	 * @param context
	 * @param messageId
	 * @return the number of deleted rows, or -1 if nothing could be deleted
	 */
	public long deleteAllMessageDeliveryByMessageId(Context context, String messageId) {
		long result = -1;
		// Removes every delivery row that references this message id, whatever its address, with
		// no check against the messages table.
		if (StringUtil.isEmpty(messageId)) {
			Logger.v(TAG, "messageId is null, MessageDelivery can not be deleted");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			String whereClause = "ref_message_id" + "=?";
			String[] whereArgs = { messageId };
			result = db.delete("delivery", whereClause, whereArgs);
		}
		return result;
	}

	/**
	 * Delete message delivery
	 * 
	 * @param context
	 * @param messageId
	 * @param recipientAddress
	 * @return the number of deleted rows, or -1 if nothing could be deleted
	 */
	public long deleteMessageDelivery(Context context, String messageId, String recipientAddress) {
		long result = -1;
		// Both keys are required, so the delete is limited to one recipient's rows for one
		// message.
		if (StringUtil.isEmpty(messageId) || StringUtil.isEmpty(recipientAddress)) {
			Logger.v(TAG, "messageId and/or recipientAddress is null, MessageDelivery can not be deleted");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			// Both values are bound as arguments, so an address containing quotes is compared as
			// literal text rather than parsed into the SQL.
			String whereClause = "ref_message_id" + "=? and " + "address" + "=?";
			String[] whereArgs = { messageId, recipientAddress };
			result = db.delete("delivery", whereClause, whereArgs);
		}
		return result;
	}

	/**
	 * Update a MessageDelivery in the data base
	 * 
	 * @param context
	 * @param messageDelivery
	 * @param values
	 * @return 0 if a problem occurs, else the number of rows affected by the update
	 */
	public int updateMessageDelivery(Context context, MessageDelivery messageDelivery, ContentValues values) {
		// 0 means nothing was updated, whether because the input was invalid or because no row had
		// this id. Unlike the delete methods, there is no separate -1 value.
		int result = 0;
		if (messageDelivery == null) {
			Logger.d(TAG, "updateMessageDelivery : messageDelivery is empty");
		} else if (values == null || values.size() == 0) {
			Logger.d(TAG, "updateMessageDelivery : empty values");
		} else {
			SQLiteDatabase db = getWritableDatabase(context);
			String id = messageDelivery.getId();
			// Same id rule as the deletes: "" or "0" are logged and give 0, while non-numeric text
			// throws from Integer.parseInt.
			if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
				Logger.e(TAG, "update messageDelivery fails (no id) " + messageDelivery.toString());
			} else {
				String whereClause = "delivery_id" + "=?";
				String[] whereArgs = { id };
				// Only the columns present in values change; for example, values holding just
				// "delivery" leave the address, dates and fallback uuid untouched.
				result = db.update("delivery", values, whereClause, whereArgs);
			}
		}
		return result;
	}

	public int updateMessageDelivery(MessageDelivery messageDelivery, SQLiteDatabase db) {
		// Rewrites the whole row from the object through the caller's handle, so all seven mapped
		// columns are replaced, including any the caller did not change.
		int result = 0;
		if (messageDelivery == null) {
			Logger.d(TAG, "messageDelivery is empty");
		} else {
			String id = messageDelivery.getId();
			if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
				Logger.e(TAG, "update messageDelivery fails (no id) " + messageDelivery.toString());
			} else {
				// messageDelivery is known to be non-null here, so getContentValues cannot return
				// null on this path.
				ContentValues values = getContentValues(messageDelivery);
				String whereClause = "delivery_id" + "=?";
				String[] whereArgs = { id };
				result = db.update("delivery", values, whereClause, whereArgs);
			}
		}
		return result;
	}
	
	public int updateMessageDelivery(MessageDelivery messageDelivery, ContentValues values, SQLiteDatabase db) {
		// Partial update through the caller's handle, with the same checks and return values as
		// the Context overload that takes values.
		int result = 0;
		if (messageDelivery == null) {
			Logger.d(TAG, "messageDelivery is empty");
		} else if (values == null || values.size() == 0) {
			Logger.d(TAG, "empty values");
		} else {
			String id = messageDelivery.getId();
			if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
				Logger.e(TAG, "update messageDelivery fails (no id) " + messageDelivery.toString());
			} else {
				String whereClause = "delivery_id" + "=?";
				String[] whereArgs = { id };
				result = db.update("delivery", values, whereClause, whereArgs);
			}
		}
		return result;
	}

	private ContentValues getContentValues(MessageDelivery messageDelivery) {
		// Same seven-column mapping as both insert overloads. It returns null only for a null
		// delivery, and it omits delivery_id, so an update built from it never rewrites the key.
		ContentValues values = null;
		if (messageDelivery != null) {
			values = new ContentValues();
			values.put("address", messageDelivery.getRecipientAddress());
			values.put("delivery", messageDelivery.getDelivery());
			values.put("fail_reason", messageDelivery.getFailReason());
			values.put("delivery_local_date", messageDelivery.getLocalDate());
			values.put("ref_message_id", messageDelivery.getMessageId());
			values.put("delivery_server_date", messageDelivery.getServerDate());
			values.put("delivery_fallback_uuid", messageDelivery.getFallbackUuid());
		}
		return values;
	}

	/**
	 * Return the deliveries of a message
	 * 
	 * @param context
	 * @param messageId
	 * @return the deliveries, or null if there are none
	 */
	public List<MessageDelivery> queryAllMessageDeliveryByMessageId(Context context, String messageId) {
		// Stays null rather than empty when nothing matches, because the list is only created on
		// the first row.
		List<MessageDelivery> msgDeliveryList = null;
		if (StringUtil.isEmpty(messageId)) {
			Logger.d(TAG, "messageId is empty");
		} else {
			SQLiteDatabase db = getReadableDatabase(context);
			// Implicit join that keeps only delivery rows whose ref_message_id points at a
			// messages row with hidden = 0, so deliveries of hidden messages are not returned. The
			// messageId argument binds to ref_message_id, and rows come back in ascending
			// delivery_id order.
			String sql = "SELECT "
					+ "address"
					+ ","
					+ "delivery"
					+ ","
					+ "fail_reason"
					+ ","
					+ "delivery_id"
					+ ","
					+ "delivery_fallback_uuid"
					+ ","
					+ "delivery_local_date"
					+ ","
					+ "ref_message_id"
					+ ","
					+ "delivery_server_date"
					+ " FROM "
					+ "delivery"
					+ " , "
					+ "messages"
					+ " WHERE "
					+ "ref_message_id" + "=? and " + "ref_message_id" + "=" + "_id" + " and "
					+ "hidden" + " = 0 order by " + "delivery_id" + " ASC";

			Logger.v(TAG, "queryAllMessageDeliveryByMessageId--> " + sql);
			Cursor cursor = db.rawQuery(sql, new String[] { messageId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (msgDeliveryList == null) {
						msgDeliveryList = new ArrayList<MessageDelivery>();
					}

					MessageDelivery msgDelivery = new MessageDelivery(cursor);
					msgDeliveryList.add(msgDelivery);
				}
				cursor.close();
			}
		}
		return msgDeliveryList;
	}

	public MessageDelivery queryFallbackSMSMessageDelivery(Context context, String fallbackUuid, String internationalNumber) {
		// Returns the first matching row or null. There is no ORDER BY, so if several deliveries
		// share the uuid and address, SQLite decides which one comes first.
		MessageDelivery messageDelivery = null;
		if (StringUtil.isEmpty(fallbackUuid) || StringUtil.isEmpty(internationalNumber)) {
			Logger.d(TAG, "queryFallbackSMSMessageDelivery : arguments are empty");
		} else {
			SQLiteDatabase db = getReadableDatabase(context);
			// Joins to messages to keep only deliveries of messages whose message_type is 0.
			// Unlike the message-id query, hidden is not filtered. Arguments bind in order:
			// fallbackUuid, then internationalNumber as the address.
			String sql = "SELECT "
					+ "address"
					+ ","
					+ "delivery"
					+ ","
					+ "fail_reason"
					+ ","
					+ "delivery_id"
					+ ","
					+ "delivery_fallback_uuid"
					+ ","
					+ "delivery_local_date"
					+ ","
					+ "ref_message_id"
					+ ","
					+ "delivery_server_date"
					+ " FROM "
					+ "delivery"
					+ " , "
					+ "messages"
					+ " WHERE "
					+ "delivery_fallback_uuid" + "=? and " + "ref_message_id" + "=" + "_id" + " and "
					+ "address" + "=?" + " and " + "message_type" + "=0";

			Logger.v(TAG, "queryAllMessageDeliveryByMessageId--> " + sql);
			Cursor cursor = db.rawQuery(sql, new String[] { fallbackUuid, internationalNumber });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					messageDelivery = new MessageDelivery(cursor);
				}
				cursor.close();
			}
		}
		return messageDelivery;
	}

	/**
	 * Return the message delivery identified by messageId and recipient address
	 * 
	 * @param context
	 * @param messageId
	 * @param recipientAddress
	 * @return the message delivery if exist, else null
	 */
	public MessageDelivery queryMessageDelivery(Context context, String messageId, String recipientAddress) {
		MessageDelivery messageDelivery = null;
		// Looks up one recipient's delivery for one message.
		if (StringUtil.isEmpty(messageId) || StringUtil.isEmpty(recipientAddress)) {
			Logger.d(TAG, "messageId and/or recipientAddress is empty");
		} else {
			SQLiteDatabase db = getReadableDatabase(context);
			// Reads the delivery table alone, so unlike the joined queries it finds rows whatever
			// the state of their message, including hidden ones or rows whose message row is gone.
			String sql = "SELECT " + "address" + "," + "delivery" + "," + "fail_reason"
					+ "," + "delivery_id" + "," + "delivery_local_date" + "," + "ref_message_id" + ","
					+ "delivery_fallback_uuid" + "," + "delivery_server_date" + " FROM " + "delivery" + " WHERE "
					+ "ref_message_id" + "=? AND " + "address" + "=?";

			Logger.v(TAG, "queryMessageDelivery--> " + sql);
			Cursor cursor = db.rawQuery(sql, new String[] { messageId, recipientAddress });
			if (cursor != null) {
				// Only the first row is used; further rows for the same message and address are
				// ignored.
				if (cursor.moveToNext()) {
					messageDelivery = new MessageDelivery(cursor);
				}
				cursor.close();
			}
		}
		return messageDelivery;
	}

	/**
	 * get The count of fallbacks SMS for specific PhoneNumber
	 * 
	 * @param falbackUuid
	 * @param address
	 * @param context
	 * @return the count of hidden SMS deliveries with this fallback uuid and address
	 */
	public int getCountHaveFallbackSMS(String falbackUuid, String address, Context context) {
		// Empty arguments return 0 without a query, the same value as "no matches".
		int counter = 0;
		if (StringUtil.isEmpty(falbackUuid) || StringUtil.isEmpty(address)) {
			return counter;
		}
		SQLiteDatabase db = getReadableDatabase(context);

		// Builds a count over messages joined with delivery, covering hidden SMS-type messages for
		// this address and fallback uuid. The type and hidden values are appended from LocalDB
		// constants; only the address and uuid are bound.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("select count(");
		stringBuffer.append("delivery_id");
		stringBuffer.append(") from ");
		stringBuffer.append("messages");
		stringBuffer.append(" , ");
		stringBuffer.append("delivery");
		stringBuffer.append(" where ");
		stringBuffer.append("message_type");
		stringBuffer.append("=");
		stringBuffer.append(LocalDB.TableMessages.MESSAGE_TYPE_SMS);
		stringBuffer.append(" and ");
		stringBuffer.append("hidden");
		stringBuffer.append("=");
		stringBuffer.append(LocalDB.TableMessages.HIDDEN_TRUE);
		stringBuffer.append(" and ");
		stringBuffer.append("address");
		stringBuffer.append("=?");
		stringBuffer.append(" and ");
		stringBuffer.append("delivery_fallback_uuid");
		stringBuffer.append("=?");
		stringBuffer.append(" and ");
		stringBuffer.append("_id");
		stringBuffer.append("=");
		stringBuffer.append("ref_message_id");
		String sql = stringBuffer.toString();

		Logger.v(TAG, "queryHaveFallback--> " + sql);
		// Binding follows the placeholder order: address first, then the uuid, which is the
		// reverse of the parameter order.
		Cursor cursor = db.rawQuery(sql, new String[] { address, falbackUuid });
		if (cursor != null) {
			// A COUNT query yields exactly one row, so the result of moveToNext is not checked.
			// For example, two matching hidden SMS deliveries give 2.
			cursor.moveToNext();
			counter = cursor.getInt(0);
			cursor.close();
			Logger.d(TAG, "count : " + counter);
		}
		return counter;
	}

	/**
	 * get message delivery by ID
	 * 
	 * @param context
	 * @param deliveryId
	 * @return the message delivery if exist, else null
	 */
	public MessageDelivery queryDeliveryById(Context context, String deliveryId) {
		MessageDelivery messageDelivery = null;
		// deliveryId is compared to delivery_id as a bound argument with no numeric check, unlike
		// the id handling in the update and delete methods.
		if (StringUtil.isEmpty(deliveryId)) {
			Logger.d(TAG, "deliveryId  is empty");
		} else {
			SQLiteDatabase db = getReadableDatabase(context);
			String sql = "SELECT " + "address" + "," + "delivery" + "," + "fail_reason"
					+ "," + "delivery_id" + "," + "delivery_local_date" + "," + "ref_message_id" + ","
					+ "delivery_fallback_uuid" + "," + "delivery_server_date" + " FROM " + "delivery" + " WHERE "
					+ "delivery_id" + "=?";

			Logger.v(TAG, "queryDeliveryById--> " + sql);
			Cursor cursor = db.rawQuery(sql, new String[] { deliveryId });
			if (cursor != null) {
				// Only the first row is read; null is returned when no row has this id.
				if (cursor.moveToNext()) {
					messageDelivery = new MessageDelivery(cursor);
				}
				cursor.close();
			}
		}
		return messageDelivery;
	}

	/**
	 * Return the deliveries of all SMS messages
	 * 
	 * @param context
	 * @return the deliveries, or null if there are none
	 */
	public List<MessageDelivery> queryAllSmsDelivery(Context context) {
		List<MessageDelivery> msgDeliveryList = null;
		SQLiteDatabase db = getReadableDatabase(context);
		// Joins on ref_message_id = _id and keeps message_type 0, with no hidden filter and no
		// ordering. Deliveries whose message row no longer exists are dropped by the join.
		String sql = "SELECT "
				+ "address"
				+ ","
				+ "delivery"
				+ ","
				+ "fail_reason"
				+ ","
				+ "delivery_id"
				+ ","
				+ "delivery_fallback_uuid"
				+ ","
				+ "delivery_local_date"
				+ ","
				+ "ref_message_id"
				+ ","
				+ "delivery_server_date"
				+ " FROM "
				+ "delivery"
				+ " , "
				+ "messages"
				+ " WHERE "
				+ "ref_message_id"
				+ "="
				+ "_id"
				+ " and " + "message_type" + "=0";

		Logger.v(TAG, "queryAllSmsDelivery--> " + sql);
		Cursor cursor = db.rawQuery(sql, null);
		// A null cursor returns null directly; otherwise the list stays null when no row matches,
		// as in the per-message query.
		if (cursor == null) {
			return msgDeliveryList;
		}
		while (cursor.moveToNext()) {
			if (msgDeliveryList == null) {
				msgDeliveryList = new ArrayList<MessageDelivery>();
			}
			MessageDelivery msgDelivery = new MessageDelivery(cursor);
			msgDeliveryList.add(msgDelivery);
		}
		cursor.close();

		return msgDeliveryList;
	}

}
