/*
 * Outgoing-message counterpart of the received address view: it shows the same address text and
 * image, bound from a send layout with its own separator id. Tapping the text or the image builds
 * a map Intent for the location's latitude and longitude through CommonUtil and starts it from
 * this view's context. Long presses on the address go to the inherited long-click listener.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

public class AddressAttachmentSendView extends BaseAttachmentNonTransactionView {

	private TextView mAddressTextView;

	public AddressAttachmentSendView(Context context) {
		super(context);
	}

	protected void initView() {
		View.inflate(getContext(), R.layout.attachment_address_send, this);
		mImageView = (ImageView) findViewById(R.id.attachment_address_image);
		mAddressTextView = (TextView) findViewById(R.id.attachment_address_txt);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_address_separator_attachment_content);
	}

	@Override
	public void updateView() {
		// Assumes the attachment is a LocationAttachment; the factory maps the address type code
		// to this class.
		LocationAttachment location = (LocationAttachment) mAttachment;
		mAddressTextView.setText(location.getAddress());
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		mAddressTextView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Logger.d(TAG, "onLongClick");
				// Returns false with no listener, so the long press is not consumed.
				return mLongClickAttachmentListener != null ? mLongClickAttachmentListener.onLongClickAttachment() : false;
			}
		});
		mAddressTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onImageClick();
			}
		});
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
		// Starts the Intent returned by CommonUtil, not the empty one created above.
		intent = CommonUtil.startMapActivity(getContext(), ((LocationAttachment) mAttachment).getLatitude(), ((LocationAttachment) mAttachment).getLongitude(), intent);
		getContext().startActivity(intent);

	}

}
