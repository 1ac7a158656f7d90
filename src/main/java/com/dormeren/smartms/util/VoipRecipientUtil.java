/*
 * Decides whether VoIP and walkie-talkie calls may be placed to phones, contacts, groups or
 * threads, counts eligible participants, builds a recipient string from a parsed map, and shows a
 * dialog when too many people are selected. The per-item permission methods return one of four int
 * codes. The set-based methods merge the invited phones with phones expanded from contacts through
 * ContactDataProvider, remove the user's own phone, and then count the phones that pass an
 * eligibility test. The walkie-talkie checks compare that count, which includes the user, against
 * a max-participants preference that defaults to "15". getPocNewMembersCount also reads the
 * VoipStackManager call state so that people already in a call are not counted again.
 */
package com.dormeren.smartms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.network.voip.VoipStackManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoipRecipientUtil {

	private static final String TAG = Logger.getTagForClass(VoipRecipientUtil.class);
	
	/**
	 * Result codes of the permission methods. NULL is an ordinary int code for a null item, and
	 * also for a group contact in VoipCallPermission(ContactItem); it is not a Java null.
	 */
	public final static int NOT_ALLOWED = 0;
	public final static int ALLOWED = 1;

	public final static int NOT_REACHABLE = 2;
	public final static int NULL = 3;

	/**
	 * Test if allow to initiate walkie call
	 *  
	 * @param context
	 * @param invitedPhoneList
	 *            : Users in thread Phones list
	 * @param invitedContactList
	 *            : Users in thread Contact list
	 * @return boolean
	 */
	public static boolean isWalkieTalkieAllowed(Context context,
			List<PhoneItem> invitedPhoneList,
			List<ContactItem> invitedContactList) {
		
		// The count starts at 1 for the user, so a value of 1 means no other eligible party.
		int pocMemberCount = getPocMemberCount(context, invitedPhoneList,
				invitedContactList);
		// poc allowed if one other POC allowed user exist
		if (pocMemberCount > 1 ) {
			// getting the max participant on walkie call from the preferences if exist, else 15
			String maxParticipantNumberFromPreference = SmartMsPreference.getInstance(context).getString("service_configuration_voip_session_max_participants", "15"); //$NON-NLS-1$ //$NON-NLS-2$
			// If the preference is not a valid integer, the value stays 0 and the check below
			// fails for every count. For example, "abc" gives 0, and a count of 3 <= 0 is false,
			// so walkie-talkie is refused.
			int maxParticipantNumber =0;
			try{
				maxParticipantNumber =Integer.parseInt(maxParticipantNumberFromPreference);
			}catch (NumberFormatException e) {
			}
			// With the default "15" and 3 eligible others, the count is 4 and 4 <= 15 gives true.
			// With 15 others, the count is 16 and the result is false.
			if (pocMemberCount<= maxParticipantNumber ){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * voip call permission.
	 * 
	 * @param phone
	 * @return
	 */
	public static int VoipCallPermission(PhoneItem phone) {
		// Rules are tested in order. A server-pushed phone with the app installed uses its VoIP
		// flag. A phone not pushed from the server is allowed only for the MGM type. Anything
		// else, such as a pushed phone without the app, is NOT_ALLOWED.
		if (null == phone) {
			return NULL;
		} else if (phone.isPushedFromServer() && phone.isTotrInstalled()) {
			if (!phone.isAllowVoip()) {
				return NOT_REACHABLE;
			} else {
				return ALLOWED;
			}
		} else if (!phone.isPushedFromServer()
				&& phone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
			return ALLOWED;
		} else {
			return NOT_ALLOWED;
		}
	}

	/**
	 * walkie talkie call permission.
	 * 
	 * @param phone
	 * @return
	 */
	public static int WalkieTalkiePermission(PhoneItem phone) {
		// Same rules as VoipCallPermission(PhoneItem), but the walkie-talkie flag decides
		// reachability.
		if (null == phone) {
			return NULL;
		} else if (phone.isPushedFromServer() && phone.isTotrInstalled()) {
			if (!phone.isAllowWalkieTalkie()) {
				return NOT_REACHABLE;
			} else {
				return ALLOWED;
			}
		} else if (!phone.isPushedFromServer()
				&& phone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
			return ALLOWED;
		} else {
			return NOT_ALLOWED;
		}
	}

	/**
	 * voip call permission.
	 * 
	 * @param contact
	 * @return
	 */
	public static int VoipCallPermission(ContactItem contact) {

		// A group contact returns NULL here, while WalkieTalkiePermission evaluates groups. The
		// MGM test uses the contacts table constant against getType.
		if (null == contact || contact.isGroup()) {
			return NULL;
		} else if (contact.isPushedFromServer() && contact.isTotrInstalled()) {
			if (!contact.isAllowVoip()) {
				return NOT_REACHABLE;
			} else {
				return ALLOWED;
			}
		} else if (!contact.isPushedFromServer()
				&& contact.getType() == LocalDB.TableContacts.MGM_TYPE_MGM) {
			return ALLOWED;
		} else {
			return NOT_ALLOWED;
		}
	}

	/**
	 * walkie call permission.
	 * 
	 * @param contact
	 * @return
	 */
	public static int WalkieTalkiePermission(Context context, ContactItem contact) {
		if (null == contact) {
			return NULL;
		} else if (contact.isGroup()) {
			// A group is judged by wrapping it in a one-element list for isWalkieTalkieAllowed,
			// which expands it into member phones. Too few or too many eligible members gives
			// NOT_REACHABLE, not NOT_ALLOWED.
			List<ContactItem> ContactList = new ArrayList<ContactItem>();
			ContactList.add(contact);
			if (!isWalkieTalkieAllowed(context, null, ContactList)) {
				return NOT_REACHABLE;
			} else {
				return ALLOWED;
			}
		} else if (contact.isPushedFromServer() && contact.isTotrInstalled()) {
			if (!contact.isAllowWalkieTalkie()) {
				return NOT_REACHABLE;
			} else {
				return ALLOWED;
			}
		} else if (!contact.isPushedFromServer()
				&& contact.getType() == LocalDB.TableContacts.MGM_TYPE_MGM) {
			return ALLOWED;
		} else {
			return NOT_ALLOWED;
		}
	}

	/**
	 * Test if allow to initiate walkie call when user in thread type Group
	 * 
	 * @param context
	 * 
	 * @param currentThread
	 *            The current thread
	 *  
	 */
	public static boolean isWalkieTalkieCallAthorizedForThreadTypeGroup(Context context, ThreadItem currentThread) {

		// getting walkie license allows
		boolean isWalkieLicenseAllowed = SmartMsPreference.getInstance(context).getBoolean("AllowWalkieTalkie", false); //$NON-NLS-1$
		// walkie on supported devices
		boolean isWalkieVersionAllowed = !CompatibilityUtil .isGingerBreadVersion();
		// Becomes true only if the license flag, the non-Gingerbread check, the absence of hidden
		// contacts and the count range all hold.
		boolean isWalkieTalkieCallAthorized = false;
		// test if walkie call is allowed
		if (isWalkieLicenseAllowed && isWalkieVersionAllowed ) {
			// getting the thread recipients
			List<PhoneItem> phonesInvited = ThreadDataProvider.getInstance(
                context).getPhonesItemInThread(currentThread.getId());
			List<ContactItem> contactsInvited= ThreadDataProvider.getInstance(
                    context).getContactsItemInThread(currentThread.getId());

            // test if group is not one to one group: contains hidden contact
            if (contactsInvited != null) {
                // Any hidden contact in the thread returns false before any counting happens.
                for (ContactItem currentContact : contactsInvited) {
                    if (currentContact.isHidden()) {
                        return false;
                    }
                }
            }
		
			// get POC member count
			String maxParticipantNumberFromPreference = SmartMsPreference.getInstance(context).getString("service_configuration_voip_session_max_participants", "15"); //$NON-NLS-1$ //$NON-NLS-2$
			// Same fallback as in isWalkieTalkieAllowed: an unparseable preference leaves 0, and
			// the range check then fails.
			int maxParticipantNumber =0;
			try{
				maxParticipantNumber =Integer.parseInt(maxParticipantNumberFromPreference);
			}catch (NumberFormatException e) {
			}
			// The count includes the user, so at least one other eligible member is needed to pass
			// the greater-than-1 test.
			int pocMemberCount = getPocMemberCount(context,phonesInvited, contactsInvited);
			// pocMemberCount <= maxParticipantNumber set the Max participant number
			if(( pocMemberCount>1 ) && (pocMemberCount <= maxParticipantNumber )){
				isWalkieTalkieCallAthorized = true;
			}
			
		}
		return isWalkieTalkieCallAthorized;
	}
	
	/**
	 * get count of POC allowed member.
	 * 
	 * @param invitedPhoneList
	 * @param invitedContactList
	 * @return
	 */
	public static int getPocMemberCount(Context context,
			List<PhoneItem> invitedPhoneList,
			List<ContactItem> invitedContactList) {
		// Null lists are treated as empty, so callers may pass only phones or only contacts, as
		// WalkieTalkiePermission does.
		if (invitedContactList == null) {
			invitedContactList = new ArrayList<ContactItem>();
		}
		if (invitedPhoneList == null) {
			invitedPhoneList = new ArrayList<PhoneItem>();
		}

		// add myPhone
		int newConversationContactCount = 1 ;
		// Get all PhoneItem from Contact
		Set<PhoneItem> allphoneSet = new HashSet<PhoneItem>();
		// The HashSet removes phones that appear both directly and through a contact, using
		// PhoneItem equality.
		allphoneSet.addAll(invitedPhoneList);
		for (ContactItem contact : invitedContactList) {
			List<PhoneItem> phoneList = ContactDataProvider.getInstance(context)
					.getPhoneNumbersInGroup(contact, true);
			// Contacts that expand to a null phone list add nothing.
			if (null != phoneList) {
				allphoneSet.addAll(phoneList);
			}
		}

		PhoneItem myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
		// The user's phone is removed because the count already started at 1 for the user;
		// otherwise the user would be counted twice.
		allphoneSet.remove(myPhone);
		for (PhoneItem phone : allphoneSet) {
			if (null != phone) {
				// A phone counts if it was pushed from the server with walkie-talkie allowed and
				// the app installed, or if it was not pushed and is of MGM type. Null entries are
				// skipped.
				if (phone.isPushedFromServer() && phone.isAllowWalkieTalkie() && phone.isTotrInstalled()) {
					newConversationContactCount++;
				} else if (!phone.isPushedFromServer()
						&& phone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
					newConversationContactCount++;
				}
			}
		}
		return newConversationContactCount;
	}
	
	

	
	/**
	 * @param context
	 * @param invitedPhoneList
	 * @param invitedContactList
	 * @return number of allowed recipients and already in call
	 */
	public static Pair<Integer, Integer> getPocNewMembersCount(Context context,
			List<PhoneItem> invitedPhoneList,
			List<ContactItem> invitedContactList) {
		// Null lists are handled as in getPocMemberCount.
		if (invitedContactList == null) {
			invitedContactList = new ArrayList<ContactItem>();
		}
		if (invitedPhoneList == null) {
			invitedPhoneList = new ArrayList<PhoneItem>();
		}

		// Unlike getPocMemberCount, this count starts at 0 and does not include the user.
		int newConversationContactCount = 0;
		int numberOfParticipantAlreadyInCall = 0;
		// Get all PhoneItem from Contact
		Set<PhoneItem> allphoneSet = new HashSet<PhoneItem>();
		allphoneSet.addAll(invitedPhoneList);
		for (ContactItem contact : invitedContactList) {
			List<PhoneItem> phoneList = ContactDataProvider.getInstance(context)
					.getPhoneNumbersInGroup(contact, true);
			if (null != phoneList) {
				allphoneSet.addAll(phoneList);
			}
		}

		PhoneItem myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
		allphoneSet.remove(myPhone);

		// remove current participant uri from set when we are in communication
		int callState = VoipStackManager.getInstance(
				SmartMsApplication.getContext()).getCallStatus();

		// Participants are only subtracted while the call state is neither idle nor init. Outside
		// a call, both sets stay untouched and the already-in-call value stays 0.
		if (callState != VoipStackManager.STATUS_IDLE && callState != VoipStackManager.STATUS_INIT) {
			Set<PhoneItem> currentParticipantPhoneList = new HashSet<PhoneItem>();
			VoipParticipantList voipParticipantList =VoipStackManager.getInstance( SmartMsApplication.getContext()).getVoipParticipantList();
			if (null != voipParticipantList) {
				
				if (null != voipParticipantList.getVoipAttendingParticipant()
						&& voipParticipantList.getVoipAttendingParticipant().size() != 0) {
					currentParticipantPhoneList.addAll(voipParticipantList.getVoipAttendingParticipant());
				}
				if (null != voipParticipantList.getVoipInvitedParticipant()
						&& voipParticipantList.getVoipInvitedParticipant().size() != 0) {
					currentParticipantPhoneList.addAll(voipParticipantList.getVoipInvitedParticipant());
				}
				// attending and invited participants plus the current user
				int attendingCount = voipParticipantList.getVoipAttendingParticipant() != null ? voipParticipantList.getVoipAttendingParticipant().size() : 0;
				int invitedCount = voipParticipantList.getVoipInvitedParticipant() != null ? voipParticipantList.getVoipInvitedParticipant().size() : 0;
				// Attending plus invited plus 1 for the user. For example, 2 attending and 1
				// invited gives 4.
				numberOfParticipantAlreadyInCall = attendingCount + invitedCount + 1;
			}
			// If the participant list is null, the set here is empty and nothing is removed, and
			// the already-in-call value stays 0.
			allphoneSet.removeAll(currentParticipantPhoneList);

		} 
			
		for (PhoneItem phone : allphoneSet) {
			if (null != phone) {
				// This test does not check isTotrInstalled, so a pushed phone with walkie-talkie
				// allowed counts even without that flag, unlike in getPocMemberCount.
				if (phone.isPushedFromServer() && phone.isAllowWalkieTalkie()) {
					newConversationContactCount++;
				} else if (!phone.isPushedFromServer()
						&& phone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
					newConversationContactCount++;
				}
			}
		}

		// first is the number already in the call, second is the number of new eligible
		// recipients.
		return  new Pair<Integer, Integer>(numberOfParticipantAlreadyInCall, newConversationContactCount);
	}

	

	/**
	 * Builds the recipient string from the group user list stored in the given map
	 * 
	 * @param context
	 * @param gsonMap
	 * @param GroupUserListKey
	 * @param caller
	 * @return
	 */
	public static String swToFromGroupUserList(Context context, Map<String, Object> gsonMap, String GroupUserListKey, PhoneItem caller) {
		// Stays empty if the key is missing, the list is empty, or the joined text is empty.
		String swTo = ""; //$NON-NLS-1$
		// The map value must be an ArrayList; any other type throws ClassCastException at this
		// cast.
		@SuppressWarnings("unchecked")
		ArrayList<String> groupUsersList = (ArrayList<String>) gsonMap
				.get(GroupUserListKey);
		// Get phoned or contacts from the map If they exist
		if (null != groupUsersList && groupUsersList.size() > 0) {
			// The users are joined with commas, split by MessageParseHelper into group ids and
			// recipients, and then resolved into contact and phone items.
			String groupUsersListStr = TextUtils.join(",", groupUsersList); //$NON-NLS-1$
			if (!StringUtil.isEmpty(groupUsersListStr)) {
				Pair<List<Long>, List<String>> groupUsersPair = MessageParseHelper
						.parseGroupIdAndRecipientFromServer(groupUsersListStr);

				Pair<List<ContactItem>, List<PhoneItem>> groupUserListPair = MessageParseHelper.retrieveGroupContactAndRecipient(SmartMsApplication.getContext(),groupUsersPair);
				List<ContactItem> invitedContactList =groupUserListPair.first;
				List<PhoneItem> invitedPhoneList = groupUserListPair.second;

				// remove the caller
				if (caller != null && invitedContactList != null
						&& invitedContactList.size() > 0) {
					// The caller is removed from the phones only when the caller's international
					// number belongs to one of the group contacts and there are phones to remove
					// from. Removal relies on PhoneItem equality.
					boolean callerExistInGroup = ContactUtil.userExistInListContactGroup(invitedContactList, caller.getInternationalNumber());
					if (callerExistInGroup && invitedPhoneList != null
							&& invitedPhoneList.size() > 0) {
						// remove the caller
						invitedPhoneList.remove(caller);
					}
				}

				// remove my phone
				if (invitedPhoneList != null) {
					// The user's own phone is never part of the recipient string.
					PhoneItem myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
					invitedPhoneList.remove(myPhone);
				}

				// separate phones from contacts
				String phoneList = RecipientUtil.getPhoneNumberWithFQDNSeparated(
						SmartMsApplication.getContext(), invitedPhoneList,
						","); //$NON-NLS-1$
				String contactList =RecipientUtil.getGroupIdsWithSeparator(
						SmartMsApplication.getContext(), invitedContactList,
						","); //$NON-NLS-1$

				// The comma is dropped when either side is empty, so the result is
				// "phones,groups", one side alone, or "". For example, phones "a" with no groups
				// gives "a".
				String separator = ","; //$NON-NLS-1$
				if (StringUtil.isEmpty(phoneList)) {
					phoneList = ""; //$NON-NLS-1$
					separator = ""; //$NON-NLS-1$
				}
				if (StringUtil.isEmpty(contactList)) {
					contactList = ""; //$NON-NLS-1$
					separator = ""; //$NON-NLS-1$
				}
				swTo = phoneList + separator + contactList;
			}
		}
		return swTo;
	}

	
	/**
	 * @param context
	 * @param maxParticipantNumber
	 */
	public static void showDialogTooMuchContactSelectedForWalkieTalkie(Context context, int maxParticipantNumber) {
	
		// The message shows max minus 1, the number of others allowed besides the user, which
		// matches counts that include the user. For example, 15 displays 14.
		String format = context.getResources().getString(
				R.string.voip_walkie_talkie_too_much_contact_selected,
				(maxParticipantNumber - 1));
		AlertDialog d = DialogUtil.getInformationDialog(context, "",format); //$NON-NLS-1$
		// The user must press the dialog's button; touching outside does not close it.
		d.setCanceledOnTouchOutside(false);
		// The window is typed as a system alert so it can appear over other windows. Android
		// allows this window type only to apps holding the overlay permission.
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
	}

}
