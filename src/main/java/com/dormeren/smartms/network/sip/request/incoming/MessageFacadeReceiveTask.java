/*
 * Routes an incoming SIP message to one of two handlers according to the value from getSwTo, and
 * reports the resulting message under the message-receive-completed action. Headers, body and
 * context are first wrapped in one MessageReceiveModel, which both handlers take.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Map;

import javax.sip.RequestEvent;

public class MessageFacadeReceiveTask extends BaseReceiveTask {
	private static final String TAG = "WebChat| |"
			+ Logger.getTagForClass(MessageFacadeReceiveTask.class);

	/**
	 * Stays null until doLogic assigns a handler's result; getActionTag passes it on unchanged.
	 */
	private BaseMessage mMessage;

	public MessageFacadeReceiveTask(Context context, RequestEvent requestEvent, ReceiveCompletedListener listener) {
		super(context, requestEvent, listener);
	}

	@Override
	protected void doLogic(Map<String, String> headerMap, Map<String, Object> bodyMap) throws ReceiveTaskException, MessageNotReceivedException, InvalidMessageException {
		MessageReceiveModel messageReceiveModel = new MessageReceiveModel(headerMap, bodyMap, mContext);
		String swTo = messageReceiveModel.getSwTo();
		// An empty value goes to MessageReceiveTask, and any other value goes to
		// WebChatDisplayMessageTask for web-chat synchronization.
		if (StringUtil.isEmpty(swTo)) {
			MessageReceiveTask messageReceiveTask = new MessageReceiveTask(mContext, messageReceiveModel);
			mMessage = messageReceiveTask.execute();
		}
		else {
			Logger.d(TAG, "WebChat Synchronization started");
			WebChatDisplayMessageTask webChatDisplayMessageTask = new WebChatDisplayMessageTask(mContext, messageReceiveModel);
			mMessage = webChatDisplayMessageTask.execute();
		}
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		return new Pair<Integer, Object>(Action.NET_MESSAGE_RECEIVE_COMPLETED, mMessage);
	}
}
