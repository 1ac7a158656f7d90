/*
 * Handles an incoming subscriber data request by reading nothing from its headers or body. It only
 * reports the SUBSCRIBER_DATA_REQUEST_RECEIVED action to listeners.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.ui.observer.Action;

import java.util.Map;

import javax.sip.RequestEvent;

/**
 * @usage : receive task for incoming subscriber data request.
 * 
 */
public class SubscriberDataRequestReceiveTask extends BaseReceiveTask {

	public SubscriberDataRequestReceiveTask(Context context, RequestEvent requestEvent, ReceiveCompletedListener taskCompletedListener) {
		super(context, requestEvent, taskCompletedListener);
	}

	@Override
	protected void doLogic(Map<String, String> headers, Map<String, Object> bodies) throws ReceiveTaskException, MessageNotReceivedException, InvalidMessageException {
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		// The payload slot is null, so listeners get only the action code, with no data attached
		// to it.
		return new Pair<Integer, Object>(Action.SUBSCRIBER_DATA_REQUEST_RECEIVED, null);
	}
}
