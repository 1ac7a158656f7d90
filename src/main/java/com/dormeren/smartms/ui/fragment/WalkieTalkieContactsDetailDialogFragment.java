/*
 * Shows a dialog listing who is attending and who is invited in a walkie-talkie call or a channel,
 * splitting members into contact groups and single numbers. newInstance packs the mode, the target
 * string and two phone lists into the arguments. onCreateView reads them and builds an
 * ActiveWalkieTalkieContactUserList through initActiveWalkieTalkieContactUserLists, and then
 * initData draws the title and list. Later, update moves phones between invited and attending in
 * both that object and the two raw list fields, adjusts the separate attending counter and calls
 * initData again.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ActiveWalkieTalkieContactUserList;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.ui.adapter.WalkieTalkieContactsDetailAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.voip.WalkieTalkieContactItemView;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fragment show detail of walkie talkie contacts and channel members. */
public class WalkieTalkieContactsDetailDialogFragment extends DialogFragment implements View.OnClickListener {
	public static final String TAG = Logger.getTagForClass(WalkieTalkieContactsDetailDialogFragment.class);

	/**
	 * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them
	 * back.
	 */
	private static final String FROM_KEY = "from_key";
	private static final String SWTO_KEY = "swto_key";
	private static final String PARTICIPANT_PHONE_LIST_KEY = "participant_phone_list_key";
	private static final String INVITED_PHONE_LIST_KEY = "invited_phone_list_key";
	/**
	 * Values for mFrom: the walkie-talkie mode groups members by contact group, while the channel
	 * mode keeps every member in the single lists and shows a channel name.
	 */
	public static final int FROM_WALKIE_TALKIE = 1;
	public static final int FROM_CHANNEL = 2;

	private int mFrom = FROM_WALKIE_TALKIE;
	private TextView mTitleTextView;
	private ExpandableListView mContactListView;
	private Button mOkButton;

	/**
	 * Starts at the size of the participant list and is then only moved up or down by update; the
	 * title shows this counter rather than recounting the lists.
	 */
	private int mAttendingCount = 0;

	private ActiveWalkieTalkieContactUserList mActiveWalkieTalkieContactUserList;
	/**
	 * Full attending and invited lists from the arguments; update adds to and removes from them in
	 * place, and updateGroupListAndGroupDetails reads them to work out group membership.
	 */
	private ArrayList<PhoneItem> mAllParticipantPhoneList;
	private ArrayList<PhoneItem> mAllInvitedPhoneList;
	private WalkieTalkieContactsDetailAdapter mAdapter;
	/**
	 * Set only in channel mode when the target string is non-empty; otherwise it stays null and is
	 * passed to the title as null.
	 */
	private String mChannelName;

	public static WalkieTalkieContactsDetailDialogFragment newInstance(int from, String swTo,
																	   List<PhoneItem> allParticipantPhoneList,
																	   List<PhoneItem> allInvitedPhoneList) {

		WalkieTalkieContactsDetailDialogFragment walkieTalkieContactsDetailDialogFragment =
				new WalkieTalkieContactsDetailDialogFragment();

		Bundle args = new Bundle();
		args.putInt(FROM_KEY, from);
		args.putString(SWTO_KEY, swTo);
		// The casts require the caller to pass ArrayList instances, or a ClassCastException is
		// thrown; null passes through unchanged.
		args.putParcelableArrayList(PARTICIPANT_PHONE_LIST_KEY, (ArrayList<PhoneItem>) allParticipantPhoneList);
		args.putParcelableArrayList(INVITED_PHONE_LIST_KEY, (ArrayList<PhoneItem>) allInvitedPhoneList);
		walkieTalkieContactsDetailDialogFragment.setArguments(args);
		return walkieTalkieContactsDetailDialogFragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFrom = getArguments().getInt(FROM_KEY);
		mAllParticipantPhoneList = getArguments().getParcelableArrayList(PARTICIPANT_PHONE_LIST_KEY);
		mAllInvitedPhoneList = getArguments().getParcelableArrayList(INVITED_PHONE_LIST_KEY);

		String swTo = getArguments().getString(SWTO_KEY);

		// With a null participant list the counter stays 0.
		if (mAllParticipantPhoneList != null) {
			mAttendingCount = mAllParticipantPhoneList.size();
		}

		// Has to run before initData, which reads mActiveWalkieTalkieContactUserList for the title
		// and adapter.
		initActiveWalkieTalkieContactUserLists(swTo);

		View view = inflater.inflate(R.layout.fragment_walkie_talkie_contact_detail, container, false);
		getDialog().setCanceledOnTouchOutside(true);
		// The Android framework only accepts requestFeature before the window's content is set, so
		// it is called here, before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		mTitleTextView = (TextView) view.findViewById(R.id.fragment_walkie_talkie_contact_detail_title);
		mContactListView = (ExpandableListView) view.findViewById(R.id.fragment_walkie_talkie_contact_detail_list);
		mOkButton = (Button) view.findViewById(R.id.fragment_walkie_talkie_contact_detail_ok_btn);
		initData();
		initEvent();
		return view;
	}

