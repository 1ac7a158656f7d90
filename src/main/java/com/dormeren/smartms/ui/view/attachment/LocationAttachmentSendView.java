/*
 * Shows a sent location attachment as a thumbnail image with an optional address line, and opens a
 * map at the attachment's coordinates when the image is tapped. initView inflates the layout and
 * binds the image, address text and separator views. updateView fills them from mAttachment, cast
 * to LocationAttachment, and initEvent adds the image click handler after the base class's own
 * events.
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

public class LocationAttachmentSendView extends BaseAttachmentNonTransactionView {

	private TextView maddressTextView;

	public LocationAttachmentSendView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_location_send, this);
		mImageView = (ImageView) findViewById(R.id.attachment_location_image);
		maddressTextView = (TextView) findViewById(R.id.attachment_address_txt);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_location_separator_attachment_content);
	}

	@Override
	public void updateView() {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
		// setImageBitmap(null) then leaves the image empty instead of failing.
		String path = ((LocationAttachment) mAttachment).getThumbnailPath();
		mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		LocationAttachment locationAttachment=((LocationAttachment) mAttachment);
		// An empty address hides the text view so no blank row remains; otherwise it is made
		// visible again, since an earlier call may have hidden it.
		if(StringUtil.isEmpty(locationAttachment.getAddress())){
			maddressTextView.setVisibility(View.GONE);
		} else {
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
		
		Intent intent = new Intent();
		// CommonUtil.startMapActivity receives the latitude and longitude and returns an intent,
		// and that returned intent is the one started.
		intent = CommonUtil.startMapActivity(getContext(),((LocationAttachment) mAttachment).getLatitude(),((LocationAttachment) mAttachment).getLongitude() ,intent);
		getContext().startActivity(intent);
	}


}
