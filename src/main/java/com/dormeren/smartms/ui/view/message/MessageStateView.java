package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.network.http.request.TransactionState;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.List;

/**
 * Represent a message details (date + status) view
 */
public abstract class MessageStateView extends MessageInfoDetailView {

    private static final String TAG = Logger.getTagForClass(MessageSendView.class);

    /** TextView that display the status of the attachments of the message */
    protected TextView mAttachmentStatusTextView;

    protected IStateAttachmentView mStateAttachmentViewListener;

    public MessageStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageStateView(Context context) {
        this(context, null);
    }

    /**
     * mMessage must be set before setMessageDate, which reads its server date.
     */
    public void resetViews(BaseMessage message, List<PhoneItem> listReceverPhoneItems) {
        mMessage = message;
        setMessageDate();
        updateInfosDetailsView(message, listReceverPhoneItems);
    }

    /**
     * Update view details attributes through the state view
     * 
     * @param message
     */
    protected void updateInfosDetailsView(BaseMessage message, List<PhoneItem> listReceverPhoneItems) {
        // By default only delegates; subclasses can override to update more.
        updateStateView(message, listReceverPhoneItems);
    }

    /**
     * Update the view according to the given transaction state
     * 
     * @param transactionState
     */
     protected abstract void setTransactionState(TransactionState transactionState);

    /**
     * Update the state view of the message
     * 
     * @param message
     */
    public abstract void updateStateView(BaseMessage message, List<PhoneItem> listReceverPhoneItems);

    /**
     * The server date must be epoch milliseconds as text. A null or non-numeric value throws
     * NumberFormatException, which is logged. That case and an empty formatted result both keep
     * the previous date text.
     */
    protected void setMessageDate() {
        try {
            String dateString = DateUtil.getMgmDayStyle(this.getContext(), new Date(Long.parseLong(mMessage
                    .getServerDate())));
            if (!StringUtil.isEmpty(dateString)) {
                mDateTextView.setText(dateString);
            }
        }
        catch (NumberFormatException ex) {
            Logger.e(TAG, "" + ex.getMessage());
        }
    }

    protected void setStateAttachmentViewListener(
            com.dormeren.smartms.ui.view.message.MessageStateView.IStateAttachmentView mStateAttachmentViewListener) {
        this.mStateAttachmentViewListener = mStateAttachmentViewListener;
    }

    /**
     * Listener for attachment state events
     */
    public interface IStateAttachmentView {

        /**
         * Called when an attachment failed
         */
        void onFailedAttachment();
    }

}
