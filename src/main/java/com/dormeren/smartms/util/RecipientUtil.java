/*
 * Static helpers that parse, count, filter and rebuild thread recipient strings and lists of
 * PhoneItem and ContactItem. A recipient id string is split on spaces only when it holds nothing
 * but digits, plus signs and spaces; any other string is treated as one whole id, so counting,
 * searching and removing all go through isNumericRecipientNumbers first. The classification
 * predicates combine three PhoneItem flags (mgm type, pushed from server, installed), and several
 * of them call one another, for example isAllMgm and isPhoneListWithOnlyNotInstalledAndMGMContact.
 * The ordered-join methods pass ids through a TreeSet, so their output is sorted as strings and
 * has no duplicates. The filters that use an Iterator edit the caller's list in place. The class
 * holds no state besides the log tag.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

public class RecipientUtil {
    private static final String TAG = Logger.getTagForClass(RecipientUtil.class);

    /**
     * Updates (removes recipient ids) a thread after remove one id
     */
    public static String removeRecipientFromThread(String recipientIds, String idToRemove) {
        // Both inputs must be non-empty; otherwise the input string comes back unchanged, and null
        // stays null. Every token equal to idToRemove is skipped, so repeated copies are all
        // removed, and the remaining tokens are rejoined with single spaces. Example: "+331 +332
        // +333" with "+332" gives "+331 +333".
        if (!StringUtil.isEmpty(recipientIds) && !StringUtil.isEmpty(idToRemove)) {
            Logger.d(TAG, "removeRecipientIdByNumber: " + recipientIds + "with " + idToRemove);
            recipientIds = recipientIds.trim();
            String[] splitStringRecipientIds;
            // In case of there's many peoples in recipient list of 1 thread, recipient numbers format is: number1
            // number2 number3... and can't be parsed to an Integer
            if (isNumericRecipientNumbers(recipientIds)) {
                splitStringRecipientIds = recipientIds.split(" ");
            } else {
                // A non-numeric string becomes a single token, so idToRemove must equal the whole
                // trimmed string. Example: "g7" with "g7" gives "".
                splitStringRecipientIds = new String[]{recipientIds};
            }
            StringBuffer newRecipientIds = new StringBuffer();
            for (int i = 0; i < splitStringRecipientIds.length; i++) {
                if (idToRemove.equals(splitStringRecipientIds[i])) {
                    Logger.i(TAG, "remove recipientId: " + splitStringRecipientIds[i] + " from current thread");
                } else {
                    // A separator goes only between kept ids, so the trimmed input never yields a
                    // leading or trailing space.
                    if (newRecipientIds.length() != 0) {
                        newRecipientIds.append(" ");
                    }
                    newRecipientIds.append(splitStringRecipientIds[i]);
                }
            }
            recipientIds = newRecipientIds.toString();
        } else {
            Logger.d(TAG, "removeRecipientIdByNumber : input is empty");
        }
        return recipientIds;
    }

    /**
     * Mutates and returns the same list. Each item whose international number equals
     * currentUserBusinessId is removed through the iterator, which avoids a
     * ConcurrentModificationException; a list that does not support removal, such as one from
     * Arrays.asList, throws UnsupportedOperationException. A null list or an empty id returns the
     * input untouched.
     */
    public static List<PhoneItem> removeMeFromPhoneItemRecipients(List<PhoneItem> recipientsList, String currentUserBusinessId) {
        if (recipientsList != null && !StringUtil.isEmpty(currentUserBusinessId)) {
            Iterator<PhoneItem> phoneItemIterator = recipientsList.iterator();
            while (phoneItemIterator.hasNext()) {
                PhoneItem phoneItem = phoneItemIterator.next();
                if (currentUserBusinessId.equals(phoneItem.getInternationalNumber())) {
                    phoneItemIterator.remove();
                }
            }
        }
        return recipientsList;
    }

    /*
     * Checks the PhoneItem recipients one by one: each must have mgm type 1 or be pushed from server.
     */
    public static boolean isAllMgm(List<PhoneItem> listRecipient) {
        // A null or empty list is never all MGM. Two early rejections run before the per-phone
        // check: a non-pushed normal phone, or isPhoneListWithOnlyNotInstalledContact holding
        // true. Example: a list holding only one pushed, not installed, normal-type phone is
        // rejected at the second check, although that phone is pushed. The same phone with MGM
        // type passes both checks and then the loop, giving true.
        if (listRecipient != null && listRecipient.size() != 0) {
            if (isPhoneListHasNormalContact(listRecipient) || isPhoneListWithOnlyNotInstalledContact(listRecipient)) {
                return false;
            } else {
                for (PhoneItem phoneItem : listRecipient) {
                    int mgmType = phoneItem.getMgmType();
                    if (!(LocalDB.TablePhones.MGM_TYPE_MGM == mgmType || phoneItem.isPushedFromServer())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null recipientIds or a null currentUser returns recipientIds as given. Otherwise the call
     * delegates to removeRecipientFromThread with the user's international number, which also
     * returns the input unchanged when that number is empty.
     */
    public static String removeMeFromRecipients(String recipientIds, PhoneItem currentUser) {
        if (recipientIds != null && currentUser != null) {
            return removeRecipientFromThread(recipientIds, currentUser.getInternationalNumber());
        }
        return recipientIds;
    }

    /**
     * Joins the sorted system contact ids; returns null as soon as one contact has no system contact id.
     */
    public static String convertContactItemListToSystemContactIds(List<ContactItem> contactItemList, String sepparator) {
        // The result stays null for a null or empty list. The TreeSet drops repeated ids and
        // orders them as strings. Example: ids 9, 10 and 9 with "," give "10,9", because "10"
        // sorts before "9" as text.
        String result = null;
        if (contactItemList != null && contactItemList.size() != 0) {
            TreeSet<String> setSystemContactIds = null;
            for (ContactItem contactItem : contactItemList) {
                String systemContactId = contactItem.getSystemContactId();
                if (!StringUtil.isEmpty(systemContactId)) {
                    if (setSystemContactIds == null) {
                        setSystemContactIds = new TreeSet<>();
                    }
                    setSystemContactIds.add(systemContactId);
                } else {
                    // Returns null as soon as any contact lacks a system id, since result is
                    // assigned only after the loop.
                    return result;
                }
            }
            if (setSystemContactIds != null && setSystemContactIds.size() != 0) {
                result = TextUtils.join(sepparator, setSystemContactIds);
            }
        }
        return result;
    }

    /**
     * to create a comma separated phones list with FQDN, without '+'
     */
    public static String getPhonesWithFQDN(List<PhoneItem> listRecipient) {
        // Null or empty input gives "". Each entry is number@fqdn, and commas go only between
        // entries. A phone with an empty number still adds "@fqdn", and StringBuffer appends a
        // null fqdn as the text "null".
        String listPhone = "";
        if (listRecipient != null && listRecipient.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < listRecipient.size(); i++) {
                PhoneItem phoneItem = listRecipient.get(i);
                String internationalNumber = phoneItem.getInternationalNumber();
                if (!StringUtil.isEmpty(internationalNumber)) {
                    sb.append(internationalNumber);
                }
                sb.append("@");
                sb.append(phoneItem.getFqdn());
                if (i != listRecipient.size() - 1) {
                    sb.append(",");
                }
            }
            listPhone = sb.toString().replace("+", "");
        }
        return listPhone;
    }

    /**
     * to check if there is several recipients it would be splitted by space, if not the recipient size is set to 1
     */
    public static int getCountOfRecipientsByThreadItem(ThreadItem threadItem) {
        // A null thread or empty ids give 0, and a non-numeric string counts as one recipient
        // whatever spaces it holds. Example: " +331 +332 " trims and splits into 2, while "g1 g2"
        // returns 1.
        int countOfRecipient = 0;
        if (threadItem != null) {
            String recipientIds = threadItem.getRecipientIds();
            if (!StringUtil.isEmpty(recipientIds)) {
                recipientIds = recipientIds.trim();

                String[] splitStringRecipientIds;
                if (isNumericRecipientNumbers(recipientIds)) {
                    splitStringRecipientIds = recipientIds.split(" ");
                } else {
                    splitStringRecipientIds = new String[]{recipientIds};
                }
                countOfRecipient = splitStringRecipientIds.length;
            }
        }
        return countOfRecipient;
    }

    /**
     * to check if there is several recipients it would be splitted by space, if not the recipient size is set to 1
     */
    public static int getRecipientNumbersCount(String recipientNumbers) {
        // Uses the same counting rule as getCountOfRecipientsByThreadItem, applied to a raw
        // string. Null or empty gives 0, and "+331" gives 1.
        int countOfRecipient = 0;
        if (!StringUtil.isEmpty(recipientNumbers)) {
            recipientNumbers = recipientNumbers.trim();

            String[] splitRecipientIds;
            if (isNumericRecipientNumbers(recipientNumbers)) {
                splitRecipientIds = recipientNumbers.split(" ");
            } else {
                splitRecipientIds = new String[]{recipientNumbers};
            }
            countOfRecipient = splitRecipientIds.length;
        }
        return countOfRecipient;
    }

    /**
     * threadItem must be non-null, because getRecipientIds is called on it without a check.
     * Membership is exact string equality per token, so "+331" does not match "331". A non-numeric
     * ids string matches only when phoneRecipientId equals the whole trimmed string.
     */
    public static boolean isExitInRecipients(ThreadItem threadItem, String phoneRecipientId) {
        boolean result = false;
        String recipientIds = threadItem.getRecipientIds();
        if (!StringUtil.isEmpty(recipientIds)) {
            recipientIds = recipientIds.trim();
            String[] splitStringRecipientIds;
            if (isNumericRecipientNumbers(recipientIds)) {
                splitStringRecipientIds = recipientIds.split(" ");
            } else {
                splitStringRecipientIds = new String[]{recipientIds};
            }
            for (String recipientId : splitStringRecipientIds) {
                if (recipientId.equals(phoneRecipientId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /*
     * Appends the group recipient id to the thread recipient ids if it is not already there.
     */
    public static String isGroupAddedExistInRecipients(String threadRecipientIds, String groupReceipientId) {

        // A null or empty thread string is returned as is, so the group id is never added to an
        // empty thread. The id is appended to the untrimmed original. Example: "+331 +332" with
        // "g7" gives "+331 +332 g7", and a second call with "g7" leaves that unchanged.
        if (!StringUtil.isEmpty(threadRecipientIds)) {
            String trimmedRecipientIds = threadRecipientIds.trim();
            // Split on spaces even when the string already holds a non-numeric group id, so each
            // id is compared with groupReceipientId.
            String[] splitStringRecipientIds = trimmedRecipientIds.split(" ");
            List<String> recipientList = Arrays.asList(splitStringRecipientIds);
            if (!recipientList.contains(groupReceipientId)) {
                threadRecipientIds += " " + groupReceipientId;
            }
        }
        return threadRecipientIds;
    }


    /**
     * Null or empty input gives true. Otherwise the result is true only when every phone reports
     * isTotrInstalled, and the loop stops at the first phone that does not.
     */
    public static boolean getStatuAllSelectedPhonesItem(List<PhoneItem> mPhoneItemSelected) {
        boolean statusAllSelected = true;
        if (mPhoneItemSelected == null || mPhoneItemSelected.size() == 0) {
            return statusAllSelected;
        }
        for (PhoneItem phoneItem : mPhoneItemSelected) {
            if (!phoneItem.isTotrInstalled()) {
                statusAllSelected = false;
                break;
            }
        }
        return statusAllSelected;
    }

    /**
     * Adds to and returns arrReceipients, creating a new list when it is null. For each group
     * contact, the phones from getPhoneNumbersInGroup are appended unless one with the same
     * international number is already present, so duplicates across groups and against existing
     * entries are skipped. contactItemList must be non-null, because it is iterated directly.
     */
    public static List<PhoneItem> getAllDistinctPhoneItemsFromContactGroup(
            Context context, List<PhoneItem> arrReceipients,
            List<ContactItem> contactItemList) {
        if (arrReceipients == null) {
            arrReceipients = new ArrayList<PhoneItem>();
        }
        for (ContactItem groupContactItem : contactItemList) {
            List<PhoneItem> listPhoneItem = ContactDataProvider.getInstance(context).getPhoneNumbersInGroup(groupContactItem, false);
            if (listPhoneItem != null) {
                for (PhoneItem phoneItem : listPhoneItem) {
                    if (!isExistPhoneItemInListPhoneItems(arrReceipients, phoneItem)) {
                        arrReceipients.add(phoneItem);
                    }
                }
            }
        }
        return arrReceipients;
    }

    /**
     * Matching is by international number alone, not by PhoneItem.equals, and a null or empty list
     * gives false. Each listed phone needs a non-null international number, because equals is
     * called on it.
     */
    public static boolean isExistPhoneItemInListPhoneItems(List<PhoneItem> listPhoneItems, PhoneItem currentItems) {
        boolean result = false;
        if (listPhoneItems != null && listPhoneItems.size() != 0) {
            for (PhoneItem phoneItem : listPhoneItems) {
                if (phoneItem.getInternationalNumber().equals(currentItems.getInternationalNumber())) {
                    result = true;
                    break;
                }
            }
        } else {
            Logger.d(TAG, "isExistPhoneItemInListPhoneItems : listPhoneItems is empty or null");
        }
        return result;
    }

    /**
     * to remove from list the list of contact ids the current contact
     */
    public static String removeContactIdFromListGroupRecipientThread(String groupContactIds, String currentContactId, int singleContactSize) {
        // Returns groupContactIds unchanged when currentContactId is empty, or when the list holds
        // one id and singleContactSize is 0 or less. Otherwise every id equal to currentContactId
        // is dropped and the rest are rejoined with commas. Example: "4,7,9" minus "7" gives
        // "4,9", and "7" minus "7" with singleContactSize 1 gives "". groupContactIds must be
        // non-null whenever currentContactId is non-empty.
        String newGroupContactIds = "";
        if (!StringUtil.isEmpty(currentContactId)) {
            String[] listFromIds = groupContactIds.split(",");
            if (listFromIds.length > 1 || singleContactSize > 0) {
                for (String currentId : listFromIds) {
                    if (!currentId.equals(currentContactId)) {
                        if (StringUtil.isEmpty(newGroupContactIds)) {
                            newGroupContactIds = currentId;
                        } else {
                            newGroupContactIds += "," + currentId;
                        }
                    }
                }
                groupContactIds = newGroupContactIds;
            }
        }
        return groupContactIds;
    }

    /**
     * @param listRecipient          space separated: "recipientNumber_1 recipientNumber_2 recipientNumber_3"
     */
    public static String removeRecipientNumberFromListRecipientThread(String listRecipient, String currentInternationNumber, int listGroupSize) {
        // Same rule as the comma version, but on spaces. Nothing changes for an empty number, or
        // for a single recipient when listGroupSize is 0 or less. Example: "+331 +332" minus
        // "+331" gives "+332", while "+331" minus "+331" with listGroupSize 0 stays "+331".
        String newListRecipient = "";
        if (!StringUtil.isEmpty(currentInternationNumber)) {
            String[] splitListRecipient = listRecipient.split(" ");
            if (splitListRecipient.length > 1 || listGroupSize > 0) {
                for (String item : splitListRecipient) {
                    if (!item.equals(currentInternationNumber)) {
                        if (StringUtil.isEmpty(newListRecipient)) {
                            newListRecipient = item;
                        } else {
                            newListRecipient += " " + item;
                        }
                    }
                }
                listRecipient = newListRecipient;
            }
        }
        return listRecipient;
    }

    /**
     * @return true if all recipients are pushed from server
     */
    public static boolean isPhoneListPushedFromServer(List<PhoneItem> listRecipient) {
        // Null or empty lists give false, whereas isAllNormalPhoneContact gives true for them. The
        // loop returns false at the first phone that is not pushed.
        boolean allContactsPushedFromServer = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                if (!phoneItem.isPushedFromServer()) {
                    return false;
                }
            }
            allContactsPushedFromServer = true;
        }
        return allContactsPushedFromServer;
    }

    /**
     * True when at least one phone has MGM_TYPE_MGM and is not pushed from server; a pushed MGM
     * phone does not count. Null or empty gives false.
     */
    public static boolean isPhoneListHasBzooContact(ArrayList<PhoneItem> listRecipient) {
        boolean haveAtLeastOneBzoobastMGMContact = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                int mgmType = phoneItem.getMgmType();
                if (LocalDB.TablePhones.MGM_TYPE_MGM == mgmType && !phoneItem.isPushedFromServer()) {//Is mgm type 1
                    // and  isn't push server
                    haveAtLeastOneBzoobastMGMContact = true;
                    break;
                }
            }
            return haveAtLeastOneBzoobastMGMContact;
        }
        return false;
    }


    /**
     * The counterpart of isPhoneListHasBzooContact for MGM_TYPE_NORMAL: a normal phone counts only
     * if it is not pushed. isAllMgm, isPhoneListWithOnlyNotInstalledContact and
     * isPhoneListWithOnlyNotInstalledAndMGMContact all use this check, so pushed normal-type
     * phones do not block them here.
     */
    public static boolean isPhoneListHasNormalContact(List<PhoneItem> listRecipient) {
        boolean hasAtLeastOneNormalContact = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                int mgmType = phoneItem.getMgmType();
                if (LocalDB.TablePhones.MGM_TYPE_NORMAL == mgmType && !phoneItem.isPushedFromServer()) {//Is mgm normal and isn't
                    // push server
                    hasAtLeastOneNormalContact = true;
                    break;
                }
            }
        }
        return hasAtLeastOneNormalContact;
    }

    /**
     * Stops at the first phone whose international number PhoneNumberUtil.isValidPhoneNumber
     * rejects, using the given context. Null or empty lists give false.
     */
    public static boolean isPhoneListHasInvalidPhoneNumber(Context context, List<PhoneItem> listRecipient) {
        boolean hasInvalidPhoneNumber = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                boolean validInternationalNumber = PhoneNumberUtil.isValidPhoneNumber(context, phoneItem
                        .getInternationalNumber());
                if (!validInternationalNumber) {
                    hasInvalidPhoneNumber = true;
                    break;
                }
            }
        }
        return hasInvalidPhoneNumber;
    }

    /**
     * Unlike isPhoneListHasNormalContact, pushed phones count here too: any MGM_TYPE_NORMAL phone
     * makes the result true.
     */
    public static boolean isPhoneListHasNonMGMContact(List<PhoneItem> listRecipient) {
        boolean hasNonMGMContact = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_NORMAL) {
                    hasNonMGMContact = true;
                    break;
                }
            }
        }
        return hasNonMGMContact;
    }

    /**
     * Only pushed phones are considered, so a non-pushed phone that is not installed never makes
     * this true.
     */
    public static boolean isPhoneListHasNotInstalledContact(List<PhoneItem> listRecipient) {
        boolean hasNonInstaledContact = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                if (phoneItem.isPushedFromServer() && !phoneItem.isTotrInstalled()) {
                    hasNonInstaledContact = true;
                    break;
                }
            }
        }
        return hasNonInstaledContact;
    }

    /**
     * Starts true for a non-empty list and turns false at the first phone that is installed or not
     * pushed, so true means every phone is pushed and not installed. Null or empty gives false.
     * isPhoneListWithOnlyNotInstalledContact, by contrast, gives true on null or empty input and
     * does not require phones to be pushed.
     */
    public static boolean isAllNotInstalledPhoneContact(List<PhoneItem> listRecipient) {
        boolean isAllNotInstalledContacts = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            isAllNotInstalledContacts = true;
            for (PhoneItem phoneItem : listRecipient) {
                if (isAllNotInstalledContacts && !phoneItem.isTotrInstalled() && phoneItem.isPushedFromServer()) {
                    isAllNotInstalledContacts = true;
                } else {
                    isAllNotInstalledContacts = false;
                    break;
                }
            }
        }
        return isAllNotInstalledContacts;
    }

    /**
     * The mirror of isAllNotInstalledPhoneContact. It is true only when the list is non-empty and
     * every phone is both installed and pushed. Example: an installed pushed phone followed by an
     * installed phone that is not pushed gives false at the second phone.
     */
    public static boolean isAllTOTRInstalledPhoneContact(List<PhoneItem> listRecipient) {
        boolean isAllInstalledContacts = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            isAllInstalledContacts = true;
            for (PhoneItem phoneItem : listRecipient) {
                if (isAllInstalledContacts && phoneItem.isTotrInstalled() && phoneItem.isPushedFromServer()) {
                    isAllInstalledContacts = true;
                } else {
                    isAllInstalledContacts = false;
                    break;
                }
            }
        }
        return isAllInstalledContacts;
    }

    /**
     * Defaults to true, so null or empty input gives true. A non-empty list is true only when it
     * has no non-pushed normal phone and no phone that is installed or has MGM_TYPE_MGM. Example:
     * a single pushed, not installed, normal-type phone gives true, and the same phone with MGM
     * type gives false.
     */
    public static boolean isPhoneListWithOnlyNotInstalledContact(List<PhoneItem> listRecipient) {
        boolean isAllNotInstalledContacts = true;
        if (listRecipient != null && listRecipient.size() != 0) {
            boolean hasNormalContact = isPhoneListHasNormalContact(listRecipient);
            if (!hasNormalContact) {
                for (PhoneItem phoneItem : listRecipient) {
                    if (phoneItem.isTotrInstalled() || phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                        isAllNotInstalledContacts = false;
                        break;
                    }
                }
            } else {
                isAllNotInstalledContacts = false;
            }
        }
        return isAllNotInstalledContacts;
    }

    /**
     * Null or empty gives false. The checks run in order and stop at the first failure: no
     * non-pushed normal phone, then no installed phone, then isAllMgm, then at least one pushed
     * phone that is not installed. Example: a list holding one pushed, not installed, MGM-type
     * phone passes every step and gives true; adding any installed phone fails the second step.
     */
    public static boolean isPhoneListWithOnlyNotInstalledAndMGMContact(List<PhoneItem> listRecipient) {
        boolean isOnlyNotInstalledAndMgm = false;
        if (listRecipient == null || listRecipient.size() == 0) {
            return isOnlyNotInstalledAndMgm;
        }
        boolean hasNormalContact = isPhoneListHasNormalContact(listRecipient);
        if (!hasNormalContact) {
            boolean hasInstalledContact = isPhoneListHasInstalledContact(listRecipient);
            if (!hasInstalledContact) {
                boolean allMgmContact = isAllMgm(listRecipient);
                if (allMgmContact) {
                    boolean hasNotInstallContact = isPhoneListHasNotInstalledContact(listRecipient);
                    if (hasNotInstallContact && allMgmContact && hasNotInstallContact) {
                        isOnlyNotInstalledAndMgm = true;
                    }
                }
            }
        }
        return isOnlyNotInstalledAndMgm;
    }

    /**
     * Starts true, so null or empty input gives true. Any pushed phone or MGM_TYPE_MGM phone makes
     * it false. A phone whose type is neither normal nor MGM is not rejected.
     */
    public static boolean isAllNormalPhoneContact(List<PhoneItem> listRecipient) {
        boolean isAllNormalContacts = true;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                int mgmType = phoneItem.getMgmType();
                if (phoneItem.isPushedFromServer() || mgmType == LocalDB.TablePhones.MGM_TYPE_MGM) {//Is pushed from server or
                    // has mgm type 1
                    isAllNormalContacts = false;
                    break;
                }
            }
        }
        return isAllNormalContacts;
    }

    /**
     * Looks only at isTotrInstalled, whatever the type or pushed flag. Null or empty gives false.
     */
    public static boolean isPhoneListHasInstalledContact(List<PhoneItem> listRecipient) {
        boolean hasInstalledContact = false;
        if (listRecipient != null && listRecipient.size() != 0) {
            for (PhoneItem phoneItem : listRecipient) {
                if (phoneItem.isTotrInstalled()) {
                    hasInstalledContact = true;
                    break;
                }
            }
        }
        return hasInstalledContact;
    }

    /**
     * @return true if systemContactId exists in PhoneItem's list otherwise, return false
     */
    public static boolean isContactExistInPhoneList(List<PhoneItem> listRecipient, String systemContactId) {
        // Null entries in the list are skipped. Because equals is called on systemContactId,
        // phones with a null system id simply do not match. A null list or an empty id logs and
        // returns false.
        boolean isContactExists = false;
        if (listRecipient != null && !StringUtil.isEmpty(systemContactId)) {
            for (PhoneItem phoneItem : listRecipient) {
                if (phoneItem != null && systemContactId.equals(phoneItem.getSystemContactId())) {
                    isContactExists = true;
                    break;
                }
            }
        } else {
            Logger.d(TAG, "isContactExistInPhoneList : phoneList and/or systemContactId is null ");
        }
        return isContactExists;
    }

    /**
     * @return true if phoneNumber exists in PhoneItem's list otherwise, return false
     */
    public static boolean isPhoneExistInPhoneList(List<PhoneItem> listRecipient, String phoneNumber) {
        // Same shape as isContactExistInPhoneList, but it matches on the international number. The
        // strings must match exactly, '+' included.
        boolean isPhoneExists = false;
        if (listRecipient != null && !StringUtil.isEmpty(phoneNumber)) {
            for (PhoneItem phoneItem : listRecipient) {
                if (phoneItem != null && phoneNumber.equals(phoneItem.getInternationalNumber())) {
                    isPhoneExists = true;
                    break;
                }
            }
        } else {
            Logger.d(TAG, "isPhoneExistInPhoneList : phoneList and/or phoneNumber is null ");
        }
        return isPhoneExists;
    }

    /**
     * @return the given phone list with pushed from server phones only
     */
    public static List<PhoneItem> getOnlyBusinessPhone(List<PhoneItem> listRecipient) {
        // Filters the caller's list in place and returns that same list, so the caller's own list
        // loses its non-pushed phones. A list without remove support throws. Null gives null.
        if (listRecipient == null) {
            Logger.d(TAG, "getOnlyBusinessPhone : phoneList is null ");
            return null;
        }
        Iterator<PhoneItem> itrPhone = listRecipient.iterator();
        while (itrPhone.hasNext()) {
            PhoneItem phoneItem = itrPhone.next();
            if (!phoneItem.isPushedFromServer()) {
                itrPhone.remove();
            }
        }
        return listRecipient;
    }

    /**
     * @return the given phone list with totr installed phones only
     */
    public static List<PhoneItem> getOnlyTotrInstalledPhone(List<PhoneItem> listRecipient) {
        // Same in-place filtering as getOnlyBusinessPhone, but it keeps installed phones.
        if (listRecipient == null) {
            Logger.d(TAG, "getOnlyTotrInstalledPhone : phoneList is null ");
            return null;
        }
        Iterator<PhoneItem> itrPhone = listRecipient.iterator();
        while (itrPhone.hasNext()) {
            PhoneItem phoneItem = itrPhone.next();
            if (!phoneItem.isTotrInstalled()) {
                itrPhone.remove();
            }
        }
        return listRecipient;
    }

    /*
     * Returns a new list with the phones having mgm type 1 that aren't pushed from server.
     */
    public static List<PhoneItem> getOnlyBzooPhone(List<PhoneItem> listRecipient) {
        // Unlike the two filters above, this leaves the input list unchanged and returns a fresh
        // list. Null still gives null.
        if (listRecipient == null) {
            Logger.d(TAG, "getOnlyBzooPhone : phoneList is null ");
            return null;
        }
        List<PhoneItem> newListPhone = new ArrayList<PhoneItem>();
        for (PhoneItem phoneItem : listRecipient) {
            if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM && !phoneItem.isPushedFromServer()) {
                newListPhone.add(phoneItem);
            }
        }
        return newListPhone;
    }

    /**
     * Removes in place each phone whose non-empty system contact id equals systemContactId. Phones
     * with empty ids are kept, and a null or empty systemContactId removes nothing.
     */
    public static ArrayList<PhoneItem> removeFromListPhoneBySystemContactId(ArrayList<PhoneItem> listPhone, String systemContactId) {
        if (listPhone == null) {
            Logger.d(TAG, "removeFromListPhoneBySystemContactId : phoneList is null");
            return null;
        }
        Iterator<PhoneItem> itrPhone = listPhone.iterator();
        while (itrPhone.hasNext()) {
            PhoneItem phoneItem = itrPhone.next();
            String phoneSystemContactId = phoneItem.getSystemContactId();
            if (!StringUtil.isEmpty(phoneSystemContactId) && phoneSystemContactId.equals(systemContactId)) {
                itrPhone.remove();
            }
        }
        return listPhone;
    }

    public static String getOrderedRecipientSeparated(List<PhoneItem> listRecipient, String seperator) {
        // Numbers go through a TreeSet, so the result is sorted as strings and each number appears
        // once. Example: +332, +331 and +332 with " " give "+331 +332". Null or empty input gives
        // "". Every phone needs a non-null international number, because a naturally ordered
        // TreeSet rejects null.
        String recipients = "";
        if (listRecipient != null && listRecipient.size() != 0) {
            TreeSet<String> recipientIdTreeSet = new TreeSet<String>();
            ListIterator<PhoneItem> listPhoneIterator = listRecipient.listIterator();
            while (listPhoneIterator.hasNext()) {
                PhoneItem phoneItem = listPhoneIterator.next();
                recipientIdTreeSet.add(phoneItem.getInternationalNumber());
            }
            recipients = TextUtils.join(seperator, recipientIdTreeSet);
        }
        return recipients;
    }

    public static String getOrderedRecipientSeparatedWithoutMe(List<PhoneItem> listRecipient, String splitter, PhoneItem
            phoneItemToRemove) {
        // A null list gives "". Exclusion uses PhoneItem.equals on the whole item, whereas the
        // four-argument overload removes by international number. The TreeSet sorts the remaining
        // numbers and drops duplicates.
        String recipients = "";
        if (listRecipient != null) {
            TreeSet<String> recipientNumbersTreeSet = new TreeSet<String>();
            ListIterator<PhoneItem> listPhoneIterator = listRecipient.listIterator();
            while (listPhoneIterator.hasNext()) {
                PhoneItem phoneItem = listPhoneIterator.next();
                if (!phoneItem.equals(phoneItemToRemove)) {
                    recipientNumbersTreeSet.add(phoneItem.getInternationalNumber());
                }
            }
            recipients = TextUtils.join(splitter, recipientNumbersTreeSet);
        }
        return recipients;
    }

    /**
     * Also adds the given extra recipients before removing the current user.
     */
    public static String getOrderedRecipientSeparatedWithoutMe(List<PhoneItem> listRecipient, List<String>
            arrayRecipientNotTotr, String splitter, PhoneItem phoneItemToRemove) {
        // Returns null, not "", when the list or the user is null. The extra numbers merge into
        // the same TreeSet, so a number present in both inputs appears once. Example: phones +333
        // and +331, extras [+332], and user +331 with "," give "+332,+333".
        String recipients;
        if (listRecipient == null || phoneItemToRemove == null) {
            return null;
        }
        TreeSet<String> recipientIdTreeSet = new TreeSet<String>();
        ListIterator<PhoneItem> listPhoneIterator = listRecipient.listIterator();
        while (listPhoneIterator.hasNext()) {
            PhoneItem phoneItem = listPhoneIterator.next();
            recipientIdTreeSet.add(phoneItem.getInternationalNumber());
        }
        if (arrayRecipientNotTotr != null) {
            for (String recipient : arrayRecipientNotTotr) {
                recipientIdTreeSet.add(recipient);
            }
        }
        recipientIdTreeSet.remove(phoneItemToRemove.getInternationalNumber());
        recipients = TextUtils.join(splitter, recipientIdTreeSet);
        return recipients;
    }

    /**
     * @return new list with "installed" phones on top of "not installed"
     */
    public static ArrayList<PhoneItem> getRecipientOrderByIsTotrInstalledCriteria(List<PhoneItem> listPhones) {
        // Each installed phone is pushed to the front in turn, so installed phones end up in
        // reverse input order while the others keep theirs. Example: A installed, B not, C
        // installed, D not gives C, A, B, D. Null gives null.
        if (listPhones == null) {
            Logger.d(TAG, "getRecipientOrderByBusinessCriteria : argument is null");
            return null;
        }
        LinkedList<PhoneItem> listPhoneLinked = new LinkedList<PhoneItem>();
        for (PhoneItem phoneItem : listPhones) {
            if (!phoneItem.isTotrInstalled()) {
                listPhoneLinked.addLast(phoneItem);
            } else {
                listPhoneLinked.addFirst(phoneItem);
            }
        }
        return new ArrayList<PhoneItem>(listPhoneLinked);
    }

    public static String getPhoneNumberWithFQDNSeparated(Context context, Collection<PhoneItem> listPhoneItem,
                                                         String separator) {
        // Null or empty input gives "". Entries that end up identical are kept once, in first-seen
        // order, unlike the TreeSet joins, which sort. Only the number loses its '+', and each
        // international number must be non-null.
        String phoneNumberListToReturn = "";
        if (listPhoneItem == null || listPhoneItem.size() == 0) {
            Logger.d(TAG, "error --> getPhoneNumberWithFQDNSeparated : listPhoneItem is empty");
            return phoneNumberListToReturn;
        }
        List<String> listPhones = new ArrayList<String>();
        for (PhoneItem phoneItem : listPhoneItem) {
            String number = phoneItem.getInternationalNumber().replace("+", "");
            String fqdn = phoneItem.getFqdn();
            if (StringUtil.isEmpty(fqdn)) {
                Logger.w(TAG, "Empty FQDN for phone : " + phoneItem.toString());
                // A phone without an fqdn takes the stored current_fqdn preference, or its default
                // when that is unset.
                fqdn = SmartMsPreference.getInstance(context).getString("current_fqdn",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
            }
            String numberWithFqdn = number + "@" + fqdn;
            if (!listPhones.contains(numberWithFqdn)) {
                listPhones.add(numberWithFqdn);
            }

        }
        phoneNumberListToReturn = TextUtils.join(separator, listPhones);
        return phoneNumberListToReturn;
    }

    /**
     * Joins the group ids of the given contacts, each one prefixed with "group:"
     */
    public static String getGroupIdsWithSeparator(Context context, List<ContactItem> contactGroupList, String separator) {
        // Null or empty input returns null rather than "". Each id is the group id turned into
        // text by concatenation and then prefixed. Example: group ids 12 and 30 with "," give
        // "group:12,group:30".
        String returnString = null;
        if (contactGroupList == null || contactGroupList.size() == 0) {
            Logger.d(TAG, "<warning --> getGroupIdsWithSeparator : contactGroupList is empty");
            return returnString;
        }
        List<String> groupIdList = new ArrayList<String>();
        for (ContactItem contactItem : contactGroupList) {
            String contactId = contactItem.getGroupId() + "";
            if (StringUtil.isEmpty(contactId)) {
                Logger.w(TAG, "Empty groupId for : " + contactItem.toString());
                continue;
            }
            groupIdList.add("group:" + contactId);
        }
        if (groupIdList.size() > 0) { //Make sure that group id list contains some elements
            returnString = TextUtils.join(separator, groupIdList);
        }
        return returnString;
    }

    /**
     * @return first parameter contain the phone number and second parameter contain fqdn
     */
    public static Pair<String, String> getInternationalNumberAndFqdnFromRecipient(String recipientData) {
        String internationalNumber = null;
        String fqdn = null;
        if (recipientData.contains("@")) {
            String[] recipientDataArray = recipientData.split("@");
            internationalNumber = recipientDataArray[0];
            if (recipientDataArray.length > 1) {
                fqdn = recipientDataArray[1];
            }
        } else {
            internationalNumber = recipientData;
        }
        return new Pair<String, String>(internationalNumber, fqdn);
    }

    public static List<Pair<String, String>> getPhoneNumberFqdnListPair(String str, String seperator) {
        // String.split treats seperator as a regular expression, so characters such as '|' or '.'
        // must be escaped by the caller. Empty input gives an empty list, never null.
        List<Pair<String, String>> phoneNumberFqdnListPair = new ArrayList<Pair<String, String>>();
        if (!StringUtil.isEmpty(str)) {
            String[] phoneNumberFqdnArray = str.split(seperator);
            for (int indice = 0; indice < phoneNumberFqdnArray.length; indice++) {
                Pair<String, String> internationalNumberFqdnPair = getInternationalNumberAndFqdnFromRecipient
                        (phoneNumberFqdnArray[indice]);
                phoneNumberFqdnListPair.add(internationalNumberFqdnPair);
            }
        }
        return phoneNumberFqdnListPair;
    }

    /**
     * @return true if the first phone has the given mgm type
     */
    public static boolean checkPhoneByType(List<PhoneItem> phones, int type) {
        // phones must be non-null, and an empty list gives false. Later phones of other types do
        // not affect the answer.
        boolean result = false;
        Iterator<PhoneItem> phoneIterator = phones.iterator();
        if (phoneIterator.hasNext()) {
            PhoneItem phone = phoneIterator.next();
            if (phone.getMgmType() == type) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @return 1 if one of the phones is pushed from server and 0 if none is
     */
    public static int checkIsPushedFromServer(List<PhoneItem> phones) {
        // Returns an int flag instead of a boolean. phones must be non-null, and an empty list
        // gives 0.
        for (PhoneItem phone : phones) {
            if (phone.isPushedFromServer()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * @return 1 if one of the phones has the app installed and 0 if none has
     */
    public static int checkAppInstalled(List<PhoneItem> phones) {
        // Same int flag as checkIsPushedFromServer, based on isTotrInstalled. An empty list gives
        // 0.
        for (PhoneItem phone : phones) {
            if (phone.isTotrInstalled()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * @return recipientIds String with new id in place of old id
     */
    public static String replaceRecipientInString(String originalRecipientIdsStr, String oldRecipientId, String
            newRecipientId) {
        // When StringUtil.isEmpty rejects the three arguments, this logs and returns null. An old
        // id missing from the space-split tokens also returns null. Because the string is rebuilt
        // from a TreeSet, the tokens come out sorted and deduplicated, not merely swapped.
        // Example: "+333 +331", replacing "+333" with "+332", gives "+331 +332".
        String recipientIds = null;
        if (StringUtil.isEmpty(originalRecipientIdsStr, oldRecipientId, newRecipientId)) {
            Logger.w(TAG, "replaceRecipientInString : check parameters");
        } else {
            String[] recipientIdsArray = originalRecipientIdsStr.split(" ");
            TreeSet<String> recipientIdTreeSet = new TreeSet<String>(Arrays.asList(recipientIdsArray));
            if (recipientIdTreeSet.contains(oldRecipientId)) {
                recipientIdTreeSet.remove(oldRecipientId);
                recipientIdTreeSet.add(newRecipientId);
            } else {
                Logger.w(TAG, "replaceRecipientInString : element doesn't exist");
                return recipientIds;
            }
            recipientIds = TextUtils.join(" ", recipientIdTreeSet);
        }

        return recipientIds;
    }

    /**
     * Generates the normalized international number from the given number
     */
    public static String getInternationalPhoneNumber(Context context, String strNumber) {
        // Adds a '+' only when PhoneNumberUtil's result has none anywhere, and that result must be
        // non-null. Example: "33123" becomes "+33123".
        String internationalNumber = PhoneNumberUtil.getInternationalNumber(context, strNumber);
        if (!internationalNumber.contains("+")) {
            StringBuffer sbInternationalNumber = new StringBuffer();
            sbInternationalNumber.append("+");
            sbInternationalNumber.append(internationalNumber);
            internationalNumber = sbInternationalNumber.toString();
        }
        return internationalNumber;
    }

    /**
     * Compares old and new added users, returns new user phones and business Ids.
     *
     * @param oldAddedUsers
     * @param newAddedUsers
     * @return List of merge(new and old)added users.
     */
    public static String checkAddedUsers(Context context, String oldAddedUsers, String newAddedUsers) {
        // An empty oldAddedUsers returns newAddedUsers untouched. Otherwise both strings are
        // parsed into group ids and recipients and resolved to contacts and phones. For each kind,
        // new entries equal to an old one are dropped and then every old entry is appended, giving
        // a union with old items last. The output is group business ids first, then number@fqdn
        // phones, joined with commas, or null when both parts are empty.
        if (!StringUtil.isEmpty(oldAddedUsers)) {
            Pair<List<Long>, List<String>> oldAddedUsersPair = MessageParseHelper.parseGroupIdAndRecipientFromServer
                    (oldAddedUsers);
            Pair<List<ContactItem>, List<PhoneItem>> oldGroupAddedContactAndRecipient = MessageParseHelper
                    .retrieveGroupContactAndRecipient(context, oldAddedUsersPair);
            List<ContactItem> oldContactAddedList = oldGroupAddedContactAndRecipient.first;
            List<PhoneItem> oldPhoneAddedList = oldGroupAddedContactAndRecipient.second;

            Pair<List<Long>, List<String>> newAddedUsersPair = MessageParseHelper.parseGroupIdAndRecipientFromServer
                    (newAddedUsers);
            Pair<List<ContactItem>, List<PhoneItem>> newGroupAddedContactAndRecipient = MessageParseHelper
                    .retrieveGroupContactAndRecipient(context, newAddedUsersPair);
            List<ContactItem> newContactAddedList = newGroupAddedContactAndRecipient.first;
            List<PhoneItem> newPhoneAddedList = newGroupAddedContactAndRecipient.second;

            // Removals go to a copy so that the list being iterated is never modified during the
            // loop.
            final List<ContactItem> tmpAddedContacts = new ArrayList<ContactItem>(newContactAddedList);
            // Check and remove existing users from new added list.
            if (oldContactAddedList != null && oldContactAddedList.size() != 0) {
                for (ContactItem newContactItem : newContactAddedList) {
                    if (oldContactAddedList.contains(newContactItem)) {
                        // List.remove(Object) drops only the first equal item, once for each
                        // matching new item.
                        tmpAddedContacts.remove(newContactItem);

                    }
                }
                // Adds old added contacts ( just business ids ) to whole new added contacts.
                tmpAddedContacts.addAll(oldContactAddedList);
            }
            // Same copy-then-subtract step as for contacts, applied to phones.
            final List<PhoneItem> tmpAddedRecipient = new ArrayList<PhoneItem>(newPhoneAddedList);
            // Check and remove existing users from new added list.
            if (oldPhoneAddedList != null && oldPhoneAddedList.size() != 0) {
                for (PhoneItem newPhoneItem : newPhoneAddedList) {
                    if (oldPhoneAddedList.contains(newPhoneItem)) {
                        tmpAddedRecipient.remove(newPhoneItem);
                    }
                }
                // Adds old added phones to whole new added phones.
                tmpAddedRecipient.addAll(oldPhoneAddedList);
            }
            // Retrieves newly added phones
            String recipientPhoneAddedToConversation = RecipientUtil.getPhonesWithFQDN(tmpAddedRecipient);
            // Retrieves newly added bzoo business Ids
            String recipientContactAddedToConversation = ContactUtil.getGroupBusinessIds(tmpAddedContacts, ",");
            StringBuilder tmpAddedUsers = null;
            // Adds bzoo business Ids to sending newly added users.
            if (!StringUtil.isEmpty(recipientContactAddedToConversation)) {
                tmpAddedUsers = new StringBuilder(recipientContactAddedToConversation);
            }
            // Adds phones Ids to sending newly added users.
            if (!StringUtil.isEmpty(recipientPhoneAddedToConversation)) {
                if (tmpAddedUsers != null) {
                    tmpAddedUsers.append(",").append(recipientPhoneAddedToConversation);
                } else {
                    tmpAddedUsers = new StringBuilder(recipientPhoneAddedToConversation);
                }
            }
            newAddedUsers = tmpAddedUsers != null ? tmpAddedUsers.toString() : null;

        }
        return newAddedUsers;
    }

    /**
     * Compares new single (Personal conversation) only phone users with old one, returns added users phones.
     *
     * @param strOldParticipantIds
     * @param newAddedParticipants
     */
    public static List<PhoneItem> checkAddedSingleUsers(Context context, String strOldParticipantIds, List<PhoneItem>
            newAddedParticipants) {
        // Gets old participants from previously subbmited group participants Ids.
        List<PhoneItem> oldParticioants = retrieveListPhoneItemsFromStrRecipientIds(context, strOldParticipantIds);
        // Returns null when newAddedParticipants is null or empty. Otherwise it returns a copy
        // with the items equal to an old participant removed, or the full copy when the old list
        // is null or empty.
        List<PhoneItem> tmpListPhone = null;
        // Compares old participants with new added participants to retrieve just newly added participants
        if (newAddedParticipants != null && newAddedParticipants.size() != 0) {
            tmpListPhone = new ArrayList<PhoneItem>(newAddedParticipants);
            if (oldParticioants != null && oldParticioants.size() != 0) {
                for (PhoneItem newPhoneItem : newAddedParticipants) {
                    if (oldParticioants.contains(newPhoneItem)) {
                        tmpListPhone.remove(newPhoneItem);
                    }
                }
            }
        }
        return tmpListPhone;
    }

    public static List<PhoneItem> retrieveListPhoneItemsFromStrRecipientIds(Context context, String
            strRecipientsIds) {
        List<PhoneItem> retrievedData = null;
        if (!StringUtil.isEmpty(strRecipientsIds))
            ;
        return retrievedData;
    }

    /**
     * Compares old group contact Ids with new added group, returns new added group contacts.
     *
     * @param strOldGroupContactIds,
     * @param groupContacts
     */
    public static List<ContactItem> checkAddedGroupContacts(Context context, String strOldGroupContactIds,
                                                            List<ContactItem> groupContacts) {
        // Same subtraction as checkAddedSingleUsers, for group contacts resolved from the
        // comma-separated old ids. Null or empty groupContacts gives null. Example: old ids
        // resolving to contacts A and B, with new [B, C], give [C] when B equals the resolved one.
        List<ContactItem> retrievedData = null;
        // Retrieve old group contact data
        List<ContactItem> oldGroupContacts = retrieveListContactItemsFromStrGroupContactIds(context,
                strOldGroupContactIds);
        // Compares old group contact with new retrieved group.
        if (groupContacts != null && groupContacts.size() != 0) {
            // Removals go to a copy so that the list being iterated is not modified during the
            // loop.
            retrievedData = new ArrayList<ContactItem>(groupContacts);
            if (oldGroupContacts != null && oldGroupContacts.size() != 0) {
                for (ContactItem newGroupContact : groupContacts) {
                    if (oldGroupContacts.contains(newGroupContact)) {
                        retrievedData.remove(newGroupContact);
                    }
                }
            }
        }
        return retrievedData;
    }

    public static List<ContactItem> retrieveListContactItemsFromStrGroupContactIds(Context context, String strGroupContactIds) {
        // Tokens that Long.parseLong rejects, including padded ones such as " 7", are logged and
        // skipped, so "4,x,7" queries ids 4 and 7. An empty input returns null without querying
        // ContactDataProvider.
        List<ContactItem> groupContacts = null;
        if (!StringUtil.isEmpty(strGroupContactIds)) {
            String[] listStrGroupContactIds = strGroupContactIds.split(",");
            List<Long> listGroupContactIds = new ArrayList<Long>();
            for (int i = 0; i < listStrGroupContactIds.length; i++) {
                try {
                    long groupId = Long.parseLong(listStrGroupContactIds[i]);
                    listGroupContactIds.add(groupId);
                } catch (Exception e) {
                    Logger.d(TAG, "retrieveListContactItemsFromStrGroupContactIds: catch exception = " + e);
                }
            }
            groupContacts = ContactDataProvider.getInstance(context).getListContactByGroupIds(listGroupContactIds);
        }

        return groupContacts;
    }

    /**
     * After every '+' and space is deleted, the rest must be digits only, matched against the
     * whole string. Because the pattern uses '*', a string of only '+' and spaces, such as "+ +",
     * becomes empty and passes. Example: "+331 +332" gives true and "+331 g7" gives false. Null or
     * empty gives false.
     */
    public static boolean isNumericRecipientNumbers(String str) {
        if (StringUtil.isEmpty(str)) {
            Logger.d(TAG, "isNumericString : str is empty");
            return false;
        }
        str = str.replace("+", "");
        str = str.replace(" ", "");
        return str.matches("[0-9]*");
    }

    /*
     * Joins the sorted phone numbers with the given splitter.
     */
    public static String getOrderedPhoneNumberList(List<String> pushedContactList, String splitter) {
        // Null input gives "", and an empty list also joins to "". Every number must be non-null
        // for the TreeSet. Example: ["+332", "+331", "+332"] with "," gives "+331,+332".
        String recipients = "";
        if (pushedContactList != null) {
            TreeSet<String> recipientNumbersTreeSet = new TreeSet<String>();
            ListIterator<String> listPhoneNumberIterator = pushedContactList.listIterator();
            while (listPhoneNumberIterator.hasNext()) {
                String phoneNumber = listPhoneNumberIterator.next();
                recipientNumbersTreeSet.add(phoneNumber);
            }
            recipients = TextUtils.join(splitter, recipientNumbersTreeSet);
        }
        return recipients;
    }

    /**
     * @return intersection of the first and second list
     */
    public static List<PhoneItem> getListsIntersection(List<PhoneItem> firstList, List<PhoneItem> secondList) {
        // Null when either list is null. Keeps firstList's order and its repeats, testing
        // membership with PhoneItem.equals through contains. Example: first [A, B, A] and second
        // [A] give [A, A].
        List<PhoneItem> result = null;
        if (firstList != null && secondList != null) {
            result = new ArrayList<PhoneItem>();
            for (PhoneItem firstListItem : firstList) {
                if (secondList.contains(firstListItem)) {
                    result.add(firstListItem);
                }
            }
        }
        return result;
    }

    /*
        Tells whether the thread has no phone recipients and only unknown groups,
        i.e. hidden groups not related to any contact.
    */

    public static boolean isOnlyUnknownGroupsInRecipientThreadTypeGroup(ArrayList<PhoneItem> threadRecipents,
                                                                        ArrayList<ContactItem> recipientContactList){
        // True only when there are no phone recipients and at least one group, and every group is
        // null or is hidden with a contact count of zero or less. The loop condition stops at the
        // first group that fails. Example: no phones, with groups [hidden, 0 contacts] and
        // [visible, 0 contacts], gives false at the second group.
        boolean result = true;
        if ((threadRecipents == null || threadRecipents.size() == 0) &&
                (recipientContactList != null && recipientContactList.size() > 0)) {
            for (int i=0; i < recipientContactList.size() && result; i++) {
                ContactItem groupContact = recipientContactList.get(i);
                result = (groupContact == null || (groupContact.getContactCount() <= 0 && groupContact.isHidden()));
            }
        } else {
            result = false;
        }
        return result;
    }
}
