/*
 * Static helpers that build Android intents and start activities for dialing, viewing or editing
 * system contacts, email, SMS, opening attachments and launching the app's message and GIF viewer
 * screens. Each helper builds its intent and starts it at once, and the class shares no mutable
 * state between calls. The multi-message email forward is the only chained path: it sorts the
 * caller's selection, formats one text entry per message with a sender name from
 * getMessageReceiveRecipientName or the user's own phone record, collects file attachment URIs,
 * and passes both to startIntentForwardByEmail.
 */
package com.dormeren.smartms.ui.resolver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Pair;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.activity.GifViewerActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class IntentUtil {

    /**
     * MIME wildcard types exposed to callers for picking or opening attachments of each kind;
     * nothing in this class reads them.
     */
    public static final String ATTACHEMENT_AUDIO = "audio/*";

    public static final String ATTACHEMENT_FILE = "file/*";

    public static final String ATTACHEMENT_IMAGE = "image/*";

    public static final String ATTACHEMENT_VIDEO = "video/*";

    /**
     * Request code passed to startActivityForResult by the contact view and edit helpers, so the
     * calling Activity can recognise the result in onActivityResult.
     */
    public static final int PHONE_BOOK_REQUEST_CODE = 1000;

    private static final String PREFIX_PATH_FILE = "file:///";

    /**
     * Log tag for this class, used by the forwarding code and the recipient-name lookup.
     */
    private static String TAG = Logger.getTagForClass(IntentUtil.class);

    private static final String MESSAGE_RFC_TYPE = "message/rfc822";
    

    /**
     * Opens the dialer prefilled with the phone's international number rather than placing the
     * call; a null phoneItem does nothing. NEW_TASK lets a non-Activity context start it.
     */
    public static void startCallActivity(Context context, PhoneItem phoneItem) {
        if (phoneItem != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneItem.getInternationalNumber()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * @param context
     * @param contactItem
     */
    public static void startContactViewActivity(Context context, ContactItem contactItem) {
        // Needs a non-empty system contact id, because the id is appended to the Contacts content
        // URI to address one contact; otherwise nothing is started.
        if (contactItem != null && !StringUtil.isEmpty(contactItem.getSystemContactId())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri =
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            contactItem.getSystemContactId());
            intent.setData(uri);
            // Only an Activity can receive a result, so other contexts fall back to a plain start
            // and no PHONE_BOOK_REQUEST_CODE result is delivered.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, PHONE_BOOK_REQUEST_CODE);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * @param context
     * @param contactItem
     */
    public static void startContactEditActivity(Context context, ContactItem contactItem) {
        // Same guard and URI construction as the view helper, but with ACTION_EDIT so the system
        // contacts app opens its editor for that contact.
        if (contactItem != null && !StringUtil.isEmpty(contactItem.getSystemContactId())) {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri =
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            contactItem.getSystemContactId());
            intent.setData(uri);
            // An Activity caller gets the edit result back under PHONE_BOOK_REQUEST_CODE; any
            // other context starts the editor without a result.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, PHONE_BOOK_REQUEST_CODE);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds a mailto: URI from the given address and asks the system to view it, which opens a
     * mail composer addressed to that recipient.
     */
    public static void sendEmail(Context context, String email) {

        final Intent result = new Intent(Intent.ACTION_VIEW);
        result.setType(MESSAGE_RFC_TYPE);
        result.setData(Uri.parse("mailto:" + email));
        context.startActivity(result);
    }

    public static void sendCrashFileByEmail(Context context) {
        // The subject is the app name followed by a fixed crash label.
        String subject = context.getResources().getString(R.string.app_name) + ":Crash exception";
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("plain/text");
        // Collects a URI for each file in the crash folder; the list may be null or empty.
        ArrayList<Uri> uriList =
                FileUtil.getUriListInsideFolder(new File(FileUtil.getCrashFolderPath()));
        Logger.d(
                "test",
                "uriList : "
                        + ((uriList == null) ? "null" : uriList.size()));
        // Attachments are added only when crash files exist; with none, the chooser still opens an
        // email carrying only the subject.
        if (uriList != null && uriList.size() != 0)
        {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }
        // A chooser lets the user pick any app that accepts ACTION_SEND_MULTIPLE with this type.
        context.startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * @param context
     * @param listContactItems
     * @param listPhoneItems
     * @param threadId
     */
    public static void startConversation(Context context, ArrayList<ContactItem> listContactItems,
            ArrayList<PhoneItem> listPhoneItems, String threadId) {
        // Both lists go into the bundle as given, including null or empty ones; MessageActivity
        // reads them under these keys.
        Intent intent = new Intent(context, MessageActivity.class);

        Bundle mBundle = new Bundle();

        mBundle.putParcelableArrayList("contact_business", listContactItems);

        mBundle.putParcelableArrayList("phonesList", listPhoneItems);

        // ENTRANCE_TYPE tells MessageActivity how it was entered: with a thread id the existing
        // thread is passed under "data_thread" and the mode is 10, otherwise mode 4 is used with
        // only the contacts and phones.
        if (!StringUtil.isEmpty(threadId)) {
            mBundle.putSerializable("data_thread", threadId);
            mBundle.putInt("ENTRANCE_TYPE", 10);
        } else {
            mBundle.putInt("ENTRANCE_TYPE", 4);
        }
        // CLEAR_TOP closes activities stacked above an existing MessageActivity in the task;
        // NEW_TASK is added so a non-Activity context can start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(mBundle);
        context.startActivity(intent);
    }

    /**
     * @param context
     */
    public static void openAttachement(Context context, Uri uriAttachement, String typeAttachement) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(uriAttachement, typeAttachement);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.open_attachment_no_application_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a new conversation to forward the message with the given id.
     * @param context
     * @param messageId
     */
    public static void forwardNewConversation(Context context, String messageId) {
        // An empty or null id starts nothing; otherwise MessageActivity opens in mode 4 with the
        // message id under "data_message_id" to load the message to forward.
        if (!StringUtil.isEmpty(messageId))
        {
            Intent intent = new Intent(context, MessageActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("ENTRANCE_TYPE", 4);
            extras.putString("data_message_id", messageId);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    /**
     * @param context
     * @param message
     * @param idAttachement
     */
    public static void forwardMultipleNewConversation(Context context, String message,
            String idAttachement) {
        // Starts when at least one of text or attachment id is non-empty; both extras are always
        // put, so the empty one is read as empty or null by MessageActivity in mode 15.
        if (!StringUtil.isEmpty(message) || !StringUtil.isEmpty(idAttachement))
        {
            Intent intent = new Intent(context, MessageActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("ENTRANCE_TYPE", 15);
            extras.putString("forward_mgm_message_key", message);
            extras.putString("forward_mgm_id_attachement_key", idAttachement);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    public static void openGifAttachementViewer(Context context, String gifAttachment) {
        // The GIF path is passed as a string extra; GifViewerActivity reads it under
        // "viewer_gif_path".
        Intent intent = new Intent(context, GifViewerActivity.class);
        intent.putExtra("viewer_gif_path", gifAttachment);
        context.startActivity(intent);
    }
    
    @SuppressLint("NewApi")
    public static void sendSms(Context context, String to, String body){
        // From KitKat on, an SMS app can be the system default, so the intent is addressed with an
        // smsto: URI and pinned to that package when one is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
         
            sendIntent.putExtra("sms_body", body);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no default SMS package, the intent stays unpinned and the system resolves or
            // asks for a handler.
            if (defaultSmsPackageName != null)
                sendIntent.setPackage(defaultSmsPackageName);
        
            context.startActivity(sendIntent);
        } else {
            // Before KitKat, the recipient is also given in the "address" extra and the MMS/SMS
            // directory type, which the stock messaging app uses to open a compose screen.
            Uri uri = Uri.parse("tel:" + to);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            sendIntent.putExtra("address", to);
            sendIntent.putExtra("sms_body", body);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendIntent);
        }
     }

    /** 
     * @param context
     * @param baseMessageSelectedList
     */
    public static void forwardMultipleMessageByEmail(Context context,
            List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedList) {
        // sort the selected messages by server date
        Collections.sort(baseMessageSelectedList, new Comparator<Pair<BaseMessage, Pair<Boolean, Boolean>>>() { 
            @Override                                                                                           
            public int compare(Pair<BaseMessage, Pair<Boolean, Boolean>> lhs, 
                    Pair<BaseMessage, Pair<Boolean, Boolean>> rhs) {                
                return (lhs.first.getServerDate().compareTo(rhs.first.getServerDate()));
            }                                                                                                   
        });                                                                                                     
        
        // create a list that contains text message of body
        StringBuilder allTypeMessages = new StringBuilder();

        // uris of the file attachments to send with the email
        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Each pair holds a message and two flags: second.first selects its body text and
        // second.second selects its attachment. Every message is cast to MgmMessage, so the list
        // must contain only that type.
        for (int i = 0; i < baseMessageSelectedList.size(); i++)
        {
            BaseMessage baseMessage = baseMessageSelectedList.get(i).first;
            boolean isBody = baseMessageSelectedList.get(i).second.first;
            boolean isAttachment = baseMessageSelectedList.get(i).second.second;
            // The server date is a string of epoch milliseconds, parsed once for the date part and
            // once for the time-of-day part of the entry header.
            String messageDate =
                    DateUtil.getDate(new Date((Long.parseLong(((MgmMessage) baseMessage)
                            .getServerDate()))));
            String messageHour =
                    DateUtil.getMgmTimeStyle(
                            context,
                            new Date((Long.parseLong(((MgmMessage) baseMessage).getServerDate()))));
            String senderName = "";
            // For received messages the name comes from the delivery record lookup. For sent
            // messages it is the user's own contact name, then their display number, then the
            // localized "me" string when no own phone record exists.
            if (((MgmMessage) baseMessage).getBoxType() == BaseMessage.BOX_TYPE_INBOX)
            {
                // This is null when the message has no delivery record, and the sender is then
                // left empty.
                senderName = getMessageReceiveRecipientName(context, baseMessage);
                if (senderName == null)
                    senderName = "";
            }
            else
            {
                String numberName = "";
                PhoneItem phoneItem =
                        PhoneDataProvider.getInstance(context).getMyPhone();
                if (phoneItem != null)
                {
                    String contactId = phoneItem.getSystemContactId();
                    ContactItem contactItemSender = null;
                    if (!StringUtil.isEmpty(contactId)){
                        contactItemSender = ContactDataProvider.getInstance(context)
                                .getContactBySystemContactId(contactId);
                        if (contactItemSender != null)
                            numberName = contactItemSender.getContactName();
                    }
                    if (StringUtil.isEmpty(numberName))
                    {
                        numberName = phoneItem.getDisplayNumber();
                    }
                        
                } else
                    numberName =
                            context.getResources()
                                    .getString(
                                            R.string.me);
                senderName = numberName;
            }
            // Each text entry has the form "\nD, H\nS W T \n", where D is the date, H the hour, S
            // the sender, W the localized "wrote" label and T the text. For example, a body of
            // "Hi" from Ann gives "\nD, H\nAnn W Hi \n".
            if (!StringUtil.isEmpty(((MgmMessage) baseMessage).getBody()) && isBody == true)
            {
                allTypeMessages.append("\n"
                        + messageDate
                        + "," + " "
                        + messageHour
                        + "\n"
                        + senderName
                        + " "
                        + context.getResources().getString(R.string.transfer_multiple_message_wrote)
                        + " " + ((MgmMessage) baseMessage).getBody() + " \n");
            }

            String attachmentId = ((MgmMessage) baseMessage).getAttachmentId();
            // The attachment is fetched by id and its type decides the output: location, news,
            // YouTube and link types add a text entry, and every other type adds a file URI.
            if (!StringUtil.isEmpty(attachmentId) && isAttachment == true)
            {
                Logger.d(TAG, "attachmentId : " + attachmentId);
                BaseAttachment attachmentContent = AttachmentDataProvider.getInstance(context).getAttachmentById(attachmentId);
                int attachmentType = attachmentContent.getAttachmentType();
                Logger.d(TAG, "attachmentType : " + attachmentType);
                switch (attachmentType)
                {
                    case LocalDB.TableAttachment.TYPE_LOCATION:
                        // Latitude and longitude are joined as "lat,lng", for example
                        // "48.85,2.35", and turned into a map request URL that is appended as the
                        // entry text.
                        String position =
                                new StringBuilder()
                                        .append( ((LocationAttachment) attachmentContent).getLatitude())
                                        .append(",")
                                        .append(((LocationAttachment) attachmentContent).getLongitude())
                                        .toString();
                        String urlLocation = AttachmentUtil.getMapRequest(position);
                        allTypeMessages.append("\n"
                                + messageDate
                                + "," + " "
                                + messageHour
                                + "\n"
                                + senderName
                                + " "
                                + context.getResources().getString(
                                        R.string.transfer_multiple_message_wrote) + " "
                                + urlLocation + " \n");

                        break;

                    case LocalDB.TableAttachment.TYPE_NEWS:
                        String urlNews = ((NewsAttachment) attachmentContent).getUrl();
                        allTypeMessages.append("\n"
                                + messageDate
                                + "," + " "
                                + messageHour
                                + "\n"
                                + senderName
                                + " "
                                + context.getResources().getString(R.string.transfer_multiple_message_wrote)
                                + " " + urlNews + " \n");
                        break;
                        
                    case LocalDB.TableAttachment.TYPE_YOUTUBE:
                        String videoId = ((YoutubeAttachment) attachmentContent).getVideoId();
                        String url =
                                "https://www.youtube.com/watch?v="
                                        + videoId;
                        allTypeMessages.append("\n"
                                + messageDate
                                + "," + " "
                                + messageHour
                                + "\n"
                                + senderName
                                + " "
                                + context.getResources().getString(R.string.transfer_multiple_message_wrote)
                                + " " + url + " \n");
                        break;

                    case LocalDB.TableAttachment.TYPE_LINK:
                        // The link entry is added only when the body is not selected for this
                        // message, so a message whose body is forwarded adds no separate link
                        // entry.
                        if(isBody == false){
                            String link = ((LinkAttachment) attachmentContent).getLink();
                            allTypeMessages.append("\n"
                                    + messageDate
                                    + "," + " "
                                    + messageHour
                                    + "\n"
                                    + senderName
                                    + " "
                                    + context.getResources().getString(R.string.transfer_multiple_message_wrote)
                                    + " " + link + " \n");
                        }
                        break;

                    default:
                        // Attachments of other types are sent as email attachments only when they
                        // have a stored local path; without one the attachment is dropped
                        // silently.
                        String attachmentPath = attachmentContent.getAttachmentPath();
                        if(!StringUtil.isEmpty(attachmentPath)){
                            Uri uri =
                                    Uri.parse(PREFIX_PATH_FILE
                                            + attachmentPath);
                            uris.add(uri);
                        }
                        break;
                }
            }
        }
        // The list is never null here, so the email starts even when no text and no files were
        // collected.
        startIntentForwardByEmail(context, allTypeMessages.toString(), uris);
    }

    /**
     * Returns the display name of the recipient of a received message.
     * @param context
     * @param messageToForword
     */
    private static String getMessageReceiveRecipientName(Context context,
            BaseMessage messageToForword) {

        // The recipient is read from the single delivery record of the message; with no record the
        // caller gets null and leaves the sender blank.
        String messageId = messageToForword.getId();
        MessageDelivery messageDelivery = MessageDeliveryDataProvider.getInstance(context).getSingleDelivery(messageId);
        if (messageDelivery == null)
        {
            Logger.e(TAG, "setMessageReceiveRecipientName : messageDelivery is null");
            return null;
        }

        String recipientAddress = messageDelivery.getRecipientAddress();
        String internationalNumberReciever =
                PhoneNumberUtil.getInternationalNumber(context, recipientAddress);
        // An address without "+" is rebuilt by prefixing "+" to the raw address, replacing the
        // converted value; for example "33612345678" becomes "+33612345678". The converted value
        // is kept only when the address already contains "+".
        if (!recipientAddress.contains("+"))
        {
            StringBuffer internationalNumberRecieverBuffer = new StringBuffer();
            internationalNumberRecieverBuffer
                    .append("+");
            internationalNumberRecieverBuffer.append(recipientAddress);
            internationalNumberReciever = internationalNumberRecieverBuffer.toString();
            
        }
        String systemContactId = null;
        String numberName = null;
        // The number leads to a phone record, then to its system contact id, then to the contact;
        // each step stops the chain if it finds nothing.
        PhoneItem phoneItem =
                PhoneDataProvider.getInstance(context).getPhoneItemByNumber(
                        internationalNumberReciever);
        if (phoneItem != null)
            systemContactId = phoneItem.getSystemContactId();

        ContactItem recipientContactItem = null;
        if (!StringUtil.isEmpty(systemContactId))
            recipientContactItem = ContactDataProvider.getInstance(context).getContactBySystemContactId(
                            systemContactId);

        // When a contact is found, its display name is read through the contact provider using the
        // contact's own system id.
        if (recipientContactItem != null)
        {
            systemContactId = recipientContactItem.getSystemContactId();
            numberName = ContactDataProvider.getInstance(context).getDisplayName(systemContactId);
        }
        // Without a contact name, the name falls back to the raw address formatted for display, so
        // the result is non-null whenever a delivery record exists.
        if (numberName == null)
        {
            numberName = PhoneNumberUtil.getDisplayFormattedNumber(context, recipientAddress);
        }
        return numberName;
    
    }
   
    /**
     * @param context
     * @param allTypeMessages
     * @param uris
     */
    public static void startIntentForwardByEmail(Context context, String allTypeMessages,
            ArrayList<Uri> uris) {
        // Starts when there is text or when the list is non-null, even if that list is empty.
        if (!StringUtil.isEmpty(allTypeMessages) || uris != null)
        {
            String subject =
                    context.getResources().getString(R.string.app_name)
                            + " "
                            + context.getResources().getString(
                                    R.string.transfer_multiple_message_conversation);
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.setType("plain/text");
            if (!StringUtil.isEmpty(allTypeMessages))
            {
                // Trimming removes the leading newline of the first entry and the trailing space
                // and newline of the last, so "\nD, H\nS W Hi \n" is sent as "D, H\nS W Hi".
                emailIntent.putExtra(Intent.EXTRA_TEXT, allTypeMessages.trim());
            }
            // Files are attached only when at least one URI was collected.
            if (uris != null && uris.size() != 0)
            {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // A chooser is used so the user picks the email or sharing app for the multi-part
            // send.
            context.startActivity(Intent.createChooser(emailIntent, "Email:"));
        }

    }
}
