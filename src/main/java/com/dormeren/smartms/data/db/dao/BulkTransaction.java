/*
 * Wraps the shared writable database for a batch of writes, tagged with a random id for logging.
 * Callers start a transaction, write through getDataBase, may yield between steps and mark
 * success. No method here calls endTransaction, so callers must end the transaction on the
 * database themselves.
 */
package com.dormeren.smartms.data.db.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.util.Logger;

import java.util.UUID;

public class BulkTransaction {

	private static final String TAG = Logger.getTagForClass(BulkTransaction.class);

	private SQLiteDatabase  mDataBase;
	private String          mTransactionId;
	
    private static final boolean        DB_BATCH_YIELD_ENABLED  = true;
    private static final long           DB_BATCH_YIELD_TIME     = 600;
	
	/**
	 * 
	 * BulkTransaction Constructor
	 */
	public BulkTransaction(Context context) {
		mDataBase = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
		mTransactionId = UUID.randomUUID().toString();
		
		Logger.d(TAG, "BulkTransaction created with id = "+mTransactionId);
		
	}

	
	/**
	 * 
	 * Method that starts a database transaction
	 * 
	 * @throws Exception
	 */
	@SuppressLint("NewApi")
	public void startTransaction() throws Exception {
		// Above API 10 the transaction is non-exclusive, so other connections can still read while
		// it is open.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mDataBase.beginTransactionNonExclusive();
		} else {
			mDataBase.beginTransaction();
		}
	}

	public void endSuccessfulTransaction() {
		// Only flags success; the commit happens when endTransaction is called on the database.
		mDataBase.setTransactionSuccessful();
	}

	public void setFailed() {
	}
	
	public SQLiteDatabase getDataBase() {
		return mDataBase;
	}

	public void setDataBase(SQLiteDatabase database) {
		this.mDataBase = database;
	}
	
	public String getTransactionId() {
		return mTransactionId;
	}
	
    public void batchYieldIfContendedSafely() {
        if (DB_BATCH_YIELD_ENABLED) {
            // If another thread waits for the lock, the work so far is committed, the thread
            // pauses 600 ms and a new transaction starts, so a later failure cannot undo earlier
            // parts.
            mDataBase.yieldIfContendedSafely(DB_BATCH_YIELD_TIME);
        }
    }
	
}
