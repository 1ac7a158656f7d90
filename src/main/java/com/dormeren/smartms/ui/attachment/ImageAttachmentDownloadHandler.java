/*
 * Handles downloaded image attachments. On success it only asks the listener to refresh the
 * attachment view, with no parsing or extra data stored. Failure and error do nothing.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.Context;

import com.dormeren.smartms.data.item.MgmMessage;

public class ImageAttachmentDownloadHandler extends AttachmentDownloadHandler {

    protected ImageAttachmentDownloadHandler(Context context,
                                             MgmMessage mgmMessage,
                                             AttachmentDownloadListener attachmentDownloadListener) {
        super(context, mgmMessage, attachmentDownloadListener);
    }

    @Override
    protected void onDownloadSucceeded() {
        mAttachmentDownloadListener.refreshAttachmentView();
    }

    @Override
    protected void onDownloadFailed() {
    }

    @Override
    protected void onDownloadError() {
    }

}
