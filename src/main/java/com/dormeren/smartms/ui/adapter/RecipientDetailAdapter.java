/*
 * Shows one list of recipients in which contacts come first, followed by phone numbers, and lets
 * each row delete its own entry. getCount and getItem map a position onto the two lists. getView
 * binds a RecipientDetailItem and attaches a delete listener that removes the entry from the
 * matching list and refreshes. The lists are held by reference, so deletions change the lists the
 * caller passed in.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.ui.view.message.RecipientDetailItem;

import java.util.ArrayList;
import java.util.List;

/*
 *  Adapter on contact detail information 
 */
public class RecipientDetailAdapter extends BaseAdapter {
    private Context mContext;
    private List<PhoneItem> mList = new ArrayList<PhoneItem>();
    private List<ContactItem> mListContactItem = new ArrayList<ContactItem>();

    public RecipientDetailAdapter(Context context, List<PhoneItem> phoneList, List<ContactItem> listContactItems) {
        mContext = context;
        mList = phoneList;
        mListContactItem = listContactItems;

    }

    /**
     * Counts one list alone when only it has items, and adds both sizes when both are non-null: 2
     * contacts and 3 numbers give 5, and two null lists give 0.
     */
    public int getCount() {
        if (mList != null && mList.size() > 0 && (mListContactItem == null || mListContactItem.size() == 0)) {
            return mList.size();
        }
        if (mListContactItem != null && mListContactItem.size() > 0 && (mList == null || mList.size() == 0)) {
            return mListContactItem.size();
        }
        if (mListContactItem != null && mList != null) {
            return mListContactItem.size() + mList.size();
        }
        return 0;
    }

    /**
     * Replaces both lists without notifying; rows refresh only after notifyDataSetChanged is
     * called.
     */
    public void updateData(List<PhoneItem> list, List<ContactItem> listContact) {
        mList = list;
        mListContactItem = listContact;
    }

    /**
     * Positions below the contact count are contacts and the rest index into the numbers: with 2
     * contacts, position 3 returns mList.get(1); positions out of range return null.
     */
    public Object getItem(int position) {
        if (mListContactItem != null && mListContactItem.size() > position && position > -1) {
            return mListContactItem.get(position);
        }
        int contactCount = mListContactItem != null ? mListContactItem.size() : 0;
        if (mList != null && mList.size() + contactCount > position && position >= contactCount) {
            return mList.get(position - contactCount);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final RecipientDetailItem item;
        // Reuses the recycled row when it is a RecipientDetailItem, otherwise builds a new one.
        if (convertView != null && convertView instanceof RecipientDetailItem) {
            item = (RecipientDetailItem) convertView;
        } else {
            item = new RecipientDetailItem(mContext);
        }
        ContactItem contact = null;
        PhoneItem phone = null;
        // case where there is only Contacts
        if ((mList == null || mList.size() == 0) && mListContactItem.size() > 0) {
            // This branch also runs when mList is null, as long as contacts are present.
            contact = mListContactItem.get(position);
            item.setData(contact);
            // The listener captures the position at bind time, so a click removes whatever entry
            // is at that index when clicked; notifyDataSetChanged then rebinds rows with updated
            // positions.
            item.setDeleteListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Remove the contact from the global list
                    mListContactItem.remove(position);
                    notifyDataSetChanged();

                }
            });
        }
        // case where there is only numbers
        else if (mList.size() > 0 && (mListContactItem == null || mListContactItem.size() == 0)) {
            {
                phone = mList.get(position);
                item.setData(phone);
                item.setDeleteListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Remove the number from the global list
                        mList.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
        }
        // deal with both cases simultaneously
        else {
            // Positions from 0 to the contact count minus 1 are contacts; higher ones map to
            // numbers by subtracting the contact count, e.g. 2 contacts and position 4 give
            // mList.get(2).
            if (position <= mListContactItem.size() - 1 ) {
                {
                    contact = mListContactItem.get(position);
                    item.setData(contact);
                    item.setDeleteListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Remove the contact from the global list
                            mListContactItem.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                {
                    phone = mList.get(position - mListContactItem.size());
                    item.setData(phone);
                    // The index is recomputed at click time from the current contact count, so
                    // deleting a contact first shifts which number this click removes.
                    item.setDeleteListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Remove the number from the global list
                            mList.remove((position - mListContactItem.size()));
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        return item;
    }
}
