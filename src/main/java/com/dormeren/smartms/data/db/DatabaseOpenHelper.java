/*
 * Provides one process-wide SQLiteOpenHelper for the app database. A boolean resource decides
 * whether the file sits in the default database folder or under a folder on the storage location.
 * Creation goes to LocalDB.create. Upgrades go to LocalDB.upgrade together with whatever
 * IUpgradLoader has been set, so the loader must be set before the first open that finds an older
 * schema.
 */
package com.dormeren.smartms.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormeren.smartms.R;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.db.schema.UpgradeHelper;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = Logger.getTagForClass(DatabaseOpenHelper.class);

	/**
	 * volatile so the double-checked lookup in getInstance never sees a half-built helper.
	 */
	private static volatile DatabaseOpenHelper instance;
	private Context							mContext;
	private UpgradeHelper.IUpgradLoader UpgradeLoader;

	public UpgradeHelper.IUpgradLoader getUpgradeLoader() {
		return UpgradeLoader;
	}

	public void setUpgradeLoader(UpgradeHelper.IUpgradLoader upgradeLoader) {
		UpgradeLoader = upgradeLoader;
	}

	private DatabaseOpenHelper(Context context) {
		// 11 is the schema version; opening a file stored with a lower version runs onUpgrade
		// first.
		super(
				context,
				(context.getResources().getBoolean(R.bool.db_on_external_storage) ? FileUtil.getStorageLocation()
						+ File.separator + BaseConstant.APP_VISIBLE_PATH + File.separator : "")
						+ "smartms.db", null, 11);
		mContext = context;
	}

	public static DatabaseOpenHelper getInstance(Context context) {
		// Only the first caller's context is kept, and onUpgrade later uses it; contexts passed on
		// later calls are ignored.
		if (instance == null) {
			synchronized (DatabaseOpenHelper.class) {
				if (instance == null)
					instance = new DatabaseOpenHelper(context);
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.setMaximumSize(Long.MAX_VALUE);
		db.setPageSize(Long.MAX_VALUE);
		LocalDB.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LocalDB.upgrade(mContext, db, oldVersion, newVersion,UpgradeLoader);
	}

	/**
	 * Delete Database
	 * 
	 * @param context
	 * @return true if the database was deleted, false otherwise.
	 */
	public boolean deleteDatabase(Context context) {
		// Stays true when no path is returned, so having nothing to delete counts as success.
		boolean isDeleted = true;
		if (context.getDatabasePath(getDatabaseName()) != null) {
			// Opening then closing releases the helper's connection before the file is removed;
			// the open itself may run onCreate or onUpgrade.
			SQLiteDatabase database = getWritableDatabase();
			database.close();
			isDeleted = context.deleteDatabase(getDatabaseName());
		}
		return isDeleted;
	}
}
