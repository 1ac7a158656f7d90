/*
 * Handles downloaded video attachments. On success it only asks the listener to refresh the
 * attachment view, with no parsing or extra data stored. Failure and error do nothing.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.Context;

import com.dormeren.smartms.data.item.MgmMessage;

public class VideoAttachmentDownloadHandler extends AttachmentDownloadHandler {

    protected VideoAttachmentDownloadHandler(Context context,
                                             MgmMessage mgmMessage,
                                             AttachmentDownloadHandler.AttachmentDownloadListener attachmentDownloadListener) {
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
