/*
 * Shows a sent calendar attachment in a message. updateView shows the event title and, when one is
 * defined, its start date. Taps on the title or the image open CalendarDetailActivity through
 * onImageClick. initView binds the layout, including inherited transfer fields such as the
 * progress bar and upload size text, and initEvent adds the title and image handlers after the
 * base ones.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.activity.CalendarDetailActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.util.Date;

public class CalendarAttachmentSendView extends BaseAttachmentTransactionSendView
{

	private LinearLayout mShowContainer;
	private TextView mDateTextView;
	private TextView mTitleTextView;

	public CalendarAttachmentSendView(Context context)
	{
		super(context);
	}

	public CalendarAttachmentSendView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void initView()
	{
		View.inflate(getContext(), R.layout.attachment_calendar_send, this);
		mImageView = (ImageView) findViewById(R.id.attachment_calendar_send_image);
		mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_calendar_upload);
		mShowContainer = (LinearLayout) findViewById(R.id.layout_calendar_informations);
		mTitleTextView = (TextView) findViewById(R.id.attachment_calendar_send_title);
		mDateTextView = (TextView) findViewById(R.id.attachment_calendar_send_date);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
		mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_calendar_progress);
	}

	/**
	 * Opens the event only when the attachment file exists and the owning message is found. A
	 * missing file shows a toast, and a missing message does nothing.
	 */
	@Override
	public void onImageClick()
	{

		CalendarAttachment attachment = (CalendarAttachment) mAttachment;
		File file = new File(mAttachment.getAttachmentPath());
		if (!file.exists())
		{
			Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
		} else
		{
			BaseMessage baseMessage = MessageDataProvider.getInstance(getContext()).getMessageByAttachmentId(attachment.getAttachmentId());
			if (baseMessage != null)
			{
				final int boxType = baseMessage.getBoxType();
				// An inbox box type opens the activity in MODE_SAVE. Every other box type opens it
				// in MODE_DISPLAY with the same event extra.
				switch (boxType)
				{
				case BaseMessage.BOX_TYPE_INBOX:
					Intent intent = new Intent(getContext(), CalendarDetailActivity.class);
					intent.putExtra(CalendarEventModel.TAG, ((CalendarAttachment) mAttachment).getCalendarEventItem());
					intent.putExtra("mode_key", CalendarDetailActivity.MODE_SAVE);
					getContext().startActivity(intent);
					break;
				default:
					Intent createIntent = new Intent(getContext(), CalendarDetailActivity.class);
					createIntent.putExtra(CalendarEventModel.TAG, ((CalendarAttachment) mAttachment).getCalendarEventItem());
					createIntent.putExtra("mode_key", CalendarDetailActivity.MODE_DISPLAY);
					getContext().startActivity(createIntent);
					break;
				}
			}
		}
	}

	@Override
	protected void initEvent()
	{
		// Runs the base setup first. The image listener below then replaces any click listener the
		// base put on that view.
		super.initEvent();
		mTitleTextView.setOnLongClickListener(new OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View arg0)
			{
				// Returns false when no long-click listener is set, so the press is not consumed.
				return mLongClickAttachmentListener != null ? mLongClickAttachmentListener.onLongClickAttachment() : false;
			}
		});

		mTitleTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Unlike the receive view, a title tap does not reload the attachment status
				// first. Only the checks inside onImageClick apply.
				onImageClick();
				
			}
		});

		mImageView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				onImageClick();
			}
		});

	}

	@Override
	public void updateView()
	{
		CalendarAttachment attachment = (CalendarAttachment) mAttachment;

		Logger.d("RefreshAttachmentView|", "Update view for Calendar Send with data" + mAttachment);

		mShowContainer.setVisibility(View.VISIBLE);
		mTitleTextView.setText(attachment.getCalendarEventItem().getTitle());
		// The start timestamp is used as epoch milliseconds; the -1 marker hides the date line.
		if (attachment.getCalendarEventItem().getStartDatetimeStamp() == CalendarEventModel.DATE_NOT_DEFINED)
		{
			mDateTextView.setVisibility(View.GONE);
		} else
		{
			// Visibility is restored here because an earlier update may have hidden the date line.
			mDateTextView.setVisibility(View.VISIBLE);
			Date date = new Date(attachment.getCalendarEventItem().getStartDatetimeStamp());
			String formattedDate = DateUtil.getMgmDayStyle(getContext(), date);
			mDateTextView.setText(formattedDate);
		}

	}
}
