/*
 * Lists the contact names of a business group, one text row per contact item, reusing recycled
 * rows through a view holder kept in each row's tag.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.util.Logger;

import java.util.List;

public class ListGroupBusinessUserAdapter extends BaseAdapter {
    private static final String TAG = Logger.getTagForClass(ListGroupBusinessUserAdapter.class);

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ContactItem> mContactGroupList;
    /**
     * Holder of the row being bound; it is only meaningful inside getView.
     */
    private ViewHolder mViewHolder;

    private class ViewHolder {

        TextView mNamegroup;
    }

    public ListGroupBusinessUserAdapter(Context ctx, List<ContactItem> contactGroupList) {
        mContext = ctx;
        mContactGroupList = contactGroupList;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mContactGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactGroupList.get(position);
    }

    /**
     * Row ids are positions, so they are not stable if the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its text view looked up only once; recycled rows get the
        // holder back from their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_details_list_group_business_user, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mNamegroup = (TextView) convertView.findViewById(R.id.name_groupe_business_user);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the list held by reference, so any change to it shows at the next bind.
        mViewHolder.mNamegroup.setText(mContactGroupList.get(position).getContactName());
        return convertView;
    }

}
