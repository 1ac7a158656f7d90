/*
 * Builds one list row for a contact or a group. It shows the name, a type badge and either a group
 * icon with a member count or a loaded avatar. The caller first gives the row an item with
 * setContactItem and then calls updateView to draw it.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.adapter.NewContactsAdapter;
import com.dormeren.smartms.ui.view.BezelImageView;

/**
 * Item view showing a contact or group with its icon, name and type
 */
public class NewContactIemView extends RelativeLayout implements NewContactsAdapter.Checkable {

	private BezelImageView mBezelImageView;
	private TextView mContactNameTextView;
	private TextView mContactGroupCountTextView;
	private ImageView mContactTypeImageView;

	/**
	 * Must be set before updateView, which reads it without a null check.
	 */
	private ContactItem mContactItem;

	public NewContactIemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public NewContactIemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NewContactIemView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		View.inflate(getContext(), R.layout.item_new_contact, this);
		mBezelImageView = (BezelImageView) findViewById(R.id.contact_new_item_icon);
		mContactNameTextView = (TextView) findViewById(R.id.contact_new_item_name);
		mContactTypeImageView = (ImageView) findViewById(R.id.contact_new_item_type);
		mContactGroupCountTextView = (TextView) findViewById(R.id.contact_new_group_count);
	}

	@Override
	public void setChecked(boolean isChecked) {

	}

	/**
	 * Redraws everything from mContactItem, so it must be called again after each setContactItem.
	 */
	public void updateView() {
		String contactName = mContactItem.getContactName();
		mContactNameTextView.setText(contactName);
		displayContactType();
		displayContactItemIcon();
	}

	/**
	 * select appropriate icon according to the contact/group type
	 */
	private void displayContactType() {
		// Clears any background before choosing the badge image.
		mContactTypeImageView.setBackgroundResource(R.color.transparent);
		if (mContactItem.isGroup()) {
			mContactTypeImageView.setImageResource(R.drawable.conversation_list_group_icon);
		} else {
			// A contact that was not pushed from the server gets no new badge image here, so
			// whatever image the view already had is left as it is.
			if(mContactItem.isPushedFromServer()&&mContactItem.isTotrInstalled()){
				mContactTypeImageView.setImageResource(R.drawable.contact_user_business);
			}else if(mContactItem.isPushedFromServer()&&!mContactItem.isTotrInstalled()){
				mContactTypeImageView.setImageResource(R.drawable.icon_user_not_authenticate);
			}
		}
	}

	private void displayContactItemIcon() {
		// Groups use a fixed drawable and show a member count; contacts hide the count and load an
		// avatar.
		if(mContactItem.isGroup()) {
			mBezelImageView.setImageResource(R.drawable
					.contact_group);
			mContactGroupCountTextView.setVisibility(VISIBLE);
			int count = mContactItem.getContactCount();
			// A zero or negative count shows "0".
			if(count > 0) {
				mContactGroupCountTextView.setText(String.valueOf(count));
			} else {
				mContactGroupCountTextView.setText("0");
			}
		} else {
			mContactGroupCountTextView.setVisibility(GONE);
			// contact_generic_man_4 is passed as the drawable resource argument of the loader.
			SMImageLoader.getInstance().display(mBezelImageView,
					mContactItem,
					R.drawable.contact_generic_man_4);
		}
	}

	public void setContactItem(ContactItem contactItem) {
		this.mContactItem = contactItem;
	}

	public ContactItem getContactItem() {
		return mContactItem;
	}
}