	/**
	 * With an empty target string, the walkie-talkie mode gets an empty user list and the channel
	 * mode copies in the raw lists. Otherwise the string is parsed into group ids and recipients,
	 * which are resolved into group contacts and phones before filling the list by mode.
	 */
	private void initActiveWalkieTalkieContactUserLists(String swTo) {
		if (StringUtil.isEmpty(swTo)) {
			Logger.w(TAG, "initActiveWalkieTalkieContactUserLists: swTo is empty!");
			mActiveWalkieTalkieContactUserList = new ActiveWalkieTalkieContactUserList();
			if (mFrom == FROM_CHANNEL) {
				mActiveWalkieTalkieContactUserList.setSingleAttendingPhoneList(mAllParticipantPhoneList);
				mActiveWalkieTalkieContactUserList.setSingleInvitedPhoneList(mAllInvitedPhoneList);
			}
		} else {
			Pair<List<Long>, List<String>> groupPhonePair = MessageParseHelper.parseGroupIdAndRecipientFromServer(swTo);
			Pair<List<ContactItem>, List<PhoneItem>> groupContactAndRecipientPair = MessageParseHelper
					.retrieveGroupContactAndRecipient(getActivity(), groupPhonePair);
			List<PhoneItem> mPhoneList = groupContactAndRecipientPair.second;
			List<ContactItem> mGroupContactList = groupContactAndRecipientPair.first;

			mActiveWalkieTalkieContactUserList = new ActiveWalkieTalkieContactUserList();

			if (mFrom == FROM_WALKIE_TALKIE) {
				List<PhoneItem> singleParticipantPhoneList =
						RecipientUtil.getListsIntersection(mAllParticipantPhoneList, mPhoneList);
				List<PhoneItem> singleInvitedPhoneList =
						RecipientUtil.getListsIntersection(mAllInvitedPhoneList, mPhoneList);

				mActiveWalkieTalkieContactUserList.setSingleAttendingPhoneList(singleParticipantPhoneList);
				mActiveWalkieTalkieContactUserList.setSingleInvitedPhoneList(singleInvitedPhoneList);

				Map<Long, List<Pair<Integer, PhoneItem>>> groupDetail = new HashMap<Long, List<Pair<Integer, PhoneItem>>>();
				Pair<List<PhoneItem>, List<PhoneItem>> remainingSingleAttendingListAndSingleInvitedListPair =
						updateGroupListAndGroupDetails(groupDetail, mGroupContactList);

				// Replaces the single lists with the numbers that updateGroupListAndGroupDetails
				// did not place in any group.
				mActiveWalkieTalkieContactUserList
						.setSingleAttendingPhoneList(remainingSingleAttendingListAndSingleInvitedListPair.first);
				mActiveWalkieTalkieContactUserList
						.setSingleInvitedPhoneList(remainingSingleAttendingListAndSingleInvitedListPair.second);
			} else if (mFrom == FROM_CHANNEL) {
				mActiveWalkieTalkieContactUserList.setSingleAttendingPhoneList(mAllParticipantPhoneList);
				mActiveWalkieTalkieContactUserList.setSingleInvitedPhoneList(mAllInvitedPhoneList);
				// Expects the target string to name at least one group; the first group's name
				// becomes the channel name.
				mChannelName = mGroupContactList.get(0).getGroupName();
			}
		}
	}

