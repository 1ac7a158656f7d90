/*
 * Shows a preview tile for a calendar attachment. initView inflates the layout, applies custom
 * fonts, and binds the image, delete button, title and date views. updateView later fills the
 * title and date from the event held by mAttachment.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FontUtil;

import java.util.Date;

public class CalendarAttachmentPreView extends BaseAttachmentPreview
{

	private TextView mCalendarTitleTextView;
	private TextView mCalendarDateTextView;

	public CalendarAttachmentPreView(Context context)
	{
		super(context);
	}

	public CalendarAttachmentPreView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void initView()
	{
		View view = View.inflate(getContext(), R.layout.attachment_calendar_preview, this);
		FontUtil.initializeCustomFonts(getContext(), view);
		mImageView = (ImageView) findViewById(R.id.attachment_calender_image_preview);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_calendar_delete_preview);
		mCalendarTitleTextView = (TextView) findViewById(R.id.attachment_calendar_title_preview);
		mCalendarDateTextView = (TextView) findViewById(R.id.attachment_calendar_date_preview);
	}

	/**
	 * Empty, so a tap on the preview image does nothing.
	 */
	@Override
	public void onImageClick()
	{
	}

	@Override
	public void updateView()
	{
		// Casts mAttachment to CalendarAttachment, so this view must only be given calendar
		// attachments or a ClassCastException follows.
		CalendarAttachment calendarAttachement = (CalendarAttachment) mAttachment;
		mCalendarTitleTextView.setText(calendarAttachement.getCalendarEventItem().getTitle());
		// new Date reads the start timestamp as epoch milliseconds, and DateUtil.getMgmDayStyle
		// turns it into the displayed text.
		long calendarStartDate = calendarAttachement.getCalendarEventItem().getStartDatetimeStamp();
		Date date = new Date(calendarStartDate);
		String formattedDate = DateUtil.getMgmDayStyle(getContext(), date);
		mCalendarDateTextView.setText(formattedDate);

	}

}
