package com.dormeren.smartms.ui.view.thread;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;

/**
 * A row of the conversation list: photo, name, date, draft or last message, unread count and a
 * failed mark. In delete mode a tick shows whether the row is selected.
 */
public class ThreadItemView extends LinearLayout {

	private BezelImageView mIcon;
	private TextView mGroupNumber;
	private TextView mName;
	private TextView mDate;
	private TextView mContent;
	private TextView mUnreadNum;
	private ImageView mFailedIcon;
	private ImageView mCheck;

	private ThreadItem mThreadItem;
	private boolean mChecked;

	public ThreadItemView(Context context) {
		this(context, null);
	}

	public ThreadItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = inflate(context, R.layout.thread_item, this);
		FontUtil.initializeCustomFonts(context, view);
		mIcon = (BezelImageView) findViewById(R.id.thread_item_contact_icon);
		mGroupNumber = (TextView) findViewById(R.id.thread_item_contact_group_number);
		mName = (TextView) findViewById(R.id.thread_item_recepients);
		mDate = (TextView) findViewById(R.id.thread_item_date);
		mContent = (TextView) findViewById(R.id.thread_item_content);
		mUnreadNum = (TextView) findViewById(R.id.thread_item_unread_num);
		mFailedIcon = (ImageView) findViewById(R.id.thread_icon_extension);
		mCheck = (ImageView) findViewById(R.id.thread_item_check);
	}

	public void setThreadItem(ThreadItem threadItem, boolean checked) {
		mThreadItem = threadItem;
		setChecked(checked);

		String date = threadItem.getDate();
		if (!StringUtil.isEmpty(date) && StringUtil.isNumeric(date.trim())) {
			mDate.setText(DateUtil.getMgmDayStyle(getContext(), new Date(Long.parseLong(date.trim()))));
		} else {
			mDate.setText("");
		}

		if (threadItem.hasDraft()) {
			mContent.setText(R.string.thread_item_draft);
			mContent.setTextColor(getResources().getColor(R.color.thread_item_draft));
		} else {
			mContent.setText(getLastMessageBody(threadItem));
			mContent.setTextColor(getResources().getColor(R.color.thread_item_content_message));
		}

		int unread = threadItem.getUnreadCount();
		mUnreadNum.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		mUnreadNum.setText(String.valueOf(unread));
		mName.setTypeface(mName.getTypeface(), unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
		mFailedIcon.setVisibility(threadItem.getFailedType() != ThreadItem.failed_type_none ? View.VISIBLE : View.GONE);
	}

	private String getLastMessageBody(ThreadItem threadItem) {
		if (threadItem.getLastMessageId() < 0) {
			return "";
		}
		BaseMessage message = MessageDataProvider.getInstance(getContext())
				.getMessageById(String.valueOf(threadItem.getLastMessageId()));
		String body = null;
		if (message instanceof MgmMessage) {
			body = ((MgmMessage) message).getBody();
		} else if (message instanceof SmsMessage) {
			body = ((SmsMessage) message).getBody();
		}
		return body == null ? "" : body;
	}

	public void setDisplayName(String name) {
		mName.setText(name == null ? "" : name);
	}

	/**
	 * A one-to-one thread shows its contact's photo; broadcast and group threads show the photo
	 * stored under the thread id.
	 */
	public void setDisplayIcon() {
		mGroupNumber.setVisibility(View.GONE);
		if (mThreadItem == null) {
			mIcon.setImageResource(R.drawable.contact_generic_man_4);
			return;
		}
		if (mThreadItem.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
			ContactItem contactItem = null;
			PhoneItem phoneItem = PhoneDataProvider.getInstance(getContext())
					.getPhoneItemByNumber(mThreadItem.getRecipientIds());
			if (phoneItem != null && !StringUtil.isEmpty(phoneItem.getSystemContactId())) {
				contactItem = ContactDataProvider.getInstance(getContext())
						.getContactBySystemContactId(phoneItem.getSystemContactId());
			}
			SMImageLoader.getInstance().display(mIcon, contactItem, R.drawable.contact_generic_man_4);
		} else {
			SMImageLoader.getInstance().display(mIcon, mThreadItem.getId(), R.drawable.contact_generic_man_4);
		}
	}

	public void setDeleteMode(boolean deleteMode) {
		mCheck.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		mCheck.setImageResource(checked ? R.drawable.contact_selected : R.drawable.contact_unselected);
	}

	public ThreadItem getData() {
		return mThreadItem;
	}
}
