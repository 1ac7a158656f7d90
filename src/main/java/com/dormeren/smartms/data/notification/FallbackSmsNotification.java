/*
 * Builds one status-bar notification for each batch of messages in a conversation. It is either an
 * SMS fallback notice (entrance type 9) or a plain SMS notice. A static map counts notices per
 * thread id, and each new instance takes the next number as its id, with the thread id as its tag,
 * so several notices in one thread stack instead of replacing each other. The content shows a
 * quoted preview of the first message and the recipients' names. Tapping opens
 * NotificationActivity with the thread and its messages. clear with fromNotification true removes
 * every numbered notice of a thread and winds its counter back to zero.
 */
package com.dormeren.smartms.data.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FallbackSmsNotification extends MessageDelayedNotification {

    private static final String TAG = Logger.getTagForClass(FallbackSmsNotification.class);
    private final DataHolder mCurrentData;
    /**
     * Keyed by thread id; holds the highest id handed out for that thread, which clear lowers
     * again.
     */
    private static final HashMap<String, Integer> indicesMap = new HashMap<String, Integer>();
    private final int mCurrentId;

    /**
     * Data holder to hold current element content.
     */
    private final class DataHolder {

        String threadId;
        ArrayList<MessageRequest> requests;
        ArrayList<PhoneItem> phoneItems;
        int entranceType;
    }

    public FallbackSmsNotification(Context context, ArrayList<MessageRequest> messages,
            List<PhoneItem> phoneItems, int entranceType) {

        super(context);
        // Only the first message supplies the thread id, so messages must not be empty and should
        // all belong to one thread.
        String threadId = messages.get(0).getMessage().getThreadId();
        Integer nbr = indicesMap.get(threadId);
        if(nbr == null){
            // Example: the first notice for thread "42" gets id 1 and stores 1, and the next gets
            // id 2 and stores 2. After a full clear the entry is 0, so numbering starts again at
            // 1.
            mCurrentId = 1;
        }
        else{
            mCurrentId = nbr + 1;
        }
        indicesMap.put(threadId, mCurrentId);
        mCurrentData = new DataHolder();
        mCurrentData.threadId = threadId;
        mCurrentData.requests = messages;
        // The list is cast, so the caller must pass an ArrayList; any other List type throws
        // ClassCastException here.
        mCurrentData.phoneItems = (ArrayList<PhoneItem>) phoneItems;
        mCurrentData.entranceType = entranceType;

    }

    public static void clear(String tag, int id) {
        Logger.d(TAG, "clear tag:"+tag+" id:"+id);
        cancelNotification(SmartMsApplication.getContext(), tag, id);
    }

    public static void clear(String tag, int id, boolean fromNotification) {
        Logger.d(TAG, "clear tag:"+tag+" id:"+id+" fromNotif:"+fromNotification);
        if (!fromNotification) {
            cancelNotification(SmartMsApplication.getContext(), tag, id);
        } else {
            // In this branch the tag is the thread id, and the id argument is only logged.
            Integer nbr = indicesMap.get(tag);
            if (nbr != null) {
                // nbr is read once, so the loop covers ids 1 to nbr even though the map entry
                // drops on each pass. With nbr 3 it cancels ids 1, 2 and 3 and leaves the entry at
                // 0.
                for (int i = 1;i <= nbr ;i++) {
                    cancelNotification(SmartMsApplication.getContext(), tag, i);
                    indicesMap.put(tag, indicesMap.get(tag)-1);
                }
            }
        }
    }

    protected static void cancelNotification(Context context, String tag, int id) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(tag, id);
    }

    @Override
    protected int getDelayTime() {
        return 100;
    }

    @Override
    protected boolean isValidToShow() {
        return true;
    }

    @Override
    protected int configTopIcon() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            return R.drawable.notification_top_icon;
        else
            return R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        return (isSmsFallback()) ? mContext.getResources().getString(
                R.string.dialog_sms_fallback_title) :  mContext.getResources().getString(
                        R.string.dialog_sms_notification_title);
    }

    @Override
    protected RemoteViews createView() {
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_fallback_sms);

        String title = configTopText();
        String time = DateUtil.getMgmDayStyle(mContext, new Date(System.currentTimeMillis()));
        String subject = "";
        boolean isMms;
        // Only the first request decides between SMS and MMS and supplies the preview.
        if(mCurrentData.requests.get(0).getAttachment() != null){
            isMms = true;
        }
        else{
            isMms = false;
        }
        if(! isMms){
            subject = mCurrentData.requests.get(0).getMessage().getBody();

            // A body of up to 15 characters is quoted whole. A longer one is cut to its first 15
            // characters followed by "...". For MMS the subject stays empty.
            if (subject.length() <= 15){
                subject = "\"" + subject + "\"";
            }
            else{
                // Example: "Hello there, how are you" (24 characters) becomes "Hello there, ho..."
                // inside quotes.
                subject = "\"" + subject.substring(0,15)+"..."+"\"";
            }
        }

        // names of the recipients
        String receipts = ContactUtil.getContactNames(mCurrentData.phoneItems);

        // Both format strings take the preview as their first argument and the recipient names as
        // their second.
        int stringId = (isSmsFallback()) ? R.string.dialog_sms_fallback_content : R.string.dialog_sms_notification_content;

        String content = mContext.getString(stringId, subject, receipts);

        contentView.setTextViewText(R.id.notifcation_sms_fallback_title, title);
        contentView.setTextViewText(R.id.notifcation_sms_fallback_content, content);
        contentView.setTextViewText(R.id.notifcation_sms_fallback_time, time);
        Logger.d(TAG, "title : " + title);
        Logger.d(TAG, "content : " + content);
        Logger.d(TAG, "time : " + time);
        contentView.setImageViewResource(R.id.notifcation_sms_fallback_icon, R.drawable.launcher);

        return contentView;
    }

    @Override
    protected int notificationId() {
        return mCurrentId;
    }

    @Override
    protected String notificationTag() {
        return mCurrentData.threadId;
    }

    @Override
    protected PendingIntent configIntent() {
        Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
        notificationIntent.putExtra("activity_type", NotificationKey.ACTIVITY_MESSAGE);

        Bundle parametersBundle = new Bundle();
        parametersBundle.putInt("ENTRANCE_TYPE", 10);
        parametersBundle.putInt("notification", mCurrentData.entranceType);
        parametersBundle.putBoolean(
                "data_notification",
                true);
        parametersBundle.putString("data_thread",
                mCurrentData.threadId);
        parametersBundle.putString("data_notification_tag",
                mCurrentData.threadId);
        parametersBundle.putParcelableArrayList("messages",
                mCurrentData.requests);
        notificationIntent.putExtras(parametersBundle);
        // SINGLE_TOP together with CLEAR_TOP lets an existing NotificationActivity in the task be
        // brought forward and handed the new intent, instead of stacking another instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // The thread id must be a numeric string. Using it as the request code gives one pending
        // intent per thread. With FLAG_UPDATE_CURRENT, each new notice in the thread replaces its
        // extras, so tapping any notice of that thread delivers the latest messages.
        return PendingIntent.getActivity(mContext,
                Integer.parseInt(mCurrentData.threadId), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @return True if SMS Fallback, false for simple incoming SMS.
     */
    private boolean isSmsFallback() {

        return (mCurrentData.entranceType == 9);
    }

    @Override
    protected int getThreadType() {

        return 0;
    }

    @Override
    protected String getNotificationData() {

        return mCurrentData.threadId;
    }

    @Override
    protected void clearNotificationData(String threadId) {
        // A null or empty thread id is ignored. Any other value must parse as an integer, although
        // with fromNotification true the parsed id is only logged.
        if (!StringUtil.isEmpty(threadId)) {
            clear(threadId, Integer.parseInt(threadId), true);
        }
    }

}
