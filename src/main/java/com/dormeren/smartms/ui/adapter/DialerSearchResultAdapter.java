/*
 * Shows phone-and-contact pairs from dialer search, with each row given the current search text to
 * display.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.ui.dialer.DialerSearchResultItemView;

import java.util.List;

public class DialerSearchResultAdapter extends ArrayAdapter<Pair<PhoneItem, ContactItem>> {

    private String mSearchContent;
    private List<Pair<PhoneItem, ContactItem>> mList;

    public DialerSearchResultAdapter(Context context, int resource, List<Pair<PhoneItem, ContactItem>> objects) {
        super(context, resource, objects);
        mList = objects;
    }

    /**
     * A new row view is built on every call and the recycled view is ignored, so each row takes
     * the search text current when it is bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialerSearchResultItemView dialerSearchResultItemView = new DialerSearchResultItemView(getContext());

        Pair<PhoneItem, ContactItem> item = mList.get(position);
        dialerSearchResultItemView.setPhoneAndContactItemPair(item);

        dialerSearchResultItemView.setSearchContent(mSearchContent);
        return dialerSearchResultItemView;
    }

    /**
     * Takes effect only for rows bound afterwards; the list is not refreshed here.
     */
    public void setSearchContent(String mSearchContent) {
        this.mSearchContent = mSearchContent;
    }
}
