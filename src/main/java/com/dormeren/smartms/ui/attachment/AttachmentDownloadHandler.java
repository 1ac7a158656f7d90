/*
 * Builds the network request that downloads one message's attachment and routes its outcome to
 * per-type hooks. A subclass is created with the context, the message and the UI listener.
 * constructDownloadRequestHolder looks up the attachment by the message's attachment id and
 * creates a download request tagged with the message uuid. It wraps that request, a result
 * callback and an IdemParser in a holder that the caller runs. Each callback outcome calls one of
 * the three abstract hooks, so subclasses decide what to store and when to ask the listener to
 * redraw.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.Context;

import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;

public abstract class AttachmentDownloadHandler {

    protected Context mContext;
    protected MgmMessage mMgmMessage;
    protected AttachmentDownloadListener mAttachmentDownloadListener;

    protected AttachmentDownloadHandler(Context context,
                                        MgmMessage mgmMessage,
                                        AttachmentDownloadListener attachmentDownloadListener) {
        this.mMgmMessage = mgmMessage;
        this.mContext = context;
        this.mAttachmentDownloadListener = attachmentDownloadListener;
    }

    /**
     * The attachment is looked up again from the provider each time a holder is built. Nothing is
     * sent here; the caller passes the holder to the listener's executeRequest.
     */
    protected RequestHolder<?, ?> constructDownloadRequestHolder() {
        String uuid = mMgmMessage.getUuid();
        BaseAttachment attachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(mMgmMessage.getAttachmentId());
        AttachmentDownloadedRequest request = new AttachmentDownloadedRequest(mContext,
                attachment);
        request.setUuid(uuid);

        // The response text and the error code are not passed on, because the hooks take no
        // arguments. A subclass that needs them cannot get them through this path.
        ResultCallBack<String, String> accessNetCallBackDownloadRequest = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String o) {
                onDownloadSucceeded();
            }

            @Override
            public void onError(BaseRequest request, int errorMsg) {
                onDownloadError();
            }

            @Override
            public void onFailed(String msg) {
                onDownloadFailed();
            }
        };
        IdemParser idemParser = new IdemParser();
        return new RequestHolder<>(request, accessNetCallBackDownloadRequest, idemParser);
    }

    protected abstract void onDownloadSucceeded();

    protected abstract void onDownloadFailed();

    protected abstract void onDownloadError();

    /**
     * Implemented by the UI side. executeRequest runs the built holder, and refreshAttachmentView
     * is what subclasses call once a download has been handled.
     */
    public interface AttachmentDownloadListener {
        void refreshAttachmentView();

        void executeRequest(RequestHolder<?, ?> requestHolder);
    }

}
