/*
 * Shows a dialog with details of one message: its send or receive date, the attachment size for an
 * MgmMessage, one delivery row per recipient and, for messages in threads that are not one-to-one,
 * how many recipients received it. newInstance passes the message and a phone list as parcelable
 * arguments, and onCreateView reads them back and fills every view. The delivery rows and the
 * count are set through posted runnables, so they run on the UI thread after the current pass.
 * update lets a caller refresh the delivery views for a message with the same UUID.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.message.MessageDetailDialogDeliveryItemViewError;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDetailDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = Logger.getTagForClass(MessageDetailDialogFragment.class);
    private static String BASE_MESSAGE_KEY = "base_message_key";
    private static String PHONE_LIST_KEY = "phone_list_key";
    private BaseMessage mBaseMessage;
    private TextView mTitleTextView;
    private Button mOkButton;
    private List<PhoneItem> mPhoneList;
    private LinearLayout mDeliveryContent;
    // Message delivery report view;
    private CustomFontTextView messageDetailDeliveryCountTextView;

    public MessageDetailDialogFragment() {
    }

    /**
     * The list must really be an ArrayList of parcelable items, since it is cast before being
     * stored. The message must be parcelable too.
     */
    public static MessageDetailDialogFragment newInstance(BaseMessage baseMessage, List<PhoneItem> phoneItem) {
        MessageDetailDialogFragment messageDetailDialogFragment = new MessageDetailDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(BASE_MESSAGE_KEY, baseMessage);
        args.putParcelableArrayList(PHONE_LIST_KEY, (ArrayList<? extends Parcelable>) phoneItem);
        messageDetailDialogFragment.setArguments(args);

        return messageDetailDialogFragment;
    }

    public void initEvent() {
        mOkButton.setOnClickListener(this);
    }

    public void initData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate, so mBaseMessage stays null until the
        // view is first created. Until then, update ignores any call.
        mBaseMessage = getArguments().getParcelable(BASE_MESSAGE_KEY);
        mPhoneList = getArguments().getParcelableArrayList(PHONE_LIST_KEY);

        View view = inflater.inflate(R.layout.message_detail_dialog_fragment,
                container, false);

        getDialog().setCanceledOnTouchOutside(true);
        // A window feature must be requested before the dialog's content is set, and
        // DialogFragment sets it only after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mTitleTextView = (TextView) view.findViewById(R.id.fragment_message_detail_title);
        mOkButton = (Button) view.findViewById(R.id.fragment_message_detail_ok_btn);
        messageDetailDeliveryCountTextView = (CustomFontTextView)
                view.findViewById(R.id.message_send_delivery_count);
        mTitleTextView.setText(getResources().getString(R.string.message_dialog_options_details));
        TextView sendReceiveDateTextView = (TextView) view.findViewById(R.id.dialog_message_send_receive_date);
        mDeliveryContent = (LinearLayout) view.findViewById(R.id.dialog_message_delivery_content);
        // box type 1: received message
        if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX)
            mDeliveryContent.setVisibility(View.GONE);

        // Size stays 0 for an SmsMessage, and for an MgmMessage with no attachment id or no stored
        // attachment. A size of 0 keeps the size row hidden.
        long size = 0;
        if (mBaseMessage instanceof SmsMessage) {
            showDeliveryDetails();
        } else if (mBaseMessage instanceof MgmMessage) {
            BaseAttachment attachment = null;
            MgmMessage mgmMessage = (MgmMessage) mBaseMessage;
            showDeliveryDetails();
            String attachmentId = mgmMessage.getAttachmentId();
            if (!StringUtil.isEmpty(attachmentId)) {
                attachment = AttachmentDataProvider.getInstance(SmartMsApplication.getContext()).getAttachmentById(attachmentId);
            }
            if (attachment != null)
                size = attachment.getAttachmentSize();
        }
        // formatFileSize turns bytes into a unit string, for example 2048 into about 2 KB. The
        // leading space separates it from its label.
        if (size > 0) {
            view.findViewById(R.id.layout_message_detail_size).setVisibility(View.VISIBLE);
            TextView sendReceiveSizeTextView = ((TextView) view.findViewById(R.id.dialog_message_size));
            sendReceiveSizeTextView.setText(" " + Formatter.formatFileSize(getActivity(), size));
        }

        // Received messages show the server date of their single delivery record and never get a
        // delivery count. With no record, the date view keeps its layout text.
        if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {

            MessageDelivery messageDelivery = MessageDeliveryDataProvider.getInstance(getActivity()).getSingleDelivery(mBaseMessage.getId());
            if (messageDelivery != null) {
                // The server date is read as epoch milliseconds, as is the local date used for
                // sent messages below.
                Date date = new Date(Long.valueOf(messageDelivery.getServerDate()).longValue());
                String receiveDateStr = DateUtil.getMgmDayStyle(getActivity(), date);
                sendReceiveDateTextView.setText(getActivity().getString(R.string.message_receive_date, receiveDateStr));
            }
        } else {
            long sendDateTimeStamp = Long.valueOf(mBaseMessage.getLocalDate());
            sendReceiveDateTextView.setText(getActivity().getString(R.string.message_send_date, DateUtil.getMgmDayStyle(getActivity(), new Date(sendDateTimeStamp))));
            // init delivery report view;
            updateDeliverReport();
        }

        initEvent();
        return view;
    }

    /**
     * Shows the success count only when the message has a thread id and its thread is found with a
     * type other than one-to-one. Otherwise the count view is left as it is.
     */
    private void updateDeliverReport() {
        String threadId = mBaseMessage.getThreadId();
        if (!StringUtil.isEmpty(threadId)) {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getActivity()).getThreadById(threadId);
            if (threadItem != null) {
                int threadType = threadItem.getThreadType();
                if (threadType != ThreadItem.THREAD_TYPE_ONE_TO_ONE)
                    initDeliveryCountView(mBaseMessage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Does nothing before onCreateView has set mBaseMessage, for null input, or for a message with
     * another UUID. A match reloads both the count and the delivery rows from the providers.
     */
    public void update(BaseMessage baseMessage) {
        if (mBaseMessage == null || baseMessage == null) {
            return;
        }
        if (baseMessage.getUuid().equals(mBaseMessage.getUuid())) {

            updateDeliverReport();
            showDeliveryDetails();
        }
    }

    /**
     * Posted to the container so the rebuild runs on the UI thread after pending work.
     * removeAllViews comes first so that repeated calls from update do not stack duplicate rows.
     */
    private void showDeliveryDetails() {
        mDeliveryContent.post(new Runnable() {
            @Override
            public void run() {
                mDeliveryContent.removeAllViews();
                if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX)
                    mDeliveryContent.setVisibility(View.GONE);
                // The message is loaded again from the provider by id instead of using the
                // parceled copy, and its id then keys the delivery lookup.
                BaseMessage message = MessageDataProvider.getInstance(getActivity()).getMessageById(mBaseMessage.getId());

                List<MessageDelivery> messageDeliveryList = MessageDeliveryDataProvider.getInstance(getActivity()).getDeliveryList(message.getId());
                if (messageDeliveryList != null) {
                    // Each delivery record gets its own new row view, filled from that record.
                    for (MessageDelivery deliveryReportStatus : messageDeliveryList) {

                        MessageDetailDialogDeliveryItemViewError deliveryItemView = new MessageDetailDialogDeliveryItemViewError(getActivity());
                        deliveryItemView.updateView(deliveryReportStatus);
                        mDeliveryContent.addView(deliveryItemView);
                    }
                }
            }
        });
    }

    /**
     * Counts the records with DELIVERY_SUCCESS and shows the plural string for that number. For
     * example, statuses success, failed, success give 2. With zero successes the view is hidden,
     * and a null or empty list leaves the view untouched.
     */
    private void initDeliveryCountView(BaseMessage baseMessage) {
        String messageId = baseMessage.getId();
        // init delivery report view;
        int deliverySuccessCount = 0;

        // Get message deliveries using message id
        List<MessageDelivery> messageDeliveryList = MessageDeliveryDataProvider.getInstance(getActivity()).getDeliveryList(messageId);
        if (messageDeliveryList != null && messageDeliveryList.size() > 0) {
            for (MessageDelivery messageDelivery : messageDeliveryList) {
                // Count the successful deliveries (status 0)
                int deliveryStatus = messageDelivery.getDelivery();
                if (deliveryStatus == MessageDelivery.DELIVERY_SUCCESS) {
                    deliverySuccessCount++;
                }
            }

            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            String deliveryDetail = getActivity().getResources().getQuantityString(R.plurals.message_detail_received_by,
                    deliverySuccessCount, deliverySuccessCount);
            if (deliverySuccessCount != 0) {
                // Both branches post, so the visibility and text change on the UI thread after the
                // current pass.
                messageDetailDeliveryCountTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        messageDetailDeliveryCountTextView.setVisibility(View.VISIBLE);
                        messageDetailDeliveryCountTextView.setText(deliveryDetail);
                    }
                });
            } else {
                messageDetailDeliveryCountTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        messageDetailDeliveryCountTextView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
