/*
 * Renders one conversation row for a message, which may be plain SMS, MMS, or an MGM message with
 * an attachment, and routes the row's long clicks and transfer actions. The constructor runs the
 * subclass layout, fonts and listeners. setMessageItem then stores the message, selection state
 * and activity handle, fills the text, builds the attachment view and the delivery-state view, and
 * may start an automatic download. Attachment views come from a factory keyed by box type and
 * attachment type, are cached per message UUID, and are wired back to this row as long-click and
 * transaction listener. Download, pause, upload and cancel look up the SIP HTTP transaction
 * through the activity handle by message UUID, so setMessageItem must run before any of them.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.cache.SimpleCache;
import com.dormeren.smartms.network.http.request.BaseTransaction;
import com.dormeren.smartms.network.http.request.SipHttpTransaction;
import com.dormeren.smartms.network.http.request.TransactionListener;
import com.dormeren.smartms.network.http.request.TransactionState;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.adapter.MessageCursorAdapter;
import com.dormeren.smartms.ui.attachment.AttachmentDownloadHandler;
import com.dormeren.smartms.ui.attachment.AttachmentDownloadManager;
import com.dormeren.smartms.ui.view.attachment.AttachmentStrategyFactory;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentNonTransactionView;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentTransactionReceiveView;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentTransactionSendView;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentTransactionView;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentView;
import com.dormeren.smartms.ui.view.attachment.GifAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.GifAttachmentReceiveView;
import com.dormeren.smartms.ui.view.attachment.GifAttachmentSendView;
import com.dormeren.smartms.ui.view.attachment.ImageAttachmentReceiveView;
import com.dormeren.smartms.ui.view.attachment.ImageAttachmentSendView;
import com.dormeren.smartms.ui.view.attachment.VideoAttachmentReceiveView;
import com.dormeren.smartms.ui.view.attachment.VideoAttachmentSendView;
import com.dormeren.smartms.ui.view.listener.MessageViewListenerUtil;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.EmoticonUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.MessageUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

/**
 * Subclasses build the layout in initView, which runs inside this constructor chain. It must
 * assign mContentContainer, mContentTextView, mAttachmentContainerLayout and a MessageStateView
 * for mMessageInfoDetailView before setMessageItem is called. Subclass field initializers have not
 * yet run at that point.
 */
