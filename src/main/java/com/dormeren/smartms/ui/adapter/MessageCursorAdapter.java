/*
 * Shows a conversation's messages from a cursor of cached message items. Each row is a
 * LinearLayout shell whose single child is a message view, chosen by the item's class and box
 * type. When a row is rebound to a different kind of message, bindView moves the old child into
 * the pool for its class and takes a matching view from the pool it needs, or builds one. In
 * select mode each message view reports taps through a callback into handleSelectMessage, which
 * keeps a list of (message, (message selected, attachment selected)) pairs that bindView reads
 * back to restore check states.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageReceiveView;
import com.dormeren.smartms.ui.view.message.MessageSendView;
import com.dormeren.smartms.ui.view.message.MessageView;
import com.dormeren.smartms.ui.view.message.MessageVoipView;
import com.dormeren.smartms.ui.view.message.ServiceMessageDisplayView;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that binds messages from a cursor
 */
public class MessageCursorAdapter extends CursorAdapter {

	private static final String TAG = Logger
			.getTagForClass(MessageCursorAdapter.class);

	private Map<String, BaseMessage> mMessageCache = new HashMap<String, BaseMessage>();
	/**
	 * Pools of detached message views, one per view class; bindView pushes a row's outgoing child
	 * onto the pool of its own class and pulls from the front of the pool it needs.
	 */
	private List<MessageView> mSendViewCache = new ArrayList<MessageView>();
	private List<MessageView> mReceiveViewCache = new ArrayList<MessageView>();
	private List<MessageView> mServiceViewCache = new ArrayList<MessageView>();
	private List<MessageView> mVoipViewCache = new ArrayList<MessageView>();
	/**
	 * Selection state kept across rebinds: each entry pairs a message with (message selected,
	 * attachment selected), and entries are looked up by message id.
	 */
	private List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedListToFraward = new ArrayList<Pair<BaseMessage, Pair<Boolean, Boolean>>>();
	private List<PhoneItem> mRecipients;

	private MessageActivity.InstanceHandle mHandle;
	private Context mContext;

	/**
	 * Leaves mContext and mHandle null and every view pool empty.
	 */
	public MessageCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public MessageCursorAdapter(Context context, Cursor c, int flags,
			MessageActivity.InstanceHandle handle) {
		super(context, c, flags);
		mContext = context;
		mHandle = handle;
	}

