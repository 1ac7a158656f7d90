/*
 * Previews a YouTube link attachment while a message is being written: a thumbnail image, the
 * video title and its formatted publish date, plus a delete button that the preview base class
 * handles. updateView reads all three from the attachment in mAttachment and the image file at its
 * attachment path.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;

public class YoutubeAttachmentPreView extends BaseAttachmentPreview {

    private CustomFontTextView mYoutubeAttachmentTitle;
    private CustomFontTextView mYoutubeAttachmentDate;

    public YoutubeAttachmentPreView(Context context) {
        super(context);
    }

    public YoutubeAttachmentPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        inflate(getContext(), R.layout.attachment_youtube_preview, this);
        mImageView = (ImageView) findViewById(R.id.attachment_youtube_image);
        mDeleteView = (ImageButton) findViewById(R.id.attachment_youtube_delete);
        mYoutubeAttachmentTitle = (CustomFontTextView) findViewById(R.id.youtube_attachment_title);
        mYoutubeAttachmentDate = (CustomFontTextView) findViewById(R.id.youtube_attachment_date);
    }

    @Override
    public void updateView() {
        YoutubeAttachment youtubeAttachment = (YoutubeAttachment) mAttachment;
        // The attachment path is read as an image file; BitmapFactory.decodeFile returns null for
        // a missing or unreadable file, and that null clears the image view.
        mImageView.setImageBitmap(BitmapFactory.decodeFile(youtubeAttachment.getAttachmentPath()));
        mYoutubeAttachmentTitle.setText(youtubeAttachment.getTitle());
        // The publish date goes to DateUtil without an emptiness check, unlike in the receive
        // view.
        mYoutubeAttachmentDate.setText(DateUtil.getDateInFormat(youtubeAttachment.getPublishedAt()));
    }

    @Override
    public void onImageClick() {
    }
}
