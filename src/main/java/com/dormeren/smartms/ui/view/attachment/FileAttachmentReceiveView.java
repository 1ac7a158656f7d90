/*
 * Shows a received generic file attachment as a name, a size label and a type icon, and opens the
 * file in another app when the name is tapped. initView binds the layout's views, partly to fields
 * inherited from the parent receive view; updateView fills them from mAttachment; initEvent adds
 * the name tap handler after the parent's events. A tap reaches onImageClick only once the stored
 * attachment has the success status, and onImageClick then checks the file, works out a MIME type
 * and hands both to IntentUtil.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;

public class FileAttachmentReceiveView extends BaseAttachmentTransactionReceiveView {

    private static final String TAG = Logger.getTagForClass(FileAttachmentReceiveView.class);

    private CustomFontTextView mNameFile;

    private LinearLayout mFileShowContainer;

    public FileAttachmentReceiveView(Context context) {
        super(context);
    }

    public FileAttachmentReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // Inflates into this view itself, so each findViewById below searches the file receive
        // layout; initView must run before updateView or initEvent touch these fields.
        View.inflate(getContext(), R.layout.attachement_file_receive, this);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_file_download);
        mImageView = (ImageView) findViewById(R.id.attachment_file_image);
        mFileShowContainer = (LinearLayout) findViewById(R.id.layout_file_informations_receive);
        mNameFile = (CustomFontTextView) findViewById(R.id.attachment_file_name);
        mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_file_progress);
    }

    @Override
    public void updateView() {
        // The cast requires mAttachment to be a FileAttachment; any other type throws
        // ClassCastException here.
        FileAttachment fileAttachment = (FileAttachment) mAttachment;
        mFileShowContainer.setVisibility(View.VISIBLE);
        mNameFile.setText(fileAttachment.getFileName());
        mTransactionAttachTextSize.setText(FileUtil.computeFileSize(fileAttachment.getAttachmentSize()));
        // A MIME type with an entry in IconFilekeyMap gets its own icon; any other type falls back
        // to the generic file drawable.
        if (AttachmentUtil.IconFilekeyMap.containsKey(fileAttachment.getMimeType())) {
            mImageView.setImageResource(AttachmentUtil.IconFilekeyMap.get(fileAttachment.getMimeType()));
        } else {
            mImageView.setImageResource(R.drawable.file_generic_attachment);
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        mNameFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fetches the attachment again by id, so the status check uses the provider's copy
                // rather than mAttachment; taps on a file that has not reached the success status
                // do nothing.
                BaseAttachment attachment = AttachmentDataProvider.getInstance(FileAttachmentReceiveView.this
                        .getContext()).getAttachmentById(mAttachment.getAttachmentId());
                // status 5: attachment fully received
                if (attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {
                    onImageClick();
                }
            }
        });
    }

    @Override
    public void onImageClick() {
        // Any exception below, such as new File throwing NullPointerException on a null path or
        // the open call failing, is logged and shown as the corrupt-file toast.
        try {
            String attachmentPath = ((FileAttachment) mAttachment).getAttachmentPath();
            File file = new File(attachmentPath);
            if (!file.exists()) {
                Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
            } else {
                Uri uri = Uri.fromFile(file);
                String mimeType = ((FileAttachment) mAttachment).getMimeType();
                if (StringUtil.isEmpty(mimeType)) {
                    // With no stored MIME type, it is guessed from the extension:
                    // /storage/docs/report.pdf gives report.pdf, then pdf; a path with no
                    // separator gives lastIndexOf -1, so the whole path is used.
                    String file_with_extension = attachmentPath.substring(attachmentPath.lastIndexOf(File.separator) + 1);
                    // A name without a dot leaves mimeType as it was; for archive.tar.gz only gz
                    // is looked up.
                    if (file_with_extension.contains(".")) {
                        String extension = file_with_extension.substring(file_with_extension.lastIndexOf('.') + 1);
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
                IntentUtil.openAttachement(getContext(), uri, mimeType);
            }
        } catch (Exception e) {
            Logger.w(TAG, "Click on attachment file received view : Exception = " + e);
            Toast.makeText(getContext(), R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
        }
    }

}