	/**
	 * Seeds the send and receive pools with one view each; pooled views are drawn on only when a
	 * row's existing child is of another kind, since an empty row always gets a newly built view.
	 */
	public MessageCursorAdapter(Context baseContext, Cursor c,
			boolean autoRequery, MessageActivity.InstanceHandle mHandle) {
		super(baseContext, c, autoRequery);
		mContext = baseContext;
		this.mHandle = mHandle;
		mSendViewCache.add(new MessageSendView(baseContext));
		mReceiveViewCache.add(new MessageReceiveView(baseContext));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		// The adapter must be given a CachedItemsCursor of BaseMessage, since any other cursor
		// fails this cast; a null item leaves the row as it was.
		CachedItemsCursor<BaseMessage> c = (CachedItemsCursor<BaseMessage>) cursor;
		BaseMessage item = c.GetItem();
		boolean isMessageSelected = false;
		boolean isAttachmentSelected = false;
		if (null != item) {
			// The scan does not stop at a match, so if one id appears twice the last entry's flags
			// win; outside select mode both flags stay false.
			if (mMode == MODE_SELECT) {
				for (int i = 0; i < baseMessageSelectedListToFraward.size(); i++) {
					BaseMessage baseMessage = baseMessageSelectedListToFraward
							.get(i).first;
					if(baseMessage.getId()==item.getId()){
						isMessageSelected = baseMessageSelectedListToFraward
								.get(i).second.first;
						isAttachmentSelected = baseMessageSelectedListToFraward.get(i).second.second;
					}
				}
			}
			// The row is the LinearLayout from newView; its child at index 0 is null on first bind
			// and otherwise the view left by the previous bind.
			LinearLayout layout = (LinearLayout) v;
			MessageView mView = (MessageView) layout.getChildAt(0);
			int type = item.getBoxType();
			// Service and VoIP messages are chosen by class before box type is looked at, so their
			// box type plays no part.
			if (item instanceof ServiceMessage) {
				if (null == mView) {
					mView = new ServiceMessageDisplayView(context);
					Logger.v(TAG, "bindView create new ServiceMessageDisplayView");
					layout.addView(mView);
				} else if (!(mView instanceof ServiceMessageDisplayView)) {
					// The old child is pooled under its own class; an unrecognized class logs and
					// returns, leaving the row unbound.
					final MessageView viewToRecycle = mView;
					if (viewToRecycle instanceof MessageReceiveView) {
						mReceiveViewCache.add((MessageReceiveView) viewToRecycle);
					} else if (viewToRecycle instanceof MessageSendView) {
						mSendViewCache.add((MessageSendView) viewToRecycle);
					} else if (viewToRecycle instanceof MessageVoipView) {
						mVoipViewCache.add((MessageVoipView) viewToRecycle);
					} else {
						Logger.e(TAG, "Unkown type of MessageView!");
						return;
					}
					mView = null;
					// Takes the oldest pooled view, and builds a new one only when the pool is
					// empty.
					if (!mServiceViewCache.isEmpty()) {
						mView = mServiceViewCache.get(0);
						mServiceViewCache.remove(0);
					}
					if (mView == null) {
						mView = new ServiceMessageDisplayView(context);
						Logger.v(TAG, "bindView create new ServiceMessageDisplayView");
					}
					// Removing all children detaches the outgoing view from this row, so another
					// row can add it later (a view that still has a parent cannot be added
					// elsewhere), and keeps the row to a single child.
					layout.removeAllViews();
					layout.addView(mView);
				}

			} else if (item instanceof VoipMessage) {
				if (null == mView) {
					mView = new MessageVoipView(context);
					Logger.v(TAG, "bindView create new MessageVoipView");
					layout.addView(mView);
				} else if (!(mView instanceof MessageVoipView)) {
					final MessageView viewToRecylce = mView;
					if (viewToRecylce instanceof MessageReceiveView) {
						mReceiveViewCache.add((MessageReceiveView) viewToRecylce);
					} else if (viewToRecylce instanceof MessageSendView) {
						mSendViewCache.add((MessageSendView) viewToRecylce);
					} else if (viewToRecylce instanceof ServiceMessageDisplayView) {
						mServiceViewCache
								.add((ServiceMessageDisplayView) viewToRecylce);
					} else {
						Logger.e(TAG, "Unkown type of MessageView!");
						return;
					}
					mView = null;
					if (!mVoipViewCache.isEmpty()) {
						mView = mVoipViewCache.get(0);
						mVoipViewCache.remove(0);
					}
					if (mView == null) {
						mView = new MessageVoipView(context);
						Logger.v(TAG, "bindView create new MessageVoipView");
					}
					layout.removeAllViews();
					layout.addView(mView);
				}
			} else {
				// Plain messages are chosen by box type: inbox gets a receive view, while 0 and
				// the sent, draft, outbox, failed and queued types all get a send view.
				switch (type) {
				case BaseMessage.BOX_TYPE_INBOX:
					if (null == mView) {
						mView = new MessageReceiveView(context);
						layout.addView(mView);
					} else if (!(mView instanceof MessageReceiveView)) {
						final MessageView viewToRecylce = mView;
						if (viewToRecylce instanceof MessageSendView) {
							mSendViewCache.add((MessageSendView) viewToRecylce);
						} else if (viewToRecylce instanceof ServiceMessageDisplayView) {
							mServiceViewCache.add((ServiceMessageDisplayView) viewToRecylce);
						} else if (viewToRecylce instanceof MessageVoipView) {
							mVoipViewCache.add((MessageVoipView) viewToRecylce);
						} else {
							Logger.e(TAG, "Unkown type of MessageView!");
							return;
						}
						mView = null;
						if (!mReceiveViewCache.isEmpty()) {
							mView = mReceiveViewCache.get(0);
							mReceiveViewCache.remove(0);
						}
						if (mView == null) {
							mView = new MessageReceiveView(context);
							Logger.v(TAG, "bindView create new MessageReceiveView");
						}
						layout.removeAllViews();
						layout.addView(mView);
					}
					break;
				case 0:
				case BaseMessage.BOX_TYPE_SENT:
				case BaseMessage.BOX_TYPE_DRAFT:
				case BaseMessage.BOX_TYPE_OUTBOX:
				case BaseMessage.BOX_TYPE_FAILED:
				case BaseMessage.BOX_TYPE_QUEUED:
					if (null == mView) {
						mView = new MessageSendView(context);
						Logger.v(TAG, "MessageCursorAdapter new send view");
						layout.addView(mView);
					} else if (!(mView instanceof MessageSendView)) {
						final MessageView viewToRecylce = mView;
						if (viewToRecylce instanceof MessageReceiveView) {
							mReceiveViewCache.add((MessageReceiveView) viewToRecylce);
						} else if (viewToRecylce instanceof ServiceMessageDisplayView) {
							mServiceViewCache.add((ServiceMessageDisplayView) viewToRecylce);
						} else if (viewToRecylce instanceof MessageVoipView) {
							mVoipViewCache.add((MessageVoipView) viewToRecylce);
						} else {
							Logger.e(TAG, "Unkown type of MessageView!");
							return;
						}
						mView = null;
						if (!mSendViewCache.isEmpty()) {
							mView = mSendViewCache.get(0);
							mSendViewCache.remove(0);
						}
						if (null == mView) {
							mView = new MessageSendView(context);
							Logger.v(TAG, "bindView create new MessageSendView");
						}
						layout.removeAllViews();
						layout.addView(mView);
					}
					break;
				// Any other box type keeps whatever child the row already has.
				default:
					break;
				}
			}

			// The flags found above and the current mode go to the view along with a callback that
			// routes later taps into the shared selection list.
			mView.setMessageItem(item,isMessageSelected,isAttachmentSelected, mRecipients, mHandle,
					mMode,new MessageView.IMessageSelection() {
						@Override
						public void onMessageSelectedListener(
								boolean isMessageSelected, Boolean isAttachmentSelected,
								BaseMessage baseMessage) {
							Logger.d(TAG,"isMessageSelected : "+ isMessageSelected+"\n isAttachmentSelected : "+ isAttachmentSelected);
							handleSelectMessage(baseMessage,isMessageSelected,isAttachmentSelected);
						}
					});
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows start empty; bindView adds the child on first bind.
		return new LinearLayout(context);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	/**
	 * Stores the recipients before swapping, so binds after the swap hand the new list to each
	 * message view.
	 */
	public void changeCursor(Cursor cursor, List<PhoneItem> recipientList) {
		mRecipients = recipientList;
		super.changeCursor(cursor);
	}

	/*
	 * Normal selection mode
	 */
	public final static int MODE_NORMAL = 0;

	/*
	 * Select selection mode
	 */
	public final static int MODE_SELECT = 1;

	/**
	 * Defaults to MODE_NORMAL (0); setSelectMode does not rebind rows, so visible rows keep their
	 * old state until bound again.
	 */
	private int mMode;

	public int getSelectMode() {
		return mMode;
	}

	public void setSelectMode(int mode) {
		mMode = mode;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller affect what bindView
	 * restores.
	 */
	public List<Pair<BaseMessage, Pair<Boolean, Boolean>>>getBaseMessageSelectedList() {
		return baseMessageSelectedListToFraward;
	}

	public void clearBaseMessageSelectedList() {
		baseMessageSelectedListToFraward.clear();
	}

	/**
	 * Example for message 7: absent and called with (true, false), a new entry is appended; called
	 * again with (false, true), that entry is replaced; called with (false, false), an absent
	 * message is not added, and a present one is overwritten and then a pair equal to the new one
	 * is removed, relying on Pair.equals comparing both members.
	 */
	private void handleSelectMessage(BaseMessage baseMessage,
			boolean isMessageSelected, boolean isAttachmentSelected) {
		Pair<Boolean, Boolean> messageCheckedPair = new Pair<Boolean, Boolean>(
				isMessageSelected, isAttachmentSelected);
		int indexBaseMessageAlreadyChecked = indexOfBaseMessageAlreadyChecked(
				baseMessageSelectedListToFraward, baseMessage);
		if (indexBaseMessageAlreadyChecked == -1) {
			if (isMessageSelected || isAttachmentSelected)
				baseMessageSelectedListToFraward
						.add(new Pair<BaseMessage, Pair<Boolean, Boolean>>(
								baseMessage, messageCheckedPair));
		} else {
			if (!isMessageSelected && !isAttachmentSelected) {
					Pair<BaseMessage, Pair<Boolean, Boolean>> messageToRemovePair = new Pair<BaseMessage, Pair<Boolean, Boolean>>(
							baseMessage, messageCheckedPair);
				baseMessageSelectedListToFraward.set(
						indexBaseMessageAlreadyChecked,
						new Pair<BaseMessage, Pair<Boolean, Boolean>>(
								baseMessage, messageCheckedPair));
				baseMessageSelectedListToFraward.remove(messageToRemovePair);
			} else {
				baseMessageSelectedListToFraward.set(
						indexBaseMessageAlreadyChecked,
						new Pair<BaseMessage, Pair<Boolean, Boolean>>(baseMessage, messageCheckedPair));
			}
		}
		Logger.d(TAG, "getBaseMessageSelectedList "+ getBaseMessageSelectedList().size());
	}

	/**
	 * Linear scan comparing ids with ==; it keeps going after a match, so it returns the last
	 * matching index, or -1 when none match.
	 */
	private int indexOfBaseMessageAlreadyChecked(
			List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedList,
			BaseMessage baseMessage) {
		int index = -1;
		for (int i = 0; i < baseMessageSelectedList.size(); i++) {
			BaseMessage messageChecked = baseMessageSelectedList.get(i).first;
			if (messageChecked.getId() == baseMessage.getId()) {
				index = i;
			}
		}
		return index;
	}

    /**
     * Appends an entry first, then handleSelectMessage, whose lookup returns the last entry with
     * this id, updates that just-added entry with the same flags.
     */
    public void setFirstMessageSelected(BaseMessage firstBaseMessageSelected, boolean messageSelect, boolean attachmentSelect) {
        Pair<Boolean, Boolean> messageCheckedPair = new Pair<Boolean, Boolean>(
                messageSelect, attachmentSelect);
        baseMessageSelectedListToFraward
                .add(new Pair(
                        firstBaseMessageSelected, messageCheckedPair));
		handleSelectMessage(firstBaseMessageSelected, messageSelect, attachmentSelect);

    }
}
