/*
 * Preview card for an address-type location attachment: it inflates its layout into itself, binds
 * the inherited image and delete views plus an address label, and shows the attachment's address
 * on update.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ViewUtil;

public class AddressAttachmentPreview extends BaseAttachmentPreview {
	private CustomFontTextView mAddressTextView;

	public AddressAttachmentPreview(Context context) {
		super(context);
	}

	protected void initView() {
		View.inflate(getContext(), R.layout.attachment_address_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_address_image);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_address_delete);
		mAddressTextView = (CustomFontTextView) findViewById(R.id.attachment_address_txt);
		ViewUtil.setViewAlpha(mDeleteView, 0.5f);
	}

	@Override
	public void updateView() {
		// Assumes the bound attachment is a LocationAttachment; any other type fails here with a
		// ClassCastException.
		LocationAttachment location = (LocationAttachment) mAttachment;
		mAddressTextView.setText(location.getAddress());
	}

}
