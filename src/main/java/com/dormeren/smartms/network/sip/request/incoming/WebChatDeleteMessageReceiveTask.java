/*
 * Handles a web chat request to delete a message. doLogic reads the client id from the parsed
 * body, looks up the matching MGM message in local storage and keeps the first match in a field.
 * getActionTag then returns that message with the delete action. Because only doLogic sets the
 * field, the tag carries null unless doLogic ran and found a match.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.sip.RequestEvent;

public class WebChatDeleteMessageReceiveTask extends BaseReceiveTask {

	/**
	 * Stays null when the body is null or empty, when the client id is missing or empty, or when
	 * no stored message has that id.
	 */
	private MgmMessage mMessage = null;

	public WebChatDeleteMessageReceiveTask(Context mContext, RequestEvent mMessageEvent, ReceiveCompletedListener mListener) {

		super(mContext, mMessageEvent, mListener);
	}

	@Override
	protected void doLogic(Map<String, String> mHeaderParsableMap, Map<String, Object> mBodyParsableMap) {

		if (mBodyParsableMap != null && mBodyParsableMap.size() > 0) {

			MessageDataProvider mDataProvider = MessageDataProvider.getInstance(mContext);
			String mMessageClientId = (String) mBodyParsableMap.get("MessageClientId");
			// The outgoing flag is read but not used for the lookup
			boolean mIsOutgoing = Boolean.TRUE.equals(mBodyParsableMap.get("IsOutgoing"));
			if (!StringUtil.isEmpty(mMessageClientId)) {

				// Only the first result is used, so any other messages sharing the same UUID are
				// ignored. The cast to MgmMessage depends on the MGM type filter returning that
				// class.
				List<BaseMessage> mMessagesList = mDataProvider.getMessagesByUUID(mMessageClientId, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
				if (mMessagesList != null && mMessagesList.size() != 0) {

					mMessage = (MgmMessage) mMessagesList.get(0);
				}
			}
		}
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		// The second element may be null, so whatever handles this action must allow for a missing
		// message.
		return new Pair(Action.WEB_CHAT_DELETE_MESSAGE, mMessage);
	}

}
