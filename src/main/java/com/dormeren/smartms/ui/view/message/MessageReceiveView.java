/*
 * Shows one received message in the conversation list, with tick images for picking the body and
 * the attachment separately when the adapter is in select mode. setMessageItem lets the parent
 * bind the message, then picks which ticks to show from whether the body and the attachment id are
 * empty. It then lays out the sender icon and name by thread type. For group threads the sender's
 * name and icon are looked up on a background AsyncTask from the delivery's recipient address and
 * applied in onPostExecute. Tick clicks flip mCheckedBody or mCheckedAttachment, pass both flags
 * to the selection listener and ask the activity handler to refresh the transfer button.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.adapter.MessageCursorAdapter;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.attachment.AttachmentStrategyFactory;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentTransactionReceiveView;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

/**
 * Display Receiver {@link BaseMessage}
 * 
 */
public class MessageReceiveView extends MessageView implements MessageStateView.IStateAttachmentView {

	private static final String TAG = Logger.getTagForClass(MessageReceiveView.class);

	/**
	 * Holds the pending name and icon lookup. It is kept so a new lookup for this view can cancel
	 * the previous one, whose onPostExecute then does not run and cannot overwrite the newer name.
	 */
	private AsyncTask<Void, Void, ContactItem> mCurrentDataTask;

	/**
	 * Both ticks start hidden and only setMessageItem in select mode shows them; each one drives
	 * its own checked flag.
	 */
	private ImageView mSelectBodyImageView;
	private ImageView mSelectAttachmentImageView;

	private LinearLayout mContactIconLinearLayout;
	private LinearLayout mContentContainerLinearLayout;
	/**
	 * Container of the state view; its left padding is set per thread type and mode in
	 * handleRecipientIconVisibility.
	 */
	private LinearLayout mSateViewContainerGlobal;

	public MessageReceiveView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		// Binds the inherited fields the parent class works with; initEvent relies on the tick
		// views found here.
		inflate(getContext(), R.layout.message_receive, this);
		this.mMessageContentLayout = (LinearLayout) findViewById(R.id.message_receive_container_layout);
		this.mContentTextView = (TextView) findViewById(R.id.message_receive_text_content);
		this.mContentContainer = (LinearLayout) findViewById(R.id.message_receive_text_content_container);
		this.mAttachmentContainerLayout = (LinearLayout) findViewById(R.id.message_receive_attachment_container_layout);
		this.mMessageInfoDetailView = (MessageInfoDetailView) findViewById(R.id.message_receive_state);
		this.mContactIconImageView = (BezelImageView) findViewById(R.id.message_receive_replyer_icon);
		this.mNameTextView = (TextView) findViewById(R.id.message_receive_replyer_name);
		this.mNameTextView.setTypeface(null, Typeface.ITALIC);
		this.mSelectBodyImageView = (ImageView) findViewById(R.id.check_selected_body);
		this.mSelectBodyImageView.setVisibility(View.GONE);
		this.mSelectAttachmentImageView = (ImageView) findViewById(R.id.check_selected_attachment);
		this.mSelectAttachmentImageView.setVisibility(View.GONE);

		this.mContactIconLinearLayout = (LinearLayout) findViewById(R.id.message_receive_replyer_icon_linearlayout);
		this.mContentContainerLinearLayout = (LinearLayout) findViewById(R.id.message_receive_text_content_container_linearlayout);

