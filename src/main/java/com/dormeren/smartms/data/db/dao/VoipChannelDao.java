package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class VoipChannelDao extends BaseDao {

	private static final String TAG = Logger.getTagForClass(VoipChannelDao.class);

	private String VOIP_CHANNEL_PROJECTION() {
		return " voip_channel._id,channel_session_id,last_activation_start_date,last_activation_end_date,active_channel ";
	}

	public long insertVoipChannel(Context context, VoipChannelItem voipChannelItem) {
		long result = 0;
		if (voipChannelItem == null) {
			Logger.d(TAG, "insertVoipChannel : voipChannelItem is null");
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		ContentValues values = new ContentValues();
		values.put("channel_session_id", voipChannelItem.getChannelSessionId());
		values.put("last_activation_start_date", voipChannelItem.getLastActivationStartDate());
		values.put("last_activation_end_date", voipChannelItem.getLastActivationEndDate());
		values.put("active_channel", voipChannelItem.getActiveChannel());
		result = db.insert("voip_channel", null, values);
		return result;
	}

	/**
	 * Delete the given voip channel object from the database
	 * 
	 * @param context
	 *            : The application context
	 * @param voipChannelItem
	 *            : the voip channel object to be deleted
	 * @return result: the result of the deletion
	 */
	public long deleteVoipChannel(Context context, VoipChannelItem voipChannelItem) {
		long result;
		if (voipChannelItem == null) {
			Logger.v(TAG, "deleteVoipChannel : voipChannelItem is null can not be deleted");
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase(context);

		// Define 'where' part of query.
		String selection = "channel_session_id=?";
		// Specify arguments in placeholder order.
		long channel_sessionID = voipChannelItem.getChannelSessionId();
		String[] selectionArgs = { String.valueOf(channel_sessionID) };
		// Issue SQL statement.
		result = db.delete("voip_channel", selection, selectionArgs);

		return result;
	}

	/**
	 * Delete the voip channel with the given session ID from the database
	 * 
	 * @param context
	 *            : The application context
	 * @param sessionId
	 *            : The session ID for the voip channel to be deleted
	 * @return result: the result of the deletion
	 */
	public long deleteVoipChannel(Context context, String sessionId) {
		long result;
		if (StringUtil.isEmpty(sessionId)) {
			Logger.v(TAG, "deleteVoipChannel : sessionId is null can not be deleted");
			return -1;
		}

		SQLiteDatabase db = getWritableDatabase(context);

		// Define 'where' part of query.
		String selection = "channel_session_id=?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { sessionId };
		// Issue SQL statement.
		result = db.delete("voip_channel", selection, selectionArgs);

		return result;
	}

	public int updateVoipChannel(Context context, VoipChannelItem voipChannelItem, ContentValues cv) {
		int result = 0;
		if (voipChannelItem == null) {
			Logger.d(TAG, "updateVoipChannel : voipChannelItem is empty");
		} else if (cv == null || cv.size() == 0) {
			Logger.d(TAG, "updateVoipChannel : empty values");
		} else {

			SQLiteDatabase db = getWritableDatabase(context);

			String id = voipChannelItem.getId();
			if (StringUtil.isEmpty(id) || Integer.parseInt(id) == 0) {
				Logger.w(TAG, "updateVoipChannel : update voipChannelItem fails (no id) " + voipChannelItem.toString());

			} else {
				String selection = "_id=?";
				String[] selectionArgs = { id };
				result = db.update("voip_channel", cv, selection, selectionArgs);
			}
		}

		return result;
	}

	public VoipChannelItem queryVoipChannelBySessionId(Context context, String sessionID) {
		VoipChannelItem result = null;

		if (StringUtil.isEmpty(sessionID)) {
			Logger.d(TAG, "queryVoipChannelBySessionId : sessionId is empty");
		} else {
			SQLiteDatabase db = getReadableDatabase(context);

			String sql = "SELECT " + VOIP_CHANNEL_PROJECTION() + " FROM voip_channel WHERE channel_session_id=?";

			Logger.v(TAG, "queryVoipChannelBySessionId--> " + sql);

			String[] selectionArgs = { sessionID };

			Cursor cursor = db.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					result = new VoipChannelItem(cursor);
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Get a cursor of voip channel objects
	 * 
	 * @param context
	 *            Application context
	 * @return Cursor of voip channel objects sorted by UPPER(contact_group_name) ASC
	 */
	public Cursor queryCursorOfAllVoipChannels(Context context) {

		SQLiteDatabase db = getReadableDatabase(context);

		String sql = "SELECT " + VOIP_CHANNEL_PROJECTION()
				+ " FROM voip_channel, contacts WHERE channel_session_id = contact_group_id ORDER BY UPPER(contact_group_name) ASC";

		Logger.v(TAG, "queryCursorOfAllVoipChannels--> " + sql);

		return db.rawQuery(sql, null);

	}

	/**
	 * Get a cursor of voip channel objects filtered by the given selection
	 * 
	 * @param context
	 *            Application context
	 * @param selection
	 *            Key word to filter items
	 * @return Cursor of voip channel objects sorted by UPPER(contact_group_name) ASC
	 */
	public Cursor queryCursorOfAllVoipChannelsBySelection(Context context, String selection) {

		selection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
		SQLiteDatabase db = getReadableDatabase(context);

		String sql = "SELECT " + VOIP_CHANNEL_PROJECTION()
				+ " FROM voip_channel, contacts WHERE channel_session_id = contact_group_id AND contact_group_name like '%"
				+ selection + "%' ORDER BY UPPER(contact_group_name) ASC";

		Logger.v(TAG, "queryCursorOfAllVoipChannelsBySelection--> " + sql);

		return db.rawQuery(sql, null);

	}

	/**
	 * Get a cursor of recently activated voip channels
	 * 
	 * @param context
	 *            The application context
	 * @return Cursor of voip channel objects sorted by last_activation_start_date DESC
	 */
	public Cursor queryCursorOfRecentVoipChannels(Context context) {

		SQLiteDatabase db = getReadableDatabase(context);

		String sql = "SELECT " + VOIP_CHANNEL_PROJECTION()
				+ " FROM voip_channel WHERE last_activation_start_date is not null  ORDER BY last_activation_start_date DESC";

		Logger.v(TAG, "queryCursorOfRecentVoipChannels--> " + sql);

		return db.rawQuery(sql, null);
	}

	/**
	 * Get a cursor of recently activated voip channels filtered by the given selection
	 * 
	 * 
	 * @param context
	 *            The application context
	 * 
	 * @param selection
	 *            Key word to filter items
	 * @return Cursor of recent voip channel objects sorted by last_activation_start_date DESC
	 */
	public Cursor queryCursorOfRecentVoipChannelsBySelection(Context context, String selection) {

		selection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
		SQLiteDatabase db = getReadableDatabase(context);

		String sql = "SELECT " + VOIP_CHANNEL_PROJECTION()
				+ " FROM voip_channel, contacts WHERE last_activation_start_date is not null  AND channel_session_id = contact_group_id AND contact_group_name like '%"
				+ selection + "%' ORDER BY last_activation_start_date DESC";

		Logger.v(TAG, "queryCursorOfRecentVoipChannelsBySelection--> " + sql);

		return db.rawQuery(sql, null);
	}

}
