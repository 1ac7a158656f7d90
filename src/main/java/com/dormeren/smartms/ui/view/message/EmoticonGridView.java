/*
 * Shows a popup panel of emoticon images laid out five per row across the full screen width, and
 * turns a tap on one into its character string. The constructor inflates the grid, attaches the
 * adapter, sets up the popup, and then computes the panel height from one sample cell. Because of
 * that, callers can read getHeight and getWidth before showing the panel. A tap first dismisses
 * the popup, then passes the first character mapped to the tapped resource id to the registered
 * listener.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.EmoticonUtil;

public class EmoticonGridView {

    private PopupWindow mPopupWindow;
    private GridView mGridView;
    private Context mContext;
    private GridAdapter mAdapter;

    /**
     * Pixel height of all grid rows plus 10dp gaps between them, computed once by measure during
     * construction.
     */
    private int mHeight;
    /**
     * Full screen width in pixels; one fifth of it is the column width.
     */
    private int mWidth;

    public EmoticonGridView(Context context, Integer images[]) {

        mContext = context;

        View view = View.inflate(context, R.layout.emoticon_grid_view, null);
        mGridView = (GridView) view.findViewById(R.id.expression_grid_view);
        mAdapter = new GridAdapter(context, images);
        mGridView.setAdapter(mAdapter);

        mPopupWindow = new PopupWindow(view);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable so the popup takes input focus away from the window beneath while it is shown.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        mWidth = dm.widthPixels;
        // Five columns, each one fifth of the screen width; the same divisor 5 is used in measure
        // and in the adapter, so they must change together.
        mGridView.setColumnWidth(mWidth / 5);
        // Must run after setAdapter, since it asks the adapter for its count and for a sample
        // cell.
        measure();
    }

    public void show(View anchor, int x, int y) {
        mPopupWindow.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    private void measure() {
        int count = mAdapter.getCount();
        // Rows are the item count divided by five, rounded up: 12 images give 2 full rows plus a
        // partial one, so 3 rows.
        int numRow = count / 5;
        if (count % 5 != 0)
            numRow++;

        // Inflates a throwaway cell for position 0 and measures it with no constraints, then uses
        // its height for every row.
        View item = mAdapter.getView(0, null, mGridView);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int itemHeight = item.getMeasuredHeight();
        // With 3 rows, a 60px cell and density 2.0 this is 3*60 + 2*20 = 220px, because gaps only
        // sit between rows.
        mHeight = itemHeight * numRow + (numRow - 1) * dip2px(mContext, 10);
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.5 gives
        // 15.5, which becomes 15.
        return (int) (dipValue * scale + 0.5f);
    }

    public void setOnItemClickListener(final OnEmoticonClickListener listener) {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before notifying, so the popup closes even when no listener was given.
                dismiss();
                if (listener != null) {
                    int resId = (Integer) mAdapter.getItem(position);
                    // An id can map to several characters; only the first one is reported.
                    String emoticon = EmoticonUtil.getEmoticonCharacters(mContext, resId).get(0);
                    listener.onEmoticonClick(emoticon);
                }
            }
        });
    }

    /**
     * 表情点击监听
     */
    public interface OnEmoticonClickListener {
        void onEmoticonClick(String emoticon);
    }

    /**
     * Backs the grid with emoticon drawable resource ids and uses each id as both the item and its
     * item id.
     */
    private class GridAdapter extends BaseAdapter {

        private Integer[] ids;
        private Context context;
        private int width;

        public GridAdapter(Context context, Integer[] ids) {
            this.context = context;
            this.ids = ids;
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            width = dm.widthPixels / 5;
        }

        @Override
        public int getCount() {
            // A null id array yields an empty grid rather than an exception here.
            return ids != null ? ids.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return ids != null ? ids[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return ids != null ? ids[position] : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a fresh cell on every call and ignores convertView, so no cell is reused.
            View view = View.inflate(context, R.layout.emoticon_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.emoticon_item_icon);
            TextView textView = (TextView) view.findViewById(R.id.emoticon_item_char);
            Drawable drawable = EmoticonUtil.getEmoticonDrawable(context, ids[position]);
            // Each cell shows the image together with the first character string for the same id.
            String character = EmoticonUtil.getEmoticonCharacters(context, ids[position]).get(0);

            imageView.setImageDrawable(drawable);
            textView.setText(character);

            return view;
        }
    }
}
