/*
 * Builds the long-press options dialog for a message in the conversation view and carries out the
 * option the user taps. handleLongClick gets the option labels from DialogMessageUtil and shows
 * them in a list dialog. When an item is tapped, its label is compared with string resources to
 * choose delete, details, copy, resend, download or one of two forward modes. Most actions are
 * passed to MessageActivity.InstanceHandle, and the handler's refresh or the view's refresh
 * follows the actions that change data. handleClickDownload is also public, so it can send a
 * download request without going through the dialog.
 */
package com.dormeren.smartms.ui.view.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.AudioManager;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.attachment.AudioPlayerView;
import com.dormeren.smartms.ui.view.message.MessageView;
import com.dormeren.smartms.ui.view.util.DialogMessageUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

/**
 * Utility class for message click listener
 * 
 */
public class MessageViewListenerUtil {

    private static final String TAG = Logger.getTagForClass(MessageViewListenerUtil.class);

    /**
     * Mode code passed to setModeMessageCursorAdpater when forwarding inside the app; the email
     * forward uses 2.
     */
    public static int transferOnTeamOnTheRun = 1;

    public static int transferByEmail = 2;

    /**
     * Returns false without showing anything when the message is null or has no options, and true
     * once the dialog is shown. The tap handler runs later, so it uses the values captured here.
     */
    public static boolean handleLongClick(final MessageView messageView, final Context context,
            final BaseMessage mBaseMessage,
            final MessageActivity.InstanceHandle mHandler, final List<PhoneItem> mRecipientList, boolean messageSelect,
            final boolean attachmentSelect) {

        if (mBaseMessage == null) {
            Logger.d(TAG, "handleLongClick : baseMessage is null");
            return false;
        }

        final String messageId = mBaseMessage.getId();
        String optionsTitle = context.getResources().getString(R.string.message_dialog_options);
        String[] messageDialogItemArray = DialogMessageUtil.retrieveMessageLongClickDialogItems(mBaseMessage, context,
                messageSelect, attachmentSelect);
        // No options means no dialog, and false tells the caller the long press was not handled.
        if (messageDialogItemArray == null || messageDialogItemArray.length == 0) {
            return false;
        }

        // Clip text is taken once, when the dialog is built, from the message as it was at
        // long-press time.
        final String text = getClipText(mBaseMessage);

        DialogUtil.getListDialog(context, optionsTitle,
                messageDialogItemArray, 0,
                0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int index) {

                        // The message is looked up again by id, so a tap on a message deleted in
                        // the meantime does nothing. The later actions still use the captured
                        // mBaseMessage.
                        BaseMessage currentMessage = MessageDataProvider.getInstance(context).getMessageById(
                                messageId);
                        if (currentMessage == null) {
                            return;
                        }

                        Resources mResources = context.getResources();
                        String details = mResources.getString(R.string.message_dialog_options_details);
                        String delete = mResources.getString(R.string.message_dialog_options_delete);
                        String copy = mResources.getString(R.string.message_dialog_options_copy);
                        String resend = mResources.getString(R.string.message_dialog_options_resend);
                        String download = mResources.getString(R.string.message_dialog_options_download);
                        String forwardOnTeamOnTheRun = mResources
                                .getString(R.string.message_dialog_options_forward_on_team_on_the_run);
                        String forwardByEmail = mResources
                                .getString(R.string.message_dialog_options_forward_by_email);

                        // The label is looked up in the array captured when the dialog was built,
                        // and the branches below compare it with resource strings. If two labels
                        // had the same text, the first matching branch would win.
                        String dialogItem = messageDialogItemArray[index];

                        if (delete.equals(dialogItem)) {
                            // An SMS is deleted as a single row; any other type deletes every
                            // MGM-type row that shares the message UUID.
                            if (mBaseMessage instanceof SmsMessage) {
                                MessageDataProvider.getInstance(context).deleteMessage(mBaseMessage, false);
                            } else {
                                List<BaseMessage> listMsg = MessageDataProvider.getInstance(context)
                                        .getMessagesByUUID(
                                                mBaseMessage.getUuid(), LocalDB.TableMessages.MESSAGE_TYPE_MGM);

                                MessageDataProvider.getInstance(context).deleteListMessage(listMsg);

                                // Only MGM messages send a server delete request and clean up
                                // their attachment; location attachments are not cleaned up.
                                if (mBaseMessage != null && mBaseMessage instanceof MgmMessage) {
                                    MgmMessage msg = (MgmMessage) mBaseMessage;
                                    mHandler.sendDeleteMessageRequest(msg);

                                    if (msg.getAttachment() != null
                                            && !(msg.getAttachment() instanceof LocationAttachment)) {

                                        BaseAttachment attachment = msg.getAttachment();
                                        // Stop playback of an audio attachment being deleted
                                        if (attachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_AUDIO) {
                                            if (!StringUtil.isEmpty(attachment.getAttachmentId())) {
                                                AudioPlayerView audioPlayerView = AudioManager.getInstance(context)
                                                        .getAudioPlayerView(attachment.getAttachmentId());
                                                if (audioPlayerView != null) {
                                                    audioPlayerView.stopPlay();
                                                }
                                            }
                                        }

                                        // An attachment that did not reach success status gets a
                                        // server request by its server id: a delete request for
                                        // received messages and a cancel request for any other
                                        // box.
                                        if (attachment.getAttachmentStatus() != BaseAttachment.STATUS_SUCCESS) {
                                            if (msg.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
                                                mHandler.sendDeleteAttachmentRequest(attachment.getServerId());
                                            } else {
                                                mHandler.sendCancelAttachmentRequest(attachment.getServerId());
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs after both the SMS and the non-SMS delete paths.
                            mHandler.messageNeedRefresh();
                        } else if (details.equals(dialogItem)) {
                            mHandler.showMessageDetails(mBaseMessage, mRecipientList);
                        } else if (copy.equals(dialogItem)) {
                            // When the attachment was selected, only the URL of a link attachment
                            // is copied; other attachment types or an empty link copy nothing.
                            if (attachmentSelect) {
                                MgmMessage mgmMessage = (MgmMessage) mBaseMessage;
                                String attachmentId = mgmMessage.getAttachmentId();
                                if (!StringUtil.isEmpty(attachmentId)) {
                                    BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(context)
                                            .getAttachmentById(attachmentId);
                                    if (baseAttachment != null && baseAttachment instanceof LinkAttachment) {
                                        String linkUrl = ((LinkAttachment) baseAttachment).getLink();
                                        if (!StringUtil.isEmpty(linkUrl)) {
                                            DialogMessageUtil.dialogCopy(linkUrl, context);
                                        }
                                    }
                                }
                            } else {
                                // The text comes from getClipText and is null for any type other
                                // than MGM, MMS or SMS.
                                DialogMessageUtil.dialogCopy(text, context);
                            }
                        } else if (resend.equals(dialogItem)) {
                            String threadId = mBaseMessage.getThreadId();
                            // The thread's contacts are passed with the recipient list so the
                            // handler can resend to the same group.
                            List<ContactItem> businessGroupContactItems = ThreadDataProvider.getInstance(context)
                                    .getContactsItemInThread(threadId);

                            mHandler.resendMessage(mBaseMessage, mRecipientList, businessGroupContactItems);

                            messageView.refreshTransactionView();
                        } else if (download.equals(dialogItem)) {
                            handleClickDownload(mBaseMessage, context, mHandler);
                        } else if (forwardOnTeamOnTheRun.equals(dialogItem)) {
                            // Both forward options switch the list adapter into a mode chosen by
                            // the code and the two selection flags.
                            mHandler.setModeMessageCursorAdpater(true, transferOnTeamOnTheRun, messageSelect,
                                    attachmentSelect, mBaseMessage);
                        } else if (forwardByEmail.equals(dialogItem)) {
                            mHandler.setModeMessageCursorAdpater(true, transferByEmail, messageSelect, attachmentSelect,
                                    mBaseMessage);
                        }
                    }

                }, null).show();
        return true;

    }

    /**
     * MGM and SMS messages give their body and MMS messages give their subject; null input or any
     * other type gives null.
     */
    private static String getClipText(BaseMessage msg) {
        String clipText = null;

        if (msg != null) {
            if (msg instanceof MgmMessage) {
                clipText = ((MgmMessage) msg).getBody();
            } else if (msg instanceof MmsMessage) {
                clipText = ((MmsMessage) msg).getSub();
            } else if (msg instanceof SmsMessage) {
                clipText = ((SmsMessage) msg).getBody();
            }
        }

        return clipText;
    }

    public static void handleClickDownload(final BaseMessage mBaseMessage, final Context context,
            final MessageActivity.InstanceHandle mHandler) {
        // Only MGM messages carry a downloadable attachment here; anything else returns silently.
        if (mBaseMessage == null || !(mBaseMessage instanceof MgmMessage)) {
            return;
        }
        MgmMessage msg = (MgmMessage) mBaseMessage;
        String uuid = msg.getUuid();
        BaseAttachment attachment = msg.getAttachment();
        AttachmentDownloadedRequest request = new AttachmentDownloadedRequest(context, attachment);
        request.setUuid(uuid);
        // The message UUID travels with the request; the holder's other two arguments are null.
        RequestHolder holder = new RequestHolder<>(request, null, null);

        // With no handler, the request is built but never sent.
        if (mHandler != null) {
            mHandler.sendRequest(holder);
        }
    }

}
