/*
 * Receives the observable that called notifyObservers.
 */
package com.dormeren.smartms.network.http.request;

public interface TransactionObserver {

    void onChanged(TransactionObservable observable);
}
