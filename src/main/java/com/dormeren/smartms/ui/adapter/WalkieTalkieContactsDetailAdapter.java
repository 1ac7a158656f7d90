/*
 * Expandable list adapter over one ActiveWalkieTalkieContactUserList. Group positions run in three
 * blocks: attending single phones, then invited single phones, then group contacts. getGroupCount,
 * getGroup, getChildrenCount, getGroupView and getChildView all rely on this same order. Only
 * group contacts have children, which are the (type, phone) pairs stored in the group detail map
 * under the contact's group id. The constructors sort both single-phone lists by contact name in
 * place, so the caller's lists are reordered.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.dormeren.smartms.data.item.ActiveWalkieTalkieContactUserList;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.ui.view.voip.WalkieTalkieContactItemView;
import com.dormeren.smartms.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WalkieTalkieContactsDetailAdapter extends BaseExpandableListAdapter{

	 /**
	  * Shared with the caller, not copied. Every count and lookup reads its lists afresh.
	  */
	 private ActiveWalkieTalkieContactUserList mActiveWalkieTalkieContactUserList ; 
	 private Context mContext;
	 
	/**
	 * mContext is assigned before sorting because the comparator reads it on every comparison to
	 * look up contacts.
	 */
	public WalkieTalkieContactsDetailAdapter(Context context,
			int resource,
			ActiveWalkieTalkieContactUserList activeWalkieTalkieContactUserList) {
		mContext = context ;
		mActiveWalkieTalkieContactUserList =activeWalkieTalkieContactUserList;
		ContactNameComparator comparator = new ContactNameComparator();
		Collections.sort(activeWalkieTalkieContactUserList.getSingleAttendingPhoneList(), 
				comparator);
		Collections.sort(activeWalkieTalkieContactUserList.getSingleInvitedPhoneList(),
				comparator);
	}

	public WalkieTalkieContactsDetailAdapter(Context context,
			int resource, 
			int textViewResourceId,
			ActiveWalkieTalkieContactUserList activeWalkieTalkieContactUserList) {
		// Same setup as the other constructor: the context is set first, then both single-phone
		// lists are sorted in place.
		mContext = context ;
		mActiveWalkieTalkieContactUserList = activeWalkieTalkieContactUserList;
		ContactNameComparator comparator = new ContactNameComparator();
		Collections.sort(activeWalkieTalkieContactUserList.getSingleAttendingPhoneList(), 
				comparator);
		Collections.sort(activeWalkieTalkieContactUserList.getSingleInvitedPhoneList(), 
				comparator);
	}

	/**
	 * Example: 2 attending phones, 1 invited phone and 3 group contacts give 6 group rows.
	 */
	@Override
	public int getGroupCount() {
		int number = 0 ;
		number += mActiveWalkieTalkieContactUserList.getGroupContactList().size();
		number += mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size();
		number += mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
		return number;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		int singlePhoneCount =  mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size()
				+ mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
		// Single phones have no children. Example: with 2 attending and 1 invited, position 4 maps
		// to group contact 1. Its child count is the size of its detail list, or 0 when the map
		// has no entry for its group id.
		if( groupPosition < singlePhoneCount)
			return 0;
		ContactItem contactItem = mActiveWalkieTalkieContactUserList.getGroupContactList().get(groupPosition - singlePhoneCount);
		List<Pair<Integer, PhoneItem>> list = mActiveWalkieTalkieContactUserList.getGroupDetailMap().get(contactItem.getGroupId());
		if ( list != null )
			childrenCount = list.size();
		
		return childrenCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		int attendingCount = mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size();
		int invitedCount = mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
	    // Example with 2 attending and 1 invited: positions 0 and 1 are attending phones, 2 is
	    // invited phone 0, and 3 onward are group contacts 0, 1 and so on.
	    if(groupPosition < attendingCount) {
	    	return mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().get(groupPosition);
	    } else if(  groupPosition < ( attendingCount + invitedCount )) {
	    	return mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().get(groupPosition - attendingCount);
	    } else {
	    	return mActiveWalkieTalkieContactUserList.getGroupContactList().get(groupPosition - attendingCount - invitedCount);
	    }
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		int singlePhoneCount =  mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size()
				+ mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
		// Single phones give null. For a group contact, the whole (type, phone) list of that group
		// is returned, looked up by group id.
		if( groupPosition <  singlePhoneCount)
			return null;
		ContactItem contactItem = mActiveWalkieTalkieContactUserList.getGroupContactList().get(groupPosition - singlePhoneCount);
		long key = contactItem.getGroupId();
		mActiveWalkieTalkieContactUserList.getGroupDetailMap().get(key);
		return mActiveWalkieTalkieContactUserList.getGroupDetailMap().get(key);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new view is made for each call, and convertView is not reused.
		WalkieTalkieContactItemView itemView = new WalkieTalkieContactItemView(mContext);
		List<PhoneItem> singleConnectingList = mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList(); 
		List<PhoneItem> singleInvitedList = mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList();
		ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(mContext);
		if ( singleConnectingList.size() > 0 && groupPosition < singleConnectingList.size()) {
			PhoneItem phoneItem = singleConnectingList.get(groupPosition);
	        // The phone is matched to its contact through the system contact id. The contact may
	        // be null when the lookup finds none.
	        ContactItem contactItem = contactDataProvider.getContactBySystemContactId(phoneItem.getSystemContactId());
	        itemView.setPhoneAndContactItem(phoneItem, contactItem);
	        itemView.setType(WalkieTalkieContactItemView.PARTICIPANT);
	        itemView.updateView(false,0);
		} else if ( singleInvitedList.size() > 0 && groupPosition < singleConnectingList.size() + singleInvitedList.size()){
			PhoneItem phoneItem = singleInvitedList.get(groupPosition - singleConnectingList.size());
			ContactItem contactItem = contactDataProvider.getContactBySystemContactId(phoneItem.getSystemContactId());
			itemView.setPhoneAndContactItem(phoneItem, contactItem);
	        itemView.setType(WalkieTalkieContactItemView.INVITED);
	        itemView.updateView(false,0);
		} else{  // group contact
			// Everything past the single phones is a group contact. The member count passed to
			// updateView is the detail list size, or 0 when the group has no entry.
			int size = singleConnectingList.size() + singleInvitedList.size();
			ContactItem contactItem = mActiveWalkieTalkieContactUserList.getGroupContactList().get(groupPosition - size);
			itemView.setPhoneAndContactItem(null, contactItem);
			List<Pair<Integer, PhoneItem>> list = mActiveWalkieTalkieContactUserList.getGroupDetailMap().get(contactItem.getGroupId());
			int count = 0;
			if ( list != null )
				count = list.size();
			itemView.setType(WalkieTalkieContactItemView.GROUP);
            // The row reflects the expanded state that the list passes in.
            itemView.setExpanded(isExpanded);
			itemView.updateView(false,count);
		}
		return itemView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
        View view = new WalkieTalkieContactItemView(mContext);
        ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(mContext);
		// Children are requested only for group contacts whose getChildrenCount is positive, so
		// the position maps to a group contact and its detail list is non-null here.
		int size = mActiveWalkieTalkieContactUserList.getSingleAttendingPhoneList().size() + mActiveWalkieTalkieContactUserList.getSingleInvitedPhoneList().size();
		ContactItem contactItem = mActiveWalkieTalkieContactUserList.getGroupContactList().get(groupPosition - size);
		List<Pair<Integer, PhoneItem>> list = mActiveWalkieTalkieContactUserList.getGroupDetailMap().get(contactItem.getGroupId());
		if( list.size() > 0 ) {
			// childPosition indexes the pair list. The pair's first value is the member's type and
			// the second is the phone.
			Pair<Integer, PhoneItem> pair = list.get(childPosition);
			int type = pair.first.intValue();
			PhoneItem phoneItem = pair.second;
			contactItem = contactDataProvider.getContactBySystemContactId(phoneItem.getSystemContactId());
			((WalkieTalkieContactItemView)view).setPhoneAndContactItem(phoneItem, contactItem);
			// Types other than participant and invited set no type before updateView runs.
			switch(type) {
            case WalkieTalkieContactItemView.PARTICIPANT: {
                ((WalkieTalkieContactItemView)view).setType(WalkieTalkieContactItemView.PARTICIPANT);
                break;
            }
            case WalkieTalkieContactItemView.INVITED:
            {
            	((WalkieTalkieContactItemView)view).setType(WalkieTalkieContactItemView.INVITED);
            	break;
            }
            default:
            	break;
			}
            ((WalkieTalkieContactItemView)view).updateView(true,0);
		}
		return view;
	}

	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every member row can be selected.
		return true;
	}
	
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * Orders phones by upper-cased contact name, looking up both contacts on every comparison.
	 * Null phones, empty ids or unknown contacts sort after all named phones and equal to each other.
	 */
	private class ContactNameComparator implements Comparator<PhoneItem> {

		@Override
		public int compare(PhoneItem lPhone, PhoneItem rPhone) {
			String lName = nameOf(lPhone);
			String rName = nameOf(rPhone);
			if (lName == null || rName == null)
				return (lName == null ? 1 : 0) - (rName == null ? 1 : 0);
			// Case is ignored because both names are upper-cased before comparing.
			return lName.toUpperCase().compareTo(rName.toUpperCase());
		}

		private String nameOf(PhoneItem phone) {
			if (null == phone)
				return null;
			String sysytemContactId = phone.getSystemContactId();
			if (StringUtil.isEmpty(sysytemContactId))
				return null;
			ContactItem contact = ContactDataProvider.getInstance(mContext).
					getContactBySystemContactId(sysytemContactId);
			return contact == null ? null : contact.getContactName();
		}

	}
}