	/**
	 * For each group contact, loads its numbers and intersects them with the attending and invited
	 * lists. Matches are recorded under the group id as (PARTICIPANT or INVITED, phone) pairs and
	 * removed from copies of the full lists, which are returned as the remaining singles. Example:
	 * attending A, B, C, invited D, and group G holds B, C, D: G gets (PARTICIPANT,B),
	 * (PARTICIPANT,C), (INVITED,D), and the result is ([A], []).
	 */
	private Pair<List<PhoneItem>, List<PhoneItem>> updateGroupListAndGroupDetails(
			Map<Long, List<Pair<Integer, PhoneItem>>> groupDetail, List<ContactItem> groupContactList) {
		// Copies are used so that removing grouped numbers leaves the fields intact; a null field
		// would make the ArrayList constructor throw.
		List<PhoneItem> remainingSingleAttendingList = new ArrayList<PhoneItem>(mAllParticipantPhoneList);
		List<PhoneItem> remainingSingleInvitedList = new ArrayList<PhoneItem>(mAllInvitedPhoneList);

		if (groupContactList != null) {
			// New groups are appended to the groups already held, which lets update merge newly
			// invited groups into the current list.
			List<ContactItem> oldContacGroupList = mActiveWalkieTalkieContactUserList.getGroupContactList();
			for (ContactItem contactItem : groupContactList) {
				List<PhoneItem> phoneListInGroup =
						ContactDataProvider.getInstance(getActivity()).getPhoneNumbersInGroup(contactItem, true);

				List<PhoneItem> phoneAttendingListInGroup =
						RecipientUtil.getListsIntersection(phoneListInGroup, mAllParticipantPhoneList);
				List<PhoneItem> phoneInvitedListInGroup =
						RecipientUtil.getListsIntersection(phoneListInGroup, mAllInvitedPhoneList);

				// Type 1 marks an attending member, type 2 an invited one
				List<Pair<Integer, PhoneItem>> typePhonePairList = new ArrayList<>();
				if (phoneAttendingListInGroup != null) {
					for (PhoneItem phoneItem : phoneAttendingListInGroup) {
						Pair<Integer, PhoneItem> typePhonePair = new Pair<>(WalkieTalkieContactItemView.PARTICIPANT, phoneItem);
						typePhonePairList.add(typePhonePair);
						remainingSingleAttendingList.remove(phoneItem);
					}
				}

				if (phoneInvitedListInGroup != null) {
					for (PhoneItem phoneItem : phoneInvitedListInGroup) {
						Pair<Integer, PhoneItem> typePhonePair = new Pair<>(WalkieTalkieContactItemView.INVITED, phoneItem);
						typePhonePairList.add(typePhonePair);
						remainingSingleInvitedList.remove(phoneItem);
					}
				}
				// A group is shown if any of its numbers matched, or if its number list came back
				// null; a group whose numbers are known but match nobody is left out.
				if (typePhonePairList.size() > 0) {
					// put replaces any earlier entry for the same group id.
					groupDetail.put(contactItem.getGroupId(), typePhonePairList);
					oldContacGroupList.add(contactItem);
				} else if (phoneListInGroup == null) {
					oldContacGroupList.add(contactItem);
				}
			}
			mActiveWalkieTalkieContactUserList.setGroupContactList(oldContacGroupList);
			mActiveWalkieTalkieContactUserList.setGroupDetailMap(groupDetail);
		}
		return new Pair<>(remainingSingleAttendingList, remainingSingleInvitedList);
	}

