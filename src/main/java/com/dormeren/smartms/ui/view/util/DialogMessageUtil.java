/*
 * Builds the option list for the long-press dialog on a conversation message and performs the
 * copy-to-clipboard action. The option list depends on the message type, on whether the message is
 * recorded as failed, and, for MGM messages, on whether the text or the attachment was pressed and
 * on the attachment's download state and file. The returned strings are display labels from
 * resources, so a caller that matches a chosen item must compare it with the same resource
 * strings.
 */
package com.dormeren.smartms.ui.view.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.view.attachment.AttachmentStrategyFactory;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DialogMessageUtil {

    /**
     * The order of the result is fixed: resend (only if failed), details, then type-specific
     * items. For example, a failed SMS with a non-empty body gives resend, details, both forward
     * items, delete and copy. For MMS and for unknown types, the list is replaced with a new empty
     * one, so even resend and details are dropped and an empty array is returned.
     */
    public static String[] retrieveMessageLongClickDialogItems(BaseMessage baseMessage, Context context, boolean isMessageSelected, boolean isAttachmentSelected) {
        Resources res = context.getResources();
        String deleteMsg = res.getString(R.string.message_dialog_options_delete);
        String detailsMsg = res.getString(R.string.message_dialog_options_details);
        String copyMsg = res.getString(R.string.message_dialog_options_copy);
        String resendMsg = res.getString(R.string.message_dialog_options_resend);
        String forwardTeamOnTheRunMsg = res.getString(R.string.message_dialog_options_forward_on_team_on_the_run);
        String forwardByEmailMsg = res.getString(R.string.message_dialog_options_forward_by_email);

        List<String> messageLongClickDialogItems = new ArrayList<String>();
        // The failed-message lookup is keyed by the message's local date, not by an id.
        boolean isFailed = MessageDataProvider.getInstance(context).haveFailedMessage(baseMessage.getLocalDate());
        if (isFailed) {
            messageLongClickDialogItems.add(resendMsg);
        }
        messageLongClickDialogItems.add(detailsMsg);
        switch (baseMessage.getMessageType()) {
            case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                messageLongClickDialogItems.add(forwardTeamOnTheRunMsg);
                messageLongClickDialogItems.add(forwardByEmailMsg);
                String smsBody = ((SmsMessage) baseMessage).getBody();
                messageLongClickDialogItems.add(deleteMsg);
                if (!TextUtils.isEmpty(smsBody)) {
                    messageLongClickDialogItems.add(copyMsg);
                }
                break;
            case LocalDB.TableMessages.MESSAGE_TYPE_MMS:
                // Replacing the list, rather than leaving it as it is, discards the items added
                // above.
                messageLongClickDialogItems = new ArrayList<String>();
                break;
            case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                messageLongClickDialogItems.add(deleteMsg);
                MgmMessage mgmMessage = (MgmMessage) baseMessage;
                BaseAttachment attachment = null;
                String attachmentId = mgmMessage.getAttachmentId();
                if (!StringUtil.isEmpty(attachmentId)) {
                    // The attachment is only looked up when the id is non-empty; otherwise it
                    // stays null and only the delete item is added below.
                    attachment = AttachmentDataProvider.getInstance(SmartMsApplication.getContext()).getAttachmentById(attachmentId);
                }
                String body = mgmMessage.getBody();
                // Selected body text takes priority. When it applies, the attachment branch is
                // skipped even if an attachment exists.
                if (!StringUtil.isEmpty(body) && isMessageSelected) {
                    messageLongClickDialogItems.add(copyMsg);
                    messageLongClickDialogItems.add(forwardTeamOnTheRunMsg);
                    messageLongClickDialogItems.add(forwardByEmailMsg);
                } else if (attachment != null && isAttachmentSelected) {
                    if (attachment instanceof LinkAttachment) {
                        messageLongClickDialogItems.add(copyMsg);
                    }
                    // Downloadable attachments can only be forwarded once downloaded and present on disk
                    boolean isDownloadableAttachment = AttachmentStrategyFactory.isDownloadableAttachment(attachment);
                    // Because && binds tighter than ||, this reads as (downloadable and
                    // STATUS_SUCCESS) or not downloadable. Non-downloadable attachments always
                    // pass this check.
                    if (isDownloadableAttachment && attachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS || !isDownloadableAttachment) {
                        boolean attachmentExist = FileUtil.isExist(attachment.getAttachmentPath());
                        // For downloadable attachments the file must also exist at the stored
                        // path. For non-downloadable ones the existence result is ignored.
                        if ((isDownloadableAttachment && attachmentExist) || !isDownloadableAttachment) {
                            messageLongClickDialogItems.add(forwardTeamOnTheRunMsg);
                            messageLongClickDialogItems.add(forwardByEmailMsg);
                        }
                    }
                }
                break;
            default:
                messageLongClickDialogItems = new ArrayList<String>();
                break;
        }
        return messageLongClickDialogItems.toArray(new String[messageLongClickDialogItems.size()]);
    }

    @SuppressLint("NewApi")
    public static void dialogCopy(String text, Context context) {
        if (CommonUtil.isLowVersion(context)) {
            StringUtil.copyToClipboardForLowVersion(context, text);
        } else {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                ClipData clip = ClipData.newPlainText(text, text);
                cmb.setPrimaryClip(clip);
            } else {
                cmb.setText(text);
            }
        }
        CommonUtil.showToast(R.string.message_dialog_copy, context);
    }
}
