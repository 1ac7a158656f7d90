/*
 * Shows a sent message as a row in the message list; in selection mode it also shows two check
 * icons, so the user can pick the message body and its attachment separately for transfer.
 * initView inflates the layout and binds the fields. initEvent wires a row click that opens or
 * closes the send-state detail, plus the two icon clicks. setMessageItem runs on each bind and
 * sets which icons appear from the body and the attachment id. Each toggle stores its flag in the
 * inherited mCheckedBody or mCheckedAttachment, reports both flags to mMessageSelection, then asks
 * mHandler to refresh the transfer button.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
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
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.adapter.MessageCursorAdapter;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.attachment.AttachmentStrategyFactory;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

public class MessageSendView extends MessageView {

	private static final String TAG = Logger.getTagForClass(MessageSendView.class);
	/**
	 * Body check icon. It starts hidden, and only setMessageItem shows it, in selection mode.
	 */
	private ImageView mSelectBodyImageView;

	private ImageView mSelectAttachmentImageView;

	/**
	 * Its left padding is set to the attachment icon's width in selection mode and reset to zero
	 * otherwise, so the state view is offset while icons are shown.
	 */
	private LinearLayout mSateViewContainerGlobal;

	public MessageSendView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {

		// Passing this as the root attaches the layout's children to this view, so the
		// findViewById calls below search them.
		inflate(getContext(), R.layout.message_send, this);
		mMessageContentLayout = (LinearLayout) findViewById(R.id.message_send_container_layout);
		mContentTextView = (TextView) findViewById(R.id.message_send_text_content);

		mContentContainer = (LinearLayout) findViewById(R.id.message_send_text_content_container);
		mAttachmentContainerLayout = (LinearLayout) findViewById(R.id.message_send_attachment_container_layout);

		mMessageInfoDetailView = (MessageInfoDetailView) findViewById(R.id.message_send_state);
		mContactIconImageView = (BezelImageView) findViewById(R.id.message_send_replyer_icon);
		mNameTextView = (TextView) findViewById(R.id.message_send_replyer_name);
		mSelectBodyImageView = (ImageView) findViewById(R.id.check_selected_body);
		mSelectBodyImageView.setVisibility(View.GONE);

		mSelectAttachmentImageView = (ImageView) findViewById(R.id.check_selected_attachment);
		mSelectAttachmentImageView.setVisibility(View.GONE);
		mSateViewContainerGlobal = (LinearLayout) findViewById(R.id.message_receive_text_stateview_global);
	}

	@Override
	protected void initEvent() {
		super.initEvent();

		// Clicking the whole row only acts when the detail view is a MessageSendStateView; any
		// other detail view ignores the click.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Display Send StateView
				if (mMessageInfoDetailView != null && mMessageInfoDetailView instanceof MessageSendStateView) {
					((MessageSendStateView) mMessageInfoDetailView).openOrCloseSendDetailView();
				}

			}
		});

		// add for message multiple selection
		mSelectBodyImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.d(TAG, "mSelectMessage receive ");
				// Taps are ignored outside select mode or when no selection listener has been set.
				if ((mode == MessageCursorAdapter.MODE_SELECT) && mMessageSelection != null) {

					// The flag is flipped through setCheckedBodyImageView, which also redraws the
					// icon; the new value is then passed on to setCheckedBody.
					setCheckedBodyImageView(!mCheckedBody);
					if (mCheckedBody) {
						setCheckedBody(true);
					}
					else {
						setCheckedBody(false);
					}

					// The listener gets both flags, the new body flag and the current attachment
					// flag, so it always sees the full selection for this message.
					mMessageSelection.onMessageSelectedListener(mCheckedBody, isCheckedAttachment(), mBaseMessage);
					Logger.d(TAG, "mSelect " + mCheckedBody);
					mHandler.setTransferMessageButtonEnable();

				}

			}
		});

		mSelectAttachmentImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				if ((mode == MessageCursorAdapter.MODE_SELECT)) {

					Logger.d(TAG, "mSelectAttachment receive ");

					// The cast relies on the message bound by setMessageItem being an MgmMessage.
					MgmMessage mgmMessageSend  = (MgmMessage)mBaseMessage;
					Logger.d(TAG, "attachmentId  " + mgmMessageSend.getAttachmentId());

					String attachmentID = mgmMessageSend.getAttachmentId();
					if ( ! StringUtil.isEmpty(attachmentID)){
						AttachmentDataProvider attachmentDataProvider = AttachmentDataProvider.getInstance(SmartMsApplication.getContext());
						BaseAttachment attachment = attachmentDataProvider.getAttachmentById(attachmentID);

						// A downloadable attachment is selectable only once its status is
						// STATUS_SUCCESS and its file exists at its path; a non-downloadable one
						// skips both checks. For example, a downloaded attachment whose file was
						// deleted fails isExist, so the tap leaves the icon unchanged.
						boolean downloadable = AttachmentStrategyFactory.isDownloadableAttachment(attachment);

						// status 5: attachment downloaded
						if ((downloadable && attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) || !downloadable) {

							boolean isExist = FileUtil.isExist(attachment.getAttachmentPath());
							if ((downloadable && isExist) || !downloadable) {

								Logger.d(TAG, "isDownloadableAttachment " + downloadable);

								// Here the listener check comes after the attachment checks,
								// unlike the body handler where it is part of the first test.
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

	@Override
	public void setMessageItem(BaseMessage message, boolean checkedBody, boolean checkedAttachment,
			List<PhoneItem> lstPhoneItemsReceivers, MessageActivity.InstanceHandle msgHandler, int displayMode,
			IMessageSelection messageSelection) {
		super.setMessageItem(message, checkedBody, checkedAttachment, lstPhoneItemsReceivers, msgHandler, displayMode,
				messageSelection);
		// The mode is kept so the click handlers can tell whether selection is active.
		mode = displayMode;
		if (mode == MessageCursorAdapter.MODE_SELECT) {


			String body  = ((MgmMessage)message).getBody();


			String idAttachment = ((MgmMessage)message).getAttachmentId();
			// There are three cases. With both a body and an attachment id, both icons show. With
			// a body only, only the body icon shows. With an id only, only the attachment icon
			// shows. When both are empty, no branch runs and visibility is left as it was.
			if ((StringUtil.isEmpty(body) == false)&&(StringUtil.isEmpty(idAttachment) ==false)) {
				setVisibilityBodyImageView(true);
				setVisibilityAttachmentImageView(true);

				// The icon image is redrawn from isCheckedBody() so it matches the stored
				// selection.
				if (isCheckedBody()) {
					setCheckedBodyImageView(true);
				}
				else {
					setCheckedBodyImageView(false);
				}


				if (isCheckedAttachment()) {
					setCheckedAttachmentImageView(true);
				}
				else {
					setCheckedAttachmentImageView(false);
				}
			}
			else if( ( StringUtil.isEmpty(body)== false)&&(StringUtil.isEmpty(idAttachment) )){

				setVisibilityBodyImageView(true);
				setVisibilityAttachmentImageView(false);


				if (isCheckedBody()) {
					setCheckedBodyImageView(true);
				}
				else {
					setCheckedBodyImageView(false);
				}

			}

			else if((StringUtil.isEmpty(body)) && (StringUtil.isEmpty(idAttachment) ==false)){
				setVisibilityBodyImageView(false);
				setVisibilityAttachmentImageView(true);

				if (isCheckedAttachment()) {
					setCheckedAttachmentImageView(true);
				}
				else {
					setCheckedAttachmentImageView(false);
				}

			}

			// The padding equals the attachment icon's layout width; for example, a width of 48 px
			// gives the state container 48 px of left padding.
			ViewGroup.LayoutParams pSelectAttachmentImageView  = mSelectAttachmentImageView.getLayoutParams();
			int padding = pSelectAttachmentImageView.width;

			mSateViewContainerGlobal.setPadding(  padding,0,0,0);
			
		}
		else {
			// Hiding both icons also clears both check flags, through the set...ImageView(false)
			// calls these make.
			setVisibilityBodyImageView(false);
			setVisibilityAttachmentImageView(false);

			mSateViewContainerGlobal.setPadding(  0,0,0,0);

		}
	}

	/**
	 * Hiding the icon also unchecks it, so a hidden body icon never keeps a checked flag.
	 */
	public void setVisibilityBodyImageView(boolean visible) {
		if (visible) {
			mSelectBodyImageView.setVisibility(View.VISIBLE);
		}
		else {
			mSelectBodyImageView.setVisibility(View.GONE);
			setCheckedBodyImageView(false);
		}

	}

	/**
	 * Only the icon and mCheckedBody change here; the selection listener is not notified, so
	 * callers that need it call onMessageSelectedListener themselves.
	 */
	public void setCheckedBodyImageView(boolean checked) {
		Logger.v(TAG,"checked="+checked);
		if (checked) {
			mSelectBodyImageView.setImageResource(R.drawable.contact_selected);
		}
		else {
			mSelectBodyImageView.setImageResource(R.drawable.contact_unselected);
		}

		mCheckedBody = checked;
	}

	public void setVisibilityAttachmentImageView(boolean visible) {
		if (visible) {
			// In setMessageItem, true is only passed when the message has a non-empty attachment
			// id, so the lookup below runs.
			MgmMessage mgmMessageSend  = (MgmMessage)mBaseMessage;
			String attachmentID = mgmMessageSend.getAttachmentId();
			BaseAttachment mBaseAttachment =null ; 
			if ( ! StringUtil.isEmpty(attachmentID)){
				AttachmentDataProvider attachmentDataProvider = AttachmentDataProvider.getInstance(SmartMsApplication.getContext());
				mBaseAttachment = attachmentDataProvider.getAttachmentById(attachmentID);
			}

			int type = mBaseAttachment.getAttachmentType();

			String body  = ((MgmMessage)mBaseMessage).getBody();

			// type 12 with status 5: downloaded URL attachment
			if ((type == LocalDB.TableAttachment.TYPE_LINK) && 
					(mBaseAttachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) &&
					(StringUtil.isEmpty(body) || StringUtil.isValidUrl(body))) {
				mSelectBodyImageView.setVisibility(View.GONE);
			}

			// The attachment icon appears only once the attachment status is STATUS_SUCCESS,
			// whatever its type.
			if (mBaseAttachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS)
				mSelectAttachmentImageView.setVisibility(View.VISIBLE);
			else
				mSelectAttachmentImageView.setVisibility(View.GONE);
		}
		else {
			mSelectAttachmentImageView.setVisibility(View.GONE);
			setCheckedAttachmentImageView(false);
		}

	}

	/**
	 * Mirrors setCheckedBodyImageView: this sets the image and mCheckedAttachment without
	 * notifying the listener.
	 */
	public void setCheckedAttachmentImageView(boolean checked) {
		Logger.v(TAG,"checked="+checked);
		if (checked) {
			mSelectAttachmentImageView.setImageResource(R.drawable.contact_selected);
		}
		else {
			mSelectAttachmentImageView.setImageResource(R.drawable.contact_unselected);
		}

		mCheckedAttachment = checked;
	}
}
