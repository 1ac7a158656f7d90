/*
 * Records the outcome of an outgoing carrier SMS from its sent and delivery broadcasts. The intent
 * action chooses the kind of report: "sent" maps the result code to a sent or failed box type, and
 * "delivery" marks success only on RESULT_OK. The hybrid extra chooses the store: for hybrid
 * messages the intent's data string is used as an id to look the message up in the app's provider
 * and prepare box type and delivery values, while other messages are updated in place in the
 * system SMS table at the data Uri.
 */
package com.dormeren.smartms.service.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.util.Logger;

/**
 * receiver for carrier sms sent and delivery status
 */
public class SmsSentAndDeliveryReceiver extends BroadcastReceiver {

    private static final String TAG = Logger
            .getTagForClass(SmsSentAndDeliveryReceiver.class);

    public static final String MESSAGE_SENT = "sent";
    public static final String MESSAGE_DELIVERY = "delivery";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both start at zero and stay zero for any action or result code that sets nothing.
        int message_status = 0;
        int delivery_status = 0;
        Logger.i(TAG, " SMS send or delivery status captured");

        Uri data = intent.getData();

        boolean hybrid = intent.getBooleanExtra("hybrid", false);

        ContentValues cv = new ContentValues();

        String action = intent.getAction();

        // The result code is set by the sender of the broadcast, here the SMS stack: RESULT_OK
        // means success and any other value is an error.
        int resultCode = getResultCode();

        if (MESSAGE_SENT.equals(action)) {

            switch (resultCode) {

                case Activity.RESULT_OK:
                    Logger.d(TAG, "onReceive : sent -----> success");

                    if (hybrid) {
                        message_status = LocalDB.TableMessages.BOX_TYPE_SENT;

                    } else {
                        cv.put(SysDB.Sms.column_boxType, SysDB.Sms.BOX_TYPE_SENT);
                    }

                    break;

                // Every code other than RESULT_OK, such as a generic failure or no service, counts
                // as failed.
                default:
                    Logger.d(TAG, "onReceive : sent -----> failed");
                    if (hybrid) {
                        message_status = LocalDB.TableMessages.BOX_TYPE_FAILED;
                    } else {
                        cv.put(SysDB.Sms.column_boxType, SysDB.Sms.BOX_TYPE_FAILED);
                    }
                    break;

            }

        } else if (MESSAGE_DELIVERY.equals(action)) {

            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (hybrid) {
                        delivery_status = LocalDB.TableDelivery.DELIVERY_SUCCESS;
                    } else {
                        cv.put(SysDB.Sms.column_delivery, Telephony.Sms.STATUS_COMPLETE);
                    }

                    break;

                // A failed delivery report changes nothing, leaving cv empty and delivery_status
                // at 0.
                default:
                    break;
            }
        }
        // The data Uri identifies the message in both paths, as a system SMS Uri or, for hybrid
        // messages, as its string id.
        if (data == null) {
            Logger.e(TAG, "onReceive : data is null");
        } else {
            if (hybrid) {
                String id = data.toString();
                SmsMessage message =
                        (SmsMessage) MessageDataProvider.getInstance
                                (context).getMessageById(id);
                if (message != null) {
                    ContentValues cv1 = new ContentValues();
                    cv1.put("box_type",
                            message_status);
                    cv1.put("delivery", delivery_status);
                }
            } else {
                ContentResolver cr = context.getContentResolver();
                // Writes the chosen box type or delivery column into the system SMS row that data
                // points to.
                cr.update(data, cv, null, null);
            }
        }

    }

}
