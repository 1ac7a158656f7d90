package com.dormeren.smartms.network.http.request;

/**
 * State of an HTTP transaction, shared between the transfer thread and the UI: 0 initialized, 1
 * waiting, 2 transferring, 3 stop requested, 4 failed, 5 success.
 */
public class TransactionState {

    private volatile int mValue;

    public TransactionState() {
        mValue = 0;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }
}
