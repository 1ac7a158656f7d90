/*
 * Wraps one LocalRequestDao as a process-wide provider for stored failed requests, covering
 * queries, existence checks, status updates, inserts and deletes. Most methods pass the context
 * from the first getInstance call straight to the DAO. The overloads that take a BulkTransaction
 * run against the transaction's database instead, and call setFailed on it when their row result
 * is not positive. The insert and delete methods that check for a null request return 0 without
 * reaching the DAO.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;

import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.db.dao.LocalRequestDao;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.util.Logger;

import java.util.List;

public class FailedRequestDataProvider {

    private static final String TAG = Logger.getTagForClass(FailedRequestDataProvider.class);

    private Context mContext;
    private LocalRequestDao mRequestDao;

    private static volatile FailedRequestDataProvider mInstance;

    public static FailedRequestDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (FailedRequestDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new FailedRequestDataProvider(context);
                }
            }
        }

        return mInstance;
    }

    private FailedRequestDataProvider(Context context) {
        mContext = context;
        this.mRequestDao = new LocalRequestDao();
    }

    public List<FailedRequest> getAllFailedRequest() {
        return mRequestDao.queryAllFailedRequest(mContext);
    }
    public List<FailedRequest> getFailedRequestNeedDelete(long currentTimeMilis) {
        return mRequestDao.queryFailedRequestNeedDelete(mContext, currentTimeMilis);
    }

    /**
     * True only when the DAO's count for the uuid is above zero.
     */
    public boolean isExist(String uuid) {
        return mRequestDao.queryExist(mContext, uuid) > 0;
    }
    /**
     * A null request returns 0 without reaching the DAO; otherwise the DAO's result is returned as
     * is.
     */
    public long deleteRequest(FailedRequest failRequest) {

        if (failRequest == null)
            return 0;

        return mRequestDao.deleteRequest(mContext, failRequest);
    }

    public void deleteFailedSubscriberDataRequest(FailedRequest failRequest) {
        mRequestDao.deleteFailedSubscriberDataRequest(mContext, failRequest);
    }
    public List<FailedRequest> getFailedSubscriberDataRequests() {
        return mRequestDao.getFailedSubscriberDataRequests(mContext);
    }

    public void updateRequestStatus(String uuid, int status) {
        Logger.d(TAG, "updateRequestStatus with status = " + status + " and uuid" + uuid);
        mRequestDao.updateRequestStatus(mContext, uuid, status);
    }

    /**
     * Logs only when at least one row was deleted, and returns the count either way.
     */
    public long deleteRequestByUUID(String uuid) {
        long result = mRequestDao.deleteRequestByUUID(mContext, uuid);
        if(result > 0) {
            Logger.d(TAG, "deleteRequestByUUID : delete request with uuid " + uuid + " success");
        }
        return result;
    }

    /**
     * A null request returns 0 and leaves the transaction unmarked. A DAO result of 0 or less
     * calls setFailed, so a request with no matching row marks the transaction. The transaction
     * must be non-null whenever the request is.
     */
    public long deleteRequest(FailedRequest failRequest, BulkTransaction transaction) {

        if (failRequest == null)
            return 0;

        long deleted = mRequestDao.deleteRequest(transaction.getDataBase(), failRequest);
        if (deleted <= 0)
            transaction.setFailed();

        return deleted;
    }

    public long addRequest(FailedRequest failedObject) {
        if (failedObject == null)
            return 0;
        return mRequestDao.insertRequest(mContext, failedObject);
    }

    /**
     * Follows the same pattern for inserts: an id of 0 or less calls setFailed, while a null
     * request returns 0 and leaves the transaction unchanged.
     */
    public long addRequest(FailedRequest failedObject, BulkTransaction transaction) {

        if (failedObject == null)
            return 0;

        long id = mRequestDao.insertRequest(transaction.getDataBase(), failedObject);
        if (id <= 0)
            transaction.setFailed();

        return id;
    }

}
