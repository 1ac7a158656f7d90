/*
 * Turns a location fix delivered by broadcast into a subscriber data request on the SIP channel.
 * onReceive drops the fix when the SubscriberDataStatus preference is OFF, otherwise rebuilds a
 * LocationPollerResult from the intent extras and goes on only with a non-null location.
 * sendSusbscriberDataRequest maps the stored status to its name, builds the request with the
 * location and address, and queues it on SipManager with an IdemParser and a callback that only
 * logs.
 */
package com.dormeren.smartms.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.geoloclibrary.LocationPollerResult;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SubscriberDataRequest;
import com.dormeren.smartms.util.Logger;

public class LocationReceiver extends BroadcastReceiver {

    private final static String TAG = Logger.getTagForClass(LocationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checked when the fix arrives because, as the log below says, the status may have turned
        // OFF while the position was being fetched; 0 is used when the key was never stored.
        long subscriberDataStatus = SmartMsPreference
                .getInstance(SmartMsApplication.getContext())
                .getLong("SubscriberDataStatus", 0);

        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF
                .getValue()) {
            Logger.d(TAG,
                    "subscriberDataStatus changed to OFF  before receiving position");

        } else {

            Bundle extras = intent.getExtras();

            if (null != extras) {

                // The poller result reads the location and address back out of the extras; the
                // location may be null, which is checked next.
                LocationPollerResult result = new LocationPollerResult(extras);

                Location retreivedLocation = result.getLocation();
                String address = result.getAddress();

                if (retreivedLocation != null) {
                    sendSusbscriberDataRequest(context, retreivedLocation, address);
                } else {
                    Logger.w(TAG, "null location received");
                }

            } else {
                Logger.w(TAG, "null Bundle received");
            }
        }
    }

    private void sendSusbscriberDataRequest(Context context,
                                            Location currentBestLocation, String address) {

        Logger.d(TAG, "sendSusbscriberDataRequest with location = "
                + currentBestLocation.toString());

        Logger.d(TAG, "sendSusbscriberDataRequest with location provider = "
                + currentBestLocation.getProvider());

        // Read again here. Any value that matches neither ON_REQUEST nor ON_TRACKING keeps the OFF
        // name set just below.
        long subscriberDataStatus = SmartMsPreference.getInstance(context)
                .getLong("SubscriberDataStatus", 0);

        String subscriberDataStatusName = CUGParameter.SubscriberDataStatusEnum.OFF
                .getName();

        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.ON_REQUEST
                .getValue()) {
            subscriberDataStatusName = CUGParameter.SubscriberDataStatusEnum.ON_REQUEST
                    .getName();
        } else if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.ON_TRACKING
                .getValue()) {
            subscriberDataStatusName = CUGParameter.SubscriberDataStatusEnum.ON_TRACKING
                    .getName();
        }

        SubscriberDataRequest subscriberDataRequest = new SubscriberDataRequest(
                context,
                currentBestLocation,
                address,
                null,
                subscriberDataStatusName, false);

        // IdemParser is a BaseParser of String to String, matching the String result and String
        // error of the callback below.
        BaseParser<String, String> parser = new IdemParser();

        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {

            @Override
            public void onSuccessed(String result) {
                Logger.d(TAG, "Location sent succefully!");

            }

            @Override
            public void onFailed(String msgError) {
                Logger.e(TAG, "Network contcact syn failed: " + msgError);
            }

            @Override
            public void onError(BaseRequest request, int errorCode) {
                Logger.e(TAG,
                        "Network contact sync error: " + errorCode);

            }
        };

        RequestHolder<String, String> holderAccess = new RequestHolder<>(subscriberDataRequest,
                        accessNetCallBack, parser);

        // Queued directly on SipManager with the application context, not through the main service
        // as WebChatSyncManager does.
        SipManager
                .getInstance(SmartMsApplication.getContext())
                .addRequest(holderAccess);
    }

}
