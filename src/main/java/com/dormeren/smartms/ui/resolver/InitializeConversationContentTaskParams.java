/*
 * Carries the context, thread id and entrance type that a conversation-content initialization task
 * needs. The fields stay mutable through the two setters, and
 * InitializeConversationContentTaskResult holds the same instance.
 */
package com.dormeren.smartms.ui.resolver;

import android.content.Context;

public class InitializeConversationContentTaskParams {


    Context mContext;
    String mThreadId;
    int mEntranceType;

    public InitializeConversationContentTaskParams(Context context, String currentThreadId, int entranceType) {

        this.mContext = context;
        this.mThreadId = currentThreadId;
        this.mEntranceType = entranceType;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the same field as getThreadId, so a call to setThreadId changes what both getters
     * report.
     */
    public String getCurrentThreadId() {
        return mThreadId;
    }

    public int getEntranceType() {
        return mEntranceType;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String mThreadId) {
        this.mThreadId = mThreadId;
    }

    public void setEntranceType(int mEntranceType) {
        this.mEntranceType = mEntranceType;
    }


}
