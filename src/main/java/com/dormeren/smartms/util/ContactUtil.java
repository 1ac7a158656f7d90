package com.dormeren.smartms.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ContactUtil {

    private static final String TAG = Logger.getTagForClass(ContactUtil.class);

    /**
     * Both -1 constants mean "all" for their own filter. They share the value, so a bare -1
     * doesn't say which filter it belongs to.
     */
    public static final int ALL_SINGLE_AND_GROUP_CONTACTS = -1;
    public static final int SINGLE_CONTACT = 0;
    public static final int GROUP_CONTACT = 1;

    public static final int ALL_BUSINESS_AND_NOT_BUSINESS = -1;
    public static final int PUSHED_FROM_SERVER = 2;
    public static final int NOT_PUSHED_FROM_SERVER = 3;
    public static final int BZOO_OR_TOTR_INSTALLED = 4;
    public static final int BZOO_OR_TOTR_PUSHED_FROM_SERVER = 5;

    public static final int TOTR_INSTALLED = 0;
    public static final int TOTR_NOT_INSTALLED = 1;

    /**
     * Check whether a given ContactItem exiting in a List<ContactItem>
     *
     * @param List<ContactItem>
     * @param ContactItem
     * @return boolean
     */
    public static boolean isExitsInListContactItem(List<ContactItem> listContact, ContactItem contactItem) {
        // An empty or null list gives false. Matching relies on ContactItem.equals, and elements
        // must be non-null.
        if (listContact == null || listContact.size() == 0)
            return false;
        for (ContactItem contact : listContact) {
            if (contact.equals(contactItem))
                return true;
        }
        return false;
    }

    /**
     * Check if this contact exist in List<contactitem>
     *
     * @param listContact          : the list of contact
     * @param contactItem          : the contact which we check if exit in the list
     * @param checkPhoneInMultiple : if true we check if a single contact exit in a list of multiple contact
     * @return true if contact exit into list otherwise return false
     */
    public static boolean isContactExistInContactList(List<ContactItem> listContact, ContactItem contactItem,
            boolean checkPhoneInMultiple) {
        // A null list or contact gives false after logging.
        if (listContact == null || contactItem == null) {
            Logger.d(TAG, "isContactExistInContactList : one or two of the argments are null ");
            return false;
        }
        for (ContactItem contactElement : listContact) {
            // Equality is only tested between items of the same kind, group with group or single
            // with single. The one cross-kind match is a single contact inside a group, and only
            // when checkPhoneInMultiple is true. A group item is never matched against single
            // elements.
            if (contactElement.isGroup() && contactItem.isGroup()) {
                if (contactElement.equals(contactItem))
                    return true;
            } else if (!contactElement.isGroup() && !contactItem.isGroup()) {
                if (contactElement.equals(contactItem))
                    return true;
            } else if (checkPhoneInMultiple) {
                if (contactElement.isGroup() && !contactItem.isGroup()) {
                    String contactIdsStr = contactElement.getContactIds();
                    if (!StringUtil.isEmpty(contactIdsStr)) {
                        // The group's contact ids are separated by single spaces. For example, "12
                        // 40 7" matches a single contact whose system contact id is "40".
                        String[] contactArray = contactIdsStr.split(" ");
                        boolean isExist = StringUtil.isStringExistInStringArray(contactArray, contactItem.getSystemContactId());
                        if (isExist)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Create ordered string of contact ids from List<ContactItem>
     *
     * @param List<ContactItem> the list from which we create the string
     * @param String            the char used to separate Strings
     * @return Ordered String of contact ids from the given List<ContactItem> founded
     * @see {@link String}
     */
    public static String getOrderedSystemContact(List<ContactItem> contactList, String seperator) {
        String contactIdsStr = "";
        if (contactList == null || contactList.size() == 0)
            return contactIdsStr;
        // create a TreeSet in order to order the string before add it
        TreeSet<String> contactIdTreeSet = new TreeSet<String>();
        for (ContactItem contactItem : contactList) {
            contactIdTreeSet.add(contactItem.getSystemContactId());
        }
        contactIdsStr = TextUtils.join(seperator, contactIdTreeSet);
        return contactIdsStr;
    }

    /**
     * Create ordered string of contact ids from List<String>
     *
     * @param List<String> the list from which we create the string
     * @param String       the char used to separate Strings
     * @return Ordered String of contact ids from the given List<String> founded
     * @see {@link String}
     */
    public static String getOrderedSystemContactIds(List<String> systemContactIdList, String seperator) {
        String contactIdsStr = "";
        if (systemContactIdList == null || systemContactIdList.size() == 0)
            return contactIdsStr;
        // create a TreeSet in order to order the string before add it
        TreeSet<String> contactIdTreeSet = new TreeSet<String>();
        for (String systemContactId : systemContactIdList) {
            contactIdTreeSet.add(systemContactId);
        }
        contactIdsStr = TextUtils.join(seperator, contactIdTreeSet);
        return contactIdsStr;
    }

    /**
     * Return true if the list of group contact is not empty, or if no phone
     * number of the list is a bzoo or normal contact, false otherwise.
     *
     * @param groupContact  the list of group contact
     * @param phoneRecipien the list of phone number
     * @return
     */
    public static boolean isBusiness(ArrayList<ContactItem> groupContact, ArrayList<PhoneItem> phoneRecipien) {
        boolean isBussiness = true;
        // Any group in the selection makes the result true without looking at the phones. With
        // phones only, the result is true only when none of them is a bzoo or normal contact. With
        // both lists empty, it is false.
        if (groupContact != null && groupContact.size() > 0) {
            isBussiness = true;
        } else if (phoneRecipien != null && phoneRecipien.size() != 0) {
            boolean hasBzooContact = RecipientUtil.isPhoneListHasBzooContact(phoneRecipien);
            boolean hasNormalContact = RecipientUtil.isPhoneListHasNormalContact(phoneRecipien);
            isBussiness = !(hasBzooContact || hasNormalContact);
        } else {
            isBussiness = false;
        }

        return isBussiness;
    }

    /**
     * Return true if all contact are local into list of phone number.
     *
     * @param phoneRecipien the list of phone number
     * @return
     */
    public static boolean isBusiness(ArrayList<PhoneItem> phoneRecipien) {
        boolean isBussiness = true;
        // An empty or null list is not business. Otherwise the list is business only when no phone
        // is a bzoo or normal contact.
        if (phoneRecipien != null && phoneRecipien.size() != 0) {
            boolean hasBzooContact = RecipientUtil.isPhoneListHasBzooContact(phoneRecipien);
            boolean hasNormalContact = RecipientUtil.isPhoneListHasNormalContact(phoneRecipien);
            isBussiness = !(hasBzooContact || hasNormalContact);
        } else {
            isBussiness = false;
        }

        return isBussiness;
    }

    /**
     * Determine if a specific number exist in the list of group contact
     *
     * @param groupContacts        the list of group contact
     * @param internationalNumber :    the phone number
     * @return true if exist false otherwise
     */
    public static boolean userExistInListContactGroup(List<ContactItem> groupContacts, String internationalNumber) {
        boolean isExist = false;
        if (groupContacts != null && groupContacts.size() != 0) {
            for (ContactItem groupContactItem : groupContacts) {
                if (userExistInContactGroup(groupContactItem, internationalNumber)) {
                    isExist = true;
                    break;
                }
            }
        }

        return isExist;
    }

    /**
     * Determine if a specific number exist in the ContactItem
     *
     * @param contactItem          the group contact
     * @param internationalNumber : the phone number
     * @return true if exist false otherwise
     */
    public static boolean userExistInContactGroup(ContactItem contactItem, String internationalNumber) {
        boolean isExist = false;
        if (contactItem != null) {
            String groupPhoneNumbers = contactItem.getGroupPhoneNumbers();
            if (!StringUtil.isEmpty(groupPhoneNumbers)) {
                // groupPhoneNumbers is a comma-separated list. A number counts as present if it is
                // the whole string, or if it equals one of the comma-separated entries. For example,
                // "+331,+332,+333" contains "+332" as its second entry. internationalNumber must be
                // non-null whenever the group has numbers, because equals is called on it.
                if (internationalNumber.equals(groupPhoneNumbers)
                        || StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","), internationalNumber)) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    /**
     * Get the list of business ids of the group.
     *
     * @param List<ContactItem> the list of group.
     * @param String            the separator use for this string
     * @return all business ids of the group.
     */
    public static String getGroupBusinessIds(List<ContactItem> listContact, String separator) {
        String groupBusinessIds = "";
        if (listContact != null && listContact.size() != 0) {

            List<String> groupBusinessIdsList = new ArrayList<String>();
            for (ContactItem contactItem : listContact) {
                // Each id gets the "group:" prefix. For example, group ids 7 and 9 with separator
                // ";" give "group:7;group:9". An empty or null list gives "".
                groupBusinessIdsList.add("group:" + contactItem.getGroupId());
            }

            groupBusinessIds = TextUtils.join(separator, groupBusinessIdsList);

        } else {
            Logger.d(TAG, "error --> getGroupBusinessIds : listContact is empty");
        }

        return groupBusinessIds;
    }

    /**
     * Get the list of option for each selected ContactItem. Note : if selected
     * List<ContactItem> contain a mix of group and phone number this method will
     * return the result for each group.
     *
     * @param context
     * @param ContactItem
     * @return List of alert options if found an element in the List, returning
     * null otherwise.
     */
    public static String[] getAlertOptionForContactItem(Context context, ContactItem contactItem) {
        String[] optionList = null;
        ArrayList<String> options = new ArrayList<String>();
        if (contactItem != null && context != null) {
            Resources res = context.getResources();
            ArrayList<ContactItem> tempContactItems = new ArrayList<ContactItem>();
            tempContactItems.add(contactItem);
            // The branch order matters. Group is checked before pushed-from-server, and both
            // before type 1, so an item matching several of them takes the first. Every branch
            // adds at least one entry, so the result is null only when contactItem or context is
            // null.
            if (contactItem.isGroup()) {
                options.add(res.getString(R.string.contact_details));
                // For groups addSimpleCall is true, so "feature not allowed" entries also appear
                // for call types the group can't use.
                String[] callOptionList = getListCallOption(context, null, tempContactItems, true);
                if (callOptionList != null) {
                    for (String callOption : callOptionList) {
                        options.add(callOption);
                    }
                }
                options.add(res.getString(R.string.contact_group_new_conversation));
                options.add(res.getString(R.string.contact_group_open_conversation));
            } else if (contactItem.isPushedFromServer()) {
                options.add(res.getString(R.string.contact_details));
                String[] callOptionList = getListCallOption(context, null, tempContactItems, false);
                if (callOptionList != null) {
                    for (String callOption : callOptionList) {
                        options.add(callOption);
                    }
                }
                if (!StringUtil.isEmpty(contactItem.getEmail())) {
                    options.add(res.getString(R.string.contact_email));
                }
            } else if (contactItem.getType() == LocalDB.TableContacts.MGM_TYPE_MGM) {
                options.add(res.getString(R.string.contact_open));
                options.add(res.getString(R.string.contact_edit));
                String[] callOptionList = getListCallOption(context, null, tempContactItems, false);
                if (callOptionList != null) {
                    for (String callOption : callOptionList) {
                        options.add(callOption);
                    }
                }
            } else {
                options.add(res.getString(R.string.contact_open));
                options.add(res.getString(R.string.contact_edit));
                options.add(res.getString(R.string.contact_call));
            }

            if (options.size() != 0) {
                optionList = options.toArray(new String[options.size()]);
            }
        }
        return optionList;
    }

    /**
     * Get the list of alert options for the given PhoneItem, depending on
     * whether it was pushed from server, added manually or linked to a system
     * contact.
     *
     * @param context   the application context.
     * @param phoneItem is the phone to check
     * @return the list of available buttons
     */
    public static String[] getAlertOptionForPhoneItem(Context context, PhoneItem phoneItem) {
        // A null phone gives null. context must be non-null, because its resources are read right
        // away.
        if (phoneItem == null)
            return null;

        ArrayList<String> options = new ArrayList<String>();

        Resources res = context.getResources();
        ArrayList<PhoneItem> tempPhoneItems = new ArrayList<PhoneItem>();
        tempPhoneItems.add(phoneItem);
        // Pushed-from-server phones are checked first. The email option depends on the contact
        // linked by system contact id, not on the phone itself.
        if (phoneItem.isPushedFromServer()) {
            ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(context);
            ContactItem associatedContactItem = contactDataProvider.getContactBySystemContactId(phoneItem
                    .getSystemContactId());

            options.add(res.getString(R.string.contact_details));

            String[] callOptionList = getListCallOption(context, tempPhoneItems, null, false);
            if (callOptionList != null) {
                for (String callOption : callOptionList) {
                    options.add(callOption);
                }
            }
            // if email not empty the send email option is visible.
            if (associatedContactItem != null && !StringUtil.isEmpty(associatedContactItem.getEmail()))
                options.add(res.getString(R.string.contact_email));

        } else if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
            options.add(res.getString(R.string.contact_open));
            options.add(res.getString(R.string.contact_edit));

            String[] callOptionList = getListCallOption(context, tempPhoneItems, null, false);
            if (callOptionList != null) {
                for (String callOption : callOptionList) {
                    options.add(callOption);
                }
            }
        } else if (!StringUtil.isEmpty(phoneItem.getSystemContactId())) {
            options.add(res.getString(R.string.contact_open));
            options.add(res.getString(R.string.contact_edit));

            String[] callOptionList = getListCallOption(context, tempPhoneItems, null, false);
            if (callOptionList != null) {
                for (String callOption : callOptionList) {
                    options.add(callOption);
                }
            }

        } else if (StringUtil.isEmpty(phoneItem.getSystemContactId())) {

            String[] callOptionList = getListCallOption(context, tempPhoneItems, null, false);
            if (callOptionList != null) {
                for (String callOption : callOptionList) {
                    options.add(callOption);
                }
            }

            options.add(res.getString(R.string.message_contact_create));
            options.add(res.getString(R.string.message_contact_add_existing));
        }
        return (options.toArray(new String[options.size()]));
    }

    /**
     * Get the list of call options.
     *
     * @param context
     * @param PhoneItem
     * @return list of call options
     */
    public static String[] getListCallOption(Context context, PhoneItem phoneItem) {
        String[] optionList = null;
        if (phoneItem != null) {
            ArrayList<PhoneItem> tempPhoneItems = new ArrayList<PhoneItem>();
            tempPhoneItems.add(phoneItem);
            // The single phone is wrapped in a one-element list with no contacts, so it takes the
            // single-phone path with addSimpleCall set to true.
            optionList = getListCallOption(context, tempPhoneItems, null, true);
        }
        return optionList;
    }

    /**
     * Get the list of call options.
     *
     * @param context
     * @param PhoneItem : list of phone number selected
     * @param addSimpleCall if true add a "feature not allowed" option for each
     *        call type the single selected element is not reachable by.
     * @return list of call options
     */
    public static String[] getListCallOption(Context context, List<PhoneItem> recipients,
            List<ContactItem> listContacts, boolean addSimpleCall) {
        // Options come in four cases: exactly one phone and no contacts, exactly one contact and
        // no phones, any other non-empty mix, or both lists null or empty. The result is null
        // rather than an empty array when nothing applies.
        Resources res = context.getResources();
        ArrayList<String> optionList = new ArrayList<String>();
        SmartMsPreference smartMsPreference = SmartMsPreference.getInstance(context);
        // Get value whether AllowVoip OR not
        boolean allowVOIP = smartMsPreference.getBoolean("AllowVoip", false);

        // Get value whether AllowWalkieTalkie OR not
        boolean allowWalkieTalkie = smartMsPreference.getBoolean("AllowWalkieTalkie", false);

        // Call out is always disabled
        boolean allowCallOut = false;

        boolean allowOrgLockChange = smartMsPreference.getBoolean("AllowOrganizationLockChange", false);
        boolean organizationLockLocal = smartMsPreference.getBoolean("OrganizationLockLocal",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);

        // On Gingerbread no VoIP, walkie-talkie or external call options are offered, whatever the
        // preferences say.
        boolean enableCallsThroughDevice = !CompatibilityUtil.isGingerBreadVersion();
        PhoneItem myPhone = null;
        boolean singlePhoneItem = (recipients != null && recipients.size() == 1)
                && (listContacts == null || listContacts.size() == 0);
        boolean singleContactItem = (listContacts != null && listContacts.size() == 1)
                && (recipients == null || recipients.size() == 0);
        if (singlePhoneItem) {
            myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
            PhoneItem recipient = recipients.get(0);

            // Selecting our own phone yields null, not an empty array, so callers must handle
            // null.
            if (myPhone.equals(recipient)) {
                return null;
            }

            if (enableCallsThroughDevice && allowVOIP) {
                int callVoipPermission = VoipRecipientUtil.VoipCallPermission(recipient);
                // Permission 1 adds the VoIP option. Permission 2 adds the "feature not allowed"
                // label only when addSimpleCall is true. Any other value adds nothing.
                switch (callVoipPermission) {
                    case VoipRecipientUtil.ALLOWED:
                        optionList.add(res.getString(R.string.contact_voip_call));
                        break;

                    case VoipRecipientUtil.NOT_REACHABLE:
                        if (addSimpleCall)
                            optionList.add(res.getString(R.string.voip_contact_feature_not_allowed,
                                    res.getString(R.string.contact_voip_call)));
                        break;

                    default:
                        break;
                }
            }

            if (enableCallsThroughDevice && allowWalkieTalkie) {
                int walkieTalkiePermission = VoipRecipientUtil.WalkieTalkiePermission(recipient);
                switch (walkieTalkiePermission) {
                    case VoipRecipientUtil.ALLOWED:
                        optionList.add(res.getString(R.string.contact_walkie_talkie_call));
                        break;

                    case VoipRecipientUtil.NOT_REACHABLE:
                        if (addSimpleCall)
                            optionList.add(res.getString(R.string.voip_contact_feature_not_allowed,
                                    res.getString(R.string.contact_walkie_talkie_call)));
                        break;

                    default:
                        break;
                }
            }

            String internationalNumber = PhoneNumberUtil.getInternationalNumber(context,
                    recipient.getInternationalNumber());
            boolean isValidNumber = PhoneNumberUtil.isValidPhoneNumber(context, internationalNumber);

            // The plain call option needs a number that normalizes to a non-empty international
            // form and passes validation. A single phone without one gets no call entry.
            if (!StringUtil.isEmpty(internationalNumber) && isValidNumber) {
                if (enableCallsThroughDevice && allowCallOut && allowOrgLockChange && (!organizationLockLocal)) {
                    optionList.add(res.getString(R.string.contact_external_call));
                }
                optionList.add(res.getString(R.string.contact_call));
            }
        } else if (singleContactItem) {
            myPhone = PhoneDataProvider.getInstance(context).getMyPhone();

            // The own contact is looked up through our phone's system contact id. It is compared
            // by equals, so selecting ourselves returns null just as in the phone branch.
            ContactItem myContactItem = ContactDataProvider.getInstance(context).getContactBySystemContactId(
                    myPhone.getSystemContactId());

            ContactItem listContact = listContacts.get(0);

            if (myContactItem != null && myContactItem.equals(listContact)) {
                return null;
            }

            if (enableCallsThroughDevice && allowVOIP) {
                int callVoipPermission = VoipRecipientUtil.VoipCallPermission(listContact);

                switch (callVoipPermission) {
                    case VoipRecipientUtil.ALLOWED:
                        optionList.add(res.getString(R.string.contact_voip_call));

                        break;

                    case VoipRecipientUtil.NOT_REACHABLE:
                        if (addSimpleCall)
                            optionList.add(res.getString(R.string.voip_contact_feature_not_allowed,
                                    res.getString(R.string.contact_voip_call)));
                        break;

                    default:
                        break;
                }
            }

            if (enableCallsThroughDevice && allowWalkieTalkie) {
                int walkieTalkiePermission = VoipRecipientUtil.WalkieTalkiePermission(context, listContact);
                switch (walkieTalkiePermission) {
                    case VoipRecipientUtil.ALLOWED:
                        optionList.add(res.getString(R.string.contact_walkie_talkie_call));
                        break;

                    case VoipRecipientUtil.NOT_REACHABLE:
                        if (addSimpleCall)
                            optionList.add(res.getString(R.string.voip_contact_feature_not_allowed,
                                    res.getString(R.string.contact_walkie_talkie_call)));
                        break;

                    default:
                        break;
                }
            }

            // Groups never get the external or plain call option. A single group can end up with
            // only the VoIP and walkie-talkie entries, or with none, which gives null.
            if ((enableCallsThroughDevice && allowCallOut && allowOrgLockChange && (!organizationLockLocal))
                    && (!listContact.isGroup())) {
                optionList.add(res.getString(R.string.contact_external_call));
            }
            if (!listContact.isGroup()) {
                optionList.add(res.getString(R.string.contact_call));
            }
        } else if ((listContacts != null && listContacts.size() != 0)
                || (recipients != null && recipients.size() != 0)) {
            // Several recipients, or a mix of phones and contacts, can only be offered a
            // walkie-talkie call, and only when isWalkieTalkieAllowed accepts the whole selection.
            boolean allowWalkieTalkieCall = VoipRecipientUtil.isWalkieTalkieAllowed(context, recipients,
                    listContacts);
            if (allowWalkieTalkieCall) {
                optionList.add(res.getString(R.string.contact_walkie_talkie_call));
            }
        } else {
            // With nothing selected, the options follow the preferences alone, and the plain call
            // option is always present.
            if (enableCallsThroughDevice) {
                if (allowVOIP) {
                    optionList.add(res.getString(R.string.contact_voip_call));
                }

                if (allowWalkieTalkie) {
                    optionList.add(res.getString(R.string.contact_walkie_talkie_call));
                }

                if (allowCallOut) {
                    optionList.add(res.getString(R.string.contact_external_call));
                }
            }

            optionList.add(res.getString(R.string.contact_call));
        }

        return optionList.size() == 0 ? null : optionList.toArray(new String[optionList.size()]);
    }

    public static String getContactNames(List<PhoneItem> recipients) {
        String _names = "";

        // recipients must be non-null. Each recipient costs one contact lookup by system contact
        // id.
        for (PhoneItem phoneItem : recipients) {

            String contactName = "";
            ContactDataProvider contsctDataProvider = ContactDataProvider.getInstance(SmartMsApplication.getContext());

            ContactItem contactItem = contsctDataProvider.getContactBySystemContactId(phoneItem.getSystemContactId());
            if (contactItem != null) {
                if (!StringUtil.isEmpty(contactItem.getContactName())) {
                    contactName = contactItem.getContactName();
                }
            }

            // When there is no linked contact or it has no name, the display number is used
            // instead.
            if (StringUtil.isEmpty(contactName)) {
                contactName = phoneItem.getDisplayNumber();
            }

            // Names are joined with ", ". For example, "Alpha" and "+15550100" give "Alpha,
            // +15550100". While the joined text is still empty, the next name replaces it without
            // a separator.
            if (_names.isEmpty())
                _names = contactName;
            else
                _names += ", " + contactName;
        }

        return _names;
    }

    /**
     * Get the list of contact details from the list of phone item
     *
     * @param context   : the Application context.
     * @param phoneList : the list of phone item from which we get the list of
     *                  contact detail
     * @return the list of contact detail
     */
    public static List<ContactItem> getContactListFromPhoneList(Context context, List<PhoneItem> phoneList) {
        // A null list gives null, not an empty list.
        if (phoneList == null)
            return null;

        List<ContactItem> contactList = new ArrayList<ContactItem>();
        ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(context);

        for (PhoneItem phone : phoneList) {
            String sysContactId = phone.getSystemContactId();
            // Whatever the lookup returns is added unfiltered, so the result stays the same size
            // and order as phoneList.
            ContactItem ci = contactDataProvider.getContactBySystemContactId(sysContactId);
            contactList.add(ci);
        }
        return contactList;
    }

}
