/*
 * Chooses a download handler from the attachment's stored type and starts the download through the
 * caller's listener. executeDownloadTask reads the message's attachment and maps its type to a
 * handler subclass, with unlisted types going to the default handler. It then asks that handler
 * for a request holder and passes it to the listener's executeRequest. The same listener therefore
 * runs the request and later receives refreshAttachmentView from the handler.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.Context;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;

public class AttachmentDownloadManager {

    private Context mContext;
    private MgmMessage mMgmMessage;

    public AttachmentDownloadManager(MgmMessage mgmMessage, Context context) {
        this.mMgmMessage = mgmMessage;
        this.mContext = context;
    }

    /**
     * The attachment is read here to pick the type, and the handler reads it again when building
     * the request. If the provider returns null, calling getAttachmentType on it throws a
     * NullPointerException before any handler is made.
     */
    public void executeDownloadTask(AttachmentDownloadHandler.AttachmentDownloadListener attachmentDownloadListener) {
        AttachmentDownloadHandler attachmentDownloadHandler;
        BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(mMgmMessage.getAttachmentId());

        // Pick the handler matching the attachment type
        switch (baseAttachment.getAttachmentType()) {
            case LocalDB.TableAttachment.TYPE_GIF:
                attachmentDownloadHandler = new GifAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
            case LocalDB.TableAttachment.TYPE_CONTACT:
                attachmentDownloadHandler = new VCardAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
            case LocalDB.TableAttachment.TYPE_IMAGE:
                attachmentDownloadHandler = new ImageAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
            case LocalDB.TableAttachment.TYPE_VIDEO:
                attachmentDownloadHandler = new VideoAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
            case LocalDB.TableAttachment.TYPE_CALENDAR:
                attachmentDownloadHandler = new CalendarAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
            // Any type without its own case uses the default handler, which only refreshes the
            // view after a successful download.
            default:
                attachmentDownloadHandler = new DefaultAttachmentDownloadHandler(mContext, mMgmMessage, attachmentDownloadListener);
                break;
        }

        // Building the holder sends nothing. The listener runs it, and the chosen handler's hooks
        // fire from the callback when the request completes.
        RequestHolder<?, ?> requestHolder = attachmentDownloadHandler.constructDownloadRequestHolder();

        attachmentDownloadListener.executeRequest(requestHolder);
    }
}
