/*
 * Lists location search results with the search text underlined in each address. setValue with
 * null swaps the results for one placeholder row showing a no-result message, with its image
 * hidden and its text indented by 20dp; any other list replaces the results and restores the
 * normal row layout. The row count and items come from this class's own list, not from the one
 * kept by ArrayAdapter.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MapSearchAdapter extends ArrayAdapter<LocationAttachment> {

    private static final String TAG = Logger.getTagForClass(MapSearchAdapter.class);
    private Context mContext;
    private LayoutInflater mInflater;

    private List<LocationAttachment> mLocationList = null;
    private LocationHolder mListItem;
    private String mSearch = null;
    /**
     * True while the placeholder row is shown; the list constructor clears it, while the empty
     * constructor leaves it set with no rows.
     */
    private boolean noResultFound = true;
    /**
     * Set only when the placeholder is built; it is the only time the value is read.
     */
    private int padding_20dp;

    public MapSearchAdapter(List<LocationAttachment> LocationList, Context ctx) {
        super(ctx, R.layout.location_list_item, LocationList);
        this.mLocationList = LocationList;
        this.noResultFound = false;
        this.mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        Logger.i(TAG, TAG);
    }

    public MapSearchAdapter(Context ctx) {
        super(ctx, R.layout.location_list_item);
        this.mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        Logger.i(TAG, TAG);
    }

    @Override
    public int getCount() {
        return mLocationList != null ? mLocationList.size() : 0;
    }

    /**
     * Returns null instead of throwing when the list is missing or the position is past its end.
     */
    @Override
    public LocationAttachment getItem(int position) {
        return mLocationList != null && mLocationList.size() > position ? mLocationList.get(position) : null;
    }

    public void setValue(ArrayList<LocationAttachment> mArrayList) {
        if (mArrayList == null) {
            final float scale = mContext.getResources().getDisplayMetrics().density;
            // Rounds 20dp to pixels: density 2.0 gives 40.5, cut to 40; density 1.5 gives 30.5,
            // cut to 30.
            padding_20dp = (int) (20 * scale + 0.5f);

            noResultFound = true;
            LocationAttachment noResult = new LocationAttachment();
            noResult.setAddress(mContext.getString(R.string.map_activity_no_result_found));
            noResult.setAttachmentId("");
            if (mLocationList == null) {
                mLocationList = new ArrayList<>();
            }
            // The current list is cleared in place, which may be a list the caller passed in,
            // before the placeholder is added.
            mLocationList.clear();
            mLocationList.add(noResult);
        } else {
            mLocationList = mArrayList;
            noResultFound = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Row ids come from the items' hashCode.
     */
    @Override
    public long getItemId(int position) {
        return mLocationList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated and its views are looked up only once; recycled rows get the
        // holder back from their tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.location_list_item, null);
            mListItem = new LocationHolder();
            mListItem.mText = (TextView) convertView.findViewById(R.id.dialog_item_tv);
            mListItem.mImage = (ImageView) convertView.findViewById(R.id.dialog_item_iv);

            convertView.setTag(mListItem);
        } else {
            mListItem = (LocationHolder) convertView.getTag();
        }

        LocationAttachment mItem = mLocationList.get(position);
        mListItem.mText.setText(mItem.getAddress());
        if (mSearch != null) {
            ViewUtil.underlineText(mListItem.mText, mSearch);
        }
        FontUtil.initializeCustomFonts(mContext, convertView);

        // Both branches set visibility and padding, so a recycled row never keeps the placeholder
        // layout or the normal one.
        if (noResultFound) {
            mListItem.mImage.setVisibility(View.GONE);
            mListItem.mText.setPadding(padding_20dp, 0, 0, 0);
        } else {
            mListItem.mImage.setVisibility(View.VISIBLE);
            mListItem.mText.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }

    /**
     * A null argument leaves the previous term in place; the new term shows only on rows bound
     * afterwards.
     */
    public void setSearch(String mSearch) {
        if (mSearch != null)
            this.mSearch = mSearch;
    }

    private static class LocationHolder {
        public TextView mText;
        public ImageView mImage;
    }


}
