/*
 * Shows voice channels as ChannelItemView rows. newView creates a fresh view and logs it. bindView
 * fills that view with the VoipChannelItem at the cursor's current position.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.ui.view.channel.ChannelItemView;
import com.dormeren.smartms.util.Logger;

public class VoipChannelCursorAdapter extends CursorAdapter{
    private static final String TAG = Logger.getTagForClass(VoipChannelCursorAdapter.class);

    public VoipChannelCursorAdapter(Context context, CachedItemsCursor<ThreadItem> c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    public VoipChannelCursorAdapter(Context context, CachedItemsCursor<ThreadItem> c, int flags) {
        super(context, c, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChannelItemView v = (ChannelItemView) view;
        // Raw cast: the cursor must be a CachedItemsCursor whose items are VoipChannelItem,
        // whatever element type the constructors declare.
        CachedItemsCursor<VoipChannelItem> cachedItemCursor = (CachedItemsCursor) cursor;
        VoipChannelItem voipChannelItem = cachedItemCursor.GetItem();

        // When the cursor yields no item, the view is left untouched, so a reused view keeps its
        // earlier channel.
        if (voipChannelItem != null) {
            Logger.d(TAG," bindView : voipChannelItem = " + v);
            v.setChannelItem(voipChannelItem);
            Logger.d(TAG," bindView : channelItemView = " + v);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ChannelItemView view = new ChannelItemView(context);
        // The hash code lets the log tell individual views apart.
        Logger.v(TAG, "newView " + view.hashCode());
        return view;
    }


}
