package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;

/**
 * Class used to display message Received from web chat.
 */
public class WebChatDisplayMessageTask {

	private MessageReceiveModel mMessageReceiveModel;

	private Context mContext;

	public WebChatDisplayMessageTask(Context context, MessageReceiveModel messageReceiveModel) {

		mMessageReceiveModel = messageReceiveModel;
		mContext = context;
	}

	/**
	 * Routes by sender, since the same model can hold the user's own web chat message or someone
	 * else's. Exceptions from either task reach the caller unchanged.
	 */
	public BaseMessage execute() throws MessageNotReceivedException, ReceiveTaskException {

		/* Get the from to check who is sending this message */
		String mFromNumber = mMessageReceiveModel.getInternationalNumber();
		PhoneItem mFromPhoneItem = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(mFromNumber);
		PhoneItem mCurrentPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();

		// Relies on PhoneItem equality, so any sender not equal to the user's own phone is treated
		// as incoming.
		if (mCurrentPhoneItem.equals(mFromPhoneItem)) {

			/* Then this is a message sent by the current user from web chat */
			WebChatSentMessageTask mWebChatSentMessageTask = new WebChatSentMessageTask(mContext, mMessageReceiveModel);
			return mWebChatSentMessageTask.execute();
		} else {

			/* Then this is an incoming message */
			MessageReceiveTask mMessageReceiveTask = new MessageReceiveTask(mContext, mMessageReceiveModel);
			return mMessageReceiveTask.execute();
		}
	}
}
