/*
 * Deletes stored messages older than a retention period read from preferences; a period of 0 turns
 * the deletion off.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.provider.MessageDataProvider;

import java.util.List;

public class StorageSettingTask {

    public void removeMessageBeforeDate(Context context) {
        long period = SmartMsPreference.getInstance(context).getLong("setting_storage_auto_deletion_date", 0);
        if (period != 0) {
            long now = System.currentTimeMillis();
            // The period is taken in milliseconds, so 86400000 gives a cutoff one day back, passed
            // to the provider as a decimal string.
            long realDate = now - period;
            String date = String.valueOf(realDate);
            List<BaseMessage> messagesNeedDelete = MessageDataProvider.getInstance(context).getMessagesBeforeDate(date);
            if (messagesNeedDelete != null)
                MessageDataProvider.getInstance(context).deleteListMessage(messagesNeedDelete);
        }
    }
}
