/*
 * Keeps a list of observers and calls each with this observable when notifyObservers runs. The
 * iterator of a notification in progress is kept in a field so that removeObserver, called from
 * inside a callback, removes through it instead of changing the list mid-iteration.
 */
package com.dormeren.smartms.network.http.request;

import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TransactionObservable {

    private static final String TAG = "MGM : TransactionObservable";

    private Iterator<TransactionObserver> mIterator;

    private final ArrayList<TransactionObserver> mObservers = new ArrayList<TransactionObserver>();

    public void registerObserver(TransactionObserver observer) {
        mObservers.add(observer);
    }

    public void removeObserver(TransactionObserver observer) {
        // During notification this removes the element the iterator last returned, which is the
        // observer being notified, whatever argument is passed.
        if (mIterator != null) {
            mIterator.remove();
        } else {
            mObservers.remove(observer);
        }
    }

    public void notifyObservers() {
        synchronized (mObservers) {
            mIterator = mObservers.iterator();
            Logger.d(TAG, mIterator.toString());
            try {
                while (mIterator.hasNext()) {
                    mIterator.next().onChanged(TransactionObservable.this);
                }
            } finally {
                mIterator = null;
            }
        }
    }

    public abstract TransactionState getState();

}
