/*
 * On each incoming SMS broadcast, starts TOTRMainService if it is not already running, then
 * decodes every PDU in the intent and appends the message bodies in order to one buffer.
 */
package com.dormeren.smartms.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ServiceStatusUtil;

public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = Logger.getTagForClass(SmsReceiver.class);

    private static final String PDUS = "pdus";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.d(TAG, "SMS received");

        boolean run = ServiceStatusUtil.isRunningService(context, TOTRMainService.class);

        if (!run) {
            Intent serviceIntent = new Intent(context, TOTRMainService.class);
            context.startService(serviceIntent);
        }

        // A long text can arrive as several PDUs under the pdus extra, which is why the loop
        // appends each part's body in arrival order.
        Object[] objs = (Object[]) intent.getExtras().get(PDUS);

        StringBuffer body = new StringBuffer();

        for (Object obj : objs) {

            SmsMessage msg = SmsMessage.createFromPdu((byte[]) obj);

            String from = msg.getOriginatingAddress();
            String msgBody = msg.getMessageBody();
            String serviceCenter = msg.getServiceCenterAddress();

            body.append(msgBody);

        }

    }

}
