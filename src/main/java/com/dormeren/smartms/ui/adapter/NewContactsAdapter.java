/*
 * Lists contact items through ArrayAdapter, building a NewContactIemView for each row and filling
 * it from the item at that position.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.ui.view.contact.NewContactIemView;

import java.util.List;

/**
 * Adapter that binds contact list
 * 
 */
public class NewContactsAdapter extends ArrayAdapter<ContactItem> {

	/**
	 * Callback type for views that can show a checked state; it declares only setChecked.
	 */
	public interface Checkable {

		public void setChecked(boolean isChecked);
	}


	public NewContactsAdapter(Context context, int resource,
			List<ContactItem> objects) {
		super(context, resource, objects);

	}

	public NewContactsAdapter(Context context, int resource,
			int textViewResourceId, List<ContactItem> objects) {
		super(context, resource, textViewResourceId, objects);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call builds and fills a fresh view.
		NewContactIemView newContactIemView = new NewContactIemView(getContext());
        newContactIemView.setContactItem(getItem(position));
        newContactIemView.updateView();
        return newContactIemView;
	}

}
