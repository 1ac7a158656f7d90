/*
 * Shows a removable preview of a location attachment. initView inflates the layout, binds the map
 * image, delete button and address text, and dims the delete button to half opacity, while
 * updateView decodes the stored thumbnail file and shows the address.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ViewUtil;

public class LocationAttachmentPreView extends BaseAttachmentPreview {

	private CustomFontTextView mAddressTextView;
	
	public LocationAttachmentPreView(Context context) {
		super(context);		
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_location_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_location_image);
		mDeleteView = (ImageButton) findViewById(R.id.attachmtnt_location_delete);
		mAddressTextView = (CustomFontTextView) findViewById(R.id.attachment_address_txt);
		ViewUtil.setViewAlpha(mDeleteView, 0.5f);
	}
	

	@Override
	public void updateView() {
		String path = ((LocationAttachment) mAttachment).getThumbnailPath();
		// If the file cannot be decoded, decodeFile yields null and the image view is cleared.
		mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		mAddressTextView.setText(((LocationAttachment) mAttachment).getAddress());
	}

}
