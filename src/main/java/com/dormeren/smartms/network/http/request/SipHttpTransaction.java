/*
 * Runs one attachment HTTP transfer on its own worker thread with retries, and reports progress,
 * state and the final result through a Handler bound to a chosen Looper, the main one by default.
 * doLogic starts the thread; run marks the transfer state, calls the subclass's execute up to
 * MAX_ATTEMPT times, then posts the result and, after a delay, the observer notification. The
 * handler turns the result type into a final attachment state and one HttpTransactionListener
 * callback, so listeners run on the looper thread rather than the worker. mTransactionState is
 * shared by the worker, cancel and the handler. updateDB copies the attachment's transfer fields
 * and status into its database row.
 */
package com.dormeren.smartms.network.http.request;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.network.http.HttpTransactionListener;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.CancelAttachmentRequest;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public abstract class SipHttpTransaction extends BaseTransaction {

    private static final String TAG = Logger
            .getTagForClass(SipHttpTransaction.class);

    protected static final int TYPE_UPLOAD_TRANSACTION = 1;
    protected static final int TYPE_DOWNLOAD_ATTACHMENT_TRANSACTION = 2;
    protected static final int TYPE_DOWNLOAD_PICTURE_TRANSACTION = 3;

    /**
     * Passed back unchanged in every HttpTransactionListener callback so the listener can tell
     * which request finished.
     */
    protected RequestHolder<?, ?> mHolder;
    protected TransactionSettings mSettings;
    protected HttpTransactionListener mHttpTransactionListener;
    /**
     * Optional; read on the handler's thread for progress and state, and from the cancel request's
     * callback.
     */
    protected TransactionListener mTransactionListener;
    protected int mTransactionTag;
    protected Context mContext;
    protected String mUUid;

    protected Thread mThread;

    /**
     * Every progress, state, result and finish message goes through this handler, so their order
     * follows the looper's queue.
     */
    protected TransactionHandler mHandler;

    public SipHttpTransaction(Context context, String uuid, RequestHolder<?, ?> holder,
                              TransactionSettings settings, HttpTransactionListener listener, Looper looper) {
        mContext = context;
        mUUid = uuid;
        mHolder = holder;
        mSettings = settings;
        mHttpTransactionListener = listener;
        mTransactionState = new TransactionState();

        // With no looper given, all listener callbacks are delivered on the main thread.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        mHandler = new TransactionHandler(this, looper);
    }

    public SipHttpTransaction(Context context, String uuid, RequestHolder<?, ?> holder,
                              TransactionSettings settings, HttpTransactionListener listener) {
        this(context, uuid, holder, settings, listener, null);
    }

    public void setTransactionListener(TransactionListener listener) {
        mTransactionListener = listener;
    }

    public void doLogic() {
        // Each call starts a fresh thread running run(), named after the concrete subclass;
        // nothing here stops a second call from starting a second thread.
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    @Override
    protected void updateDB(int state) {
        BaseAttachment attachment = getAttachment();
        if (attachment != null) {
            ContentValues cv = new ContentValues();
            cv.put("original_path", attachment.getAttachmentPath());
            cv.put("attachment_size", attachment.getAttachmentSize());
            cv.put("transfer_type", attachment.getTransferType());
            cv.put("server_id", attachment.getServerId());
            cv.put("bytes_transfered", attachment.getBytesTransfered());
            cv.put("attachment_status", state);
            // The thumbnail is made only for successful video transfers, and the check below
            // further restricts it to non-upload transfers.
            if (state == BaseAttachment.STATUS_SUCCESS && (attachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_VIDEO)) {
                // when a video transfer succeeded, create a big thumbnail from its first frame and save it in DB
                if (attachment.getTransferType() != BaseAttachment.TRANSFER_TYPE_UPLOAD) {
                    String videoPath = attachment.getAttachmentPath();
                    if (!StringUtil.isEmpty(videoPath)) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // Any failure while reading or saving the frame is swallowed, so the row
                        // is still updated, only without the "extra" value.
                        try {
                            retriever.setDataSource(videoPath);
                            Bitmap bmFrame = retriever.getFrameAtTime(0);
                            if (bmFrame != null) {
                                String folderPath = FileUtil.getThumbnailFolderPath();
                                // A random UUID name means each successful run writes a new
                                // thumbnail file rather than overwriting an earlier one.
                                String bigThumbPath = folderPath + File.separator + UUID.randomUUID().toString() + "_thumb.jpg";
                                final File bigVideoThumbFile = new File(bigThumbPath);
                                BitmapUtil.saveBitmap(bmFrame, bigVideoThumbFile);
                                JsonObject extra = new JsonObject();
                                extra.addProperty("big_thumabnail_path", bigVideoThumbFile.getAbsolutePath());
                                // "extra" is replaced by a JSON object holding only this key.
                                cv.put("extra", extra.toString());
                            }
                        } catch (Exception ex) {
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            // Runs for every state; only the thumbnail part depends on the state and attachment
            // type.
            AttachmentDataProvider.getInstance(mContext).updateAttachment(attachment, cv);
        }
    }

    @Override
    protected synchronized void updateState(int state) {
        // The raw value is stored before the mapping below, so an unknown state stays in
        // mTransactionState even though the superclass gets -1.
        mTransactionState.setValue(state);
        // The message carries the shared state object, not a copy, so the listener sees whatever
        // value it holds when the handler runs.
        Message msg = Message.obtain(mHandler, TransactionHandler.MSG_STATE_CHANGE, mTransactionState);
        msg.sendToTarget();
        // Known statuses map to themselves; any other value, for example 99, reaches the
        // superclass as -1.
        switch (state) {
            case BaseAttachment.STATUS_INITIAL:
                state = BaseAttachment.STATUS_INITIAL;
                break;
            case BaseAttachment.STATUS_WAITING:
                state = BaseAttachment.STATUS_WAITING;
                break;
            case BaseAttachment.STATUS_TRANSFER:
                state = BaseAttachment.STATUS_TRANSFER;
                break;
            case BaseAttachment.STATUS_PENDING:
                state = BaseAttachment.STATUS_PENDING;
                break;
            case BaseAttachment.STATUS_FAILED:
                state = BaseAttachment.STATUS_FAILED;
                break;
            case BaseAttachment.STATUS_SUCCESS:
                state = BaseAttachment.STATUS_SUCCESS;
                break;
            default:
                // unknown state
                state = -1;
                break;
        }
        super.updateState(state);
    }

    @Override
    public void run() {
        updateState(BaseAttachment.STATUS_TRANSFER);
        HttpResult result = null;
        // There are 3 tentatives to execute the request
        while (mAttempts < MAX_ATTEMPT) {
            // mAttempts is only ever increased here, so it counts attempts across the whole life
            // of the instance.
            mAttempts++;
            // A null result neither breaks nor sleeps, so execute is retried at once until the
            // attempts run out.
            result = execute();
            if (result != null && result.getType() == 20) {
                break;
            } else if (result != null && result.getType() == 19) {
                try {
                    // Exponential sleep (2000, 4000, 8000 ms)
                    long time = (long) (RETRY_DELAY * Math.pow(2, mAttempts - 1));
                    Logger.i(TAG, "sleep " + time);
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (result != null) {
                // any other result ends the attempts
                break;
            }
        }
        // The result may be null if every attempt returned null; the handler then reports a
        // failure with no data.
        publishResult(result);
        // Delayed by PROCESSING_INTERVAL so observers are notified after the result message queued
        // just before it has been handled.
        notifyTaskFinish();
    }


    /**
     * Queues a cancel request for the attachment on the SIP manager; only a successful reply
     * reaches the transaction listener, while failures and errors are just logged.
     */
    protected void sendCancelAttachmentRequest(String attachmentServerId) {
        CancelAttachmentRequest cancelRequest = new CancelAttachmentRequest(mContext, attachmentServerId);
        ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>() {

            @Override
            public void onSuccessed(String t) {
                Logger.v(TAG, "CancelAttachmentRequest success");
                if (mTransactionListener != null) {
                    mTransactionListener.onUploadCanceled();
                }
            }

            @Override
            public void onFailed(String code) {
                Logger.v(TAG, "CancelAttachmentRequest Failed");
            }

            @Override
            public void onError(BaseRequest request, int errorCode) {
                Logger.v(TAG, "CancelAttachmentRequest error");
            }
        };

        BaseParser<String, String> parser = new IdemParser();
        RequestHolder<String, String> holder = new RequestHolder<String, String>(
                cancelRequest, netCallBack, parser);
        SipManager.getInstance(mContext).addRequest(holder);
    }

    @Override
    public TransactionState getState() {
        return mTransactionState;
    }

    /**
     * Only records PENDING in the shared state; it posts no state-change message and does not
     * touch the worker thread, so a running transfer stops only if code reading this state acts on
     * it.
     */
    public synchronized void cancel() {
        Logger.d(TAG, "executeUploadTransaction try to cancel upload");
        mTransactionState.setValue(BaseAttachment.STATUS_PENDING);
    }

    @Override
    public String getUUID() {
        return mUUid;
    }

    /**
     * Called once per attempt on the worker thread; a null return is treated as retryable, type 19
     * as retryable after a sleep, and any other type ends the attempts.
     */
    protected abstract HttpResult execute();

    protected abstract BaseAttachment getAttachment();

    /**
     * Synchronized with updateState and cancel; the progress object is handed to the listener as
     * is, on the handler's thread.
     */
    protected synchronized void publishProgress(Object progress) {
        Message msg = Message.obtain(mHandler, TransactionHandler.MSG_PROGRESS, progress);
        msg.sendToTarget();
    }

    private void publishResult(HttpResult result) {
        Message msg = Message.obtain(mHandler, TransactionHandler.MSG_RESULT, result);
        msg.sendToTarget();
    }

    private void notifyTaskFinish() {
        mHandler.sendEmptyMessageDelayed(TransactionHandler.MSG_NOTIFY_TASK_FINISH, PROCESSING_INTERVAL); // 500 ms
    }

    /**
     * Overwrites the type and data of the given result, which must not be null; the data becomes
     * null when the exception has no message.
     */
    protected void handleTransactionException(Exception e, HttpResult result, int errorCode) {
        result.setType(errorCode);
        result.setData(e.getMessage());
        Logger.e(TAG, e.getMessage());
    }

    public static class TransactionHandler extends Handler {

        public static final int MSG_PROGRESS = 0x01;
        public static final int MSG_STATE_CHANGE = 0x02;
        public static final int MSG_NOTIFY_TASK_FINISH = 0x03;
        public static final int MSG_RESULT = 0x04;

        /**
         * A weak reference so queued messages do not keep a finished transaction alive; once it is
         * collected, remaining messages are dropped.
         */
        private WeakReference<SipHttpTransaction> mTransaction;

        public TransactionHandler(SipHttpTransaction transaction, Looper looper) {
            super(looper);
            mTransaction = new WeakReference<SipHttpTransaction>(transaction);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SipHttpTransaction transaction = mTransaction.get();
            if (transaction == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    if (transaction.mTransactionListener != null) {
                        transaction.mTransactionListener.onProgress(msg.obj);
                    }
                    break;
                case MSG_STATE_CHANGE:
                    if (transaction.mTransactionListener != null) {
                        transaction.mTransactionListener.onStateChange((TransactionState) msg.obj);
                    }
                    break;
                case MSG_NOTIFY_TASK_FINISH:
                    transaction.notifyObservers();
                    break;
                case MSG_RESULT:
                    if (transaction.mHttpTransactionListener != null) {
                        HttpResult result = (HttpResult) msg.obj;
                        // A null result is reported as an error with no data, after the state is
                        // set to failed.
                        if (result == null) {
                            // Unknown error
                            transaction.updateState(BaseAttachment.STATUS_FAILED);
                            transaction.mHttpTransactionListener.onError(transaction.mHolder, null);
                            return;
                        }
                        // 17 gives success, 18 gives onFailed with the result data, and 19 and 20
                        // both give onError; each also posts a new state change first.
                        switch (result.getType()) {
                            case 17:
                                transaction.updateState(BaseAttachment.STATUS_SUCCESS);
                                transaction.mHttpTransactionListener.onSuccessed(transaction.mHolder);
                                break;
                            case 18:
                                transaction.updateState(BaseAttachment.STATUS_FAILED);
                                transaction.mHttpTransactionListener.onFailed(transaction.mHolder, result.getData());
                                break;
                            case 19:
                            case 20:
                                transaction.updateState(BaseAttachment.STATUS_FAILED);
                                transaction.mHttpTransactionListener.onError(transaction.mHolder, result.getData());
                                break;
                            // Other types change no state and call no listener.
                            default:
                                //do nothing
                                break;
                        }
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
        }

    }
}
