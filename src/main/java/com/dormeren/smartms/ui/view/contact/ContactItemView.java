/*
 * Renders one contact or contact-group row: section letter, name, avatar, a type badge, and a
 * check icon whose state comes from selection flags. The caller sets invite mode and the exist-in
 * flags first, then calls setContactItem, which binds the item and ends by working out the checked
 * and disabled state from those flags. Flags changed after that take effect only on the next bind.
 * Group rows get a member count, an icon showing whether the user's own number belongs to the
 * group, and a badge that opens the group details screen.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.adapter.NewContactsAdapter;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ContactItemView extends LinearLayout implements NewContactsAdapter.Checkable{

	private static final String TAG = Logger.getTagForClass(ContactItemView.class);
	public static final int MODE_CONTACT = 0;
	public static final int MODE_MESSAGE = 1;
	private ImageView mType;
	private TextView mName;
	private boolean mChecked;
	/**
	 * Mirrors whether the check icon is visible; setSelectable(false) also unchecks the row.
	 */
	private boolean mSelectable;
	private ImageView mSelect;
	private BezelImageView mIcon;
	private LinearLayout mHeader;
	private TextView mSection;
	private TextView mGroupCount;
	private ContactItem mContactItem;
	private View showDisableView;
	/**
	 * Read only by setUserType, where it decides whether a normal-type contact shows the type
	 * badge.
	 */
	private boolean mIsInvite = false;
	private boolean mIsExistInPhoneSelected = false;
	private boolean mIsExistInBusinessGroupContactSelected = false;
	private boolean mIsFirstSelection;
	private boolean mIsExistInReceivedPhone = false;
	private boolean mIsExistInReceivedContact = false;
	Map<String, ContactItem> contactSelectedIndex = new HashMap<String, ContactItem>();

	public ContactItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ContactItemView(Context context) {
		this(context, null);
	}

	private void initView() {
		View view = inflate(getContext(), R.layout.contact_item, this);

		FontUtil.initializeCustomFonts(getContext(), view);

		mIcon = (BezelImageView) findViewById(R.id.contact_item_icon);
		mGroupCount = (TextView) findViewById(R.id.contact_group_count);
		mName = (TextView) findViewById(R.id.contact_item_name);
		mSelect = (ImageView) findViewById(R.id.check_selected_contact);
		mType = (ImageView) findViewById(R.id.contact_item_type);
		mHeader = (LinearLayout) findViewById(R.id.contact_item_header);
		mSection = (TextView) findViewById(R.id.contact_item_section);

		mSelect.setVisibility(View.GONE);
		showDisableView = findViewById(R.id.contact_item_disabled);
		mGroupCount.setVisibility(View.GONE);
	}

	public void setSelectable(boolean selected) {
		if (selected) {
			mSelect.setVisibility(View.VISIBLE);
		} else {
			mSelect.setVisibility(View.GONE);
			// Hiding the check icon also clears the checked state, so a row that is not selectable
			// never reports itself as checked.
			setChecked(false);
		}
		mSelectable = selected;
	}

	public boolean getSelectable() {
		return mSelectable;
	}

	@Override
	public void setChecked(boolean checked) {
		Logger.v(TAG, "checked=" + checked);
		if (checked) {
			mSelect.setImageResource(R.drawable.contact_selected);
		} else {
			mSelect.setImageResource(R.drawable.contact_unselected);
		}
		mChecked = checked;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setInviteMode(boolean invite) {
		mIsInvite = invite;
	}

	/**
	 * Handles only the normal and MGM types; any other value leaves the badge's visibility and
	 * image as they were. For a normal type the image is not set, so in invite mode the badge
	 * shows whatever image it last held.
	 */
	public void setUserType(int type) {
		switch (type) {
			case LocalDB.TableContacts.MGM_TYPE_NORMAL:
				if (mIsInvite) {
					mType.setVisibility(View.VISIBLE);
				} else {
					mType.setVisibility(View.GONE);
				}

				break;
			case LocalDB.TableContacts.MGM_TYPE_MGM:

				mType.setVisibility(View.VISIBLE);
				mType.setImageResource(R.drawable.contact_user_mgm);
				mType.setBackgroundResource(R.color.transparent);
				break;
			default:
				break;
		}
	}

	/**
	 * SetContactItem Info more detail
	 * @param currentItem ContactItem
	 */
	public void setContactItem(ContactItem currentItem) {
		//If currentItem not exist, do nothing.
		if (currentItem == null) {
			Logger.d(TAG, "setContactItem : currentItem is null");
			return;
		}

		this.mGroupCount.setVisibility(View.GONE);
		mContactItem = currentItem;

		String name = currentItem.getContactName();
		currentItem.getPhotoUri();

		String sortKey = currentItem.getSortKey();
		int type = currentItem.getType();

		// The section header shows the first character of the sort key, so a non-null key must
		// hold at least one character; a null key goes to the # section.
		if (sortKey != null) {
			mSection.setText(sortKey.subSequence(0, 1));
		} else {
			mSection.setText("#");
		}
		mName.setText(name);

		// Avatar
		this.mIcon.setTag(name);

		// A rebound view may still carry the group click handler from an earlier item; clearing it
		// here leaves the group branch below as the only place that attaches it.
		mType.setOnClickListener(null);
		if (mContactItem.isGroup()) {
			PhoneItem myPhoneItem = PhoneDataProvider.getInstance(getContext()).getMyPhone();
			// Picks the group icon by whether the device's own international number is among the
			// group's members.
			boolean existInGroupBusiness = ContactUtil.userExistInContactGroup(mContactItem,myPhoneItem.getInternationalNumber());
			if(existInGroupBusiness) {
				mIcon.setImageResource(R.drawable.icon_group_with_me);
			}
			else{
				mIcon.setImageResource(R.drawable.contact_group);
			}
			mGroupCount.setVisibility(View.VISIBLE);
			int recipientCount = mContactItem.getContactCount();
			// A count of zero or a negative count both display as 0.
			if (recipientCount > 0) {
				mGroupCount.setText(String.valueOf(recipientCount));
			} else {
				mGroupCount.setText("0");
			}
		} else {
			this.mGroupCount.setVisibility(View.GONE);
			SMImageLoader.getInstance().display(mIcon,mContactItem,R.drawable.contact_generic_man_4);
		}

		// Badge choice: items not pushed from the server use the type-based badge. Pushed,
		// installed non-groups show no badge, and pushed groups show a navigation arrow that opens
		// the group. Any other pushed contact shows a not-authenticated icon.
		if (currentItem.isPushedFromServer() == false) {
			setUserType(type);
		} else if (currentItem.isTotrInstalled() && currentItem.isGroup()==false){
			mType.setVisibility(View.GONE);
		} else if(currentItem.isGroup()){
			mType.setVisibility(View.VISIBLE);
			mType.setImageResource(R.drawable.calendar_top_bar_next);
			mType.setBackgroundResource(R.color.transparent);
			handleTypeClickListener();

		} else {
			mType.setVisibility(View.VISIBLE);
			mType.setImageResource(R.drawable.icon_user_not_authenticate);
			mType.setBackgroundResource(R.color.transparent);
		}

		// Runs last so the checked and enabled state is rebuilt from the flags the caller set
		// before this bind.
		handleSelectableCheckContact();
	}

	private void handleTypeClickListener() {
		mType.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mContactItem != null) {
					// Passes the group name and the group id as a string. FLAG_ACTIVITY_CLEAR_TOP
					// reuses a details activity already in the task and closes the activities
					// above it, instead of stacking another copy.
					Intent goToContactGroupActivity = new Intent(getContext(), ContactGroupDetailsActivity.class);
					Bundle extras = new Bundle();
					extras.putString("GroupName", mContactItem.getGroupName());
					extras.putString("GroupId", String.valueOf(mContactItem.getGroupId()));
					goToContactGroupActivity.putExtras(extras);
					goToContactGroupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getContext().startActivity(goToContactGroupActivity);
				}
			}
		});
	}

	/**
	 * handle check box on a new Contacts view.
	 */
	private void handleSelectableCheckContact() {
		// Starts from unchecked and enabled so that state from a previous binding does not carry
		// over. Precedence: a received phone or contact wins, then first selection, then a
		// selected business-group contact, then a selected phone. For example, a non-group contact
		// flagged as both received and phone-selected ends checked, with the disabled overlay
		// shown.
		this.setChecked(false);
		hideDisableItemView();

		// In case, all exist in received(in list forward modulus), disable select.
		if (mIsExistInReceivedPhone || mIsExistInReceivedContact) {
			this.setChecked(true);
			//If it is a group, just disable your clicking behavior, else disable your check box.
			if(mContactItem.isGroup())this.setEnabled(false);
			else showDisableItemView();
		} else
		{
			if (mIsFirstSelection) {
				// remove selection after selected all and first search
				this.setChecked(false);
			}
			// In case, the input Contact exist in selected businessGroupContact, so should set selected only.
			else if (mIsExistInBusinessGroupContactSelected) {
				// A group keeps its click behaviour here; only single contacts are locked under
				// the overlay.
				if(!mContactItem.isGroup())showDisableItemView();
				this.setChecked(true);
			}
			// In case, the input Phone exist in selected phone, so should select only
			else {
				// Reset select.
				this.setChecked(false);
				if (mIsExistInPhoneSelected) {
					// If the Phone is exist in selected phone list, so set selected
					this.setChecked(true);
				} else {
					// The Phone is not exist in selected phone, so set not selected.
					this.setChecked(false);
				}
			}
		}
	}

	public ContactItem getContactItem() {
		return mContactItem;
	}

	public void showHeader() {
		mHeader.setVisibility(View.VISIBLE);
	}

	public void hiddenHeader() {
		mHeader.setVisibility(View.GONE);
	}

	/**
	 * Hiding the overlay also re-enables the row, and showing it disables the row, so the overlay
	 * and the enabled state stay paired.
	 */
	public void hideDisableItemView() {
		showDisableView.setVisibility(GONE);
		this.setEnabled(true);
	}

	public void showDisableItemView(){
       showDisableView.setVisibility(VISIBLE);
       this.setEnabled(false);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public boolean isExistInPhoneSelected() {
		return mIsExistInPhoneSelected;
	}

	public void setExistInPhoneSelected(boolean isExistInPhoneSelected) {
		this.mIsExistInPhoneSelected = isExistInPhoneSelected;
	}

	public boolean isExistInContactSelected() {
		return mIsExistInBusinessGroupContactSelected;
	}

	public void setExistInContactSelected(boolean isExistInContactSelected) {
		this.mIsExistInBusinessGroupContactSelected = isExistInContactSelected;
	}

	public boolean isIsFirstSelection() {
		return mIsFirstSelection;
	}

	public void setIsFirstSelection(boolean isFirstSelection) {
		this.mIsFirstSelection = isFirstSelection;
	}

	public boolean isIsExistInReceivedPhone() {
		return mIsExistInReceivedPhone;
	}

	public void setIsExistInReceivedPhone(boolean isExistInReceivedPhone) {
		this.mIsExistInReceivedPhone = isExistInReceivedPhone;
	}

	public boolean isIsExistInReceivedContact() {
		return mIsExistInReceivedContact;
	}

	public void setIsExistInReceivedContact(boolean isExistInReceivedContact) {
		this.mIsExistInReceivedContact = isExistInReceivedContact;
	}


	/**
	 * Takes one bitmap in execute() and returns it unchanged from the background step.
	 * onPostExecute then sets it on the given ImageView on the main thread.
	 */
	class BitmapWorkerTask extends AsyncTask<Bitmap,Void,Bitmap> {

		private final ImageView imageView;
		private Bitmap data = null;

		public BitmapWorkerTask(ImageView imageViewl) {
			imageView = imageViewl;
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			data = params[0];
			return data;
		}

		// Once complete, set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
