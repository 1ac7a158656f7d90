/*
 * Maps the recipients picked in a contact chooser to an integer selection mode, and answers
 * questions about such modes. The two retrieve methods look at group contacts and phone items, and
 * RecipientUtil decides whether a phone list holds Bzoo, normal, not-installed or server-pushed
 * entries. Each returns a ContactSelectionMode code, which the is/should methods then classify.
 * retrieveFilterMode turns two filter flags into a ContactFilterMode code. Every member is static,
 * and the class keeps no state besides the log tag.
 */
package com.dormeren.smartms.ui.util;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectionUtil {
    public final static String TAG = Logger.getTagForClass(ContactSelectionUtil.class);

    /**
     * True for the ten codes that start a new text, VoIP or POC conversation.
     * MODE_NEW_REGULAR_CALL and every MODE_EXISTING_ code give false.
     */
    public static boolean isNewConversationMode(int contactSelectMode) {
        return ((contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NOT_INSTALLED)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_POC_CONVERSATION)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR)
                || (contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NORMAL_CONTACT));
    }

    /**
     * True for the four codes whose selection contains a group contact, whether the conversation
     * is new or existing, text or POC.
     */
    public static boolean isGroupConversationMode(int contactSelectMode) {
        return ((contactSelectMode == ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT)
                || (contactSelectMode == ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT) || (contactSelectMode == ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT));
    }

    /**
     * The group flag takes priority, so both flags true gives GROUP_MODE_FILTER (1). The business
     * flag alone gives SINGLE_MODE_FILTER (2), and neither flag gives DEFAULT_MODE_FILTER (3).
     */
    public static int retrieveFilterMode(boolean isGroupContactFilterActivated, boolean isBuisnessContactFilterActivated) {
        return isGroupContactFilterActivated ? ContactFilterMode.GROUP_MODE_FILTER
                : isBuisnessContactFilterActivated ? ContactFilterMode.SINGLE_MODE_FILTER : ContactFilterMode.DEFAULT_MODE_FILTER;
    }

    /**
     * Only the existing group text modes 10 and 11 give true.
     */
    public static boolean shouldDisplayOnlyBzoo(int contactSelectionMode) {
        return ((contactSelectionMode == ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR) || (contactSelectionMode == ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT));
    }

    /**
     * True only when no group contact is chosen and the one phone item is pushed from the server
     * without TOTR installed. A null list is logged and gives false, and so do empty lists or two
     * or more phones.
     */
    public static boolean isSingleTotrNotInstalledOnlySelected(List<PhoneItem> phoneList, List<ContactItem> contactGroupList) {
        boolean isTotrNotInstalledOnly = false;
        if ((phoneList == null) || (contactGroupList == null)) {
            Logger.d(TAG, "isTotrNotInstalledOnlySelected : check arguments");
            return false;
        }
        if ((contactGroupList.size() == 0) && (phoneList.size() == 1)) {
            PhoneItem firstPhoneItem = phoneList.get(0);
            if (firstPhoneItem.isPushedFromServer() && !firstPhoneItem.isTotrInstalled()) {
                isTotrNotInstalledOnly = true;
            }
        }
        return isTotrNotInstalledOnly;
    }

    /**
     * Tests recipient kinds in a fixed priority, and the first match wins: a non-empty group list
     * beats Bzoo phones, which beat the rest. An existing thread then tries not-installed phones
     * and falls through to MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR. A new thread tries normal,
     * then not-installed, then server-pushed phones, and otherwise gives the all-contacts mode.
     * Example: a new thread with no groups and one normal phone gives 5.
     */
    public static int retrieveActualSelectionMode(ArrayList<ContactItem> groupContactList, ArrayList<PhoneItem> phoneList, boolean isExistingThread) {
        int mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT;
        // Only both lists being null skips the checks; with one null list the checks below still
        // run.
        if ((groupContactList == null) && (phoneList == null)) {
            Logger.d(TAG, "retriveActualSelectionMode : arguments are empty");
        } else {
            boolean isPhoneListHasBzooContact = RecipientUtil.isPhoneListHasBzooContact(phoneList);
            boolean isPhoneListHasNoInstalledContact = RecipientUtil.isPhoneListHasNotInstalledContact(phoneList);
            if (isExistingThread) {
                // Groups are tested by list size rather than through RecipientUtil, so a non-empty
                // group list wins even when the phone list holds Bzoo entries.
                if ((groupContactList != null) && (groupContactList.size() > 0)) {
                    mode = ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT;
                } else if (isPhoneListHasBzooContact) {
                    mode = ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT;
                } else if (isPhoneListHasNoInstalledContact) {
                    mode = ContactSelectionMode.MODE_EXISTING_CONVERSATION_CONTAINS_NOT_INSTALLED;
                }
                // is single totr or normal contact
                else {
                    mode = ContactSelectionMode.MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR;
                }
            } else {
                boolean isPhoneListHasNormalContact = RecipientUtil.isPhoneListHasNormalContact(phoneList);
                boolean isPhoneListHasPushedFromServerContact = RecipientUtil.isPhoneListPushedFromServer(phoneList);
                if ((groupContactList != null) && (groupContactList.size() > 0)) {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT;
                } else if (isPhoneListHasBzooContact) {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT;
                } else if (isPhoneListHasNormalContact) {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NORMAL_CONTACT;
                } else if (isPhoneListHasNoInstalledContact) {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NOT_INSTALLED;
                } else if (isPhoneListHasPushedFromServerContact) {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR;
                } else if ((phoneList != null) && (phoneList.size() != 0)) {
                    // keep the default mode
                } else {
                    mode = ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT;
                }
            }
        }
        return mode;
    }

    /**
     * Returns currentSelectMode unchanged when both picked lists are null, or when it is
     * MODE_NEW_VOIP_CONVERSATION or MODE_NEW_REGULAR_CALL. When adding to an existing POC
     * conversation, the picked and received lists are pooled, with groups winning over Bzoo phones
     * and 12 as the fallback. Otherwise only the picked lists count, giving a new POC mode.
     * Example: adding with no picked groups and one received group contact gives 15.
     */
    public static int retrieveActualSelectionVoipMode(ArrayList<ContactItem> groupContactList, ArrayList<PhoneItem> phoneList, ArrayList<ContactItem> receivedGroupContactList,
                                                      ArrayList<PhoneItem> receivedPhoneList, boolean isAddPocConversation, int currentSelectMode) {
        int mode = currentSelectMode;
        if ((groupContactList == null) && (phoneList == null)) {
            Logger.d(TAG, "retriveActualSelectionMode : arguments are empty");
        } else if ((mode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION) || (mode == ContactSelectionMode.MODE_NEW_REGULAR_CALL)) {
            // do nothing
        } else if (isAddPocConversation) {
            if (((groupContactList != null) && (groupContactList.size() > 0)) || ((receivedGroupContactList != null) && (receivedGroupContactList.size() > 0))) {
                mode = ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT;
            } else if (RecipientUtil.isPhoneListHasBzooContact(phoneList) || RecipientUtil.isPhoneListHasBzooContact(receivedPhoneList)) {
                mode = ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_BZOO_CONTACT;
            } else {
                mode = ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION;
            }
        } else {
            boolean isPhoneListHasBzooContact = RecipientUtil.isPhoneListHasBzooContact(phoneList);

            if ((groupContactList != null) && (groupContactList.size() > 0)) {
                mode = ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT;
            } else if (isPhoneListHasBzooContact) {
                mode = ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT;
            } else {
                mode = ContactSelectionMode.MODE_NEW_POC_CONVERSATION;
            }
        }
        return mode;
    }

    /**
     * Integer codes shared by the methods above. Each value from 1 to 20 appears exactly once, but
     * not in declaration order.
     */
    public interface ContactSelectionMode {
        // new text conversation for Zoove contacts (Single TOTR, or Single Normal contact)
        int MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR = 2;
        // new text conversation for only Zoove contact
        int MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT = 3;
        // new text conversation for all contacts
        int MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT = 4;
        // new text conversation, only normal contacts activated
        int MODE_NEW_TEXT_CONVERSATION_CONTAINS_NORMAL_CONTACT = 5;
        // new text conversation, only not-installed contacts activated
        int MODE_NEW_TEXT_CONVERSATION_CONTAINS_NOT_INSTALLED = 6;
        // new group text conversation
        int MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT = 1;
        // new voip conversation
        int MODE_NEW_VOIP_CONVERSATION = 7;
        //new groupPoc conversations
        int MODE_NEW_POC_CONVERSATION = 8;
        /**
         * POC counterparts of the group-contact and Bzoo-contact text modes, produced for a new
         * POC conversation.
         */
        int MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT = 13;
        int MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT = 14;
        // new regular call
        int MODE_NEW_REGULAR_CALL = 19;

        // existing conversation
        int MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR = 18;
        /**
         * Returned for an existing thread with no group picked when the phones include a
         * not-installed contact but no Bzoo contact.
         */
        int MODE_EXISTING_CONVERSATION_CONTAINS_NOT_INSTALLED = 20;
        // add participant for an existing group text conversation
        int MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT = 9;
        /**
         * Not produced by the retrieve methods here; shouldDisplayOnlyBzoo treats it like code 11.
         */
        int MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR = 10;
        // add Zoove participants
        int MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT = 11;
        // existing groupPoc conversation
        int MODE_EXISTING_POC_CONVERSATION = 12;
        /**
         * Returned when adding to an existing POC conversation and the pooled lists hold a group
         * contact (15), or failing that a Bzoo phone (16).
         */
        int MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT = 15;
        int MODE_EXISTING_POC_CONVERSATION_CONTAINS_BZOO_CONTACT = 16;
        int MODE_ALL_SINGLE_CONTACTS = 17;
    }

    public interface ContactFilterMode {
        int GROUP_MODE_FILTER = 1;
        int SINGLE_MODE_FILTER = 2;
        int DEFAULT_MODE_FILTER = 3;
    }
}