	private void initData() {
		Spanned title;

		if (mFrom == FROM_CHANNEL) {
			// In channel mode every member sits in the single lists, so the total is attending
			// plus invited. For example, 3 attending and 2 invited gives totalCount 5, shown
			// alongside mAttendingCount.
			int totalCount =
					mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size() +
					mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
			title = Html.fromHtml(getString(R.string.voip_channel_contact_detail_dialog_title, mAttendingCount,
					totalCount, mChannelName));
		} else {
			title = Html.fromHtml(getString(R.string.voip_walkie_talkie_contact_detail_dialog_title, mAttendingCount));
		}
		mTitleTextView.setText(title);

		// A new adapter is built on every call, which is how update refreshes the list.
		mAdapter = new WalkieTalkieContactsDetailAdapter(getActivity(), R.layout.item_walkie_talkie_contact,
				mActiveWalkieTalkieContactUserList);
		mContactListView.setAdapter(mAdapter);
	}

	private void initEvent() {
		mOkButton.setOnClickListener(this);
	}

	/**
	 * Update the data of the dialog.
	 * 
	 * @param action
	 *            Action indicate how to update the data.
	 * @param data
	 *            Data used to update contacts detail dialog.
	 */
	public void update(int action, Object data) {
		switch (action) {
		// Moves the phone from invited to attending only if it was found among the invited, marks
		// it as PARTICIPANT in every group that lists it, and raises the counter even when it was
		// not found.
		case Action.VOIP_PARTICIPANT_JOINED:
		case Action.VOIP_CALL_STATUS_FIRST_JOINED:
			PhoneItem newParticipant = (PhoneItem) data;
			if (mActiveWalkieTalkieContactUserList.removeFromInvited(newParticipant)) {
				mActiveWalkieTalkieContactUserList.addToAttending(newParticipant);
			}
			if (mAllInvitedPhoneList.remove(newParticipant)) {
				mAllParticipantPhoneList.add(newParticipant);
			}

			handleGroupSubsriberJoined(newParticipant);
			mAttendingCount++;
			break;
		case Action.VOIP_PARTCIPANT_LEFT:
			PhoneItem phoneItem = (PhoneItem) data;

			// The counter falls only if the phone was actually removed from the single list or
			// from a group, so a phone nobody knows leaves it unchanged.
			boolean removedFromSingleList = mActiveWalkieTalkieContactUserList.removeFromAttending(phoneItem);
			mAllParticipantPhoneList.remove(phoneItem);
			// In a channel the member who left stays listed, as invited.
			if (mFrom == FROM_CHANNEL) {
				mActiveWalkieTalkieContactUserList.addToInvited(phoneItem);
			}
			boolean removedFromGroupList = handleGroupSubsriberLeft(phoneItem);
			if (removedFromGroupList || removedFromSingleList) {
				mAttendingCount--;
			}
			break;
		case Action.VOIP_PARTICIPANT_REFUSED:
			// A refusal removes the phone from the invited lists and from its groups without
			// touching the counter.
			PhoneItem phoneItem2 = (PhoneItem) data;
			mActiveWalkieTalkieContactUserList.removeFromInvited(phoneItem2);
			mAllInvitedPhoneList.remove(phoneItem2);
			handleGroupSubsriberLeft(phoneItem2);
			break;
		case Action.VOIP_PARTICIPANT_INVITED:
			// The data is a pair of a target string and the newly invited phones.
			Pair<String, List<PhoneItem>> swToAndInvitedPhoneListPair = (Pair<String, List<PhoneItem>>) data;
			String invitedSwTo = swToAndInvitedPhoneListPair.first;
			// With no target string, each phone becomes a single invitee.
			if (StringUtil.isEmpty(invitedSwTo)) {
				List<PhoneItem> mNewPhoneList = swToAndInvitedPhoneListPair.second;
				if (mNewPhoneList != null) {
					for (PhoneItem phoneItem3 : mNewPhoneList) {
						mActiveWalkieTalkieContactUserList.addToInvited(phoneItem3);
						mAllInvitedPhoneList.add(phoneItem3);
					}
				}
			} else {
				Pair<List<Long>, List<String>> groupPhonePair =
						MessageParseHelper.parseGroupIdAndRecipientFromServer(invitedSwTo);
				Pair<List<ContactItem>, List<PhoneItem>> groupContactAndRecipientPair = MessageParseHelper
						.retrieveGroupContactAndRecipient(getActivity(), groupPhonePair);
				List<PhoneItem> mNewPhoneList = groupContactAndRecipientPair.second;
				List<ContactItem> mNewGroupContactList = groupContactAndRecipientPair.first;

				if (mNewPhoneList != null) {
					for (PhoneItem phoneItem3 : mNewPhoneList) {
						mActiveWalkieTalkieContactUserList.addToInvited(phoneItem3);
						mAllInvitedPhoneList.add(phoneItem3);
					}
				}
				// Merges the newly named groups into the existing group detail map, matching their
				// members against the updated invited list.
				updateGroupListAndGroupDetails(mActiveWalkieTalkieContactUserList.getGroupDetailMap(), mNewGroupContactList);
			}
			break;
		default:
			break;
		}
		// Runs for every action, including unknown ones, so the title and list are always redrawn.
		initData();
	}

