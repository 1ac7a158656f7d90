package com.dormeren.smartms.data.db.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.dormeren.smartms.data.db.DatabaseOpenHelper;

/**
 * Base for DAOs; every call resolves the shared DatabaseOpenHelper for the given context.
 */
public class BaseDao {
	private static final boolean	DB_BATCH_YIELD_ENABLED	= true;
	private static final long		DB_BATCH_YIELD_TIME		= 600;
	protected static final boolean DEBUG_SQL_REQUESTS 		= true;

	/**
	 * 
	 * Method that retrieves a readable database
	 * 
	 * @return readable database
	 */
	protected SQLiteDatabase getReadableDatabase(Context context) {
		return DatabaseOpenHelper.getInstance(context).getReadableDatabase();

	}

	/**
	 * 
	 * Method that retrieves a writable database
	 * 
	 * @return writable database
	 */
	protected SQLiteDatabase getWritableDatabase(Context context) {
		return DatabaseOpenHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Helper method to start a transaction on a given database. The method
	 * starts a non exclusive transaction when possible, except for versions
	 * lower than honeycomb.
	 * 
	 * @param database
	 *            the database on which to start the transaction
	 */
	@SuppressLint("NewApi")
	protected void beginNonExclusiveTransactionIfPossible(SQLiteDatabase database) {
		// SDK above 10 has beginTransactionNonExclusive (IMMEDIATE mode), so other connections can
		// still read. Older versions only offer the exclusive beginTransaction.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			database.beginTransactionNonExclusive();
		} else {
			database.beginTransaction();
		}
	}

	/**
	 * Yield the database if possible, at given thresholds only.
	 * 
	 * @param database
	 */
	protected void batchYieldIfContendedSafely(SQLiteDatabase database) {
		if (DB_BATCH_YIELD_ENABLED) {
			// When another thread waits for the database, this commits the current transaction,
			// sleeps up to 600 ms and begins a new one. Work done before the call stays committed
			// even if later steps fail.
			database.yieldIfContendedSafely(DB_BATCH_YIELD_TIME);
		}
	}
}
