/*
 * Turns an incoming SIP request into a web-chat disconnect signal: doLogic does no work, and the
 * task reports the should-disconnect action with no payload.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.ui.observer.Action;

import java.util.Map;

import javax.sip.RequestEvent;

public class DisonnectReceiveTask extends BaseReceiveTask {

	public DisonnectReceiveTask(Context context,
			RequestEvent requestEvent, ReceiveCompletedListener listener) {
		super(context, requestEvent, listener);
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		return new Pair<Integer, Object>(Action.WEB_CHAT_RECEIVE_SHOULD_DISCONNECT, null);
	}

	/**
	 * Nothing in the headers or body is read; the action tag alone carries the outcome.
	 */
	@Override
	protected void doLogic(Map<String, String> headerMap,
			Map<String, Object> bodyMap) throws ReceiveTaskException,
			MessageNotReceivedException, InvalidMessageException {
	}
}
