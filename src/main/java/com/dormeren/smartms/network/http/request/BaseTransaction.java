/*
 * Base for runnable transactions that publish typed progress, state, finish and result messages
 * and keep a retry counter with its limits. Each state change is routed through updateState to the
 * subclass's updateDB.
 */
package com.dormeren.smartms.network.http.request;

import com.dormeren.smartms.util.Logger;

public abstract class BaseTransaction extends TransactionObservable implements
		Runnable {

	private static final String TAG = Logger
			.getTagForClass(BaseTransaction.class);

	protected static final int TYPE_PROGRESS = 1;

	protected static final int TYPE_STATE = 2;

	protected static final int TYPE_TASK_FINISH = 3;

	protected static final int TYPE_RESULT = 4;

	protected final int MAX_ATTEMPT = 3;

	protected final int RETRY_DELAY = 2000;

	protected int mAttempts;

	protected static final int PROCESSING_INTERVAL = 500;

	protected TransactionState mTransactionState;


	/**
	 * Overrides must call super, as DefaultHttpTransaction does, or updateDB is never reached.
	 */
	protected synchronized void updateState(int state) {
		updateDB(state);
	}

	protected abstract void updateDB(int state);

	public abstract int getType();

	public abstract String getUUID();

}