	/**
	 * Removes every pair for the phone from every group, and returns true if any pair was removed.
	 * A group left with no pairs has its contact, looked up by group id, dropped from the shown
	 * groups, while its empty map entry stays.
	 */
	private boolean handleGroupSubsriberLeft(PhoneItem phoneLeft) {
		boolean hasRemoved = false;

		Map<Long, List<Pair<Integer, PhoneItem>>> groupDetailMap = mActiveWalkieTalkieContactUserList.getGroupDetailMap();
		if (groupDetailMap != null && groupDetailMap.size() != 0) {
			for (Map.Entry<Long, List<Pair<Integer, PhoneItem>>> entry : groupDetailMap.entrySet()) {
				List<Pair<Integer, PhoneItem>> typePhonePairList = entry.getValue();

				// Matches are collected first and removed afterwards, because removing while
				// iterating the list would throw ConcurrentModificationException.
				List<Pair<Integer, PhoneItem>> typePhonePairToRemoveList = new ArrayList<>();
				for (Pair<Integer, PhoneItem> typePhonePair : typePhonePairList) {
					PhoneItem phoneItem = typePhonePair.second;
					if (phoneLeft.equals(phoneItem)) {
						typePhonePairToRemoveList.add(typePhonePair);
					}
				}

				boolean removed = typePhonePairList.removeAll(typePhonePairToRemoveList);
				if(removed) {
					hasRemoved = true;
				}
				if (typePhonePairList.size() == 0) {
					long groupId = entry.getKey();
					ContactItem groupContact = ContactDataProvider.getInstance(getActivity()).getContactByGroupId(groupId);
					mActiveWalkieTalkieContactUserList.getGroupContactList().remove(groupContact);
				}
			}

		}
		return hasRemoved;
	}

	/**
	 * In each group that lists the phone, the last matching pair is replaced by a PARTICIPANT pair
	 * for the same phone, appended at the end of that group's list; does nothing when there are no
	 * groups.
	 */
	private void handleGroupSubsriberJoined(PhoneItem newParticipant) {
		Map<Long, List<Pair<Integer, PhoneItem>>> groupDetailMap = mActiveWalkieTalkieContactUserList.getGroupDetailMap();
		if (groupDetailMap == null || groupDetailMap.size() == 0) {
			return;
		}

		for (Map.Entry<Long, List<Pair<Integer, PhoneItem>>> entry : groupDetailMap.entrySet()) {
			List<Pair<Integer, PhoneItem>> typePhonePairList = entry.getValue();
			Pair<Integer, PhoneItem> typePhonePairToRemove = null;
			for (Pair<Integer, PhoneItem> typePhonePair : typePhonePairList) {
				PhoneItem phoneItem = typePhonePair.second;
				if (newParticipant.equals(phoneItem)) {
					typePhonePairToRemove = typePhonePair;
				}
			}
			if (typePhonePairToRemove != null) {
				typePhonePairList.remove(typePhonePairToRemove);
				Pair<Integer, PhoneItem> typePhonePair =
						new Pair<>(WalkieTalkieContactItemView.PARTICIPANT, typePhonePairToRemove.second);
				typePhonePairList.add(typePhonePair);
			}
		}
	}

	/**
	 * Only the OK button is registered, and a click simply closes the dialog.
	 */
	@Override public void onClick(View v) {
		dismiss();
	}
}
