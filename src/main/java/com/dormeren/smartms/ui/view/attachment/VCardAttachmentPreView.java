/*
 * Preview of a contact card attachment showing the contact's photo, name and company, with a
 * half-transparent delete button. initView binds the views and updateView fills them from
 * mAttachment, cast to VCardAttachment. Tapping the image does nothing.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.util.ViewUtil;

public class VCardAttachmentPreView extends BaseAttachmentPreview {

	private TextView mContactName;
	private TextView mContactCompany;

	public VCardAttachmentPreView(Context context) {
		super(context);
	}

	public VCardAttachmentPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_vcard_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_contact_vcard_image);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_contact_vcard_delete);
		// The delete button is drawn at half opacity (alpha 0.5).
		ViewUtil.setViewAlpha(mDeleteView, 0.5f);

		mContactName = (TextView) findViewById(R.id.attachment_contact_vcard_name);
		mContactCompany = (TextView) findViewById(R.id.attachment_contact_vcard_company);
	}

	@Override
	public void updateView() {

		VCardAttachment vCardAttachment = (VCardAttachment) mAttachment;

		// SMImageLoader loads the contact photo URI into the image view, with the default user
		// avatar drawable passed as the fallback resource.
		SMImageLoader.getInstance().display(mImageView, vCardAttachment.getContactPhotoUri(),
				R.drawable.icon_avatar_default_detail_user);
		mContactName.setText(vCardAttachment.getContactName());
		mContactCompany.setText(vCardAttachment.getContactCompany());
	}

	/**
	 * Image clicks are intentionally a no-op for this preview.
	 */
	@Override
	public void onImageClick() {

	}

}
