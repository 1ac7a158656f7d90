/*
 * Queues HTTP transfer transactions in three groups (attachment uploads, attachment downloads, and
 * contact pictures), starts them within limits, and clears them when they report back. addRequest
 * builds a transaction for the given type, appends it to a pending list, records it by UUID, then
 * calls execute. execute registers this manager as observer, calls doLogic, and moves the item to
 * a processing list. A transaction's onChanged callback removes it from its processing list and
 * the map, unregisters the observer, and calls execute again to fill freed slots. An upload
 * failing with a size-quota error triggers a purge request through SipManager, and the upload is
 * requeued once the purge succeeds.
 */
package com.dormeren.smartms.network.http;

import android.content.Context;

import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.network.http.request.BaseTransaction;
import com.dormeren.smartms.network.http.request.DefaultHttpTransaction;
import com.dormeren.smartms.network.http.request.DownloadImageTransaction;
import com.dormeren.smartms.network.http.request.DownloadTransaction;
import com.dormeren.smartms.network.http.request.FqdnHttpRequest;
import com.dormeren.smartms.network.http.request.SipHttpTransaction;
import com.dormeren.smartms.network.http.request.TransactionObservable;
import com.dormeren.smartms.network.http.request.TransactionObserver;
import com.dormeren.smartms.network.http.request.UploadContactPictureHttpTransaction;
import com.dormeren.smartms.network.http.request.UploadTransaction;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.PurgeUploadsRequest;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager implements TransactionObserver
{
	private static final String TAG = Logger.getTagForClass(HttpManager.class);
	private static final String ERROR = "error";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile HttpManager instance;

	/**
	 * Applied separately to uploads and to downloads in execute, so up to three of each can run at
	 * once.
	 */
	private final int DEFAULT_MAX_PROCESSING_NUM = 3;

	private Context mContext;

	/**
	 * Pending lists are FIFO, and index 0 is started first. Each list is also its own lock, taken
	 * with synchronized around every access.
	 */
	private List<SipHttpTransaction> mUploadProcessing;
	private List<SipHttpTransaction> mDownloadProcessing;
	private List<SipHttpTransaction> mUploadPending;
	private List<SipHttpTransaction> mDownloadPending;

	/**
	 * Shared by contact picture downloads and contact picture uploads, which are queued here by
	 * the second addRequest overload.
	 */
	private List<DefaultHttpTransaction> mDownloadContactImageProcessing;
	private List<DefaultHttpTransaction> mDownloadContactImagePending;

	/**
	 * Holds each queued or running transaction by UUID for getTransaction. Adding an existing UUID
	 * replaces the earlier entry.
	 */
	private HashMap<String, BaseTransaction> mTransactionMap;
	private int mMaxProcessingNumber;
	private int mMaxContactImageProcessingNumber = 3;

	private HttpManager(Context context)
	{
		mContext = context;
		mTransactionMap = new HashMap<String, BaseTransaction>();
		mUploadProcessing = new ArrayList<SipHttpTransaction>();
		mDownloadProcessing = new ArrayList<SipHttpTransaction>();
		mUploadPending = new ArrayList<SipHttpTransaction>();
		mDownloadPending = new ArrayList<SipHttpTransaction>();
		mDownloadContactImageProcessing = new ArrayList<DefaultHttpTransaction>();
		mDownloadContactImagePending = new ArrayList<DefaultHttpTransaction>();
		mMaxProcessingNumber = DEFAULT_MAX_PROCESSING_NUM;
	}

	/**
	 * Only the context from the first call is kept. Contexts passed on later calls are ignored.
	 */
	public static HttpManager getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (HttpManager.class)
			{
				if (instance == null)
				{
					instance = new HttpManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * An unmatched type leaves the transaction null. Then nothing is queued or mapped, but execute
	 * still runs and null is returned.
	 */
	public BaseTransaction addRequest(String UUID, RequestHolder holder, BaseAttachment image, int type, int attachmentType, HttpTransactionListener httpListener,
			DefaultHttpTransaction.HttpDefaultTransactionListener defaultHttpListener)
	{
		Logger.d(TAG, "addAndStartTransaction ---> " + UUID);
		BaseTransaction transaction = null;
		switch (type)
		{
			case BaseAttachment.TRANSFER_TYPE_UPLOAD:
				transaction = new UploadTransaction(mContext, UUID, holder, null, httpListener);
				synchronized (mUploadPending)
				{
					Logger.d("HTTP_TRANSACTION|" + TAG, "add upload transaction to pending queue ");
					mUploadPending.add((UploadTransaction) transaction);
				}
				break;
			case BaseAttachment.TRANSFER_TYPE_DOWNLOAD:
				transaction = new DownloadTransaction(mContext, UUID, holder, null, httpListener);
				synchronized (mDownloadPending)
				{
					mDownloadPending.add((DownloadTransaction) transaction);
				}
				break;
			case BaseAttachment.TRANSFER_TYPE_CONTACT_DOWNLOAD:
				transaction = new DownloadImageTransaction(mContext, UUID, image, attachmentType, defaultHttpListener);
				synchronized (mDownloadContactImagePending)
				{
					mDownloadContactImagePending.add((DownloadImageTransaction) transaction);
				}
				break;
		}

		if (transaction != null)
		{
			synchronized (mTransactionMap)
			{
				mTransactionMap.put(UUID, transaction);
			}
		}

		// execute calls doLogic on the caller's thread, so the new transaction may start before
		// this method returns.
		execute();
		return transaction;
	}

	/**
	 * Only the contact-picture-upload type is recognised. It goes into the contact image queue,
	 * which execute drains without a count limit.
	 */
	public BaseTransaction addRequest(String UUID, RequestHolder holder, File file, int type, HttpTransactionListener httpListener, DefaultHttpTransaction.HttpDefaultTransactionListener defaultHttpListener)
	{
		Logger.d(TAG, "addAndStartTransaction ---> " + UUID);
		BaseTransaction transaction = null;
		switch (type)
		{
			case UploadContactPictureHttpTransaction.UPLOAD_CONCACT_PICTURE:
				transaction = new UploadContactPictureHttpTransaction(mContext, UUID, file, defaultHttpListener);
				synchronized (mDownloadContactImagePending)
				{
					mDownloadContactImagePending.add((UploadContactPictureHttpTransaction) transaction);
				}
				break;
		}

		if (transaction != null)
		{
			synchronized (mTransactionMap)
			{
				mTransactionMap.put(UUID, transaction);
			}
		}

		execute();
		return transaction;
	}

	@Override
	public void onChanged(TransactionObservable observable)
	{
		Logger.d(TAG, "TransactionManager update ");
		BaseTransaction t = (BaseTransaction) observable;
		try
		{
			// Removal from a processing list happens only for these four classes.
			if ((t instanceof UploadTransaction) || (t instanceof DownloadTransaction) || (t instanceof UploadContactPictureHttpTransaction)
					|| (t instanceof DownloadImageTransaction))
			{
				removeProcessingTransaction(t);
			}
		}
		finally
		{
			// Done in finally so the observer is dropped and the queues still advance even if the
			// removal step throws.
			t.removeObserver(this);
			execute();
		}
	}

	private void removeProcessingTransaction(BaseTransaction t)
	{
		boolean success = false;
		String id = t.getUUID();
		switch (t.getType())
		{
			case BaseAttachment.TRANSFER_TYPE_UPLOAD:
				synchronized (mUploadProcessing)
				{
					success = mUploadProcessing.remove(t);
					Logger.d("HTTP_TRANSACTION|" + TAG, " remove upload transaction from processing queue");
				}
				break;
			case BaseAttachment.TRANSFER_TYPE_DOWNLOAD:
				synchronized (mDownloadProcessing)
				{
					success = mDownloadProcessing.remove(t);
				}
				break;
			case BaseAttachment.TRANSFER_TYPE_CONTACT_DOWNLOAD:
				synchronized (mDownloadContactImageProcessing)
				{
					success = mDownloadContactImageProcessing.remove(t);
				}
				break;
			case UploadContactPictureHttpTransaction.UPLOAD_CONCACT_PICTURE:
				synchronized (mDownloadContactImageProcessing)
				{
					success = mDownloadContactImageProcessing.remove(t);
				}
				break;
		}

		// The map entry is dropped only if the transaction was found in a processing list. A
		// repeated notification for the same transaction leaves the map as it is.
		if (success)
		{
			synchronized (mTransactionMap)
			{
				mTransactionMap.remove(id);
			}
		}

		// If upload finished with error about quota, remove all old uploads,
		// then re do
		if (t instanceof UploadTransaction)
		{
			// Runs after the removal, so the empty-processing-list check below no longer counts
			// this transaction.
			handleExceededUploadQuota((SipHttpTransaction) t);
		}

	}

	/**
	 * In case upload finished with error about upload quota, we remove old
	 * uploads then re-do
	 * 
	 * @param t
	 */
	private void handleExceededUploadQuota(SipHttpTransaction t)
	{
		if (t instanceof UploadTransaction)
		{
			UploadTransaction uploadTransaction = (UploadTransaction) t;
			HttpResult httpResult = uploadTransaction.getResult();
			// Only a result of type 18 whose data is a String is parsed as JSON. Any other failure
			// is left alone.
			if (httpResult != null && httpResult.getType() == 18 && uploadTransaction.getResult().getData() instanceof String)
			{
				String errorData = (String) uploadTransaction.getResult().getData();
				JSONObject jsonObject = null;
				try
				{
					jsonObject = new JSONObject(errorData);
					// getString throws JSONException when there is no "error" key, which the catch
					// below swallows. The purge is sent only if no other upload is still
					// processing. For example, if two uploads hit the quota together, the first
					// one handled still sees the other in the list and does nothing. The second
					// sees an empty list, purges, and requeues only itself.
					if (jsonObject.getString(ERROR).equals("MSG_SIZE_QUOTA_EXCEEDED") && mUploadProcessing.size() == 0)
					{
						PurgeUploadsRequest purgeUploadsRequest = new PurgeUploadsRequest(mContext);
						ResultCallBack<String, String> accessNetCallBackUploadsRequest = new ResultCallBack<String, String>()
						{
							@Override
							public void onSuccessed(String responseStr)
							{
								// After a successful purge the same transaction object goes back
								// to the pending list and the map, and execute starts it again.
								synchronized (mUploadPending)
								{
									mUploadPending.add(t);
								}
								if (t != null)
								{
									synchronized (mTransactionMap)
									{
										mTransactionMap.put(t.getUUID(), t);
									}
								}
								execute();
							}

						};
						BaseParser<String, String> parser = new IdemParser();
						SipManager.getInstance(mContext).addRequest(new RequestHolder(purgeUploadsRequest, accessNetCallBackUploadsRequest, parser));

					}
				}
				catch (JSONException e)
				{
					// no action, if returned error is not a json
				}
			}
		}
	}

	/**
	 * Locks each processing list before its pending list. addRequest takes only pending locks, and
	 * the callbacks take one lock at a time, so no two threads acquire this pair in opposite
	 * order.
	 */
	private boolean execute()
	{
		synchronized (mUploadProcessing)
		{
			synchronized (mUploadPending)
			{
				// For example, with three uploads processing and two pending, nothing starts. When
				// one finishes, onChanged calls execute, which starts the first pending one.
				while (mUploadProcessing.size() < mMaxProcessingNumber && mUploadPending.size() > 0)
				{
					SipHttpTransaction transaction = mUploadPending.get(0);
					// The observer is registered before doLogic so the transaction's later change
					// notifications reach onChanged.
					transaction.registerObserver(this);
					transaction.doLogic();
					mUploadProcessing.add(transaction);
					mUploadPending.remove(0);
					Logger.d("HTTP_TRANSACTION|" + TAG, " add upload transaction to processing queue");
					Logger.d("HTTP_TRANSACTION|" + TAG, " remove upload transaction from pending queue");
				}
			}
		}

		synchronized (mDownloadProcessing)
		{
			synchronized (mDownloadPending)
			{
				while (mDownloadProcessing.size() < mMaxProcessingNumber && mDownloadPending.size() > 0)
				{
					SipHttpTransaction transaction = mDownloadPending.get(0);
					transaction.registerObserver(this);
					transaction.doLogic();
					mDownloadProcessing.add(transaction);
					mDownloadPending.remove(0);
				}
			}
		}

		synchronized (mDownloadContactImageProcessing)
		{
			synchronized (mDownloadContactImagePending)
			{
				// Unlike the two loops above, this one starts every pending contact image
				// transaction at once.
				while (mDownloadContactImagePending.size() > 0)
				{
					DefaultHttpTransaction transaction = mDownloadContactImagePending.get(0);
					transaction.registerObserver(this);
					transaction.doLogic();
					mDownloadContactImageProcessing.add(transaction);
					mDownloadContactImagePending.remove(0);
				}
			}
		}

		return true;
	}

	/**
	 * Returns null for an unknown UUID or for a transaction already removed after completing.
	 */
	public BaseTransaction getTransaction(String UUID)
	{
		synchronized (mTransactionMap)
		{
			return mTransactionMap.get(UUID);
		}
	}

	/**
	 * The number is converted to international form before the request is built. The result of the
	 * request's execute call is returned directly on the caller's thread.
	 */
	public HttpResult sendConfigServiceRequest(String phoneNumber, String companyIdGroup, String tag)
	{
		phoneNumber = PhoneNumberUtil.getInternationalNumber(mContext, phoneNumber);

		FqdnHttpRequest fqdnHttpRequest = new FqdnHttpRequest(phoneNumber, companyIdGroup, tag);
		return fqdnHttpRequest.execute();
	}

}
