/*
 * Lists the addresses of nearby places, reusing recycled rows through a holder in each row's tag.
 * The row whose position equals the current position gets the selected image and the others get
 * the default image. Either image id left at -1 is not applied.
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
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;

public class MapNearByPlacesAdapter extends BaseAdapter {

    private static final String TAG = Logger.getTagForClass(MapNearByPlacesAdapter.class);
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<LocationAttachment> mLocationList;
    private ListItem mListItem;
    private int mCurrent;
    /**
     * -1 marks an image id that was not set.
     */
    private int mDefaultImageId = -1;
    private int mSelectImageId = -1;


    public MapNearByPlacesAdapter(Context ctx) {
        this.mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the list by reference and redraws; null makes the list empty.
     */
    public void setValue(ArrayList<LocationAttachment> mArrayList) {
        mLocationList = mArrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLocationList == null ? 0 : mLocationList.size();
    }

    @Override
    public LocationAttachment getItem(int position) {
        return mLocationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setImageId(int mImageId) {
        mDefaultImageId = mImageId;
    }

    public void setSelectImageId(int mImageId) {
        mSelectImageId = mImageId;
    }

    /**
     * Does not redraw, so the new highlight shows only after the next notifyDataSetChanged.
     * mCurrent starts at 0, so the first row is highlighted by default.
     */
    public void setPostion(int pos) {
        mCurrent = pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.location_list_item, null);
            mListItem = new ListItem();
            mListItem.mText = (TextView) convertView.findViewById(R.id.dialog_item_tv);
            mListItem.mImage = (ImageView) convertView.findViewById(R.id.dialog_item_iv);

            convertView.setTag(mListItem);
        } else {
            mListItem = (ListItem) convertView.getTag();
        }

        LocationAttachment mItem = mLocationList.get(position);
        // The image view keeps its inflated state when no image id is set.
        mListItem.mText.setText(mItem.getAddress());
        // With mCurrent 2, row 2 uses mSelectImageId and rows 0, 1 and 3 use mDefaultImageId.
        int mImageId = position == mCurrent ? mSelectImageId : mDefaultImageId;
        if (mImageId != -1) {
            mListItem.mImage.setImageResource(mImageId);
        }

        // Custom fonts are applied again on each bind, recycled rows included.
        FontUtil.initializeCustomFonts(mContext, convertView);

        return convertView;
    }

    class ListItem {
        TextView mText;
        ImageView mImage;
    }


}
