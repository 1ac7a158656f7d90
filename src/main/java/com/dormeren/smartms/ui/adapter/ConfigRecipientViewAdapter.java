/*
 * Shows the recipients chosen for a message as one list, contact groups first and then phone
 * numbers, each drawn by a RecipientItemView. The two lists come from the ContactSelectedModel,
 * and the delete buttons remove entries from them directly. refreshData then redraws the rows and
 * notifies the IContactChanged listener. Recipients found in the model's received lists have their
 * delete control hidden. getContactSelectedModelResult reports the received lists together with
 * the entries added since, found by removing the received entries from the current ones.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.ContactSelectedModelResult;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.ui.view.message.ConfigRecipientView;
import com.dormeren.smartms.ui.view.message.RecipientItemView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;

import java.util.ArrayList;

/**
 * Adapter for the list of recipients
 *
 */
public class ConfigRecipientViewAdapter extends BaseAdapter {

    private static final String TAG = Logger.getTagForClass(ConfigRecipientViewAdapter.class);
    private Context mContext;
    private ArrayList<PhoneItem> mPhoneRecipients = new ArrayList<>();
    private ArrayList<ContactItem> mContactGroups = new ArrayList<>();
    private ConfigRecipientView.IContactChanged contactChangedListener;
    private ContactSelectedModel mContactSelectedModel;