		this.mSateViewContainerGlobal = (LinearLayout) findViewById(R.id.message_receive_text_stateview_global);

	}

	/**
	 * Registers this view as the attachment listener of the state view so onFailedAttachment is
	 * called; the cast requires the state view in message_receive to be a MessageStateView.
	 */
	protected void initEvent() {
		super.initEvent();
		((MessageStateView) mMessageInfoDetailView).setStateAttachmentViewListener(this);

		this.mSelectBodyImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "mSelectMessage receive ");
				// mode 1: selection mode
				if (mode == MessageCursorAdapter.MODE_SELECT && mMessageSelection != null) {
					// Flips the image and the local flag, then stores the same value through
					// setCheckedBody for the parent's state.
					setCheckedBodyImageView(!mCheckedBody);
					if (mCheckedBody) {
						setCheckedBody(true);
					} else {
						setCheckedBody(false);
					}
					// Both flags are passed, so the listener knows which parts of this message are
					// chosen after every click.
					mMessageSelection.onMessageSelectedListener(mCheckedBody, isCheckedAttachment(), mBaseMessage);
					Logger.d(TAG, "mSelect " + mCheckedBody);
					mHandler.setTransferMessageButtonEnable();
				}
			}
		});

		this.mSelectAttachmentImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mode == MessageCursorAdapter.MODE_SELECT) {
					Logger.d(TAG, "mSelectAttachment receive ");
					// The cast requires every received message shown here to be an MgmMessage.
					MgmMessage msg = (MgmMessage) mBaseMessage;
					Logger.d(TAG, "attachmentId  " + msg.getAttachmentId());

					String attachmentId = msg.getAttachmentId();
					// With no attachment id the click does nothing.
					if (!StringUtil.isEmpty(attachmentId)) {
						BaseAttachment attachment = AttachmentDataProvider.getInstance(SmartMsApplication.getContext()).getAttachmentById(attachmentId);
						boolean downloadable = AttachmentStrategyFactory.isDownloadableAttachment(attachment);
						// status 5: attachment downloaded
						if ((downloadable && attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) || (!downloadable)) {
							boolean attachementExist = FileUtil.isExist(attachment.getAttachmentPath());
							if ((downloadable && attachementExist) || (!downloadable)) {
								Logger.d(TAG, "isDownloadableAttachment " + downloadable);
								if (mMessageSelection != null) {

									setCheckedAttachmentImageView(!mCheckedAttachment);
									if (mCheckedAttachment) {
										setCheckedAttachment(true);
									} else {
										setCheckedAttachment(false);
									}
									mMessageSelection.onMessageSelectedListener(isCheckedBody(), mCheckedAttachment, mBaseMessage);
									Logger.d(TAG, "mSelect " + mCheckedAttachment);
									mHandler.setTransferMessageButtonEnable();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Stores the mode for the click listeners and chooses tick visibility before laying out the
	 * sender row.
	 */
	@Override
	public void setMessageItem(BaseMessage baseMessage, boolean checkedBody, boolean checkedAttachment, List<PhoneItem> matchPhoneList,
			MessageActivity.InstanceHandle handler, int mode, IMessageSelection messageSelection) {
		super.setMessageItem(baseMessage, checkedBody, checkedAttachment, matchPhoneList, handler, mode, messageSelection);
		this.mode = mode;

		// Three cases: body and attachment, body only, attachment only. When both are empty no
		// branch runs and the ticks keep their previous visibility.
		if (mode == MessageCursorAdapter.MODE_SELECT) {
			String body = ((MgmMessage) baseMessage).getBody();
			String idAttachment = ((MgmMessage) baseMessage).getAttachmentId();
			if (!StringUtil.isEmpty(body) && !StringUtil.isEmpty(idAttachment)) {
				setVisibiltyBodyImageview(true);
				// This call can still hide the attachment tick, or hide the body tick for a
				// downloaded link attachment.
				setVisibilityAttachmentImageView(true);
				if (isCheckedBody()) {
					setCheckedBodyImageView(true);
				} else {
					setCheckedBodyImageView(false);
				}
				if (isCheckedAttachment()) {
					setCheckedAttachmentImageView(true);
				} else {
					setCheckedAttachmentImageView(false);
				}
			} else if (!StringUtil.isEmpty(body) && StringUtil.isEmpty(idAttachment)) {
				setVisibiltyBodyImageview(true);
				setVisibilityAttachmentImageView(false);
				if (isCheckedBody()) {
					setCheckedBodyImageView(true);
				} else {
					setCheckedBodyImageView(false);
				}

			} else if (StringUtil.isEmpty(body) && !StringUtil.isEmpty(idAttachment)) {
				setVisibiltyBodyImageview(false);
				setVisibilityAttachmentImageView(true);
				if (isCheckedAttachment()) {
					setCheckedAttachmentImageView(true);
				} else {
					setCheckedAttachmentImageView(false);
				}
			}
		} else {
			// Outside select mode both ticks are hidden, and the hiding setters also clear their
			// checked flags.
			setVisibiltyBodyImageview(false);
			setVisibilityAttachmentImageView(false);
		}

		// Display the recipient icon and name
		handleRecipientIconVisibility();

	}

	/**
	 * One-to-one threads hide the sender icon and name. Group threads show them and indent content
	 * by the icon width, and select mode adds the tick width. With an icon 48 wide and a tick 32
	 * wide, the group state container gets 80 and the icon row 32. A null thread or another type
	 * changes nothing.
	 */
	private void handleRecipientIconVisibility() {
		ThreadItem thread = ThreadDataProvider.getInstance(getContext()).getThreadById(mBaseMessage.getThreadId());
		// thread type 0: one-to-one, thread type 2: one-to-many
		if (mode != MessageCursorAdapter.MODE_SELECT) {
			if (thread != null && thread.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
				mSateViewContainerGlobal.setPadding(0, 0, 0, 0);
				mContactIconImageView.setVisibility(GONE);
				mNameTextView.setVisibility(GONE);

			} else if (thread != null && thread.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {

				// The icon's layout width is used as the left indent so body, attachment, state
				// and name line up past the icon column.
				ViewGroup.LayoutParams param = mContactIconImageView.getLayoutParams();

				mContentContainerLinearLayout.setPadding(param.width, 0, 0, 0);
				mAttachmentContainerLayout.setPadding(param.width, 0, 0, 0);
				mSateViewContainerGlobal.setPadding(param.width, 0, 0, 0);
				mContactIconLinearLayout.setPadding(0, 0, 0, 0);
				mNameTextView.setPadding(param.width, 0, 0, 0);

				mContactIconImageView.setVisibility(VISIBLE);
				mNameTextView.setVisibility(VISIBLE);

				setMessageReceiveRecipientNameAndIcon();
			}
		} else {
			ViewGroup.LayoutParams paramSelectAttachmentImageView = this.mSelectAttachmentImageView.getLayoutParams();
			if (thread != null && thread.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
				// In a one-to-one thread in select mode, only the state view is shifted, by the
				// tick width.
				mMessageContentLayout.setPadding(0, 0, 0, 0);
				mSateViewContainerGlobal.setPadding(paramSelectAttachmentImageView.width, 0, 0, 0);
				mContactIconImageView.setVisibility(GONE);
				mNameTextView.setVisibility(GONE);

			} else if (thread != null && thread.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
				ViewGroup.LayoutParams paramContactIconImageView = this.mContactIconImageView.getLayoutParams();
				mContentContainerLinearLayout.setPadding(paramContactIconImageView.width, 0, 0, 0);
				mAttachmentContainerLayout.setPadding(paramContactIconImageView.width, 0, 0, 0);
				mSateViewContainerGlobal.setPadding(paramContactIconImageView.width + paramSelectAttachmentImageView.width, 0, 0, 0);
				mContactIconLinearLayout.setPadding(paramSelectAttachmentImageView.width, 0, 0, 0);
				mNameTextView.setPadding(paramContactIconImageView.width + paramSelectAttachmentImageView.width, 0, 0, 0);

				mContactIconImageView.setVisibility(VISIBLE);
				mNameTextView.setVisibility(VISIBLE);

				setMessageReceiveRecipientNameAndIcon();
			}
		}
	}

	/**
	 * Reads the recipient address from the message's single delivery record. Without one it only
	 * logs, and the name and icon keep whatever they last showed.
	 */
	private void setMessageReceiveRecipientNameAndIcon() {
		String messageId = mBaseMessage.getId();
		MessageDelivery messageDelivery = MessageDeliveryDataProvider.getInstance(getContext()).getSingleDelivery(messageId);
		if (messageDelivery == null) {
			Logger.e(TAG, "setMessageReceiveRecipientName : messageDelivery is null");
		} else {
			final String recipientAddress = messageDelivery.getRecipientAddress();

			// Cancelling the previous task stops its result from landing on this view after it is
			// rebound.
			if (mCurrentDataTask != null) {
				mCurrentDataTask.cancel(true);
			}

			mCurrentDataTask = new AsyncTask<Void, Void, ContactItem>() {

				@Override
				protected ContactItem doInBackground(Void... params) {
					ContactItem contactItem = null;
					String systemContactId = null;
					// The international form is kept only when the address already has a plus.
					// Otherwise a plus is prefixed to the raw address, so "4412345" becomes
					// "+4412345".
					String recipientCut = PhoneNumberUtil.getInternationalNumber(SmartMsApplication.getContext(), recipientAddress);
					if (!recipientAddress.contains("+")) {
						StringBuffer sb = new StringBuffer();
						sb.append("+");
						sb.append(recipientAddress);
						recipientCut = sb.toString();
					}

					// A contact is fetched only when the matching phone record carries a system
					// contact id; otherwise null is returned.
					PhoneItem phone = PhoneDataProvider.getInstance(SmartMsApplication.getContext()).getPhoneItemByNumber(recipientCut);

					if (phone != null) {
						systemContactId = phone.getSystemContactId();
					}

					if (!StringUtil.isEmpty(systemContactId)) {
						contactItem = ContactDataProvider.getInstance(SmartMsApplication.getContext()).getContactBySystemContactId(systemContactId);
					}
					return contactItem;
				}

				@Override
				protected void onPostExecute(ContactItem contactItem) {
					// Falls back to the formatted number when there is no contact or the contact
					// has no display name.
					String recipientName = null;
					if (contactItem != null) {
						String systemContactId = contactItem.getSystemContactId();
						recipientName = ContactDataProvider.getInstance(getContext()).getDisplayName(systemContactId);
					}
					if (recipientName == null) {
						recipientName = PhoneNumberUtil.getDisplayFormattedNumber(getContext(), recipientAddress);
					}
					// Runs on the UI thread, so the views can be updated here directly.
					mNameTextView.setText(recipientName);

					// contactItem may be null here; the generic drawable is passed for that case.
					SMImageLoader.getInstance().display(mContactIconImageView, contactItem, R.drawable.contact_generic_man_4);
				}
			}.execute();
		}
	}

	@Override
	public void onFailedAttachment() {
		if (mAttachmentView != null && mAttachmentView instanceof BaseAttachmentTransactionReceiveView) {
			((BaseAttachmentTransactionReceiveView) mAttachmentView).registerRetryDownLoad();
		}
	}

	/**
	 * Hiding also unchecks, so a hidden tick cannot leave the body selected.
	 */
	public void setVisibiltyBodyImageview(boolean isVisible) {
		if (isVisible) {
			this.mSelectBodyImageView.setVisibility(VISIBLE);
		} else {
			this.mSelectBodyImageView.setVisibility(GONE);
			setCheckedBodyImageView(false);
		}

	}

	/**
	 * Sets the image and mCheckedBody only; the selection listener is not notified here, unlike a
	 * click.
	 */
	public void setCheckedBodyImageView(boolean checked) {
		Logger.v(TAG, "checked=" + checked);

		if (checked) {
			this.mSelectBodyImageView.setImageResource(R.drawable.contact_selected);
		} else {
			this.mSelectBodyImageView.setImageResource(R.drawable.contact_unselected);
		}
		this.mCheckedBody = checked;
	}

	/**
	 * When shown, the attachment tick is visible only for a successful attachment status. For a
	 * downloaded link attachment, the body tick is hidden when the body is empty or a valid URL,
	 * so the link is picked through the attachment alone.
	 */
	public void setVisibilityAttachmentImageView(boolean isVisible) {
		if (isVisible) {
			MgmMessage message = (MgmMessage) mBaseMessage;
			BaseAttachment attachment = null;
			String attachmentId = message.getAttachmentId();
			if (!StringUtil.isEmpty(attachmentId)) {
				attachment = AttachmentDataProvider.getInstance(SmartMsApplication.getContext()).getAttachmentById(attachmentId);
			}
			int attachmentType = attachment.getAttachmentType();
			final String body = ((MgmMessage) mBaseMessage).getBody();
			// attachment type 12 with status 5 (downloaded)
			if (attachmentType == LocalDB.TableAttachment.TYPE_LINK && attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {

				if (StringUtil.isEmpty(body) || StringUtil.isValidUrl(body)) {
					mSelectBodyImageView.setVisibility(GONE);
				}
			}

			if (attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {
				this.mSelectAttachmentImageView.setVisibility(VISIBLE);
			} else {
				this.mSelectAttachmentImageView.setVisibility(GONE);
			}

		} else {
			// Hiding also unchecks the attachment, mirroring setVisibiltyBodyImageview.
			this.mSelectAttachmentImageView.setVisibility(GONE);
			setCheckedAttachmentImageView(false);
		}

	}

	/**
	 * Counterpart of setCheckedBodyImageView for the attachment tick; it sets only the image and
	 * mCheckedAttachment.
	 */
	public void setCheckedAttachmentImageView(boolean checked) {
		Logger.v(TAG, "checked=" + checked);

		if (checked) {
			this.mSelectAttachmentImageView.setImageResource(R.drawable.contact_selected);
		} else {
			this.mSelectAttachmentImageView.setImageResource(R.drawable.contact_unselected);
		}
		this.mCheckedAttachment = checked;
	}

}
