/*
 * Fallback for attachment types that the manager does not list. After a successful download it
 * only asks the listener to refresh the attachment view; failure and error do nothing.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.Context;

import com.dormeren.smartms.data.item.MgmMessage;

public class DefaultAttachmentDownloadHandler extends AttachmentDownloadHandler {

    protected DefaultAttachmentDownloadHandler(Context context,
                                               MgmMessage mgmMessage,
                                               AttachmentDownloadListener attachmentDownloadListener) {
        super(context, mgmMessage, attachmentDownloadListener);
    }

    @Override
    protected void onDownloadSucceeded() {
        // Nothing is parsed or stored for these types before the view is refreshed.
        mAttachmentDownloadListener.refreshAttachmentView();
    }

    @Override
    protected void onDownloadFailed() {
    }

    @Override
    protected void onDownloadError() {
    }

}