    public ConfigRecipientViewAdapter(Context context, ContactSelectedModel contactSelectedModel, ConfigRecipientView.IContactChanged contactChangedListener) {
        super();
        this.mContext = context;
        this.mContactSelectedModel = contactSelectedModel;
        this.contactChangedListener = contactChangedListener;
        // The lists obtained from the model are used directly; a null list is replaced with an
        // empty one, so the code below can call size and remove without null checks.
        mPhoneRecipients = contactSelectedModel.getPhoneSelectedList();
        mContactGroups = contactSelectedModel.getContactBusinessContactList();
        if (mPhoneRecipients == null) {
            mPhoneRecipients = new ArrayList<>();
        }
        if (mContactGroups == null) {
            mContactGroups = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        // The row count comes from the model, not from the sizes of the two lists held here.
        return mContactSelectedModel.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Maps a flat position across both lists. For example, with 2 groups and 3 phones,
        // positions 0 and 1 are groups, position 3 is phone index 1, and position 5 gives null.
        return mContactGroups != null && mContactGroups.size() > position && position > -1 ? mContactGroups.get(position) : (mPhoneRecipients != null && mPhoneRecipients.size() + mContactGroups.size() > position && position >= mContactGroups.size() ? mPhoneRecipients.get(position - mContactGroups.size()) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecipientItemView view;
        // A recycled view is reused only when it is a RecipientItemView; any other view is
        // replaced.
        if (convertView == null || !(convertView instanceof RecipientItemView)) {
            view = new RecipientItemView(mContext);
        } else view = (RecipientItemView) convertView;
        // When only one list has entries, the position indexes that list directly; the last two
        // branches handle both lists being filled, groups first.
        if (mPhoneRecipients.size() == 0 && mContactGroups.size() > 0) {
            final ContactItem contactItem = mContactGroups.get(position);
            view.setData(contactItem);
            boolean isContactExistInReceivedContactList = ContactUtil.isContactExistInContactList(mContactSelectedModel.getGroupContactBusinessReceivedList(), contactItem, true);
            // A contact already in the received list has its delete control hidden, so only
            // contacts added in this screen can be removed.
            if (isContactExistInReceivedContactList) {
                view.getRecipientDelete().setVisibility(View.GONE);
            } else {
                view.getRecipientDelete().setVisibility(View.VISIBLE);
                // The listener captures the position at bind time; refreshData redraws every row
                // after a removal, so each row's captured index matches its new position again.
                view.setDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContactGroups.remove(position);
                        refreshData();
                    }
                });
            }
        } else if (mContactGroups.size() == 0 && mPhoneRecipients.size() > 0) {
            final PhoneItem phoneItem = mPhoneRecipients.get(position);
            view.setData(phoneItem);
            boolean isPhoneExistInReceivedPhoneList = RecipientUtil.isPhoneExistInPhoneList(mContactSelectedModel.getPhoneReceivedList(), phoneItem.getInternationalNumber());
            if (isPhoneExistInReceivedPhoneList) {
                view.getRecipientDelete().setVisibility(View.GONE);
            } else {
                view.getRecipientDelete().setVisibility(View.VISIBLE);
                view.setDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPhoneRecipients.remove(position);
                        refreshData();
                    }
                });
            }
        } else if (position < mContactGroups.size()) {
            final ContactItem contactItem = mContactGroups.get(position);
            view.setData(contactItem);
            boolean isContactExistInReceivedContactList = ContactUtil.isContactExistInContactList(mContactSelectedModel.getGroupContactBusinessReceivedList(), contactItem, true);
            if (isContactExistInReceivedContactList) {
                view.getRecipientDelete().setVisibility(View.GONE);
            } else {
                view.getRecipientDelete().setVisibility(View.VISIBLE);
                view.setDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContactGroups.remove(position);
                        refreshData();
                    }
                });
            }
        } else {
            // Phones come after all groups, so the group count is subtracted; for example, 2
            // groups and position 4 give phone index 2.
            final int phonePosition = position - mContactGroups.size();
            final PhoneItem phoneItem = mPhoneRecipients.get(phonePosition);
            view.setData(phoneItem);
            boolean isPhoneExistInReceivedPhoneList = RecipientUtil.isPhoneExistInPhoneList(mContactSelectedModel.getPhoneReceivedList(), phoneItem.getInternationalNumber());
            if (isPhoneExistInReceivedPhoneList) {
                view.getRecipientDelete().setVisibility(View.GONE);
            } else {
                view.getRecipientDelete().setVisibility(View.VISIBLE);
                view.setDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPhoneRecipients.remove(phonePosition);
                        refreshData();
                    }
                });
            }
        }
        return view;
    }

    public ContactSelectedModelResult getContactSelectedModelResult() {
        ContactSelectedModelResult contactSelectedModelResult = new ContactSelectedModelResult();
        contactSelectedModelResult.setGroupBusinessContactList(mContactSelectedModel.getGroupContactBusinessReceivedList());
        contactSelectedModelResult.setPhoneList(mContactSelectedModel.getPhoneReceivedList());
        if (mPhoneRecipients != null) {
            // Works on a copy so removeAll leaves the adapter's list intact; removeAll matches
            // entries through PhoneItem.equals.
            ArrayList<PhoneItem> addedPhoneRecipientList = new ArrayList<>(mPhoneRecipients);
            if (mContactSelectedModel.getPhoneReceivedList() != null)
                addedPhoneRecipientList.removeAll(mContactSelectedModel.getPhoneReceivedList());
            contactSelectedModelResult.setPhoneAddedList(addedPhoneRecipientList);
        }
        if (mContactGroups != null) {
            ArrayList<ContactItem> addedContactGroupList = new ArrayList<>(mContactGroups);
            if (mContactSelectedModel.getGroupContactBusinessReceivedList() != null)
                addedContactGroupList.removeAll(mContactSelectedModel.getGroupContactBusinessReceivedList());
            contactSelectedModelResult.setGroupContactBusinessAddedList(addedContactGroupList);
        }
        return contactSelectedModelResult;
    }

    public Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> getAllRecipients() {
        // Returns the adapter's own lists, so changes made through the pair also change what this
        // adapter shows.
        return new Pair<>(mPhoneRecipients, mContactGroups);
    }

    public void refreshData() {
        // Redraws the rows first and then tells the listener, which may read the updated lists.
        notifyDataSetChanged();
        if (contactChangedListener != null)
            contactChangedListener.onContactRefresh();
    }
}
