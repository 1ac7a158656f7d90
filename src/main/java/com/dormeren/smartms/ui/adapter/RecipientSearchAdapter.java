/*
 * Shows contact search results as list rows, with one RecipientSearchItem per cursor row. The
 * cursor given to the adapter must be a CachedItemsCursor of ContactItem. bindView takes the item
 * at the current position, and setData fills the row's name, avatar, group count and type badge
 * from it. Filtering calls runQueryOnBackgroundThread, which asks ContactCursorManager for a
 * search cursor built from the current select mode, the visibility flag and the typed text. It
 * falls back to the base adapter when that returns null. setSearchSelectMode changes the mode that
 * later queries use.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

public class RecipientSearchAdapter extends CursorAdapter implements
		Filterable {

	private static final String TAG = Logger.getTagForClass(RecipientSearchAdapter.class);
	/**
	 * Passed unchanged to every search query and set only in the constructor.
	 */
	private boolean mIsVisibilityOn ;
	private Context mContext;
	/**
	 * Search mode read on each background query. setSearchSelectMode replaces it without
	 * re-running the current filter.
	 */
	private int mSearchSelectMode;

	public class RecipientSearchItem extends LinearLayout{
		
		private Context mContext;
		private ContactItem mContactItem;

		private BezelImageView mIcon;
		private ImageView mType;
		private CustomFontTextView mName;
		private CustomFontTextView mRecipientSearchGroupCount;
		
		public RecipientSearchItem(Context context) {
			this(context,null);
		}

		public RecipientSearchItem(Context context,
				AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			initView();
		}
		
		/**
		 * The layout is inflated with this view as its root, so the row itself is the container.
		 * The group count starts hidden, and only setData shows it, and only for groups.
		 */
		private void initView(){
			View container = View.inflate(mContext, R.layout.recipient_search_item, this);
			
			mIcon = (BezelImageView)findViewById(R.id.recipient_search_item_icon);
			mType = (ImageView)findViewById(R.id.recipient_search_item_type);
			mName = (CustomFontTextView)findViewById(R.id.recipient_search_item_name);
			mRecipientSearchGroupCount = (CustomFontTextView)findViewById(R.id.recipient_search_group_count);
			mRecipientSearchGroupCount.setVisibility(View.GONE);

			FontUtil.initializeCustomFonts(mContext, container);
		}
		
		/**
		 * A null item changes nothing, so a recycled row keeps the previous contact. Groups get a
		 * group icon and a visible member count. Other contacts get their photo through
		 * SMImageLoader, with a default placeholder, and the count is hidden again.
		 */
		public void setData(ContactItem item) {
			if(item != null){
				mContactItem = item;
				String name = item.getContactName();
				int type = item.getType();

				mName.setText(name);
				mIcon.setTag(name);
				if (mContactItem.isGroup()) {
					PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
					// Picks the group icon by whether the user's own international number is a
					// member of the group.
					boolean existInGroupBusiness = ContactUtil.userExistInContactGroup(mContactItem, myPhoneItem.getInternationalNumber());
					if (existInGroupBusiness)
						mIcon.setImageResource(R.drawable.icon_group_with_me);
					else
                        mIcon.setImageResource(R.drawable.contact_group);
					mRecipientSearchGroupCount.setVisibility(View.VISIBLE);
					int recipientCount = mContactItem
							.getContactCount();
					// With a count of zero or less the text is cleared, so a reused row does not
					// keep an earlier count.
					if (recipientCount > 0)
						mRecipientSearchGroupCount.setText(String
								.valueOf(recipientCount));
					else
						mRecipientSearchGroupCount.setText("");
				} else {
					mRecipientSearchGroupCount.setVisibility(View.GONE);
					SMImageLoader.getInstance().display(mIcon, mContactItem, R.drawable.contact_generic_man_4);
				}
				
				// The badge is chosen in this order: group, then app installed, then pushed from
				// the server without the app. Only when none of these holds does the contact's MGM
				// type decide it.
				if (item.isGroup()) {
					mType.setVisibility(View.VISIBLE);
					mType.setImageResource(R.drawable.action_bar_group);
				} else if (item.isTotrInstalled()) {
					mType.setVisibility(View.VISIBLE);
					mType.setImageResource(R.drawable.contact_user_business);
				} else if (item.isPushedFromServer() && !item.isTotrInstalled()) {
					mType.setVisibility(View.VISIBLE);
					mType.setImageResource(R.drawable.icon_user_not_authenticate);
				} else {
					setUserType(type);
				}
			}
		}
		
		public ContactItem getData() {
			return mContactItem;
		}
		
		/**
		 * set user type icon
		 */
		private void setUserType(int type) {
			// Normal contacts hide the badge and MGM contacts show the MGM icon.
			switch (type) {
			case LocalDB.TableContacts.MGM_TYPE_NORMAL: {
				mType.setVisibility(View.GONE);
				break;
			}
			case LocalDB.TableContacts.MGM_TYPE_MGM: {
				mType.setVisibility(View.VISIBLE);
				mType.setImageResource(R.drawable.contact_user_mgm);
				break;
			}
			default: {
				break;
			}
			}
		}
		
	}
	
	public RecipientSearchAdapter(Context context, Cursor c,
			boolean autoRequery, boolean isVisibilityOn, int searchSelectMode) {
		super(context, c, autoRequery);
		this.mIsVisibilityOn = isVisibilityOn ;
		mContext = context;
		mSearchSelectMode = searchSelectMode;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new RecipientSearchItem(context);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast assumes the adapter's cursor is a CachedItemsCursor of ContactItem. Any other
		// cursor type throws ClassCastException here.
		CachedItemsCursor<ContactItem> cachedItem = (CachedItemsCursor<ContactItem>) cursor;
		ContactItem contactItem = cachedItem.GetItem();
		((RecipientSearchItem)view).setData(contactItem);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Logger.d(TAG,
				"runQueryOnBackgroundThread : start query and search for string contains "
						+ constraint + " && selectMode =" +mSearchSelectMode);
		// constraint.toString() requires a non-null constraint.
		Cursor cursor = ContactCursorManager.getInstance(mContext)
		.getCursorOfSearchContact(mSearchSelectMode, constraint.toString(), mIsVisibilityOn);
		if (cursor == null) {
			// With no search cursor, CursorAdapter's own version runs the filter query provider if
			// one is set. Otherwise it returns the current cursor unchanged.
			cursor = super.runQueryOnBackgroundThread(constraint);
		}
		return cursor;
	}
	
	/**
	 * Affects only queries started after this call.
	 */
	public void setSearchSelectMode(int selectMode) {
		mSearchSelectMode = selectMode ;
	}
}
