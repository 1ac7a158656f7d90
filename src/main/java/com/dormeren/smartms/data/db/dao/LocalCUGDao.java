package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;

/**
 * The cug table stores raw JSON strings keyed by cug_id.
 */
public class LocalCUGDao extends BaseDao {
	private static final String TAG = Logger.getTagForClass(LocalCUGDao.class);

	public LocalCUGDao() {
	}

	/**
	 * Insert cug json into cug table.
	 * 
	 * @param context
	 *            - Context
	 * @param cugJsonContent
	 *            - cug json string to inset
	 * @return long identifier the inserted cug json
	 */
	public long insertCugJSON(Context context, String cugJsonContent) {
		// -1 for empty or null input, the same value SQLite insert returns on failure, so callers
		// cannot tell the two apart.
		long identifier;
		if (StringUtil.isEmpty(cugJsonContent)) {
			Logger.d(TAG, "insertCugJSON : cugJsonContent argument is empty");
			identifier = -1;
		} else {
			SQLiteDatabase database = getWritableDatabase(context);
			ContentValues cugContent = new ContentValues();
			cugContent.put("json_content", cugJsonContent);
			identifier = database.insert("cug", null, cugContent);
		}
		return identifier;
	}

	/**
	 * Delete CUG based on its identifier
	 * 
	 * @param context
	 *            - Context
	 * @param cugJsonId
	 *            - identifier of cug to delete
	 * @return long the number of deleted rows, or -1 if no identifier was given
	 */
	public long deleteCug(Context context, long cugJsonId) {
		SQLiteDatabase database = getWritableDatabase(context);
		String selection = "cug_id" + "=?";
		long deletedRows = -1;
		// An id of 0 counts as "no id" and returns -1 without touching the table. An unknown
		// non-zero id deletes nothing and returns 0.
		if (cugJsonId != 0) {
			String[] selectionArgs = new String[] { String.valueOf(cugJsonId) };
			deletedRows = database.delete("cug", selection, selectionArgs);
		} else {
			Logger.e(TAG, "Delete cug fails (no id) " + cugJsonId);
		}
		return deletedRows;
	}

	/**
	 * 
	 * Method to delete all CUG.
	 *
	 * @param context
	 *            - Context
	 * @return long identifier the number of deleted cug rows
	 */
	public long deleteAllCug(Context context) {
		SQLiteDatabase database = getWritableDatabase(context);
		// A null where clause deletes every row and returns how many were removed.
		return database.delete("cug", null, null);
	}

	/**
	 * Returns on first CUG from the list of CUG
	 * 
	 * @param context
	 *            - Context
	 * @return Pair<Long, String> pairCug
	 */
	public Pair<Long, String> queryFirstCug(Context context) {
		Pair<Long, String> pairCug = null;
		SQLiteDatabase database = getReadableDatabase(context);
		// Picks the row with the lowest cug_id; returns null when the table is empty or the cursor
		// is null.
		String query = "select * from " + "cug" + " ORDER BY " + "cug_id" + " ASC  Limit 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				int indexJsonContent = cursor.getColumnIndex("json_content");
				String jsonCug = cursor.getString(indexJsonContent);
				int indexCugId = cursor.getColumnIndex("cug_id");
				Long idCug = cursor.getLong(indexCugId);
				pairCug = new Pair<Long, String>(idCug, jsonCug);
			}
			cursor.close();
		}

		return pairCug;
	}

	/**
	 * Returns the list of CUGS insert into database.
	 * 
	 * @param context
	 *            - Context
	 * @return List<Pair<Long, String>> listPairCUG
	 */
	public ArrayList<Pair<Long, String>> queryAllCug(Context context) {
		ArrayList<Pair<Long, String>> listPairCUG = new ArrayList<Pair<Long, String>>();
		SQLiteDatabase database = getReadableDatabase(context);
		String query = "select * from " + "cug" + " ORDER BY " + "cug_id" + " ASC ";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			listPairCUG = null;
		} else {
			while (cursor.moveToNext()) {
				int indexJsonContent = cursor.getColumnIndex("json_content");
				int indexCugId = cursor.getColumnIndex("cug_id");
				String jsonCug = cursor.getString(indexJsonContent);
				long idCug = cursor.getLong(indexCugId);
				Pair<Long, String> pairCUG = new Pair<Long, String>(idCug, jsonCug);
				listPairCUG.add(pairCUG);
			}
			cursor.close();
			// An empty table returns null rather than an empty list, the same as a null cursor.
			if (listPairCUG.size() == 0)
				listPairCUG = null;
		}
		return listPairCUG;
	}

}
