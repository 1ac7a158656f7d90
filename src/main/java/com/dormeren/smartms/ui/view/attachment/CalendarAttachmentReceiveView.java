/*
 * Shows a received calendar attachment in a message with the event title and start date, and on
 * tap opens CalendarDetailActivity for the event. initView binds the layout, including inherited
 * transfer fields such as the progress bar and size text. initEvent adds title and image handlers
 * on top of the base ones, and updateView refreshes the text from mAttachment. A tap on the image
 * goes straight to onImageClick, while a tap on the title first reloads the attachment and
 * requires STATUS_SUCCESS.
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
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.activity.CalendarDetailActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.util.Date;

public class CalendarAttachmentReceiveView extends BaseAttachmentTransactionReceiveView
{
	private LinearLayout mShowContainer;
	private TextView mCalendarDateTextView;
	private TextView mCalendarTitleTextView;

	public CalendarAttachmentReceiveView(Context context)
	{
		super(context);
	}

	public CalendarAttachmentReceiveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void initView()
	{
		View view = View.inflate(getContext(), R.layout.attachment_calendar_receive, this);
		FontUtil.initializeCustomFonts(getContext(), view);
		mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_calendar_download);
		mImageView = (ImageView) findViewById(R.id.attachment_calendar_image_receive);
		mShowContainer = (LinearLayout) findViewById(R.id.layout_calendar_informations_receive);
		mCalendarDateTextView = (TextView) findViewById(R.id.attachment_calendar_receive_date);
		mCalendarTitleTextView = (TextView) findViewById(R.id.attachment_calendar_title_receive);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
		mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_calendar_progress);
	}

	/**
	 * Opens the event only when the attachment file exists on disk and a message owning the
	 * attachment is found. A missing file shows a toast. If no message is found, nothing happens.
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
				// The box type picks the activity mode: an inbox message opens it with MODE_SAVE,
				// and any other box type opens it with MODE_DISPLAY. Both branches pass the same
				// event model under CalendarEventModel.TAG.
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
		// The base handlers are set first. The image click listener set below then replaces any
		// click listener the base put on that view, since a view keeps only one.
		super.initEvent();
		mCalendarTitleTextView.setOnLongClickListener(new OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View arg0)
			{
				// Without a long-click listener this returns false, leaving the long press
				// unconsumed.
				return mLongClickAttachmentListener != null ? mLongClickAttachmentListener.onLongClickAttachment() : false;
			}
		});

		mCalendarTitleTextView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The status is read from the stored attachment rather than from mAttachment. So a
				// title tap opens the event only once the stored record reports STATUS_SUCCESS.
				BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(mAttachment.getAttachmentId());
				if (baseAttachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS)
				{
					onImageClick();
				}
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

		Logger.d("RefreshAttachmentView|", "Update view for Calendar Receive with data" + mAttachment);

		mShowContainer.setVisibility(View.VISIBLE);
		mCalendarTitleTextView.setText(attachment.getCalendarEventItem().getTitle());
		// An undefined start time hides the date line. Both branches set visibility, so a later
		// update with a different event does not keep the previous state.
		if (attachment.getCalendarEventItem().getStartDatetimeStamp() == CalendarEventModel.DATE_NOT_DEFINED)
			mCalendarDateTextView.setVisibility(View.GONE);
		else
		{
			Date date = new Date(attachment.getCalendarEventItem().getStartDatetimeStamp());
			String formattedDate = DateUtil.getMgmDayStyle(getContext(), date);
			mCalendarDateTextView.setText(formattedDate);
			mCalendarDateTextView.setVisibility(View.VISIBLE);
		}
	}
}
