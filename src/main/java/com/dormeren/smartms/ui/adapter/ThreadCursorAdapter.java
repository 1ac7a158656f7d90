/*
 * Lists message threads as ThreadItemView rows, reading each ThreadItem from a CachedItemsCursor.
 * It keeps a set of checked thread ids and a delete-mode flag, and bindView applies both to every
 * row it binds. setSetDeleteMode and setAllSelected call notifyDataSetChanged themselves.
 * addSelected, removeSelected and clearAllSelected do not, so their callers must refresh the list
 * before rows redraw.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.cache.ThreadRecipientNameCache;
import com.dormeren.smartms.ui.view.thread.ThreadItemView;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ThreadCursorAdapter extends CursorAdapter {

	public ThreadCursorAdapter(Context context,
			CachedItemsCursor<ThreadItem> c, int flags) {
		super(context, c, true);
	}

	public ThreadCursorAdapter(Context context,
			CachedItemsCursor<ThreadItem> c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	private static final String TAG = Logger
			.getTagForClass(ThreadCursorAdapter.class);

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ThreadItemView v = (ThreadItemView) view;
		CachedItemsCursor<ThreadItem> cachedItemCursor = (CachedItemsCursor) cursor;
		ThreadItem threadItem = cachedItemCursor.GetItem();
		v.setTag(threadItem.getId());
		// The title comes from the shared recipient-name cache, looked up by the thread, rather
		// than from the row item alone.
		String name = ThreadRecipientNameCache.getInstance(mContext)
				.getThreadName(threadItem);
		// A row shows as checked when its id is in the set.
		v.setThreadItem(threadItem, mSelectItem.contains(threadItem.getId()));
		v.setDisplayName(name);
		v.setDisplayIcon();
        v.setDeleteMode(mDeleteMode);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new ThreadItemView(context);
	}

	private boolean mDeleteMode = false;

	public void setSetDeleteMode(boolean deleteMode) {
		Logger.d(TAG, "setSetDeleteMode " + deleteMode);
		mDeleteMode = deleteMode;
		notifyDataSetChanged();
	}

	/**
	 * Thread ids of checked rows. Because it is a set, adding an id twice keeps one entry, and the
	 * ids stay across cursor changes.
	 */
	private HashSet<String> mSelectItem = new HashSet<>();

	public void addSelected(String threadId) {
		mSelectItem.add(threadId);
	}

	public void removeSelected(String threadId) {
		mSelectItem.remove(threadId);
	}

	public void clearAllSelected() {
		mSelectItem.clear();
	}

	/**
	 * Walks every row of the current cursor and leaves its position past the last row. The cursor
	 * must be non-null and a CachedItemsCursor.
	 */
	public void addAllSelected() {
		Cursor cursor = getCursor();
		CachedItemsCursor<ThreadItem> cachedItemCursor = (CachedItemsCursor) cursor;
		if (cursor.moveToFirst()) {
			do {
				ThreadItem threadItem = cachedItemCursor.GetItem();
				mSelectItem.add(threadItem.getId());
			} while (cursor.moveToNext());
		}
	}

	public int getSelectedCount() {
		return mSelectItem.size();
	}

	public void setAllSelected(boolean checked) {
		if (!checked)
			clearAllSelected();
		else
			addAllSelected();
		notifyDataSetChanged();
	}

	/**
	 * Returns a copy, so callers cannot change the set. The order follows the HashSet and is not
	 * defined.
	 */
	public List<String> getSelectedItems() {
		return new ArrayList<>(mSelectItem);
	}
}
