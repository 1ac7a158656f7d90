/*
 * Runs an HTTP transfer for one attachment on its own thread and delivers the outcome through a
 * Handler. doLogic starts a thread that calls run, which marks the transfer state and calls the
 * subclass's execute up to MAX_ATTEMPT times, with exponential backoff after type 19 results. It
 * then posts the result and, after a delay, a finish message. TransactionHandler, running on the
 * given looper or the main looper, turns the result type into a listener callback and a failed
 * state, forwards state changes and notifies observers. On a success state, updateDB records the
 * attachment path as a contact photo or as a logo preference.
 */
package com.dormeren.smartms.network.http.request;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;

import java.lang.ref.WeakReference;

public abstract class DefaultHttpTransaction extends BaseTransaction {

    private static final String TAG = Logger
            .getTagForClass(DefaultHttpTransaction.class);

    protected Context mContext;

    protected Thread mThread;

    protected TransactionListener mTransactionListener;

    protected BaseAttachment mImage;

    protected String mUUid;

    protected TransactionHandler mHandler;

    protected HttpDefaultTransactionListener mHttpDefaultTransactionListener;

    public DefaultHttpTransaction(Context context, String uuid,
                                  BaseAttachment image,
                                  HttpDefaultTransactionListener httpDefaultTransactionListener) {
        this(context, uuid, image, httpDefaultTransactionListener, null);
    }

    /**
     * A null looper falls back to the main looper, so handler callbacks then run on the UI thread.
     */
    public DefaultHttpTransaction(Context context, String uuid,
                                  BaseAttachment image,
                                  HttpDefaultTransactionListener httpDefaultTransactionListener,
                                  Looper looper) {
        super();
        mContext = context;
        mUUid = uuid;
        mImage = image;
        mHttpDefaultTransactionListener = httpDefaultTransactionListener;
        mTransactionState = new TransactionState();
        Looper hLooper = looper;
        if (looper == null){
            hLooper = Looper.getMainLooper();
        }
        mHandler = new TransactionHandler(this, hLooper);
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.mTransactionListener = transactionListener;
    }

    /**
     * Each call starts a new thread named after the concrete subclass. The work happens in run on
     * that thread, so doLogic returns at once.
     */
    public void doLogic() {
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
    }

    @Override
    protected void updateDB(int state)
    {
        // Only a success state writes anything. Other states, including the -1 that updateState
        // passes for unmapped values, do nothing.
        if (state == BaseAttachment.STATUS_SUCCESS) {
            switch (mImage.getImageType()) {
                case BaseAttachment.IMAGE_TYPE_PICTURE:
                    // The attachment id is passed as a number to look up its international form,
                    // so that it can match stored phone items.
                    String internationalNumber = PhoneNumberUtil
                            .getInternationalNumber(mContext,
                                    mImage.getAttachmentId());
                    // A number without a plus gets one prefixed, so 4420 becomes +4420. A number
                    // that already contains + anywhere is kept as it is.
                    if (!internationalNumber.contains("+")) {
                        StringBuffer mStringBuffer = new StringBuffer();
                        mStringBuffer.append("+");
                        mStringBuffer.append(internationalNumber);
                        internationalNumber = mStringBuffer.toString();
                    }
                    PhoneItem phoneItem = PhoneDataProvider
                            .getInstance(mContext).getPhoneItemByNumber(
                                    internationalNumber);
                    // If no phone item matches, no photo is stored and nothing is reported.
                    if (phoneItem != null) {
                        String systemId = phoneItem.getSystemContactId();
                        ContactItem mItem = ContactDataProvider
                                .getInstance(mContext)
                                .getContactBySystemContactId(systemId);
                        // Only the photo_uri column is written, and it is set to the attachment
                        // path.
                        ContentValues photoContent = new ContentValues();
                        photoContent.put("photo_uri",
                                mImage.getAttachmentPath());
                        ContactDataProvider.getInstance(mContext)
                                .updateContact(mItem, photoContent);
                    }
                    break;
                case BaseAttachment.IMAGE_TYPE_LOGO:
                    String attachmentPath = mImage.getAttachmentPath();
                    // Only the path is saved, under the OrganizationLogoPath preference key; the
                    // attachment itself is not touched.
                    SmartMsPreference.getInstance(mContext).putString(
                            "OrganizationLogoPath",
                            attachmentPath);
                    break;
                default:
                    break;
            }
        }
    }

    public String getUUID() {
        return mUUid;
    }

