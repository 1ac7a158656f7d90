/*
 * Shows the receiving state of an incoming message's attachment by toggling a date label and a
 * status label. State arrives in two ways. updateStateView reads the attachment status stored by
 * the attachment provider, while setTransactionState maps a numeric transaction state for the held
 * message. Both paths use the same private helpers, so a given state produces the same labels
 * either way. Only the failed state reaches beyond the view, by notifying the listener if one is
 * set.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.http.request.TransactionState;

import java.util.List;

public class MessageReceiveStateView extends MessageStateView {

    public MessageReceiveStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageReceiveStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageReceiveStateView(Context context) {
        this(context, null);
    }

    @Override
    protected void initView() {
        // Inflates the receive layout into this view and binds the date label and the
        // download-status label that the state helpers toggle.
        View.inflate(getContext(), R.layout.message_receive_state, this);
        mDateTextView = (TextView) findViewById(R.id.message_receive_time);
        mAttachmentStatusTextView = (TextView) findViewById(R.id.message_receive_download_progress_title);

    }

    @Override
    protected void initEvent() {
    }

    private void initialized() {
        mDateTextView.setVisibility(View.VISIBLE);
        mAttachmentStatusTextView.setVisibility(View.GONE);
    }

    /**
     * Waiting only hides the status text and leaves the date label's visibility untouched, unlike
     * the initial and success states.
     */
    private void waitting() {
        mAttachmentStatusTextView.setVisibility(View.GONE);
    }

    /**
     * Transfer and pending both show the status text with a fixed string, and the string does not
     * depend on the sizes passed.
     */
    private void transfer(long transferedContentAttachmentSize, long alreadySentContentSize) {
        mAttachmentStatusTextView.setVisibility(View.VISIBLE);
        mAttachmentStatusTextView.setText(R.string.message_attachment_downloading);
    }

    private void pending(long transferedContentAttachmentSize, long alreadySentContentSize) {
        mAttachmentStatusTextView.setVisibility(View.VISIBLE);
        mAttachmentStatusTextView.setText(R.string.message_attachment_pending);
    }

    /**
     * Besides restoring the date, this reports the failure to mStateAttachmentViewListener when
     * one is set.
     */
    private void failedAttachment() {
        mDateTextView.setVisibility(View.VISIBLE);
        mAttachmentStatusTextView.setVisibility(View.GONE);
        if (mStateAttachmentViewListener != null) {
            mStateAttachmentViewListener.onFailedAttachment();
        }
    }

    private void success() {
        mAttachmentStatusTextView.setVisibility(View.GONE);
        mDateTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateStateView(BaseMessage message, List<PhoneItem> mPhoneItemList) {

        // The view stays unchanged for a message that is not an MgmMessage, for an attachment id
        // that finds no stored attachment, and for an unknown status.
        if (message instanceof MgmMessage) {
            MgmMessage mgmmessage = (MgmMessage) message;
            AttachmentDataProvider prov = AttachmentDataProvider.getInstance(getContext());
            BaseAttachment attachment = prov.getAttachmentById(mgmmessage.getAttachmentId());
            if (attachment != null) {
                long attachmentSize = attachment.getAttachmentSize();
                long downloadedSize = attachment.getBytesTransfered();

                switch (attachment.getAttachmentStatus()) {
                case BaseAttachment.STATUS_INITIAL:
                    initialized();
                    break;
                case BaseAttachment.STATUS_WAITING:
                    waitting();
                    break;
                case BaseAttachment.STATUS_PENDING:
                    pending(attachmentSize, downloadedSize);
                    break;
                case BaseAttachment.STATUS_TRANSFER:
                    transfer(attachmentSize, downloadedSize);
                    break;
                case BaseAttachment.STATUS_SUCCESS:
                    success();
                    break;
                case BaseAttachment.STATUS_FAILED:
                    failedAttachment();
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected void setTransactionState(TransactionState transactionState) {
        // Requires the held message to be an MgmMessage; any other type fails at the cast.
        MgmMessage mgmmessage = (MgmMessage) mMessage;

        // Prefers the attachment already held by the message and falls back to the provider lookup
        // by id only when it is absent. When neither finds one, the method returns without
        // changing the view.
        BaseAttachment attachment = mgmmessage.getAttachment();
        if (attachment == null) {
            AttachmentDataProvider prov = AttachmentDataProvider.getInstance(getContext());
            attachment = prov.getAttachmentById(mgmmessage.getAttachmentId());
            if (attachment == null) {
                return;
            }
        }

        long attachmentSize = attachment.getAttachmentSize();
        long downloadedSize = attachment.getBytesTransfered();
        // Numeric states map to the same helpers as the status switch above: 0 initial, 1 waiting,
        // 2 transfer, 3 pending, 4 failed and 5 success. Other values change nothing.
        switch (transactionState.getValue()) {
        case 0:
            initialized();
            break;
        case 1:
            waitting();
            break;
        case 3:
            pending(attachmentSize, downloadedSize);
            break;
        case 2:
            transfer(attachmentSize, downloadedSize);
            break;
        case 5:
            success();
            break;
        case 4:
            failedAttachment();
            break;
        default:
            break;
        }
    }

}
