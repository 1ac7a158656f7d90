/*
 * Displays a received contact card inside a message: the contact's name, company and photo, plus
 * the download progress and size widgets that the receive base class manages. initView binds the
 * inflated layout's children to the base-class fields and to this class's own text views.
 * updateView fills them from the attachment held in mAttachment, and initEvent wires the long
 * press and the taps. Tapping the photo always opens the contact details screen, while tapping the
 * name first checks the stored download status.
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
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.activity.VCardContactDetailsActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;

public class VCardAttachmentReceiveView extends BaseAttachmentTransactionReceiveView {

    private TextView mContactName;
    private TextView mContactCompany;
    private LinearLayout mShowContainer;

    public VCardAttachmentReceiveView(Context context) {
        super(context);
    }

    public VCardAttachmentReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // The layout is inflated with this view as its root, so every findViewById below depends
        // on it having run first; each cast assumes the view type declared in that layout.
        inflate(getContext(), R.layout.attachment_vcard_receive, this);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_vcard_download);
        mImageView = (ImageView) findViewById(R.id.attachment_vcard_image);
        mShowContainer = (LinearLayout) findViewById(R.id.layout_vcard_informations_receive);
        mContactName = (TextView) findViewById(R.id.attachment_vcard_contact_name);
        mContactCompany = (TextView) findViewById(R.id.attachment_vcard_contact_company);
        mSeperationAttachmentContent = (LinearLayout) findViewById(
                R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_vcard_progress);
    }

    @Override
    public void updateView() {
        Logger.d("RefreshAttachmentView|", "Update view for Vcard Receive with data" + mAttachment);
        VCardAttachment vCardAttachment = (VCardAttachment) mAttachment;
        // The info block is made visible on every update, whatever visibility it had before.
        mShowContainer.setVisibility(View.VISIBLE);
        // A null name or company clears the text, so the view does not keep what it already
        // showed.
        if (vCardAttachment.getContactName() != null)
            mContactName.setText(vCardAttachment.getContactName());
        else
            mContactName.setText("");
        if (vCardAttachment.getContactCompany() != null)
            mContactCompany.setText(vCardAttachment.getContactCompany());
        else
            mContactCompany.setText("");
        // The photo comes from the contact's photo URI through the shared image loader, which is
        // also given the default avatar drawable.
        SMImageLoader.getInstance().display(mImageView, vCardAttachment.getContactPhotoUri(),
                R.drawable.icon_avatar_default_detail_user);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // A long press on the name goes to the attachment listener when one is set; with no
        // listener it returns false, so the press is left unconsumed.
        mContactName.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return mLongClickAttachmentListener != null ? mLongClickAttachmentListener
                        .onLongClickAttachment() : false;
            }
        });
        mContactName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read again from the provider by attachment id rather than from
                // mAttachment, so the check uses the stored state even if the in-memory copy has
                // not been refreshed.
                BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext())
                        .getAttachmentById(mAttachment.getAttachmentId());
                // 5: download finished
                if (attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {
                    onImageClick();
                }
            }
        });
        // A photo tap skips the status check and opens the details screen directly.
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
        // Putting the attachment itself into the intent means VCardAttachment must be Serializable
        // or Parcelable; the display mode travels in a second extra.
        intent.putExtra("contact_vcard", vcardAttachment);
        intent.putExtra("mode",
                VCardContactDetailsActivity.MODE_DISPLAY);
        getContext().startActivity(intent);
    }
}
