package com.dormeren.smartms.network.http;

import com.dormeren.smartms.network.sip.RequestHolder;

/**
 * Outcome callbacks for a transaction. onFailed covers connection or server failure, and onError
 * covers application errors. errorCode is untyped, so receivers must check its type before
 * casting.
 */
public interface HttpTransactionListener
{
	/**
	 * Called when HTTP transaction finished successfully, the result data is put in
	 * the RequestHolder
	 * 
	 * @param requestHolder
	 *            with data of the result
	 */
	void onSuccessed(RequestHolder requestHolder);

	/**
	 * Called when HTTP transaction failed due to connection or server error
	 * 
	 * @param requestHolder
	 *            with data of the result
	 * @param errorCode
	 *            the error code
	 */
	void onFailed(RequestHolder requestHolder, Object errorCode);

	/**
	 * Called when there is an application error
	 * 
	 * @param requestHolder
	 *            with data of the result
	 * @param errorCode
	 *            the error code
	 */
	void onError(RequestHolder requestHolder, Object errorCode);

}
