/*
 * Shows one recipient as a row: an icon, an optional group-count badge, a name, an optional phone
 * line, a type badge and a delete icon. The constructor inflates recipient_item into this view and
 * caches its children, so it must finish before either setData overload runs. setData(ContactItem)
 * fills the row as a group-style entry, and setData(PhoneItem) fills it as a single number, with a
 * name looked up from contacts. Callers attach removal handling through setDeleteListener or
 * getRecipientDelete.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

public class RecipientItemView extends LinearLayout {

	/**
	 * Kept for inflating the layout and for the provider and image lookups that both setData
	 * overloads make.
	 */
	private Context mContext;
	private BezelImageView mRecipientIcon;
	private CustomFontTextView mRecipientGroupCount;
	private CustomFontTextView mRecipientName;
	private CustomFontTextView mRecipientPhone;
	private ImageView mRecipientType;
	private ImageView mRecipientDelete;

	public ImageView getRecipientDelete() {
		return mRecipientDelete;
	}

	/**
	 * Passes null attributes so code-created rows go through the same inflation path as rows built
	 * from XML.
	 */
	public RecipientItemView(Context context) {
		this(context, null);
	}

	public RecipientItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	private void initView() {
		// Passing this view as root attaches the inflated children to it directly, which is why
		// the findViewById calls below resolve against this view.
		View view = View.inflate(mContext, R.layout.recipient_item, RecipientItemView.this);

		// Fonts are applied to the inflated tree before the children are cached.
		FontUtil.initializeCustomFonts(mContext, view);

		mRecipientIcon = (BezelImageView) findViewById(R.id.recipient_item_icon);
		mRecipientGroupCount = (CustomFontTextView) findViewById(R.id.recipient_group_count);
		mRecipientName = (CustomFontTextView) findViewById(R.id.recipient_item_name);
		mRecipientType = (ImageView) findViewById(R.id.recipient_item_type);
		mRecipientDelete = (ImageView) findViewById(R.id.recipient_item_delete);
		mRecipientPhone = (CustomFontTextView) findViewById(R.id.recipient_item_phone);
	}

	/**
	 * Sets Data from ContactItem
	 *
	 * @param contactItem
	 */
	public void setData(ContactItem contactItem) {
		// Hidden first so a reused row does not keep a badge from its earlier data; a null item
		// changes nothing else.
		mRecipientGroupCount.setVisibility(View.GONE);
		if (contactItem != null) {
			// The generic icon goes in as a placeholder before the group or image-loader branch
			// replaces it.
			mRecipientIcon.setImageResource(R.drawable.contact_generic_man_4);
			if (contactItem != null && contactItem.isGroup()) {
				mRecipientGroupCount.setVisibility(View.VISIBLE);
				PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
				// Picks the group icon variant according to whether the local phone's
				// international number belongs to the group.
				boolean iAmOwner = ContactUtil.userExistInContactGroup(contactItem, myPhone.getInternationalNumber());
				if (iAmOwner)
					mRecipientIcon.setImageResource(R.drawable.icon_group_with_me);
				else
					mRecipientIcon.setImageResource(R.drawable.contact_group);

				int count = contactItem.getContactCount();
				// Shows the count only when it is positive and the group is not hidden; for
				// example, a count of 5 shows "5", while 0 or a hidden group shows "?".
				if (count > 0 && !contactItem.isHidden())
					mRecipientGroupCount.setText(String.valueOf(count));
				else
					mRecipientGroupCount.setText("?");

			} else {
				mRecipientGroupCount.setVisibility(View.GONE);
				// Non-group contacts get their picture from the loader, which falls back to the
				// generic icon.
				SMImageLoader.getInstance().display(mRecipientIcon, contactItem, R.drawable.contact_generic_man_4);
			}

			// Group and non-group contacts alike take their name from getGroupName, hide the phone
			// line and show the group type badge.
			String displayName = contactItem.getGroupName();
			mRecipientName.setText(displayName);
			mRecipientPhone.setVisibility(View.GONE);
			mRecipientType.setVisibility(View.VISIBLE);
			mRecipientType.setImageResource(R.drawable.action_bar_group);
		}
	}

	/**
	 * Sets Data from PhoneItem
	 *
	 * @param phoneItem
	 */
	public void setData(PhoneItem phoneItem) {
		if (phoneItem != null) {
			String id = phoneItem.getSystemContactId();
			String displayName = null;
			mRecipientIcon.setImageResource(R.drawable.contact_generic_man_4);
			mRecipientGroupCount.setVisibility(View.GONE);
			// Lookups need a non-empty system contact id; without one the placeholder icon stays
			// and the name falls back to the number.
			if (!StringUtil.isEmpty(id)) {
				displayName = ContactDataProvider.getInstance(mContext).getDisplayName(id);
				ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(id);
				mRecipientGroupCount.setVisibility(View.GONE);
				SMImageLoader.getInstance().display(mRecipientIcon, contactItem, R.drawable.contact_generic_man_4);
			}
			// Also covers a contact id whose lookup returned no display name.
			if (displayName == null) {
				displayName = phoneItem.getDisplayNumber();
			}
			mRecipientName.setText(displayName);
			String phone = phoneItem.getInternationalNumber();
			// Only non-admin numbers get the formatted phone line set and shown.
			if (!phoneItem.isAdminType()) {
				mRecipientPhone.setText(PhoneNumberUtil.getDisplayFormattedNumber(mContext, phone));
				mRecipientPhone.setVisibility(View.VISIBLE);
			}
			// Badge priority: installed users first, then numbers pushed from the server, then the
			// stored MGM type.
			if (phoneItem.isTotrInstalled()) {
				mRecipientType.setVisibility(View.VISIBLE);
				mRecipientType.setImageResource(R.drawable.contact_user_business);
			} else if (phoneItem.isPushedFromServer()) {
				mRecipientType.setVisibility(View.VISIBLE);
				mRecipientType.setImageResource(R.drawable.icon_user_not_authenticate);
			} else {
				setUserType(phoneItem.getMgmType());
			}

		}
	}

	public void setDeleteListener(View.OnClickListener listener) {
		mRecipientDelete.setOnClickListener(listener);
	}

	/**
	 * A normal type hides the badge and an MGM type shows the MGM icon; any other value leaves the
	 * badge as it was.
	 */
	private void setUserType(int type) {
		switch (type) {
			case LocalDB.TablePhones.MGM_TYPE_NORMAL:
				mRecipientType.setVisibility(View.GONE);
				break;

			case LocalDB.TablePhones.MGM_TYPE_MGM:
				mRecipientType.setVisibility(View.VISIBLE);
				mRecipientType.setImageResource(R.drawable.contact_user_mgm);
				break;
		}
	}
}
