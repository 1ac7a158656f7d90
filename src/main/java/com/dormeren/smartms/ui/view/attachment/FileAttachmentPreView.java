/*
 * Shows a preview tile for a file attachment with the file name and an icon chosen by MIME type.
 * initView binds the layout, and updateView fills it from mAttachment.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.util.AttachmentUtil;

public class FileAttachmentPreView extends BaseAttachmentPreview {

    private TextView mAttachementFileName;

    public FileAttachmentPreView(Context context) {
        super(context);
    }

    public FileAttachmentPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        View.inflate(getContext(), R.layout.attachement_file_preview, this);
        mImageView = (ImageView) findViewById(R.id.attachment_file_image);
        mDeleteView = (ImageButton) findViewById(R.id.attachment_file_delete);
        mAttachementFileName = (TextView) findViewById(R.id.attachment_file_txt);
    }

    /**
     * Empty, so tapping the preview icon does nothing.
     */
    @Override
    public void onImageClick() {

    }

    @Override
    public void updateView() {
        // Casts mAttachment to FileAttachment, so this view must only be given file attachments or
        // a ClassCastException follows.
        FileAttachment fileAt = (FileAttachment) mAttachment;
        mAttachementFileName.setText(fileAt.getFileName());
        // The icon is looked up in AttachmentUtil.IconFilekeyMap by MIME type. A type missing from
        // the map falls back to the file_generic_attachment drawable.
        if (AttachmentUtil.IconFilekeyMap.containsKey(fileAt
                .getMimeType()))
            mImageView
                    .setImageResource(AttachmentUtil.IconFilekeyMap
                            .get(fileAt.getMimeType()));
        else
            mImageView.setImageResource(R.drawable.file_generic_attachment);

    }

}
