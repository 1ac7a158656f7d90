/*
 * Builds the status-bar notification for an incoming SmsMessage, MmsMessage or MgmMessage, keyed
 * by the message's thread id. Each instance wraps one message in a DataHolder and appends it to a
 * static list shared by every instance. That list supplies the per-thread message count shown in
 * the view and the set of threads that the static clear methods cancel. The constructor stores the
 * message and then decides whether it is a group invitation for the current user. The overridden
 * hooks then supply the intent, top text, custom view, id and delay, each reading this instance's
 * holder.
 */
package com.dormeren.smartms.data.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.ui.tools.PageRecorder;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.sip.InvalidArgumentException;

public class NewMessageNotification extends MessageDelayedNotification {

    /**
     * Shared by all instances and locked on itself wherever it is read or changed. Each
     * constructed instance adds one holder, which stays until its thread is cleared or
     * configIntent drops it. The same message can appear in several holders; countMessageInThread
     * counts distinct message ids, so such duplicates count once.
     */
    private final static List<DataHolder> mData = new ArrayList<DataHolder>();
    private final static String TAG = Logger.getTagForClass(NewMessageNotification.class);
    /**
     * Used as the notification id and the PendingIntent request code, so it must parse as an int.
     * The constructor already rejects an empty value.
     */
    private String mCurrentThreadId;
    private DataHolder mCurrentData;
    /**
     * Set only by checkGroupInvitation. It keeps Java's default of false unless a match is found.
     */
    private boolean mIsGroupInvitation;

    /**
     * Cancels by tag and id together. The callers in this class pass a null tag, which targets the
     * untagged notification with that id.
     */
    protected static void cancelNotification(Context context, String tag, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(tag, notificationId);
    }

