/*
 * Shows an outgoing generic file attachment as a name, a size label and a type icon, and opens the
 * local file in another app when the icon or the name is tapped. initView binds the send layout's
 * views, initEvent wires the icon, and updateView fills the text and icon and wires the name. Both
 * taps go to onImageClick, which checks the file exists, guesses a MIME type from the extension if
 * none is stored, and passes the file URI to IntentUtil; unlike the receive view, no status check
 * gates the tap.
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
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;

public class FileAttachmentSendView extends BaseAttachmentTransactionSendView {

    private static final String TAG = Logger.getTagForClass(FileAttachmentSendView.class);

    private CustomFontTextView mNameFile;

    private LinearLayout mFileShowContainer;

    public FileAttachmentSendView(Context context) {
        super(context);
    }

    public FileAttachmentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        View.inflate(getContext(), R.layout.attachement_file_send, this);
        mImageView = (ImageView) findViewById(R.id.attachment_file_image);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_file_upload);
        mFileShowContainer = (LinearLayout) findViewById(R.id.layout_file_informations);
        mNameFile = (CustomFontTextView) findViewById(R.id.attachment_file_name);
        mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_file_progress);
    }

    @Override
    public void updateView() {
        FileAttachment fileAttachment = (FileAttachment) mAttachment;
        mFileShowContainer.setVisibility(View.VISIBLE);
        // The name listener is set on every updateView call; each call replaces the previous one,
        // so one listener stays active.
        mNameFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
        mNameFile.setText(fileAttachment.getFileName());
        mTransactionAttachTextSize.setText(FileUtil.computeFileSize(fileAttachment.getAttachmentSize()));
        // Icon is looked up by MIME type, with the generic drawable for types missing from
        // IconFilekeyMap.
        if (AttachmentUtil.IconFilekeyMap.containsKey(fileAttachment.getMimeType()))
            mImageView.setImageResource(AttachmentUtil.IconFilekeyMap.get(fileAttachment.getMimeType()));
        else
            mImageView.setImageResource(R.drawable.file_generic_attachment);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // Icon taps are wired once here, after the parent's events, while name taps are wired in
        // updateView.
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
    }

    @Override
    public void onImageClick() {
        // Exceptions thrown anywhere below, including a null path reaching new File, are logged
        // and turned into the corrupt-file toast.
        try {
            String attachmentPath = ((FileAttachment) mAttachment).getAttachmentPath();
            File file = new File(attachmentPath);
            if (!file.exists()) {
                Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
            } else {
                // Uri.fromFile gives a file URI of the path for the app that opens it.
                Uri uri = Uri.fromFile(file);
                String mimeType = ((FileAttachment) mAttachment).getMimeType();
                if (StringUtil.isEmpty(mimeType)) {
                    // Extension fallback: /sdcard/Download/notes.txt gives notes.txt, then txt,
                    // which MimeTypeMap maps to text/plain; a name with no dot leaves mimeType
                    // unchanged.
                    String file_with_extension = attachmentPath.substring(attachmentPath.lastIndexOf(File.separator) + 1);
                    if (file_with_extension.contains(".")) {
                        String extension = file_with_extension.substring(file_with_extension.lastIndexOf('.') + 1);
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
                IntentUtil.openAttachement(getContext(), uri, mimeType);
            }
        } catch (Exception e) {
            Logger.w(TAG, "Click on attachment file send view : Exception = " + e);
            Toast.makeText(getContext(), R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
        }
    }
}
