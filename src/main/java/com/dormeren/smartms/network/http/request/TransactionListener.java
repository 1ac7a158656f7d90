/*
 * Callbacks for a transaction's progress, state changes and confirmed upload cancel.
 */
package com.dormeren.smartms.network.http.request;

public interface TransactionListener {

    void onProgress(Object progress);

    void onStateChange(TransactionState state);

    void onUploadCanceled();
}