    /**
     * A null or empty id does nothing. Otherwise the thread's notification is cancelled and every
     * holder whose message is in that thread is removed through the iterator, which avoids a
     * ConcurrentModificationException. A non-numeric id throws NumberFormatException from parseInt
     * before the list is touched.
     */
    public static void clear(String threadId) {
        if (!StringUtil.isEmpty(threadId)) {
            cancelNotification(SmartMsApplication.getContext(), null, Integer.parseInt(threadId));
            synchronized (mData) {

                Iterator<DataHolder> iterator = mData.iterator();

                while (iterator.hasNext()) {
                    DataHolder holder = iterator.next();
                    if (holder.message != null && threadId.equals(holder.message.getThreadId())) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public static void clear() {
        // Gathers the distinct thread ids under the list's lock first, then cancels each one
        // outside the lock before emptying the list.
        HashSet<String> allNotifThreads = getAllNotificationThread();
        for (String threadId : allNotifThreads) {
            if (!StringUtil.isEmpty(threadId)) {
                cancelNotification(SmartMsApplication.getContext(), null, Integer.parseInt(threadId));
            }
        }
        synchronized (mData) {
            mData.clear();
        }
    }

    /**
     * A null message throws RuntimeException, and a message without a thread id throws
     * InvalidArgumentException; in both cases nothing is added. The holder must be filled and
     * added before checkGroupInvitation runs, because that method reads mCurrentData.
     */
    public NewMessageNotification(Context context, BaseMessage message, PhoneItem from, List<PhoneItem> groupAddedUsers)
            throws InvalidArgumentException {
        super(context);
        if (message == null) {
            throw new RuntimeException("message is null");
        }
        String threadId = message.getThreadId();

        if (StringUtil.isEmpty(threadId)) {
            throw new InvalidArgumentException("message had not the threadId");
        }

        mCurrentData = new DataHolder();
        mCurrentData.message = message;
        mCurrentData.from = from;
        mCurrentData.groupAddedUsers = groupAddedUsers;

        mCurrentThreadId = message.getThreadId();

        synchronized (mData) {
            mData.add(mCurrentData);
        }

        checkGroupInvitation();
    }

    /**
     * Marks an invitation only when four conditions all hold: the message is an MgmMessage, the
     * added-user list is non-null, the "user_name" preference is non-empty, and one user's
     * international number equals it exactly. For example, with user_name "+4912345" and added
     * users "+4911111" and "+4912345", the loop sets true on the second user. With no match, the
     * loop ends and the field stays false.
     */
    private void checkGroupInvitation() {
        BaseMessage message = mCurrentData.message;
        if (!(message instanceof MgmMessage)) {
            mIsGroupInvitation = false;
            return;
        }
        List<PhoneItem> users = mCurrentData.groupAddedUsers;
        if (users == null) {
            mIsGroupInvitation = false;
            return;
        }
        SmartMsPreference preference = SmartMsPreference.getInstance(mContext);
        String currentMSISDN = preference.getString("user_name", "");
        if (StringUtil.isEmpty(currentMSISDN)) {
            mIsGroupInvitation = false;
            return;
        }
        for (PhoneItem item : users) {
            String number = item.getInternationalNumber();
            if (currentMSISDN.equals(number)) {
                mIsGroupInvitation = true;
                return;
            }
        }
    }

    @Override
    protected PendingIntent configIntent() {
        PendingIntent pi = null;
        if (mData == null || mData.size() == 0) {
            return pi;
        }
        PageRecorder.PageInfo info = PageRecorder.getInstance().getCurrentPage();
        if (info != null && info.getType() == PageRecorder.PageInfo.TYPE_THREAD) {
            // Do nothing
            return pi;
        }

        BaseMessage message = mCurrentData.message;
        String threadId = message.getThreadId();

        boolean isApplicationFront = CommonUtil.isApplicationFront(mContext);

        // info.arg1 holds the thread id of the open message page. Only that exact thread
        // suppresses the intent; other threads still get one.
        if (info != null && info.getType() == PageRecorder.PageInfo.TYPE_MESSAGE && threadId.equals(info.arg1)
                && isApplicationFront) {
            // in message, when screen is not locked do nothing
            boolean locked = CommonUtil.isScreenLocked(mContext);
            if (!locked) {
                // Drops this instance's holder, so a message read on screen is not counted later.
                synchronized (mData) {
                    mData.remove(mCurrentData);
                }
                return pi;
            }
        }

        Intent intent = new Intent(mContext, NotificationActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("activity_type", NotificationKey.ACTIVITY_MESSAGE);
        bundle.putInt("ENTRANCE_TYPE", 10);
        // Passes the thread id after an int round trip through notificationId(). For example,
        // "0042" is sent as "42".
        bundle.putString("data_thread", String.valueOf(notificationId()));
        bundle.putBoolean("data_notification",true);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Using the thread id as the request code gives each thread its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one for the same thread.
        pi = PendingIntent.getActivity(mContext, Integer.valueOf(threadId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    @Override
    public boolean isValidToShow() {
        boolean isSmsMessage = mCurrentData.message instanceof SmsMessage;
        boolean isKitKat = CompatibilityUtil.isKitKatVersion();
        if (isSmsMessage && isKitKat) {
            return false;
        }
        PageRecorder.PageInfo info = PageRecorder.getInstance().getCurrentPage();
        if (info != null && info.getType() == PageRecorder.PageInfo.TYPE_THREAD)
            return false;
        return true;
    }

    /**
     * Collects the distinct, non-empty thread ids across all holders, so several messages in one
     * thread yield one entry.
     */
    private static HashSet<String> getAllNotificationThread() {
        HashSet<String> notifThreads = new HashSet<String>();
        if (mData != null) {
            synchronized (mData) {
                for (DataHolder holder : mData) {
                    if (holder.message != null && !StringUtil.isEmpty(holder.message.getThreadId())) {
                        notifThreads.add(holder.message.getThreadId());
                    }
                }
            }
        }

        return notifThreads;

    }

    /**
     * Counts distinct message ids among the holders of the given thread. For example, holders
     * (thread 5, m1), (5, m1), (5, m2) and (7, m3) give 2 for thread "5". A null id from getId
     * counts as a single entry.
     */
    private int countMessageInThread(String threadId) {
        HashSet<String> notifMessages = new HashSet<String>();
        if (mData != null) {
            synchronized (mData) {
                for (DataHolder holder : mData) {
                    if (holder.message != null && !StringUtil.isEmpty(holder.message.getThreadId())) {
                        String thrId = holder.message.getThreadId();
                        if (thrId.equals(threadId)) {
                            notifMessages.add(holder.message.getId());
                        }
                    }
                }
            }
        }

        return notifMessages.size();

    }

    @Override
    protected int configTopIcon() {
        // Uses one icon on KitKat and earlier and a different one on newer releases.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon
                : R.drawable.notification_top_icon_lollipop;
    }

    @Override
    protected String configTopText() {
        String title = null;
        if (mData == null || mData.size() == 0) {
            return title;
        }

        BaseMessage message = mCurrentData.message;
        PhoneItem from = mCurrentData.from;

        if (mIsGroupInvitation && message instanceof MgmMessage) {
            // The inviter shows as the contact's name when the system contact id resolves to a
            // contact, otherwise as the international number. The group name stays null if the
            // thread is not found.
            String msisdn = from.getInternationalNumber();
            String contactId = from.getSystemContactId();
            if (!StringUtil.isEmpty(contactId)) {
                ContactItem contact = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(contactId);
                if (contact != null) {
                    msisdn = contact.getContactName();
                }
            }
            String id = ((MgmMessage) message).getThreadId();
            ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(id);
            String groupName = null;
            if (thread != null) {
                groupName = thread.getGroupName();
            }
            title = mContext.getString(R.string.notification_group_invitation, msisdn, groupName);
        } else if (message instanceof MmsMessage) {
            title = ((MmsMessage) message).getSub();
        } else if (message instanceof SmsMessage) {
            // Removes a trailing fallback signature from the SMS body before it is shown.
            title = filterFallBackUUID(mContext, ((SmsMessage) message).getBody());
        } else if (message instanceof MgmMessage) {
            String displayNumber = getTitleForContact(from);
            ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(mCurrentThreadId);
            title = getContentToDisplayTopTextNotif(displayNumber, message, thread);
        }
        return title;
    }

    @Override
    protected RemoteViews createView() {
        RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.notification_new_message);

        BaseMessage message = mCurrentData.message;
        PhoneItem from = mCurrentData.from;

        // getLocalDate must be epoch milliseconds in decimal. Long.valueOf throws
        // NumberFormatException on other text.
        String time = DateUtil.getMgmDayStyle(mContext, new Date(Long.valueOf(message.getLocalDate())));

        String title = null;
        String content = null;
        Bitmap bitmap = null;
        String systemContactId = null;

        ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(mCurrentThreadId);

        // show contact image
        if (thread != null) {

            // The member badge adds two counts: the recipient numbers and the comma-separated
            // group contact ids. For example, 3 recipient numbers plus "11,12" shows "5".
            if (thread.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
                String recipens = thread.getRecipientIds();
                int recipientNumbersCount = 0;
                if (!StringUtil.isEmpty(recipens)) {
                    recipientNumbersCount = RecipientUtil.getRecipientNumbersCount(recipens);
                }

                String contactsInGroup = thread.getGroupContactIds();
                int contactsInGroupCount = 0;
                if (!StringUtil.isEmpty(contactsInGroup)) {
                    List<String> groupcontatcts = StringUtil.stringToList(contactsInGroup, ",");
                    contactsInGroupCount = groupcontatcts.size();
                }

                view.setImageViewResource(R.id.notifcation_new_message_icon, R.drawable.contact_group);
                view.setTextViewText(R.id.notif_contact_group_number,
                        String.valueOf(contactsInGroupCount + recipientNumbersCount));
                view.setViewVisibility(R.id.notif_contact_group_number, View.VISIBLE);

            } else {
                // This branch dereferences from, so a one-to-one thread needs a non-null sender.
                systemContactId = from.getSystemContactId();
                ContactItem item = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                        systemContactId);
                // Falls back to the generic contact drawable when no bitmap could be loaded.
                bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(mContext, item);
                if (bitmap == null) {
                    view.setImageViewResource(R.id.notifcation_new_message_icon, R.drawable.contact_generic_man_4);
                } else {
                    view.setImageViewBitmap(R.id.notifcation_new_message_icon, bitmap);
                }
                view.setViewVisibility(R.id.notif_contact_group_number, View.GONE);
            }

            if (mIsGroupInvitation && message instanceof MgmMessage) {
                title = getTitleForContact(from);
                content = mContext.getString(R.string.notification_group_invitation, title, thread.getGroupName());
            } else {
                // The count includes this message, because the constructor added its holder, as
                // long as configIntent has not dropped it. A count of 1 shows the message text.
                // Any other count shows only the number of messages.
                int messageCount = countMessageInThread(message.getThreadId());
                if (messageCount == 1) {
                    title = getTitleForContact(from);

                    if (message instanceof MgmMessage) {
                        if (mIsGroupInvitation) {
                            content = mContext.getString(R.string.notification_group_invitation, title,
                                    thread.getGroupName());
                        } else {
                            content = getContentToDisplayViewNotif(message, thread);
                        }
                    } else if (message instanceof SmsMessage) {
                        content = filterFallBackUUID(mContext, ((SmsMessage) message).getBody());
                    } else if (message instanceof MmsMessage) {
                        content = ((MmsMessage) message).getSub();
                    }
                } else {
                    title = getTitleForContact(from);
                    content = mContext.getString(R.string.notification_new_message_multiple_content, messageCount);
                }
            }

        }

        view.setTextViewText(R.id.notifcation_new_message_title, title);
        view.setTextViewText(R.id.notifcation_new_message_time, time);
        view.setTextViewText(R.id.notifcation_new_message_content, content);
        return view;
    }

    /**
     * Builds the top text for a non-invitation MgmMessage. When an attachment exists and the body
     * is empty, the text is the sender plus an attachment description. When the hide-text
     * preference is on, it is the sender plus the generic notif_text, which gets the group label
     * for group threads. Otherwise it is the raw body.
     */
    private String getContentToDisplayTopTextNotif(String displayNumber, BaseMessage message, ThreadItem thread) {
        String content;
        String id = ((MgmMessage) message).getAttachmentId();
        BaseAttachment attachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(id);

        if (attachment != null && StringUtil.isEmpty(((MgmMessage) message).getBody())) {
            String stringInfo = getStringInfoForNotif(attachment, thread != null ? thread.getThreadType() : -1,
                    thread != null ? thread.getGroupName() : null);
            // In "%1s %2s" the digits are minimum widths, not argument positions. A shorter value
            // is left-padded with spaces, so an empty first value becomes a single space.
            content = String.format("%1s %2s", displayNumber, stringInfo);
        } else {
            boolean isNotifText = SmartMsPreference.getInstance(mContext).getBoolean(
                    "setting_notification_message_text_not_display", false);
            if (isNotifText) {
                if (thread != null && thread.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
                    String notif_text = String.format(mContext.getString(R.string.notif_text),
                            mContext.getString(R.string.notif_group_conversation) + thread.getGroupName());
                    content = String.format("%1s %2s", displayNumber, notif_text);
                } else {
                    String notif_text = String.format(mContext.getString(R.string.notif_text), "");
                    content = String.format("%1s %2s", displayNumber, notif_text);
                }
            } else {
                content = ((MgmMessage) message).getBody();
            }
        }
        return content;
    }

    /**
     * Same selection as getContentToDisplayTopTextNotif but without the sender prefix. It
     * dereferences thread directly, so the caller must pass a non-null thread, which createView
     * guarantees.
     */
    private String getContentToDisplayViewNotif(BaseMessage message, ThreadItem thread) {
        String content;
        String id = ((MgmMessage) message).getAttachmentId();
        BaseAttachment attachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(id);

        if (attachment != null && StringUtil.isEmpty(((MgmMessage) message).getBody())) {
            content = getStringInfoForNotif(attachment, thread.getThreadType(), thread.getGroupName());
        } else {
            boolean isNotifText = SmartMsPreference.getInstance(mContext).getBoolean(
                    "setting_notification_message_text_not_display", false);
            if (isNotifText) {
                if (thread.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
                    content = String.format(mContext.getString(R.string.notif_text),
                            mContext.getString(R.string.notif_group_conversation) + thread.getGroupName());
                } else {
                    content = String.format(mContext.getString(R.string.notif_text), "");
                }
            } else {
                content = ((MgmMessage) message).getBody();
            }
        }
        return content;
    }

    /**
     * Prefers the stored contact name for the sender's system contact id. It falls back to the
     * international number when there is no id or no matching contact.
     */
    private String getTitleForContact(PhoneItem from) {
        String address = from.getInternationalNumber();

        if (!StringUtil.isEmpty(from.getSystemContactId())) {
            ContactItem item = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                    from.getSystemContactId());
            if (item != null) {
                address = item.getContactName();
            }
        }
        return address;
    }

    /**
     * Only a body ending in "/" that contains the configured format followed by "/" is changed.
     * The candidate is the text after the last format occurrence plus one character, up to the
     * final "/". If HexUtil.isHex accepts it, everything from the last format occurrence onward is
     * cut. For example, with format "SIG", the body "Hello SIG/abc123/" gives begin 6+3+1=10 and
     * end 16, so the candidate is "abc123", and on acceptance the body becomes "Hello ".
     */
    private String filterFallBackUUID(Context context, String body) {
        if (body == null || body.equals("")) {
            return body;
        }
        String signatureFormat = SmartMsPreference.getInstance(context).getString(
                "service_configuration_sms_delivery_fallback_signature_format",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_SMS_DELIVERY_FALLBACK_SIGNATURE_FORMAT);
        if (!body.endsWith("/")) {
            return body;
        }

        if (body.contains(signatureFormat + "/")) {
            int signatureNumberBegin = body.lastIndexOf(signatureFormat) + signatureFormat.length() + 1;
            int signatureNumberEnd = body.lastIndexOf("/");
            if (signatureNumberBegin < signatureNumberEnd) {

                boolean isHex = HexUtil.isHex(body.substring(signatureNumberBegin, signatureNumberEnd), 62);
                if (isHex) {
                    int lastLastIndex = body.lastIndexOf(signatureFormat);
                    body = body.substring(0, lastLastIndex);
                    Logger.d(TAG, body);
                }
            }

        }

        return body;
    }

    /**
     * Reflects the whole shared list across all threads, not just this instance's thread.
     */
    public boolean isEmpty() {
        return mData == null || mData.size() <= 0;
    }

    @Override
    protected int notificationId() {
        // Always parses, because the constructor rejected an empty thread id. A non-numeric id
        // would still throw NumberFormatException.
        return Integer.parseInt(mCurrentThreadId);
    }

    @Override
    protected String notificationTag() {
        return null;
    }

    @Override
    protected int getDelayTime() {
        return 100;
    }

    /**
     * Holds one pending message with its sender and the users added by it. It is an inner class,
     * so each holder also references the instance that created it.
     */
    private final class DataHolder {

        BaseMessage message;

        PhoneItem from;

        List<PhoneItem> groupAddedUsers;
    }

    @Override
    protected int getThreadType() {
        if (mCurrentData != null) {
            if (mCurrentData.message != null) {
                String threadId = mCurrentData.message.getThreadId();
                ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
                if (threadItem != null) {
                    return threadItem.getThreadType();
                }
            }

        }
        return -1;
    }

    @Override
    protected String getNotificationData() {
        return mCurrentThreadId;
    }

    @Override
    protected void clearNotificationData(String currentThreadId) {
        clear(currentThreadId);
    }

    /**
     * For group threads, the notif_group_conversation string joined with the thread name fills the
     * format argument; for other threads it is an empty string. An attachment type that matches no
     * case returns null.
     */
    private String getStringInfoForNotif(BaseAttachment attachment, int threadType, String threadName) {
        String tExt = "";
        String notif_text = null;
        if (threadType == ThreadItem.THREAD_TYPE_GROUP) {
            String notif_group_conversation = mContext.getString(R.string.notif_group_conversation);
            tExt = notif_group_conversation + threadName;
        }
        int type = attachment.getAttachmentType();
        switch (type) {
            case LocalDB.TableAttachment.TYPE_GIF:
                notif_text = String.format(mContext.getString(R.string.notif_gif), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_IMAGE:
                notif_text = String.format(mContext.getString(R.string.notif_image), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_VIDEO:
                notif_text = String.format(mContext.getString(R.string.notif_video), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_FILE:
                notif_text = String.format(mContext.getString(R.string.notif_file), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_LOCATION:
                notif_text = String.format(mContext.getString(R.string.notif_location), tExt);

                break;
            case LocalDB.TableAttachment.TYPE_NEWS:
                notif_text = String.format(mContext.getString(R.string.notif_news), tExt);
                break;

            case LocalDB.TableAttachment.TYPE_AUDIO:
                notif_text = String.format(mContext.getString(R.string.notif_audio), tExt);
                break;

            case LocalDB.TableAttachment.TYPE_CONTACT:
                notif_text = String.format(mContext.getString(R.string.notif_vcard), tExt);
                break;

            case LocalDB.TableAttachment.TYPE_CALENDAR:
                notif_text = String.format(mContext.getString(R.string.notif_calendar), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_YOUTUBE:
                notif_text = String.format(mContext.getString(R.string.notif_youtube), tExt);
                break;
            case LocalDB.TableAttachment.TYPE_LINK:
                notif_text = String.format(mContext.getString(R.string.notif_link), tExt);
                break;
        }
        return notif_text;
    }

}
