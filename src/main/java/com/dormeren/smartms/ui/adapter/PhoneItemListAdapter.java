/*
 * Shows a list of phone numbers, one row per PhoneItem, labelled with the number's type and
 * display number and marked with an icon for its account status. getView inflates a new row on
 * each call and records its widgets in the shared mViewHolder. configureView then fills that
 * holder from the item at the position.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

import java.util.List;

public class PhoneItemListAdapter extends BaseAdapter {
	private static final String TAG = Logger.getTagForClass(PhoneItemListAdapter.class);
    /**
     * Holds only the widgets of the most recently built row; getView relies on initializeView
     * running just before configureView.
     */
    private ViewHolder mViewHolder;
    private Context mContext;
    private  List<PhoneItem> mPhoneItemList;

    public PhoneItemListAdapter(Context context, List<PhoneItem> phoneItemList) {
        mContext = context;
        mPhoneItemList = phoneItemList;
    }

    @Override
    public int getCount() {
        return mPhoneItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhoneItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = initializeView(view);
        configureView(position, mViewHolder);
        return view;
    }

    private View initializeView(View view) {
        // Always inflates a fresh row and ignores the passed view; inflating with no parent means
        // the root's layout attributes are not resolved against the list.
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_list_item, null);
        mViewHolder = new ViewHolder();
        mViewHolder.mLabel = (TextView) view.findViewById(R.id.dialog_item_tv);
        mViewHolder.mMgmUser = (ImageView) view.findViewById(R.id.dialog_item_iv);
        return view;
    }

    private void configureView(int position, ViewHolder viewHolder) {
        PhoneItem phoneItem = mPhoneItemList.get(position);

        // The label is set white except when CommonUtil reports a low version.
        if(!CommonUtil.isLowVersion(mContext))
        viewHolder.mLabel.setTextColor(mContext.getResources().getColor(R.color.white));

        viewHolder.mLabel.setText(phoneItem.getConvertPhoneType() + ": " + phoneItem.getDisplayNumber());
        // The icon is hidden unless the number is MGM type or pushed from the server. Pushed
        // numbers take precedence: they show the business icon when isTotrInstalled is true and
        // the not-authenticated icon otherwise. Other MGM numbers show the MGM icon.
        if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM || phoneItem.isPushedFromServer()) {
            viewHolder.mMgmUser.setVisibility(View.VISIBLE);
            if (phoneItem.isPushedFromServer()) {
                if (phoneItem.isTotrInstalled()) {
                    viewHolder.mMgmUser.setImageResource(R.drawable.contact_user_business);
                } else {
                    viewHolder.mMgmUser.setImageResource(R.drawable.icon_user_not_authenticate);
                }
            } else {
                viewHolder.mMgmUser.setImageResource(R.drawable.contact_user_mgm);
            }
        } else {
            viewHolder.mMgmUser.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView mLabel;
        ImageView mMgmUser;
    }
}
