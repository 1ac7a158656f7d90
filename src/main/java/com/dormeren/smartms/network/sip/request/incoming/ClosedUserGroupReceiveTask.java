/*
 * Handles a pushed closed-user-group update: when FromTimestamp and ToTimestamp differ, it stores
 * the range and a FullCUG flag in SmartMsPreference and passes the whole body, re-serialised as
 * JSON, to CUGDataProvider.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.provider.CUGDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;

import java.util.Map;

import javax.sip.RequestEvent;

public class ClosedUserGroupReceiveTask extends BaseReceiveTask {
    private static final String TAG = Logger.getTagForClass(ClosedUserGroupReceiveTask.class);

    public ClosedUserGroupReceiveTask(Context context, RequestEvent requestEvent, ReceiveCompletedListener completedListener) {
        super(context, requestEvent, completedListener);
    }

    @Override
    protected void doLogic(Map<String, String> headerMap, Map<String, Object> body)  {
        if (body != null) {
            // Gson gives JSON numbers as Double, hence the casts; a missing timestamp throws
            // NullPointerException, which run() reports through onFailed.
            long newFromTimeStamp = ((Double) body.get("FromTimestamp")).longValue();
            long newToTimeStamp = ((Double) body.get("ToTimestamp")).longValue();
            // Equal timestamps leave preferences and stored CUG data unchanged.
            if(newFromTimeStamp == newToTimeStamp){
                // nothing to do.
                return;
            }
            SmartMsPreference preference = SmartMsPreference.getInstance(SmartMsApplication.getContext());
            // A zero start sets FullCUG: From 0 and To 1500 store true and
            // ClosedUserGroupsTimestamp "1500", while From 900 and To 1500 store false.
            if(newFromTimeStamp==0){
                preference.put("FullCUG", true);
            }
            else{
                preference.put("FullCUG", false);
            }
            preference.put("FromTimestamp", newFromTimeStamp);
            preference.put("ToTimestamp", newToTimeStamp);
            preference.put("ClosedUserGroupsTimestamp", String.valueOf(newToTimeStamp));
            Gson cugGson = new Gson();
            String cugJsonContent = cugGson.toJson(body);
            CUGDataProvider.getInstance(mContext).addCugJSON(cugJsonContent);

            Logger.d(TAG, " json CUG pushed from server : \n" + cugJsonContent);
        }

    }

    @Override
    protected Pair<Integer, Object> getActionTag() {
        // No result object is passed to onSuccessed.
        return new Pair<>(Action.RECEIVE_CLOSED_USER_GROUP_TASK, null);
    }
}
