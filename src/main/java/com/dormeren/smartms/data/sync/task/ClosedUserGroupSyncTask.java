/*
 * Applies a closed user group update from the server to the local subscriber and group data, and
 * refreshes or removes the organization logo. syncPushedContact first checks the logo and, in full
 * synchronization mode, deletes local business numbers that the server no longer sends. It then
 * tries subscriber inserts, subscriber updates, not-installed inserts and not-installed updates in
 * turn. If none of these returns true, it resolves display names for changed groups, inserts
 * groups, and tries group updates, subscriber deletes and group deletes. The first step that
 * returns true, when a listener is present, resets three sync timestamps, calls onDefenseMechanism
 * and ends the pass.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ClosedUserGroupModel;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.Group;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.Subscriber;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.request.DefaultHttpTransaction;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClosedUserGroupSyncTask {
    private final static String TAG = Logger.getTagForClass(ClosedUserGroupSyncTask.class);
    /**
     * Must be set through the setter before syncPushedContact. It enables the stale-number cleanup
     * and is passed to the three insert steps; update and delete steps ignore it. Defaults to
     * false.
     */
    private boolean isFullCugSynchronization;

    /**
     * Returns true only when a step returned true and a listener was given. It returns false for a
     * null CUG and when every step returns false; in that case onInsertCUGComplete is called. With
     * a null listener every step still runs, because each step call is the left operand of &&, so
     * a true result falls through to the next step.
     */
    public boolean syncPushedContact(Context context, ClosedUserGroupModel CUG, OnCUGListener listener) {
        boolean result = false;

        if (CUG == null) {
            Logger.w(TAG, "syncPushedContact : CUG is null");
            result = false;
        } else {
            // Empty when no company id is stored; this value becomes the attachment id of the logo
            // download.
            String companyID = SmartMsPreference.getInstance(context).getString("companyId", "");
            loadTOTRLogo(companyID, context, listener);

            // Reads the local business numbers before any of this update's inserts are written.
            handleDeleteNotSyncSubscribers(context, CUG);

            if (insertNewSubscribers(CUG.getSubscribersNeedInsert(), context) && listener != null) {
                // Each of the seven stopping branches writes the same three timestamp values and
                // calls onDefenseMechanism, so a change to this reset must be repeated in all of
                // them.
                SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                listener.onDefenseMechanism();
                result = true;
            } else if (updateSubscribers(CUG.getSubscribersNeedUpdate(), context, listener) && listener != null) {
                SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                listener.onDefenseMechanism();
                result = true;
            } else if (insertUsersAppNotInstalled(CUG.getSubscribersNewAppNotInstalled(), context) && listener != null) {
                SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                listener.onDefenseMechanism();
                result = true;
            } else if (updateUsersAppNotInstalled(CUG.getSubscribersModifiedAppNotInstalled(), context) && listener != null) {
                SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                listener.onDefenseMechanism();
                result = true;
            } else {
                // Update the subscriber names before insert or update the
                // groups
                handleUpdateGroupSubscriberNames(context, CUG);
                // Its result is ignored, so inserting groups never ends the pass early, unlike the
                // update and delete steps that follow.
                insertNewGroups(CUG.getGroupsNeedInsert(), context);
                if (updateGroups(CUG.getGroupsNeedUpdate(), context) && listener != null) {
                    SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                    SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                    SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                    listener.onDefenseMechanism();
                    result = true;
                } else if (deleteSubscribers(CUG.getSubscribersNeedDelete(), context) && listener != null) {
                    SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                    SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                    SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                    listener.onDefenseMechanism();
                    result = true;
                } else if (deleteGroups(CUG.getGroupsNeedDelete(), context) && listener != null) {
                    SmartMsPreference.getInstance(context).put("ClosedUserGroupsTimestamp", "0");
                    SmartMsPreference.getInstance(context).put("ToTimestamp", "-1");
                    SmartMsPreference.getInstance(context).put("FromTimestamp", "0");
                    listener.onDefenseMechanism();
                    result = true;
                } else if (listener != null) {
                    listener.onInsertCUGComplete();
                }
            }

        }

        return result;
    }

    /**
     * Handle subscriber deletion when we are in dirty status
     */
    private void handleDeleteNotSyncSubscribers(Context context, ClosedUserGroupModel CUG) {
        // Outside full synchronization mode no local subscriber is deleted here.
        if (isFullCugSynchronization()) {
            // We are in full synchronisation mode
            // We need to delete all not synced subscribers
            Logger.d(TAG, "handleDeleteNotSyncSubscribers : checking if we are in dirty status...");

            // Get the list of all business phone numbers in the local database
            List<String> phoneNumbersList = PhoneDataProvider.getInstance(context).getAllBusinessPhoneNumber();

            if (phoneNumbersList != null) {
                // Get the list of received subscribers from the server
                ArrayList<Subscriber> needInsertNewSubscriberList = CUG.getSubscribersNeedInsert();
                // Both lists are used without a null check, so the model must supply non-null
                // lists.
                ArrayList<Subscriber> needInsertNewNotInstalledSubscriberList = CUG.getSubscribersNewAppNotInstalled();

                // Stays null when both server lists are empty; the guard below then skips
                // deletion, so an update with no subscribers never removes local numbers.
                List<Subscriber> receivedSubscriberList = null;

                // Add the new to install subscribers to the list
                if (needInsertNewSubscriberList.size() != 0) {
                    if (receivedSubscriberList == null) {
                        receivedSubscriberList = new ArrayList<>();
                    }
                    receivedSubscriberList.addAll(needInsertNewSubscriberList);
                }

                // Add the not installed subscribers to the list
                if (needInsertNewNotInstalledSubscriberList.size() != 0) {
                    if (receivedSubscriberList == null) {
                        receivedSubscriberList = new ArrayList<>();
                    }
                    receivedSubscriberList.addAll(needInsertNewNotInstalledSubscriberList);
                }

                // Do not process if no subscribers exists
                if (receivedSubscriberList != null && receivedSubscriberList.size() != 0) {
                    for (Subscriber receivedSubscriber : receivedSubscriberList) {
                        // Iterate over received list of subscribers, then remove the item from the local list
                        if (!StringUtil.isEmpty(receivedSubscriber.getMsisnd())) {
                            // Matching is exact string equality on the converted number, so a
                            // local number stored in a different form counts as not synced.
                            String phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, receivedSubscriber.getMsisnd());

                            // Delete the synced subscriber from the local list
                            if (phoneNumbersList.contains(phoneNumber))
                                phoneNumbersList.remove(phoneNumber);
                        }
                    }

                    if (phoneNumbersList.size() != 0) {
                        Logger.d(TAG, "handleDeleteNotSyncSubscribers : We are in dirty status, delete all not synced subscribers (" + phoneNumbersList.size() + " not synced subscriber(s))");
                        SubscriberManager subscriberManager = new SubscriberManager(context);
                        boolean result = subscriberManager.deleteSubscribers(new ArrayList<>(phoneNumbersList));

                        if (!result) {
                            Logger.d(TAG, "handleDeleteNotSyncSubscribers : " + phoneNumbersList.size() + " not synced subscribers are successfully deleted");
                        } else {
                            Logger.d(TAG, "handleDeleteNotSyncSubscribers : an error occurred when delete not synced subscribers");
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if we are in full cug synchronization mode or not
     */
    public boolean isFullCugSynchronization() {
        return isFullCugSynchronization;
    }

    /**
     * Set the full cug synchronization mode
     */
    public void setFullCugSynchronization(boolean fullCugSynchronizationMode) {
        isFullCugSynchronization = fullCugSynchronizationMode;
    }

    /**
     * Turns the added and removed member numbers of each group to update into display strings
     * stored on that group. Groups with null or empty lists keep their name fields unset.
     */
    private void handleUpdateGroupSubscriberNames(Context context, ClosedUserGroupModel CUG) {
        ArrayList<Group> groups = CUG.getGroupsNeedUpdate();
        if (groups != null && groups.size() != 0) {
            for (Group group : groups) {
                ArrayList<String> removedSubscriber = group.getSubscribersRemoved();
                ArrayList<String> addedSubscriber = group.getSubscribersAdded();
                if (removedSubscriber != null && removedSubscriber.size() != 0) {
                    group.setRemovedSubscribersNames(getListName(removedSubscriber, context));
                }
                if (addedSubscriber != null && addedSubscriber.size() != 0) {
                    group.setAddedSubscribersNames(getListName(addedSubscriber, context));
                }
            }
        }
    }

    /**
     * Builds a comma-separated list of "First Last" names for the contacts behind the given
     * numbers. The user's own number is shown as the notification_group_me string, placed first.
     * Returns an empty string for a null or empty list.
     */
    private String getListName(ArrayList<String> listNumber, Context context) {
        // The value stored under "user_name" serves as the user's own phone number for the
        // comparison below.
        String myself = SmartMsPreference.getInstance(context).getString("user_name", "");
        PhoneItem me = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber(myself);
        boolean isMeExist = false;
        StringBuffer sbListFirstNameLastAdded = new StringBuffer();
        String listName = null;
        if (listNumber != null && listNumber.size() != 0) {
            for (int j = 0; j < listNumber.size(); j++) {
                String itemAddedNumber = listNumber.get(j);
                // A plus sign is added only when none appears anywhere in the number, e.g. "33612"
                // becomes "+33612" while "+33612" stays as it is.
                if (!itemAddedNumber.contains("+")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("+");
                    sb.append(itemAddedNumber);
                    itemAddedNumber = sb.toString();
                }
                if (itemAddedNumber.equals(me.getInternationalNumber())) {
                    isMeExist = true;
                } else {
                    // Every number other than the user's must resolve to a phone item and a
                    // contact, because both results are dereferenced directly.
                    PhoneItem phoneItemAdded = PhoneDataProvider.getInstance(context).getPhoneItemByNumber(itemAddedNumber);
                    ContactItem contactItemAdded = ContactDataProvider.getInstance(context).getContactBySystemContactId(phoneItemAdded.getSystemContactId());
                    if (sbListFirstNameLastAdded.length() > 0) {
                        sbListFirstNameLastAdded.append(",");
                    }
                    sbListFirstNameLastAdded.append(contactItemAdded.getFirstName());
                    sbListFirstNameLastAdded.append(" ");
                    sbListFirstNameLastAdded.append(contactItemAdded.getLastName());
                }
            }
            // Example: for ["+1", "+2"], where "+2" is the user and "+1" belongs to Ann Lee, the
            // result is the me string, a comma, then "Ann Lee". A one-number list holding only the
            // user gives just the me string.
            if (isMeExist) {
                if (listNumber.size() > 1) {
                    sbListFirstNameLastAdded.insert(0, context.getString(R.string.notification_group_me) + ",");
                } else {
                    sbListFirstNameLastAdded.insert(0, context.getString(R.string.notification_group_me));
                }
            }
            listName = sbListFirstNameLastAdded.toString();
        } else {
            listName = sbListFirstNameLastAdded.toString();
        }
        return listName;
    }

    /**
     * Updates groups in order and stops at the first one whose update returns true; later groups
     * are not updated in this pass. Returns false for a null or empty list.
     */
    private boolean updateGroups(ArrayList<Group> groupsNeedToModified, Context context) {

        boolean needInitCUG = false;
        if (groupsNeedToModified != null && groupsNeedToModified.size() != 0) {
            for (Group contactGroup : groupsNeedToModified) {
                needInitCUG = updateGroupe(contactGroup, context);
                if (needInitCUG) {
                    return true;
                }
            }
        } else {
            Logger.d(TAG, " no group to update");
        }
        return needInitCUG;
    }

    private boolean updateGroupe(Group contactGroup, Context context) {
        GroupManager groupManager = new GroupManager(context);
        return groupManager.updateGroupe(contactGroup);
    }

    /**
     * Each helper here creates a new manager for each call and returns its result unchanged.
     */
    private boolean deleteGroups(ArrayList<Object> groupsNeedDelete, Context context) {
        GroupManager groupManager = new GroupManager(context);
        return groupManager.deleteGroup(groupsNeedDelete);
    }

    private boolean deleteSubscribers(ArrayList<String> subscribersNeedDelete, Context context) {
        SubscriberManager subscriberManager = new SubscriberManager(context);
        return subscriberManager.deleteSubscribers(subscribersNeedDelete);
    }

    private void insertNewGroups(ArrayList<Group> groupsNeedInsert, Context context) {
        GroupManager groupManager = new GroupManager(context);
        groupManager.insertNewGroups(groupsNeedInsert, isFullCugSynchronization);
    }

    private boolean insertUsersAppNotInstalled(ArrayList<Subscriber> subscribersAppNotInstalled, Context context) {
        SubscriberManager subscriberManager = new SubscriberManager(context);
        return subscriberManager.insertUsersAppNotInstalled(subscribersAppNotInstalled, isFullCugSynchronization);
    }

    private boolean updateUsersAppNotInstalled(ArrayList<Subscriber> subscribersAppNotInstalled, Context context) {
        SubscriberManager subscriberManager = new SubscriberManager(context);
        return subscriberManager.updateUsersAppNotInstalled(subscribersAppNotInstalled);
    }

    private boolean insertNewSubscribers(ArrayList<Subscriber> subscribersNeedToInsert, Context context) {
        SubscriberManager subscriberManager = new SubscriberManager(context);
        return subscriberManager.insertNewSubscribers(subscribersNeedToInsert, isFullCugSynchronization);
    }

    private boolean updateSubscribers(ArrayList<Subscriber> subsriberNeedUpdate, Context context,
                                      OnCUGListener listener) {
        SubscriberManager subscriberManager = new SubscriberManager(context);
        return subscriberManager.updateSubscribers(subsriberNeedUpdate, listener);
    }

    /**
     * Uses the stored logo timestamp to decide between downloading and removing the logo. A
     * non-zero timestamp with the need-to-update flag set queues a download keyed by companyID
     * under a random request id. Success clears the flag and notifies the listener; failure or
     * error sets the flag, so a later call with a non-zero timestamp asks for the logo again. A
     * zero timestamp deletes any stored logo file and clears its path and flag.
     */
    private void loadTOTRLogo(final String companyID, final Context context, final OnCUGListener listener) {
        long originalLogoTimestamp = SmartMsPreference.getInstance(context)
                .getLong("OrganizationLogoTimestamp", 0L);
        if (originalLogoTimestamp != 0L) {
            boolean isNeedUpdateLogo = SmartMsPreference.getInstance(context)
                    .getBoolean("OrganizationLogoNeedToUpdate", false);
            if (isNeedUpdateLogo) {
                BaseAttachment image = new ImageAttachment();
                image.setAttachmentId(companyID);

                String requestID = UUID.randomUUID().toString();

                // The request goes through the application context, while the preference writes in
                // the callbacks use the context passed in.
                HttpManager.getInstance(SmartMsApplication.getContext()).addRequest(requestID, null,
                        image, BaseAttachment.TRANSFER_TYPE_CONTACT_DOWNLOAD, BaseAttachment.IMAGE_TYPE_LOGO,
                        null, new DefaultHttpTransaction.HttpDefaultTransactionListener() {
                            @Override
                            public void onSuccessed() {
                                SmartMsPreference.getInstance(context)
                                        .put("OrganizationLogoNeedToUpdate", false);
                                if (listener != null) {
                                    listener.onCompanyInformationChanged(true);
                                }
                            }

                            @Override
                            public void onFailed() {
                                SmartMsPreference.getInstance(context)
                                        .put("OrganizationLogoNeedToUpdate", true);
                            }

                            @Override
                            public void onError() {
                                SmartMsPreference.getInstance(context)
                                        .put("OrganizationLogoNeedToUpdate", true);
                            }
                        });
            }
        } else {
            // Delete the company logo
            String originalLogoPath = SmartMsPreference.getInstance(context)
                    .getString("OrganizationLogoPath", "");
            // When no logo path is stored, nothing changes and the listener is not notified.
            if (!StringUtil.isEmpty(originalLogoPath)) {
                // Delete the company logo
                FileUtil.deleteFile(originalLogoPath);

                // Reset the logo path SharedPreference
                SmartMsPreference.getInstance(context).putString("OrganizationLogoPath", "");

                // Reset the logo update Shared Preference
                SmartMsPreference.getInstance(context).put("OrganizationLogoNeedToUpdate", false);

                if (listener != null) {
                    listener.onCompanyInformationChanged(true);
                }
            }
        }
    }

    /**
     * Here onCompanyInformationChanged is called with true after a logo download succeeds or a
     * stored logo is removed. onDefenseMechanism follows a step that returned true and the
     * timestamp reset. onInsertCUGComplete follows a pass in which every step returned false.
     */
    public interface OnCUGListener {
        void onCompanyInformationChanged(boolean hasChanged);

        void onDefenseMechanism();

        void onInsertCUGComplete();
    }
}
