/*
 * Collects the stored MGM messages named in a web chat "messages read" request. doLogic walks the
 * list of client ids in the parsed body, looks up each id in local storage and appends the first
 * match to a lazily created list. getActionTag returns that list with the read action.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sip.RequestEvent;

public class WebChatReadMessagesReceiveTask extends BaseReceiveTask {

	/**
	 * Created only on the first match, so it stays null rather than empty when the body has no ids
	 * or none of them match.
	 */
	private List<BaseMessage> listMessagesNeedToMarkAsRead = null;

	public WebChatReadMessagesReceiveTask(Context mContext, RequestEvent mMessageEvent, ReceiveCompletedListener mListener) {

		super(mContext, mMessageEvent, mListener);

	}

	@Override
	protected void doLogic(Map<String, String> mHeaderParsableMap, Map<String, Object> mBodyParsableMap) {

		if (mBodyParsableMap != null && mBodyParsableMap.size() > 0) {

			// This unchecked cast expects an ArrayList; any other value type under this key throws
			// ClassCastException.
			ArrayList<String> mMessageClientIds = (ArrayList<String>) mBodyParsableMap.get("MessageClientIds");
			if (mMessageClientIds != null && mMessageClientIds.size() != 0) {

				// Empty ids are skipped, and ids with no stored message add nothing. For example,
				// ids [a, "", b] with only a stored give a one-item list. A repeated id is looked
				// up and added again.
				for (String mMessageClientId : mMessageClientIds) {

					if (!StringUtil.isEmpty(mMessageClientId)) {

						List<BaseMessage> mMessagesList = MessageDataProvider.getInstance(mContext).getMessagesByUUID(mMessageClientId,
								LocalDB.TableMessages.MESSAGE_TYPE_MGM);
						if (mMessagesList != null && mMessagesList.size() != 0) {

							if (listMessagesNeedToMarkAsRead == null) {
								listMessagesNeedToMarkAsRead = new ArrayList<BaseMessage>();
							}
							// Only the first stored message per id is added, even if several share
							// that UUID.
							listMessagesNeedToMarkAsRead.add(mMessagesList.get(0));
						}
					}
				}

			}
		}

	}

	@Override
	protected Pair<Integer, Object> getActionTag() {

		return new Pair(Action.WEB_CHAT_READ_MESSAGE, listMessagesNeedToMarkAsRead);
	}

}
