/*
 * Shows the send state under an outgoing message: a date, a pending icon, a success and failure
 * summary and, for messages with several delivery records, a table of per-recipient rows that can
 * be expanded. updateStateView loads the message's delivery records off the UI thread. It then
 * picks singleSent, singleFailed, mutipleDelivery or updateAttachmentTextStatus by box type, and
 * each of these first calls initMessageSendStateView so that only its own widgets stay visible.
 * The loaded list is kept in mListMessageDelivery and the isMutiple flag is set along with it.
 * openOrCloseSendDetailView reads both when the result container is tapped, to build or hide the
 * detail table. initEvent uses mSendResultContainer, so it works only after initView has assigned
 * it.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.http.request.TransactionState;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageSendStateView extends MessageStateView {

    private static final String TAG = Logger.getTagForClass(MessageSendStateView.class);

    /**
     * Pending icon. It is shown for outbox and queued messages and hidden by every reset.
     */
    private ImageView mSendWaitingImageView;

    /**
     * Holds one inflated row per delivery record. It stays hidden until openOrCloseSendDetailView
     * expands it, and its old rows are only removed when it is rebuilt.
     */
    private TableLayout mDeliveryView;
    private CustomFontTextView mSuccessNumCustomFontTextView;
    private CustomFontTextView mFailedNumCustomFontTextView;
    private CustomFontTextView mTriangleCustomFontTextView;
    private CustomFontTextView mSendFailedCustomFontTextView;
    private LinearLayout mSendResultContainer;

    /**
     * Records from the most recent background load in updateStateView. openOrCloseSendDetailView
     * later hands this list to setDeliveryInfo, so the detail table always reflects the last load
     * rather than a fresh query.
     */
    private List<MessageDelivery> mListMessageDelivery;

    /**
     * True only after mutipleDelivery has seen more than one record. It gates expanding the detail
     * table, and initMessageSendStateView resets it to false.
     */
    private boolean isMutiple;

    /**
     * UUID of the message whose state was last applied in onPostExecute. If a reused view is given
     * a message with another UUID, the old result and pending icon are hidden at once instead of
     * showing stale state during the reload.
     */
    private String mCurrentContentUuid;

    public MessageSendStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The shorter constructors delegate with defStyle 0 and null attrs, so all setup runs through
     * the three-argument constructor and its superclass.
     */
    public MessageSendStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageSendStateView(Context context) {
        this(context, null);
    }

    @Override
    protected void initEvent() {
        // Tapping the result row toggles the per-recipient table. It has an effect only when
        // isMutiple is true.
        mSendResultContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openOrCloseSendDetailView();
            }
        });
    }

    @Override
    protected void initView() {
        // Passing this as the root attaches the inflated layout to this view, so the findViewById
        // calls below search its new children.
        View container = inflate(getContext(), R.layout.message_send_state, this);

        mDateTextView = (TextView) findViewById(R.id.message_send_time);
        mAttachmentStatusTextView = (TextView) findViewById(R.id.message_send_progressbar_title);

        mSendWaitingImageView = (ImageView) findViewById(R.id.message_send_state_pending);

        mSendResultContainer = (LinearLayout) findViewById(R.id.message_send_result);
        mSendFailedCustomFontTextView = (CustomFontTextView) findViewById(R.id.message_send_state_failed);
        mFailedNumCustomFontTextView = (CustomFontTextView) findViewById(R.id.message_send_failed_num);
        mSuccessNumCustomFontTextView = (CustomFontTextView) findViewById(R.id.message_send_sucess_num);
        mTriangleCustomFontTextView = (CustomFontTextView) findViewById(R.id.message_send_state_triangle);

        mDeliveryView = (TableLayout) findViewById(R.id.message_send_state_info);

        FontUtil.initializeCustomFonts(getContext(), container);
    }

    @Override
    public void updateStateView(final BaseMessage baseMessage, List<PhoneItem> recipients) {

        /** Hide the previous state when the view now shows a different message */
        if (mCurrentContentUuid == null || !mCurrentContentUuid.equals(baseMessage.getUuid())) {
            // When the same message is refreshed, these stay as they are, so the current state
            // remains on screen until the new result arrives.
            mSendResultContainer.setVisibility(View.GONE);
            mSendWaitingImageView.setVisibility(View.GONE);
        }

        // Each call starts its own task. The delivery query runs in the background and all view
        // changes happen in onPostExecute.
        new AsyncTask<Void, Void, List<MessageDelivery>>() {

            @Override
            protected List<MessageDelivery> doInBackground(Void... arg0) {
                String messageId = baseMessage.getId();
                // Stored in the field as well as returned, so a later tap can build the detail
                // rows without querying again.
                mListMessageDelivery = MessageDeliveryDataProvider.getInstance(getContext())
                        .getDeliveryList(messageId);
                return mListMessageDelivery;
            }

            @Override
            protected void onPostExecute(List<MessageDelivery> deliveryInfo) {

                // Only MgmMessage carries an attachment. For other types attachment stays null,
                // which updateAttachmentTextStatus treats as having no attachment.
                int boxType = baseMessage.getBoxType();
                BaseAttachment attachment = null;
                if (baseMessage instanceof MgmMessage) {
                    attachment = ((MgmMessage) baseMessage).getAttachment();
                }
                switch (boxType) {
                    case BaseMessage.BOX_TYPE_SENT:

                        // Zero or one record uses the single-recipient display, and two or more
                        // use the counted summary. For example, three records for a sent message
                        // go to mutipleDelivery.
                        if (deliveryInfo == null || deliveryInfo.size() == 0 || deliveryInfo.size() == 1) {
                            singleSent(baseMessage);
                        } else {
                            mutipleDelivery(deliveryInfo);
                        }
                        break;
                    case BaseMessage.BOX_TYPE_FAILED:
                        if (deliveryInfo == null || deliveryInfo.size() == 0 || deliveryInfo.size() == 1) {
                            singleFailed();
                        } else {
                            mutipleDelivery(deliveryInfo);
                        }
                        break;
                    // Outbox and queued messages share one path, and updateAttachmentTextStatus
                    // picks the text from boxType.
                    case BaseMessage.BOX_TYPE_OUTBOX:
                    case BaseMessage.BOX_TYPE_QUEUED:
                        updateAttachmentTextStatus(attachment, boxType);
                        break;
                }
                // Set after the display has been updated, including for box types that change
                // nothing, so the next updateStateView compares against the message just handled.
                mCurrentContentUuid = baseMessage.getUuid();
            }
        }.execute();
    }

    /**
     * Resets every summary widget to GONE and clears the count texts and their right drawables. It
     * hides the detail table without removing its rows and resets isMutiple, so nothing from a
     * previous message leaks into the next display.
     */
    private void initMessageSendStateView() {
        mFailedNumCustomFontTextView.setVisibility(View.GONE);
        mFailedNumCustomFontTextView.setText("");
        mAttachmentStatusTextView.setVisibility(View.GONE);
        mDateTextView.setVisibility(View.GONE);
        mTriangleCustomFontTextView.setVisibility(View.GONE);
        mSuccessNumCustomFontTextView.setVisibility(View.GONE);
        mSendFailedCustomFontTextView.setVisibility(View.GONE);
        mSendWaitingImageView.setVisibility(View.GONE);
        mSendResultContainer.setVisibility(View.GONE);

        mSuccessNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mFailedNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mDeliveryView.setVisibility(View.GONE);
        isMutiple = false;

        mSuccessNumCustomFontTextView.setText("");
    }

    private void updateAttachmentTextStatus(BaseAttachment attachment, int boxType) {
        initMessageSendStateView();
        boolean hasAttachment = attachment != null;
        // An attachment whose status is not STATUS_SUCCESS shows the sending or pending text next
        // to the pending icon. Without an attachment, or once it has succeeded, only the icon is
        // shown.
        if (hasAttachment && attachment.getAttachmentStatus() != BaseAttachment.STATUS_SUCCESS) {
            mAttachmentStatusTextView.setVisibility(View.VISIBLE);
            if (boxType == BaseMessage.BOX_TYPE_OUTBOX) {
                mAttachmentStatusTextView.setText(R.string.message_attachment_sending);
            } else if (boxType == BaseMessage.BOX_TYPE_QUEUED) {
                mAttachmentStatusTextView.setText(R.string.message_attachment_pending);
            }
            mSendWaitingImageView.setVisibility(View.VISIBLE);
        } else {
            mAttachmentStatusTextView.setVisibility(View.GONE);
            mAttachmentStatusTextView.setText("");
            mSendWaitingImageView.setVisibility(View.VISIBLE);
        }
    }

    private void singleSent(BaseMessage message) {
        initMessageSendStateView();
        // For SMS messages the attachment status text view is reused to show the SMS type label.
        if (message instanceof SmsMessage) {
            mAttachmentStatusTextView.setVisibility(View.VISIBLE);
            mAttachmentStatusTextView.setText(R.string.message_type_sms);
        }
        // With no delivery record, delivery stays DELIVERY_PENDING, so the container and date are
        // shown with no status icon.
        int delivery = MessageDelivery.DELIVERY_PENDING;
        MessageDelivery messageDelivery = MessageDeliveryDataProvider.getInstance(getContext()).getSingleDelivery(
                message.getId());

        if (messageDelivery != null) {
            delivery = messageDelivery.getDelivery();
        }
        switch (delivery) {
            case MessageDelivery.DELIVERY_PENDING:
                mSendResultContainer.setVisibility(View.VISIBLE);
                mDateTextView.setVisibility(View.VISIBLE);
                break;
            case MessageDelivery.DELIVERY_SUCCESS:
                boolean fallBack;
                // Group threads skip the fallback lookup. For other threads, isFallBack on the
                // record's fallback UUID decides whether the fallback success icon replaces the
                // normal one.
                ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(message.getThreadId());
                if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
                    /*
                     * no fallback for this thread type
                     */
                    fallBack = false;
                } else
                    fallBack = MessageDataProvider.getInstance(getContext()).isFallBack(
                            messageDelivery.getFallbackUuid());
                Drawable right;
                if (fallBack) {
                    right = getResources().getDrawable(R.drawable.message_reception_fallback_detail_ok);
                } else {
                    right = getResources().getDrawable(R.drawable.message_reception_detail_ok);
                }
                mSuccessNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                mSuccessNumCustomFontTextView.setVisibility(View.VISIBLE);
                break;
            case MessageDelivery.DELIVERY_FAIL:
                mFailedNumCustomFontTextView.setVisibility(View.VISIBLE);
                mFailedNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.message_state_detail_not_ok), null);
                break;
            case MessageDelivery.DELIVERY_SERVER_SUCCESS:
                mSuccessNumCustomFontTextView.setVisibility(View.VISIBLE);
                mSuccessNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.message_state_pending_server), null);
                break;
            default:
                break;
        }
        // Runs after the switch for every delivery value, including unknown ones that hit default,
        // so the container and date are always visible for a single sent message.
        mSendResultContainer.setVisibility(View.VISIBLE);
        mDateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * A single failed message shows the resend hint in place of any delivery icon.
     */
    private void singleFailed() {
        initMessageSendStateView();
        mSendResultContainer.setVisibility(View.VISIBLE);
        mSendFailedCustomFontTextView.setVisibility(View.VISIBLE);
        mSendFailedCustomFontTextView.setText(R.string.message_long_press_resend);
        mDateTextView.setVisibility(View.VISIBLE);
    }

    private void mutipleDelivery(List<MessageDelivery> deliveryInfo) {
        initMessageSendStateView();
        mSendResultContainer.setVisibility(View.VISIBLE);
        mDateTextView.setVisibility(View.VISIBLE);
        // The triangle starts pointing down, but it is made visible only on the multi-record path
        // below.
        mTriangleCustomFontTextView.setBackgroundResource(R.drawable.message_state_triangle_down);

        // With one record, isMutiple stays false, so only the container and date show and tapping
        // does nothing.
        if (deliveryInfo.size() == 1) {
            isMutiple = false;
        } else {
            isMutiple = true;
            int success = 0;
            int failed = 0;
            // Counts per status. For example, records SUCCESS, SUCCESS and FAIL, where the failed
            // recipient is a locally known phone not pushed from the server, give success 2 and
            // failed 1. The view then shows "2" with the ok icon and "1" with the not-ok icon.
            // DELIVERY_SERVER_SUCCESS records are not counted.
            for (MessageDelivery messageDelivery : deliveryInfo) {
                int deliveryStatus = messageDelivery.getDelivery();
                switch (deliveryStatus) {
                    case MessageDelivery.DELIVERY_SUCCESS:
                        success++;
                        break;
                    case MessageDelivery.DELIVERY_FAIL:
                        // A failure is counted only if a phone item exists for the normalized
                        // number and it is either not pushed from the server or has
                        // isTotrInstalled. A failed record with no matching phone item, or a
                        // pushed one without isTotrInstalled, adds nothing.
                        String number = messageDelivery.getRecipientAddress();
                        number = RecipientUtil.getInternationalPhoneNumber(getContext(), number);
                        PhoneItem phoneItem = PhoneDataProvider.getInstance(getContext())
                                .getPhoneItemByNumber(number);
                        if (phoneItem != null && (!phoneItem.isPushedFromServer() || phoneItem.isTotrInstalled())) {
                            // means that is a failed message
                            failed++;
                        }
                        break;
                    // Any pending record shows the resend hint. Pending records do not add to
                    // either count.
                    case MessageDelivery.DELIVERY_PENDING:
                        mSendFailedCustomFontTextView.setVisibility(View.VISIBLE);
                        mSendFailedCustomFontTextView.setText(R.string.message_long_press_resend);
                        break;
                }
            }

            mTriangleCustomFontTextView.setVisibility(View.VISIBLE);
            // A count of zero leaves its view hidden and empty from the reset.
            if (success > 0) {
                mSuccessNumCustomFontTextView.setVisibility(View.VISIBLE);
                Drawable successRightDrawable = getResources().getDrawable(R.drawable.message_reception_detail_ok);
                mSuccessNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, successRightDrawable, null);
                mSuccessNumCustomFontTextView.setText("" + success);
            }

            if (failed > 0) {
                mFailedNumCustomFontTextView.setVisibility(View.VISIBLE);
                mFailedNumCustomFontTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.message_state_detail_not_ok), null);
                mFailedNumCustomFontTextView.setText("" + failed);
            }

        }
    }

    /**
     * Collapses the table if it is visible. Otherwise it rebuilds all rows from the last loaded
     * list on every expansion. Single-record displays ignore the tap.
     */
    public void openOrCloseSendDetailView() {
        if (isMutiple) {
            if (mDeliveryView.getVisibility() == View.VISIBLE) {
                mTriangleCustomFontTextView.setBackgroundResource(R.drawable.message_state_triangle_down);
                mDeliveryView.setVisibility(View.GONE);
            } else {
                setDeliveryInfo(mListMessageDelivery);
            }
        }
    }

    /**
     * Builds one row per delivery record in the background, then swaps the rows into mDeliveryView
     * in onPostExecute and scrolls the enclosing list to this view.
     */
    private void setDeliveryInfo(final List<MessageDelivery> deliveryInfo) {
        AsyncTask<Void, Void, List<LinearLayout>> mDeliveryInfoTask = new AsyncTask<Void, Void, List<LinearLayout>>() {
            @Override
            protected List<LinearLayout> doInBackground(Void... params) {
                List<LinearLayout> mListDeliveryViews = null;
                ThreadItem threadItem = null;

                // The thread is looked up once, through the first record's message, and its type
                // then decides the fallback check for every row.
                if (deliveryInfo != null && deliveryInfo.size() > 0) {
                    MessageDelivery deliver = deliveryInfo.get(0);
                    BaseMessage message = MessageDataProvider.getInstance(getContext()).getMessageById(
                            deliver.getMessageId());
                    if (message != null)
                        threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(message.getThreadId());
                }
                for (MessageDelivery messageDelivery : deliveryInfo) {
                    LinearLayout row = (LinearLayout) inflate(getContext(), R.layout.message_send_status_item, null);
                    CustomFontTextView name = (CustomFontTextView) row.findViewById(R.id.message_recipient_name);
                    ImageView delivery = (ImageView) row.findViewById(R.id.img_message_delivery_status);

                    String number = messageDelivery.getRecipientAddress();
                    number = PhoneNumberUtil.getInternationalNumberFromServer(getContext(), number);
                    PhoneItem phoneItem = PhoneDataProvider.getInstance(getContext()).getPhoneItemByNumber(number);
                    // The row name falls back in order: contact display name, then the phone
                    // item's display number, then the normalized number. If no phone item is
                    // found, the normalized number is used directly.
                    String recipientName = number;

                    if (phoneItem != null) {
                        recipientName = ContactDataProvider.getInstance(getContext()).getDisplayName(
                                phoneItem.getSystemContactId());

                        if (StringUtil.isEmpty(recipientName)) {
                            recipientName = phoneItem.getDisplayNumber();
                        }
                        if (StringUtil.isEmpty(recipientName)) {
                            recipientName = number;
                        }
                    }

                    name.setText(recipientName);

                    int deliveryStatus = messageDelivery.getDelivery();
                    boolean fallback;
                    // A null threadItem, for example when the message was not found, is treated as
                    // non-group, so the per-recipient fallback count is still checked.
                    if (threadItem != null && threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
                        /*
                         * no fallback for this thread type
                         */
                        fallback = false;
                    } else {
                        fallback = MessageDeliveryDataProvider.getInstance(getContext()).getCountHaveFallbackSMS(
                                messageDelivery.getFallbackUuid(), messageDelivery.getRecipientAddress());
                    }

                    // DELIVERY_PENDING has no case, so such rows keep whatever icon the row layout
                    // defines.
                    switch (deliveryStatus) {
                        case MessageDelivery.DELIVERY_SUCCESS:
                            if (fallback) {
                                delivery.setImageResource(R.drawable.message_reception_fallback_detail_ok);
                            } else {
                                delivery.setImageResource(R.drawable.message_state_detail_ok);
                            }
                            break;
                        case MessageDelivery.DELIVERY_FAIL:
                            // Recipients pushed from the server without isTotrInstalled get the
                            // not-authenticated icon instead of the failure icon. This matches
                            // mutipleDelivery not counting them as failed.
                            if (phoneItem != null && phoneItem.isPushedFromServer() && !phoneItem.isTotrInstalled()) {
                                delivery.setImageResource(R.drawable.icon_user_not_authenticate);
                            } else
                                delivery.setImageResource(R.drawable.message_reception_detail_not_ok);
                            break;
                        case MessageDelivery.DELIVERY_SERVER_SUCCESS:
                            if (phoneItem != null && phoneItem.isPushedFromServer() && !phoneItem.isTotrInstalled()) {
                                delivery.setImageResource(R.drawable.icon_user_not_authenticate);
                            } else
                                delivery.setImageResource(R.drawable.message_state_pending_server);
                    }

                    // The list is created lazily, so an empty record list returns null.
                    // onPostExecute then only clears the table and leaves it hidden.
                    if (mListDeliveryViews == null) {
                        mListDeliveryViews = new ArrayList<>();
                    }
                    mListDeliveryViews.add(row);
                }
                return mListDeliveryViews;
            }

            @Override
            protected void onPostExecute(List<LinearLayout> result) {
                // Old rows are cleared first, so reopening the table does not duplicate them.
                mDeliveryView.removeAllViews();
                if (result != null) {
                    for (LinearLayout rowView : result) {
                        mDeliveryView.addView(rowView);
                    }
                    mTriangleCustomFontTextView.setBackgroundResource(R.drawable.message_state_triangle_up);
                    mDeliveryView.setVisibility(View.VISIBLE);
                    // Walks up the parents to the nearest ListView and selects this view's
                    // position, so the newly expanded table is brought into view. The walk stops
                    // at the first ListView found.
                    ViewParent viewParent = getParent();
                    while (viewParent != null) {

                        if (viewParent instanceof ListView) {

                            int positionForView = ((ListView) viewParent).getPositionForView(MessageSendStateView.this);
                            ((ListView) viewParent).setSelection(positionForView);
                            ((ListView) viewParent).requestLayout();
                            break;
                        }
                        viewParent = viewParent.getParent();
                    }
                }
            }
        };
        mDeliveryInfoTask.execute();
    }

    @Override
    protected void setTransactionState(TransactionState state) {
        // Only a state whose value equals 5 hides the attachment status text. Every other value
        // leaves the view unchanged.
        if (state.getValue() == 5)
            mAttachmentStatusTextView.setVisibility(View.GONE);
    }

}
