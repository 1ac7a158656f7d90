/*
 * Fills a grid from an array of emoticon ids, each cell showing the drawable and first character
 * that EmoticonUtil gives for its id. A tap on a cell sends that same first character to the click
 * listener.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.message.BaseEmoticonView;
import com.dormeren.smartms.util.EmoticonUtil;
import com.dormeren.smartms.util.Logger;

public class EmoticonGridAdapter extends BaseAdapter {

    private Context context;
    private Integer[] ids;

    private BaseEmoticonView.EmoticonClickListener mEmoticonClickListener;

    /**
     * One fifth of the screen width in pixels, for example 1080 / 5 = 216.
     */
    private int width;

    public EmoticonGridAdapter(Context context, Integer[] ids, BaseEmoticonView.EmoticonClickListener emoticonClickListener) {
        this.context = context;
        this.ids = ids;

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Integer division drops any remainder, so 1082 also gives 216.
        width = displayMetrics.widthPixels / 5;

        mEmoticonClickListener = emoticonClickListener;
    }

    public void setEmoticonClickListener(BaseEmoticonView.EmoticonClickListener emoticonClickListener) {
        mEmoticonClickListener = emoticonClickListener;
    }

    @Override
    public int getCount() {
        return ids != null ? ids.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return ids != null ? ids[position] : null;
    }

    /**
     * The emoticon id itself serves as the row id.
     */
    @Override
    public long getItemId(int position) {
        return ids != null ? ids[position] : 0;
    }

    /**
     * A fresh cell is inflated on every call and the recycled view is ignored.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = View.inflate(context, R.layout.emoticon_item, null);

        final ImageView iv = ((ImageView) view.findViewById(R.id.emoticon_item_icon));
        final TextView tv = ((TextView) view.findViewById(R.id.emoticon_item_char));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("tag", "click interceptrd");
                // The listener is read at click time, so one set later through
                // setEmoticonClickListener reaches cells already shown.
                if (mEmoticonClickListener != null) {
                    mEmoticonClickListener.onEmoticonClick(EmoticonUtil.getEmoticonCharacters(context, ids[position]).get(0));
                }
            }
        });

        Drawable drawable = EmoticonUtil.getEmoticonDrawable(context, ids[position]);
        // Only the first character from the list is used; an empty list makes get(0) throw.
        String character = EmoticonUtil.getEmoticonCharacters(context, ids[position]).get(0);

        iv.setImageDrawable(drawable);
        tv.setText(character);

        return view;
    }
}
