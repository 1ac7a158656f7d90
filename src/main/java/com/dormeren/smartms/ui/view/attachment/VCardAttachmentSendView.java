/*
 * Displays an outgoing contact card: the contact's name, company and photo, plus the upload
 * progress and size widgets that the send base class manages. initView binds the layout, and
 * updateView fills it from mAttachment. Unlike the receive version, updateView passes the name and
 * company straight to the text views with no null fallback, and a tap on the name opens the
 * contact details without checking any transfer status.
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

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.activity.VCardContactDetailsActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;

public class VCardAttachmentSendView extends BaseAttachmentTransactionSendView {

    private TextView mContactName;
    private TextView mContactCompany;
    private LinearLayout mShowContainer;

    public VCardAttachmentSendView(Context context) {
        super(context);
    }

    public VCardAttachmentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // Inflation must come before the findViewById calls, and each cast assumes the view type
        // declared in the send layout.
        inflate(getContext(), R.layout.attachment_vcard_send, this);
        mImageView = (ImageView) findViewById(R.id.attachment_vcard_image);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_vcard_upload);
        mShowContainer = (LinearLayout) findViewById(R.id.layout_vcard_informations);
        mContactName = (TextView) findViewById(R.id.attachment_vcard_contact_name);
        mContactCompany = (TextView) findViewById(R.id.attachment_vcard_contact_company);
        mSeperationAttachmentContent = (LinearLayout) findViewById(
                R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_vcard_progress);
    }

    @Override
    public void updateView() {
        VCardAttachment vcardAttachment = (VCardAttachment) mAttachment;
        Logger.d("RefreshAttachmentView|", "Update view for Vcard Send with data" + mAttachment);
        // The info block is shown on every update, whatever its visibility was before.
        mShowContainer.setVisibility(View.VISIBLE);
        mContactName.setText(vcardAttachment.getContactName());
        mContactCompany.setText(vcardAttachment.getContactCompany());
        SMImageLoader.getInstance().display(mImageView, vcardAttachment.getContactPhotoUri(),
                R.drawable.icon_avatar_default_detail_user);

    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // A long press on the name goes to the attachment listener if there is one; otherwise
        // false leaves the press unconsumed.
        mContactName.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return mLongClickAttachmentListener != null ? mLongClickAttachmentListener
                        .onLongClickAttachment() : false;
            }
        });
        // Both the name and the photo lead to the same details screen, with no status lookup in
        // between.
        mContactName.setOnClickListener(new OnClickListener() {
            @Override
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
        VCardAttachment vcardAttachment = (VCardAttachment) mAttachment;
        Intent intent = new Intent(getContext(), VCardContactDetailsActivity.class);
        // The attachment object is passed as the "contact_vcard" extra, which requires it to be
        // Serializable or Parcelable, and the display mode goes in a second extra.
        intent.putExtra("contact_vcard", vcardAttachment);
        intent.putExtra("mode",
                VCardContactDetailsActivity.MODE_DISPLAY);
        getContext().startActivity(intent);
    }
}
