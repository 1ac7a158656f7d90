/*
 * Displays a received location attachment as a thumbnail with an optional address. updateView
 * decodes the thumbnail file and shows or hides the address. initEvent routes image taps to
 * onImageClick, which builds an intent through CommonUtil from the attachment's latitude and
 * longitude and starts it.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.StringUtil;

public class LocationAttachmentReceiveView extends BaseAttachmentNonTransactionView {

	private TextView maddressTextView;

	public LocationAttachmentReceiveView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_location_receive, this);
		mImageView = (ImageView) findViewById(R.id.attachment_location_image);
		maddressTextView = (TextView) findViewById(R.id.attachment_address_txt);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_location_separator_attachment_content);
	}

	@Override
	public void updateView() {
		String path = ((LocationAttachment) mAttachment).getThumbnailPath();
		mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		LocationAttachment attachment = (LocationAttachment)mAttachment;
		// An empty address hides the text view. A non-empty one sets the text and makes the view
		// visible again, which matters because an earlier call may have hidden it.
		if (StringUtil.isEmpty(attachment.getAddress()))
			maddressTextView.setVisibility(View.GONE);
		else{
			maddressTextView.setText(((LocationAttachment) mAttachment).getAddress());
			maddressTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick();
			}
		});
	}	
	
	@Override
	public void onImageClick() {
		// The fresh intent is passed to CommonUtil, and the intent it returns is the one started.
		Intent intent = new Intent();
		intent = CommonUtil.startMapActivity(getContext(), ((LocationAttachment) mAttachment).getLatitude(),
				((LocationAttachment) mAttachment).getLongitude(), intent);
		getContext().startActivity(intent);

	}
}