    @Override
    public void run() {
        // This runs on the worker thread. The state change is posted to the handler rather than
        // sent to listeners directly.
        updateState(BaseAttachment.STATUS_TRANSFER);
        HttpResult transactionResult = null;
        // A null result is retried at once with no delay, and a type 19 result is retried after a
        // backoff. Any other non-null result ends the loop. After three null results, null is
        // published, and the handler treats that as an error.
        while (mAttempts < MAX_ATTEMPT) {
            mAttempts++;
            transactionResult = execute();
            if (transactionResult != null) {
                if (transactionResult.getType() == 19) {
                    // exponential backoff before the next attempt
                    try {
                        // The delay doubles with each attempt: 2000 ms after attempt 1, 4000 ms
                        // after attempt 2 and 8000 ms after attempt 3. The last wait still happens
                        // even though no attempt follows it.
                        long timeToWait = (long) (RETRY_DELAY * Math.pow(2,
                                mAttempts - 1));
                        Logger.i(TAG, "sleep " + timeToWait);
                        Thread.sleep(timeToWait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }

        }
        // The last result is published whatever its type, so a type 19 result from the final
        // attempt reaches the listener as onError.
        publishResult(transactionResult);

        notifyTaskFinish();

    }

    /**
     * Message.obtain targets mHandler, so the result is handled on the handler's looper and not on
     * this worker thread.
     */
    private void publishResult(HttpResult transactionResult) {
        Message msg = Message
                .obtain(mHandler, TYPE_RESULT, transactionResult);
        msg.sendToTarget();
    }

    private void notifyTaskFinish() {
        // This message is queued after the result and delivered no sooner than PROCESSING_INTERVAL
        // (500 ms) later, so observers learn of completion after the result listener has run.
        mHandler.sendEmptyMessageDelayed(TYPE_TASK_FINISH, PROCESSING_INTERVAL);
    }

    protected abstract HttpResult execute();

    /**
     * Subclasses call this from execute with a non-null result. Setting type 19 makes run retry
     * with backoff, and once the attempts run out the handler reports onError.
     */
    protected void handleException(Exception e, HttpResult transactionResult) {
        transactionResult.setType(19);
        transactionResult.setData(e.getMessage());
        Logger.e(TAG, e.getMessage());
    }

    @Override
    public TransactionState getState() {
        return mTransactionState;
    }

    /**
     * Synchronized because it is called from the worker thread in run and from the handler's
     * thread on failures.
     */
    @Override
    protected synchronized void updateState(int state) {
        mTransactionState.setValue(state);
        // The same TransactionState instance is posted each time, so a listener reads whatever
        // value it holds when the message is handled. That may differ from the value set here.
        Message msg = Message.obtain(mHandler, TYPE_STATE,
                mTransactionState);
        msg.sendToTarget();

        // Known statuses pass through unchanged. Any other value becomes -1 before it reaches
        // updateDB, which then does nothing.
        int eventType = -1;
        switch (state) {
            case BaseAttachment.STATUS_INITIAL:
                eventType = BaseAttachment.STATUS_INITIAL;
                break;
            case BaseAttachment.STATUS_WAITING:
                eventType = BaseAttachment.STATUS_WAITING;
                break;
            case BaseAttachment.STATUS_TRANSFER:
                eventType = BaseAttachment.STATUS_TRANSFER;
                break;
            case BaseAttachment.STATUS_PENDING:
                eventType = BaseAttachment.STATUS_PENDING;
                break;
            case BaseAttachment.STATUS_FAILED:
                eventType = BaseAttachment.STATUS_FAILED;
                break;
            case BaseAttachment.STATUS_SUCCESS:
                eventType = BaseAttachment.STATUS_SUCCESS;
                break;
            default:
                break;
        }
        super.updateState(eventType);

    }

    public void setHttpDefaultTransactionListener(
            HttpDefaultTransactionListener httpDefaultTransactionListener) {
        this.mHttpDefaultTransactionListener = httpDefaultTransactionListener;
    }

    public interface HttpDefaultTransactionListener {
        public void onSuccessed();

        public void onFailed();

        public void onError();
    }

    protected abstract BaseAttachment getAttachment();

    /**
     * Static and weakly referencing the transaction, so queued messages do not keep it alive. Once
     * the transaction is collected, pending messages are dropped.
     */
    public static class TransactionHandler extends Handler {

        private WeakReference<DefaultHttpTransaction> transaction;

        public TransactionHandler(DefaultHttpTransaction transaction,
                                  Looper looper) {
            super(looper);
            this.transaction = new WeakReference<>(transaction);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DefaultHttpTransaction tsTransaction = transaction.get();
            if (tsTransaction != null) {
                switch (msg.what) {
                    case TYPE_RESULT:
                        // Without a result listener the result is ignored entirely, so no failed
                        // state is recorded either.
                        if (tsTransaction.mHttpDefaultTransactionListener != null) {
                            HttpResult result = (HttpResult) msg.obj;
                            if (result == null) {
                                // A null result means every attempt returned null. It is reported
                                // as an error, with a failed state set first.
                                tsTransaction
                                        .updateState(BaseAttachment.STATUS_FAILED);
                                tsTransaction.mHttpDefaultTransactionListener
                                        .onError();
                            } else {
                                int type = result.getType();
                                switch (type) {
                                    // Type 17 calls onSuccessed without changing state. Types 18
                                    // and 19 set STATUS_FAILED first and then call onFailed or
                                    // onError. Other types are ignored.
                                    case 17:

                                        tsTransaction.mHttpDefaultTransactionListener
                                                .onSuccessed();
                                        break;

                                    case 18:
                                        tsTransaction
                                                .updateState(BaseAttachment.STATUS_FAILED);
                                        tsTransaction.mHttpDefaultTransactionListener
                                                .onFailed();

                                        break;

                                    case 19:
                                        tsTransaction
                                                .updateState(BaseAttachment.STATUS_FAILED);
                                        tsTransaction.mHttpDefaultTransactionListener
                                                .onError();
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        break;
                    case TYPE_STATE:
                        if (tsTransaction.mTransactionListener != null) {
                            tsTransaction.mTransactionListener
                                    .onStateChange((TransactionState) msg.obj);
                        }
                        break;
                    case TYPE_TASK_FINISH:
                        // notifyObservers comes from TransactionObservable and runs on this
                        // handler's looper.
                        tsTransaction.notifyObservers();
                            break;
                    default:
                        break;
                }

            }

        }
    }

}