public abstract class MessageView extends RelativeLayout implements
        BaseAttachmentTransactionView.OnTransactionListener, BaseAttachmentView.OnLongClickAttachmentListener, AttachmentDownloadHandler.AttachmentDownloadListener {

    private static final String TAG = Logger.getTagForClass(MessageView.class);

    /**
     * Callback for selection changes on a row; the implementation arrives through setMessageItem
     * and is kept in mMessageSelection.
     */
    public interface IMessageSelection {
        void onMessageSelectedListener(boolean checked, Boolean isAttachment, BaseMessage messageItem);
    }

    protected TextView mNameTextView;
    protected TextView mContentTextView;

    protected LinearLayout mAttachmentContainerLayout;
    protected LinearLayout mContentContainer;
    protected LinearLayout mMessageContentLayout;
    protected ImageView mContactIconImageView;

    protected MessageInfoDetailView mMessageInfoDetailView;

    protected BaseAttachmentView mAttachmentView;

    protected BaseMessage mBaseMessage;

    /**
     * Whether the body part of this message is selected; it is set by setMessageItem or
     * setCheckedBody and changes no view by itself.
     */
    protected boolean mCheckedBody;

    /**
     * Whether the attachment part is selected, kept the same way as mCheckedBody.
     */
    protected boolean mCheckedAttachment;

    protected List<PhoneItem> mRecipientList;

    /**
     * Activity handle used to find transactions by message UUID, resend messages and send
     * requests; it is null until setMessageItem runs.
     */
    protected MessageActivity.InstanceHandle mHandler;

    protected final Handler mUiHandler = new Handler();

    protected IMessageSelection mMessageSelection;

    /**
     * Attachment views keyed by message UUID, so rebinding this row to the same message reuses the
     * configured view instead of asking the factory again. onUploadCanceled also looks views up
     * here.
     */
    protected SimpleCache<String, BaseAttachmentView> mAttachmentViewCache = new SimpleCache<String, BaseAttachmentView>(16, 64,
            0.75f, false);
    
    /**
     * Set when the text view's long click fires, so the release that ends that press can be
     * swallowed by the touch listener.
     */
    private boolean isLongClickDetected;

    /**
     * Adapter mode; when it equals MessageCursorAdapter.MODE_SELECT, every long-click path returns
     * false without acting.
     */
    protected int mode;

    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView must come first: initFont applies fonts to the children it creates, and initEvent
     * only wires the text view if initView assigned one.
     */
    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        initFont();
        initEvent();
    }

    protected abstract void initView();

    private void initFont() {
        FontUtil.initializeCustomFonts(getContext(), this);
    }

    /**
     * Long clicks on the row and on the text view both end in handleLongClick. The touch listener
     * forwards events to the text view's own onTouchEvent, except the ACTION_UP that follows a
     * detected long click, which is consumed. This keeps a long press on the text from also acting
     * as a tap on it.
     */
    protected void initEvent() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick();
            }
        });
        if (mContentTextView != null) {
            mContentTextView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongClickDetected = true;
                    return handleLongClick();
                }
            });

            mContentTextView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean eventConsumed = true;
                    // Trace: ACTION_DOWN clears the flag and is forwarded; the long press then
                    // sets it; the following ACTION_UP clears it and returns true without
                    // forwarding.
                    if (event.getAction() == MotionEvent.ACTION_UP && isLongClickDetected) {
                        isLongClickDetected = false;
                    } else {
                        // Clearing the flag on every ACTION_DOWN stops a gesture that never
                        // delivered its ACTION_UP, for example a cancelled one, from swallowing
                        // the next release.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isLongClickDetected = false;
                        }
                        eventConsumed = v.onTouchEvent(event);
                    }

                    return eventConsumed;
                }

            });
        }
    }

    /**
     * Long click on the whole message: MessageViewListenerUtil gets body true and attachment
     * false. In select mode it returns false, so the event is not consumed.
     */
    private boolean handleLongClick() {
        Logger.d(TAG, "MessageView setOnLongClickListener ");
        boolean handled = false;
        if (mode != MessageCursorAdapter.MODE_SELECT) {
            handled = MessageViewListenerUtil.handleLongClick(this, getContext(), mBaseMessage, mHandler, mRecipientList, true, false);
        }
        return handled;
    }
    
    /**
     * Same path as handleLongClick, but with body false and attachment true; attachment views call
     * this through the long-click listener set in setAttachmentViews.
     */
    @Override
    public boolean onLongClickAttachment() {
        Logger.d(TAG, "MessageView onLongClickAttachment ");
        boolean handled = false;
        if (mode != MessageCursorAdapter.MODE_SELECT) {
            handled = MessageViewListenerUtil.handleLongClick(this, getContext(), mBaseMessage, mHandler, mRecipientList, false, true);
        }
        return handled;
    }

    /**
     * Rebinds a possibly recycled row. The content container is made visible first so
     * setMessageText can hide it again for empty bodies. setMessageText builds mAttachmentView for
     * MGM messages before the state view and the auto-download check read it. Both of those read
     * the web-chat flag from it.
     */
    public void setMessageItem(BaseMessage messageItem, boolean checkedBody, boolean checkedAttachment,
            List<PhoneItem> recipientList, MessageActivity.InstanceHandle handler,
            int mode, IMessageSelection iMessageSelection) {
        this.mBaseMessage = messageItem;
        this.mCheckedBody = checkedBody;
        this.mCheckedAttachment = checkedAttachment;
        this.mRecipientList = recipientList;
        this.mHandler = handler;
        mContentContainer.setVisibility(View.VISIBLE);
        mMessageSelection = iMessageSelection;
        this.mode = mode;
        setMessageText();
        setMessageInfoDetailsView();
        checkAutoRetrievalAttachment();
    }

    /**
     * Runs only for MGM messages that NetworkSettingsHelper marks for automatic retrieval. It
     * downloads only into receive views, or send views flagged as web-chat sends; a null
     * attachment view fails both instanceof tests and nothing happens. The storage status text
     * from FileUtil is compared with the full and not-available resource strings. A match shows
     * that text as a toast; anything else starts onDownload.
     */
    private void checkAutoRetrievalAttachment() {
        if (mBaseMessage instanceof MgmMessage) {
            boolean needToDownloadAttachement = NetworkSettingsHelper.autoRetrievalAttachments((MgmMessage) mBaseMessage, getContext());
            if (needToDownloadAttachement) {
                Logger.d(TAG, "Start downloading attachment " + ((MgmMessage) mBaseMessage).getAttachmentId());

                boolean isWebChatSendAttachment = mAttachmentView instanceof BaseAttachmentTransactionSendView
                        && ((BaseAttachmentTransactionSendView) mAttachmentView).isWebChatSendAttachment();

                final boolean downloadResult = mAttachmentView instanceof BaseAttachmentTransactionReceiveView || isWebChatSendAttachment;

                if (downloadResult) {
                    String externalDirectoryAvaiableMessage =
                            FileUtil.checkExternalStorageDirectory(true);
                    String sdCardFullMessage = getContext().getResources().getString(R.string.global_sdcard_full);
                    String sdCardNotFoundMessage = getContext().getResources().getString(R.string.global_sdcard_not_available);

                    if (sdCardFullMessage.equals(externalDirectoryAvaiableMessage)
                            || sdCardNotFoundMessage.equals(externalDirectoryAvaiableMessage)) {
                        Toast.makeText(getContext(), externalDirectoryAvaiableMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        onDownload();
                    }
                }
            }
        }
    }

    /**
     * SMS bodies are filtered by MessageUtil, parsed for emoticons, and hide the content container
     * when empty; the attachment area is hidden. MMS rows get blank text with the attachment area
     * hidden. MGM bodies are parsed for links and emoticons, an empty body hides the content
     * container, and then the attachment views are built.
     */
    private void setMessageText() {
        String replacedBody;
        if (mBaseMessage instanceof SmsMessage) {
            replacedBody = ((SmsMessage) mBaseMessage).getBody();
            replacedBody = MessageUtil.filterFallBackUUID(getContext(), replacedBody);
            SpannableString spannableBodyText = EmoticonUtil.parse(getContext(), replacedBody);
            mContentTextView.setText(spannableBodyText);
            if (StringUtil.isEmpty(spannableBodyText.toString())) {
                mContentContainer.setVisibility(View.GONE);
            } else {
                mContentContainer.setVisibility(View.VISIBLE);
            }
            mAttachmentContainerLayout.setVisibility(View.GONE);
        } else if (mBaseMessage instanceof MmsMessage) {
            mContentTextView.setText("");
            mAttachmentContainerLayout.setVisibility(View.GONE);
        } else if (mBaseMessage instanceof MgmMessage) {
            MgmMessage mgmMessage = (MgmMessage) mBaseMessage;
            replacedBody = ((MgmMessage) mBaseMessage).getBody();

            if (StringUtil.isEmpty(replacedBody)) {
                mContentTextView.setText("");
                mContentContainer.setVisibility(View.GONE);
            } else {
                SpannableString spannableBodyText = StringUtil.checkLinksAndEmoticons(
                        getContext(), replacedBody);

                mContentTextView.setText(spannableBodyText);
                mContentContainer.setVisibility(View.VISIBLE);
            }
            setAttachmentViews(mgmMessage);
        }
    }

    /**
     * Reloads the attachment record by the message's attachment id and pushes it into the current
     * attachment view; it does nothing when no attachment view is bound.
     */
    public void refreshReceiveAttachmentViews() {
        if (mAttachmentView != null) {
            BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(
                    ((MgmMessage) mBaseMessage).getAttachmentId());
            mAttachmentView.updateView(attachment);
        }
    }

    /**
     * The container is emptied first so a recycled row never keeps the previous message's
     * attachment. A missing attachment, or a link that is not finished, hides the area and leaves
     * mAttachmentView null, which later null checks rely on. Otherwise the view comes from the
     * UUID cache or the factory. Listeners, data, separator and container placement are refreshed
     * on every bind, whether or not the view came from the cache.
     */
    private void setAttachmentViews(MgmMessage message) {
        mAttachmentContainerLayout.removeAllViews();
        BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(message.getAttachmentId());
        if (attachment == null) {
            mAttachmentContainerLayout.setVisibility(View.GONE);
            mAttachmentView = null;
        } else {
            int attachmentType = attachment.getAttachmentType();

            // link attachments are only shown once their status is 1
            if (attachmentType == LocalDB.TableAttachment.TYPE_LINK) {
                int attachmentStatus = ((LinkAttachment) attachment).getStatus();

                if (attachmentStatus != LinkAttachment.STATUS_DOWNLOAD_FINISHED) {
                    mAttachmentContainerLayout.setVisibility(View.GONE);
                    mAttachmentView = null;
                    return;
                }
            }

            mAttachmentContainerLayout.setVisibility(View.VISIBLE);

            final String uuid = message.getUuid();
            // A cache hit skips the factory and the one-time configuration below, so the progress
            // bar and web-chat flag keep the values set when the view was first created.
            mAttachmentView = mAttachmentViewCache.get(uuid);

            if (mAttachmentView == null) {
                final int boxType = message.getBoxType();
                int attachmentStrategyType = attachmentType;
                // address-type locations use a separate strategy key
                if (attachmentStrategyType == LocalDB.TableAttachment.TYPE_LOCATION
                        && ((LocationAttachment) attachment).isAddressType()) {
                    attachmentStrategyType = LocationAttachment.TYPE_LOCATION_ADDRESS;
                }
                // The factory may return no view for a box type and attachment type pair. In that
                // case the attachment area is hidden and the text container is forced visible, so
                // the row still shows something.
                mAttachmentView = AttachmentStrategyFactory
                        .findStrategyForKey(getContext(), boxType, attachmentStrategyType);

                if (mAttachmentView == null) {
                    mAttachmentContainerLayout.setVisibility(View.GONE);
                    mContentContainer.setVisibility(View.VISIBLE);
                    return;
                }

                if (mAttachmentView instanceof BaseAttachmentTransactionView) {
                    ((BaseAttachmentTransactionView) mAttachmentView).initProgressBar();
                    if (mAttachmentView instanceof BaseAttachmentTransactionSendView) {
                        // By De Morgan this is true only when all three hold: the message box is
                        // SENT, the transfer type is DOWNLOAD, and the status is not SUCCESS. That
                        // is a sent message whose attachment still has to be downloaded; any one
                        // condition failing makes it false.
                        final boolean isAttachmentWebChatSendType = !(mBaseMessage.getBoxType() != BaseMessage.BOX_TYPE_SENT
                                || attachment.getTransferType() != BaseAttachment.TRANSFER_TYPE_DOWNLOAD
                                || attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS);
                        ((BaseAttachmentTransactionSendView) mAttachmentView).setWebChatSendAttachment(isAttachmentWebChatSendType);
                    }
                }

                // Stored only after configuration, so later cache hits get a fully set-up view.
                mAttachmentViewCache.put(uuid, mAttachmentView);
            }

            // This row becomes the attachment view's long-click and transaction listener, so its
            // actions arrive in onLongClickAttachment, onDownload, onUpload and the other
            // callbacks here.
            mAttachmentView.setLongClickAttachmentListener(this);

            if (mAttachmentView instanceof BaseAttachmentTransactionView) {
                ((BaseAttachmentTransactionView) mAttachmentView).setTransactionListener(this);
            }
            mAttachmentView.updateView(attachment);
            
            // Separator handling reads the content container's visibility set by setMessageText,
            // so it has to run after the text is bound and after updateView.
            handleAttachmentViewSeperator();

            mAttachmentContainerLayout.addView(mAttachmentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // A long click on the attachment view itself takes the same attachment path as
            // onLongClickAttachment, with body false and attachment true.
            mAttachmentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean handled = false;
                    if (mode != MessageCursorAdapter.MODE_SELECT) {
                        handled = MessageViewListenerUtil.handleLongClick(MessageView.this, getContext(), mBaseMessage, mHandler, mRecipientList, false, true);
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * With visible body text, a separator is shown between text and attachment. Views that are not
     * transaction views are cast to BaseAttachmentNonTransactionView. For link attachments, an
     * empty body or a body that is exactly one valid URL hides the text and the separator, since
     * the link view already stands for it. Any other body keeps both visible.
     */
    private void handleAttachmentViewSeperator() {
        if (mContentContainer.getVisibility() == View.VISIBLE) {
            if (mAttachmentView instanceof BaseAttachmentTransactionView) {
                ((BaseAttachmentTransactionView) mAttachmentView).setSeparatorVisible();
            } else {
                ((BaseAttachmentNonTransactionView) mAttachmentView).setSeparatorVisible();
            }
        }
        
        if (mAttachmentView.getAttachmentType() == LocalDB.TableAttachment.TYPE_LINK) {
            String content = mContentTextView.getText().toString();
            if (StringUtil.isEmpty(content)||StringUtil.isValidUrl(content)) {
                mContentContainer.setVisibility(View.GONE);
                ((BaseAttachmentNonTransactionView) mAttachmentView).setSeparatorGone();
            }else{
                mContentContainer.setVisibility(View.VISIBLE);
                ((BaseAttachmentNonTransactionView) mAttachmentView).setSeparatorVisible();
            }
        }

    }

    /**
     * Skipped for null messages and ServiceMessage. The state view is hidden, reset with the
     * message and recipients, given a transaction listener for MGM messages, and then shown again.
     * mMessageInfoDetailView must be a MessageStateView for the cast.
     */
    public void setMessageInfoDetailsView() {

        if (mBaseMessage != null && !(mBaseMessage instanceof ServiceMessage)) {
            mMessageInfoDetailView.setVisibility(View.GONE);
            ((MessageStateView) mMessageInfoDetailView).resetViews(mBaseMessage, mRecipientList);

            if (mBaseMessage instanceof MgmMessage) {
                setMessageStateView();
            }

            mMessageInfoDetailView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the transaction type this row expects. Receive state views and web-chat send views map
     * to 1, ordinary send views to 0, and any other view keeps -1. A listener is attached only
     * when the transaction found by UUID has exactly that type. Its callbacks drive both the state
     * view and the attachment view.
     */
    private void setMessageStateView() {

        MessageStateView messageStateView = (MessageStateView) mMessageInfoDetailView;
        final MgmMessage msg = (MgmMessage) mBaseMessage;
        int viewType = -1;

        if (messageStateView instanceof MessageReceiveStateView) {
            viewType = 1;
        } else if (messageStateView instanceof MessageSendStateView) {
            boolean isWebChatSendAttachment = mAttachmentView instanceof BaseAttachmentTransactionSendView
                    && ((BaseAttachmentTransactionSendView) mAttachmentView).isWebChatSendAttachment();
            viewType = isWebChatSendAttachment ? 1 : 0;
        }

        final String uuid = msg.getUuid();
        final BaseTransaction transaction = mHandler.findTransaction(uuid);
        if (transaction != null) {
            final int transactionType = transaction.getType();

            // check type.
            if (transactionType == viewType) {

                ((SipHttpTransaction) transaction).setTransactionListener(new TransactionListener() {

                    // Captured when the listener is created. Rows are recycled, so mBaseMessage
                    // may later point to another message, and each callback compares ids before
                    // touching the views.
                    private String requestedMessageId = mBaseMessage.getId();

                    @Override
                    public void onStateChange(TransactionState state) {
                        // Updates the state view, then, for transaction attachment views, sets
                        // their state and reloads the attachment record so status and progress
                        // match the database.
                        if (mBaseMessage.getId().equals(requestedMessageId)) {
                            MessageStateView messageStateView = (MessageStateView) mMessageInfoDetailView;
                            messageStateView.setTransactionState(state);
                            if (mAttachmentView instanceof BaseAttachmentTransactionView) {
                                ((BaseAttachmentTransactionView) mAttachmentView).setTransactionState(state);
                                BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(
                                        ((MgmMessage) mBaseMessage).getAttachmentId());
                                ((BaseAttachmentTransactionView) mAttachmentView).updateView(attachment);
                            }

                        }
                    }

                    @Override
                    public void onProgress(Object progress) {
                        if (mBaseMessage.getId().equals(requestedMessageId)) {
                            ((BaseAttachmentTransactionView) mAttachmentView).publishProgress(progress);
                        }

                    }

                    @Override
                    public void onUploadCanceled() {
                        // The retry goes to the attachment view cached for this message, which the
                        // row may no longer show.
                        BaseAttachmentView attachmentView = mAttachmentViewCache.get(uuid);
                        if (attachmentView instanceof BaseAttachmentTransactionSendView) {
                            ((BaseAttachmentTransactionSendView) attachmentView).registerRetryTransactionAfterUploadCanceled();
                        }
                    }
                });

            }

        }
    }

    /**
     * Only GIF send and receive views have an animation to stop here; other attachment types and
     * non-MGM messages are ignored.
     */
    public void stopGifAnimation() {
        if (mBaseMessage != null && mBaseMessage instanceof MgmMessage) {
            if ((mAttachmentView != null) && (mAttachmentView instanceof GifAttachmentSendView)) {
                ((GifAttachmentSendView) mAttachmentView).stopGifAnimation();
            } else if ((mAttachmentView != null) && (mAttachmentView instanceof GifAttachmentReceiveView)) {
                ((GifAttachmentReceiveView) mAttachmentView).stopGifAnimation();
            }
        }
    }

    /**
     * Like stopGifAnimation, but it also covers the GIF preview view and clears the animation
     * instead of stopping it.
     */
    public void clearGifAnimation() {
        if (mBaseMessage != null && mBaseMessage instanceof MgmMessage) {
            if ((mAttachmentView != null) && (mAttachmentView instanceof GifAttachmentPreView)) {
                ((GifAttachmentPreView) mAttachmentView).clearGifAnimation();
            } else if ((mAttachmentView != null) && (mAttachmentView instanceof GifAttachmentSendView)) {
                ((GifAttachmentSendView) mAttachmentView).clearGifAnimation();
            } else if ((mAttachmentView != null) && (mAttachmentView instanceof GifAttachmentReceiveView)) {
                ((GifAttachmentReceiveView) mAttachmentView).clearGifAnimation();
            }
        }
    }

    /**
     * Rebuilds the attachment view from the database, refreshes the state and attachment data,
     * then reloads type-specific content. Image, video and GIF views are cast as receive views for
     * INBOX messages and as send views for every other box type. GIF views are stopped before
     * updateView.
     */
    @Override
    public void refreshAttachmentView() {
        if (mBaseMessage instanceof MgmMessage) {
            setAttachmentViews((MgmMessage) mBaseMessage);
            if (mAttachmentView != null) {
                refreshTransactionView();
                switch (mAttachmentView.getAttachmentType()) {
                    case LocalDB.TableAttachment.TYPE_IMAGE:
                        if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
                            ((ImageAttachmentReceiveView) mAttachmentView).updateOriginalImageView();
                        } else {
                            ((ImageAttachmentSendView) mAttachmentView).updateOriginalImageView();
                        }
                        break;

                    case LocalDB.TableAttachment.TYPE_VIDEO:
                        if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
                            ((VideoAttachmentReceiveView) mAttachmentView).updateOriginalImageView();
                        } else {
                            ((VideoAttachmentSendView) mAttachmentView).updateOriginalImageView();
                        }
                        break;
                    
                    case LocalDB.TableAttachment.TYPE_GIF:
                        if (mBaseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
                            ((GifAttachmentReceiveView) mAttachmentView).stopGifAnimation();
                            ((GifAttachmentReceiveView) mAttachmentView).updateView();

                        } else {
                            ((GifAttachmentSendView) mAttachmentView).stopGifAnimation();
                            ((GifAttachmentSendView) mAttachmentView).updateView();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts a download only for MGM messages whose attachment the factory calls downloadable.
     * Each call creates a new AttachmentDownloadManager with this row as its listener.
     * refreshTransactionView then redraws the state and attachment views right away.
     */
    @Override
    public void onDownload() {
        Logger.v(TAG, "Download-- onDownload");
        if ((mBaseMessage != null) && (mBaseMessage instanceof MgmMessage)) {
            final MgmMessage msg = (MgmMessage) mBaseMessage;
            final BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(
                    msg.getAttachmentId());
            if (AttachmentStrategyFactory.isDownloadableAttachment(attachment)) {
                final AttachmentDownloadManager attachmentDownloadManager
                        = new AttachmentDownloadManager((MgmMessage) mBaseMessage, getContext());
                attachmentDownloadManager.executeDownloadTask(this);
                refreshTransactionView();
            }
        }
    }

    /**
     * Cancels the SIP HTTP transaction registered under this message's UUID; if none is found,
     * nothing happens.
     */
    @Override
    public void onPauseDownload() {
        Logger.v(TAG, "Download-- onPauseDownload");
        BaseTransaction transaction = mHandler.findTransaction(mBaseMessage.getUuid());
        if (transaction != null) {
            ((SipHttpTransaction) transaction).cancel();
        }
    }

    /**
     * When a transaction exists and its state value is 5, the upload is logged as already done and
     * nothing is sent. Otherwise an MGM message is resent through the activity handle and the
     * transaction view is refreshed.
     */
    @Override
    public void onUpload() {
        Logger.v(TAG, "Upload-- onUpload");
        BaseTransaction transaction = mHandler.findTransaction(mBaseMessage.getUuid());
        if (transaction != null
                && 5 == ((SipHttpTransaction) transaction).getState().getValue()) {
            Logger.w(TAG, "onUpload : attachment already uploaded");
        } else {
            if ((mBaseMessage != null) && (mBaseMessage instanceof MgmMessage)) {
                final MgmMessage msg = (MgmMessage) mBaseMessage;
                AttachmentDataProvider.getInstance(getContext()).getAttachmentById(msg.getAttachmentId());
                mHandler.resendMessage(mBaseMessage);
                refreshTransactionView();
            }
        }
    }

    /**
     * Same lookup as onPauseDownload: the transaction found by UUID is cancelled, and a missing
     * transaction is ignored.
     */
    @Override
    public void onCancelUpload() {
        Logger.v(TAG, "Upload-- onCancelUpload");
        BaseTransaction transaction = mHandler.findTransaction(mBaseMessage.getUuid());
        if (transaction != null) {
            ((SipHttpTransaction) transaction).cancel();
        }
    }

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    /**
     * Attachment views send their requests through this row to the activity handle, so mHandler
     * must already be set.
     */
    @Override
    public void executeRequest(RequestHolder<?, ?> request) {
        mHandler.sendRequest(request);
    }

    /**
     * Re-running setMessageInfoDetailsView also re-attaches the transaction listener. The
     * attachment record is then reloaded into the attachment view, when one exists.
     */
    public void refreshTransactionView() {
        setMessageInfoDetailsView();
        if (mAttachmentView != null) {
            MgmMessage msg = (MgmMessage) mBaseMessage;
            BaseAttachment attachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(msg.getAttachmentId());
            mAttachmentView.updateView(attachment);
        }

    }

    public boolean isCheckedBody() {
        return mCheckedBody;
    }

    public void setCheckedBody(boolean checkedBody) {
        this.mCheckedBody = checkedBody;
    }

    public boolean isCheckedAttachment() {
        return mCheckedAttachment;
    }

    public void setCheckedAttachment(boolean checkedAttachment) {
        this.mCheckedAttachment = checkedAttachment;
    }

}
