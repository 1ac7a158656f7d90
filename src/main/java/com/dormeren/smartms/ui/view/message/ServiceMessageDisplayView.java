/*
 * Renders a service notice in a conversation, such as a member joining, leaving or being removed,
 * as a single line of text. setMessageItem reads only the message argument. It fetches that
 * message's single delivery record and resolves the recipient address to a readable name through
 * the phone and contact providers. It then picks a string resource by message type and formats it
 * with that name, and for two types also with the first part of a comma-separated address. When no
 * delivery record exists, the text view is left untouched.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

public class ServiceMessageDisplayView extends MessageView {
    private static final String TAG = Logger.getTagForClass(ServiceMessageDisplayView.class);

    /**
     * The only view this class fills; setMessageItem writes the resolved notice into it.
     */
    private CustomFontTextView mServiceConent;

    public ServiceMessageDisplayView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Inflates the service-message layout into this view and caches its text view for
        // setMessageItem.
        View.inflate(getContext(), R.layout.message_service_display, this);
        mServiceConent = (CustomFontTextView) findViewById(R.id.message_service_display_content);
    }

    @Override
    public void setMessageItem(final BaseMessage message, final boolean isBodyChecked,
                               final boolean isAttachmentChecked, final List<PhoneItem> recipients, final MessageActivity.InstanceHandle handle,
                               final int mode, final IMessageSelection messageSelection) {
        // Any other message type is logged and leaves the view unchanged.
        if (!(message instanceof ServiceMessage)) {
            Logger.e(TAG, "ServiceMessageDisplayView was initialized with NON ServiceMessage!");
            return;
        }

        final ServiceMessage serviceMessage = (ServiceMessage) message;
        // Looked up by message id; its recipient address identifies who the notice is about.
        final MessageDelivery delivery = MessageDeliveryDataProvider.getInstance(getContext())
                .getSingleDelivery(serviceMessage.getId());

        String content = null;
        String contactName = null;
        // recipient and recipientContactId are filled only for the two comma-separated types and
        // stay null for every other type.
        String[] recipient = null;
        String recipientContactId=null;
        if (delivery != null) {
            final String recip = delivery.getRecipientAddress();
            final int type = serviceMessage.getMessageType();
            // Looked up with the whole address, so for the comma-separated types this normally
            // matches no phone and the split branch below runs.
            final PhoneItem recipientPhoneItem = PhoneDataProvider.getInstance(getContext())
                    .getPhoneItemByNumber(recip);
            // Used by several cases to tell whether the notice concerns the local user.
            final PhoneItem myPhoneItem = PhoneDataProvider.getInstance(getContext()).getMyPhone();

            // the recipient address of these types holds two comma-separated parts
            if (LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP == type || LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP == type) {
                // For an address "A,B", the second part "B" becomes the name and the id, and "A"
                // is later passed as the second format argument.
                recipient = recip.split(",");
                if (recipientPhoneItem == null) {
                    contactName = recipient[1];
                    recipientContactId=recipient[1];
                    if (contactName != null) {
                        // Tries to replace the raw second part with a contact name, through its
                        // phone item and then its system contact.
                        final PhoneItem recipPhoneItem = PhoneDataProvider.getInstance(getContext())
                                .getPhoneItemByNumber(contactName);
                        if (recipPhoneItem != null) {
                            final ContactItem recipContactItem = ContactDataProvider.getInstance(getContext())
                                    .getContactBySystemContactId(recipPhoneItem.getSystemContactId());
                            if (recipContactItem != null) {
                                contactName = recipContactItem.getContactName();
                            }
                        }
                    }
                } else {
                    // Starts from the display number and upgrades it to the contact's name only
                    // when that name is non-empty.
                    contactName = recipientPhoneItem.getDisplayNumber();
                    final ContactItem recipContactItem = ContactDataProvider.getInstance(getContext())
                            .getContactBySystemContactId(recipientPhoneItem.getSystemContactId());

                    if (recipContactItem != null && !StringUtil.isEmpty(recipContactItem.getContactName())) {
                        contactName = recipContactItem.getContactName();
                    }
                }
            } else {
                if (recipientPhoneItem == null) {
                    // An address with no known phone is shown as it is.
                    contactName = delivery.getRecipientAddress();
                } else {
                    contactName = recipientPhoneItem.getDisplayNumber();
                    final ContactItem recipContactItem = ContactDataProvider.getInstance(getContext())
                            .getContactBySystemContactId(recipientPhoneItem.getSystemContactId());

                    if (recipContactItem != null && !StringUtil.isEmpty(recipContactItem.getContactName())) {
                        contactName = recipContactItem.getContactName();
                    }
                }
            }

            // Chooses the notice text by service type; most strings take the resolved name as
            // their only format argument.
            switch (type) {
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD:
                    content = getContext().getResources().getString(R.string.join_group, contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
                    // Compares the local number with the whole address to choose between the "me"
                    // wording and the other-user wording.
                    if (myPhoneItem.getInternationalNumber().equals(recip)) { // if i am the recipient
                        content = getContext().getResources().getString(R.string.leave_group_me);
                    } else { // other user
                        content = getContext().getResources().getString(R.string.leave_group_user, contactName);
                    }
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP:
                    if (myPhoneItem.getInternationalNumber().equals(recip)) {
                        content = getContext().getResources().getString(R.string.removed_group_me);
                    } else { // for other user
                        content = getContext().getResources().getString(
                                R.string.subscriber_removed_conversation_only_group, contactName);
                    }
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE:
                    if (myPhoneItem.getInternationalNumber().equals(recip)) {
                        content = getContext().getResources().getString(R.string.removed_group_me);
                    } else {
                        content = getContext()
                                .getResources()
                                .getString(R.string.subscriber_removed_conversation_group_with_single,
                                        contactName);
                    }
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME:
                    content = getContext().getResources().getString(R.string.me_removed_conversation_group,
                            contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME:
                    content = getContext().getResources().getString(R.string.removed_group_me);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME:
                    content = getContext().getResources().getString(R.string.server_leave_group, contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED:
                    content = getContext().getResources().getString(
                            R.string.subscriber_removed_from_company,
                            contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP:
                    content = getContext().getResources().getString(
                            R.string.subscriber_add_conversation_group,
                            contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP:
                    content = getContext().getResources().getString(
                            R.string.me_add_conversation_group_with_exist_group,
                            contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP:
                    content = getContext().getResources().getString(
                            R.string.subscriber_add_conversation_group_with_exist_group,
                            contactName, recipient[0]);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP:
                    // Compares against the second address part, since the whole address here also
                    // contains the first part.
                    if(myPhoneItem.getInternationalNumber().equals(recipientContactId))
                       content=getContext().getResources().getString(
                            R.string.me_removed_from_group_with_conversation_exist,recipient[0]);
                    else
                       content = getContext().getResources().getString(
                            R.string.subscriber_removed_conversation_group_with_exist_group,
                            contactName,recipient[0]);
                  break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED:
                    content = getContext().getResources().getString(
                            R.string.voip_walkie_talkie_init_group_conversation, contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED:
                    content = getContext().getResources().getString(
                            R.string.voip_walkie_talkie_init_group_conversation_not_allowed, contactName);
                    break;
                case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION:
                    // The group name comes from the thread the message belongs to, so the resolved
                    // name is not used for this type.
                    final ThreadItem item = ThreadDataProvider.getInstance(getContext()).getThreadById(
                            serviceMessage.getThreadId());

                    content = getContext().getResources().getString(
                            R.string.me_add_conversation_group_with_exist_group,
                            item.getGroupName());
                    break;
                default:
                    // An unknown type leaves content null, so the text view is cleared.
                    Logger.w(TAG, "ServiceMessage is not recognized!");
                    break;
            }

            // Reached only when a delivery record exists.
            mServiceConent.setText(content);
        }
    }

}
