/*
 * Shows two contact lists, business under the left tab and non-business under the right, with a
 * tab switch, a letter index and a search field, and opens a details screen for the contact the
 * user picks. Both lists are filled by RefreshDataAsyncTask, which runs once in onCreate and again
 * for each new search text. Starting a new task always cancels the one in progress. A finished
 * task hands its cursors to the adapters and sets the tab counts. Search and cancel events arrive
 * through onChanged, and an OK result with extras from the details screen is passed on to this
 * activity's caller.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactInfo;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactLetterView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.ui.view.contact.ContactSearchView;
import com.dormeren.smartms.ui.view.contact.SwitchView;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class VCardSearchActivity extends BaseActivity implements
		SwitchView.OnSwitchListener, ContactLetterView.OnTouchingLetterChangedListener {

	private static final String TAG = Logger
			.getTagForClass(VCardSearchActivity.class);
	/**
	 * Tab currently shown; onTouchingLetterChanged uses it to pick which list to scroll. It starts
	 * at SWITCH_LEFT, the business list.
	 */
	private int mSwitchType = SwitchView.SWITCH_LEFT;

	private ContactListView mNotBusinessContactListView;
	private ContactListView mBusinessContactListView;

	private Cursor mNotBusinessContactsCursor;
	private Cursor mBusinessContactsCursor;

	private SwitchView mSwitchView;

	private ContactCursorAdapter mNotBusinessContactsAdapter;
	private ContactCursorAdapter mBusinessContactsAdapter;

	private ContactLetterView mLetterView;

	private ContactSearchView mContactSearchView;

	private RefreshDataAsyncTask mRefreshDataTask;

	/**
	 * Last search text submitted. searchData compares against it to skip repeats, and each new
	 * RefreshDataAsyncTask copies it when constructed as its filter.
	 */
	private String mSearchContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vcard_search);
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		mSwitchView = (SwitchView) findViewById(R.id.vcard_contact_switch);
		mLetterView = (ContactLetterView) findViewById(R.id.vcard_contact_letter);
		mContactSearchView = ((ContactSearchView) findViewById(R.id.vcard_search_view));
		mNotBusinessContactListView = (ContactListView) findViewById(R.id.vcard_contact_list_all);
		mBusinessContactListView = (ContactListView) findViewById(R.id.vcard_contact_list_mgm);
		mSwitchView.setRightText(R.string.contact_switch_all);
		mSwitchView.setLeftText(R.string.contact_switch_mgm);
		// Blank tab numbers until the first load reports real counts.
		if (mSwitchView != null && mSwitchView.areCountersEmpty()) {
			mSwitchView.setRightTabNum("");
			mSwitchView.setLeftTabNum("");
		}
		if (mLetterView != null) {
			mLetterView.setVisibility(View.VISIBLE);
		}
		// Both adapters start with null cursors until the load finishes. initAdapter attaches only
		// the non-business adapter, so the business one is attached here.
		initAdapter();
		mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
		mBusinessContactListView.setOnLetterChangedListener(mLetterView);
	}

	private void initData() {
		// Cancelling first keeps two loads from racing to swap cursors. A cancelled task gets
		// onCancelled instead of onPostExecute and closes its own cursors there.
		if (mRefreshDataTask != null) {
			mRefreshDataTask.cancel(true);
		}
		mRefreshDataTask = new RefreshDataAsyncTask();
		mRefreshDataTask.execute();
	}

	private void initEvent() {
		mSwitchView.setOnSwitchListener(this);
		mLetterView.setOnTouchingLetterChangedListener(this);
		mNotBusinessContactListView
				.setOnItemClickListener(mContactItemClickListener);
		mBusinessContactListView
				.setOnItemClickListener(mContactItemClickListener);
		// Events from the search view reach this activity through onChanged.
		mContactSearchView.registerActionObserver(this);
	}
	
	@Override
	public void onChanged(int tag, Object data) {
		super.onChanged(tag, data);
		Logger.d(TAG, "CONTACTS_NEED_FRESH_DATA  onChanged= " + tag);
		switch (tag) {

		case Action.CONTACTS_CANCEL_SEARCH:
			Logger.d(TAG, "CONTACTS_CANCEL_SEARCH");
			finish();
			break;

		case Action.CONTACT_SWITCH_BUSINESS:
			if (mSwitchView != null) {
				mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
			}
			break;
		// Acts only when the non-business adapter is in edit mode. The business adapter is
		// replaced by a fresh one with a new selection model over the current cursor, and then a
		// full reload runs.
		case Action.CONTACTS_CLEAR_EDIT_MODE:
			if (mNotBusinessContactsAdapter != null
					&& mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
				mNotBusinessContactsAdapter
						.setShowMode(ContactCursorAdapter.MODE_NORMAL);
				mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
				mBusinessContactsAdapter = new ContactCursorAdapter(this,
						mBusinessContactsCursor,
						new ContactSelectedModel());
				mBusinessContactsAdapter.setActivity(this);
				mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
				initData();
			}
			break;
		// data is a String array whose first element is the search text. The letter index is
		// hidden while searching, and both lists enter search mode before the query runs.
		case Action.CONTACTS_SEARCH_CONTENT:
			if (data != null && mLetterView != null) {
				String searchText = ((String[]) data)[0];
				mLetterView.setVisibility(View.INVISIBLE);
				mNotBusinessContactListView.setSearchMode(true, searchText);
				mBusinessContactListView.setSearchMode(true, searchText);
				// An empty text before any search has been made needs no reload. For example, ""
				// with mSearchContent null breaks here, while "" after "an" goes on to reload the
				// lists with "".
				if ("".equals(searchText) && StringUtil.isEmpty(mSearchContent)) {

					break;
				}
				searchData((String[]) data);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 9 matches the one the item click listener uses. The details result is
		// forwarded to this activity's caller, and the search screen closes.
		if (data != null && data.getExtras() != null
				&& resultCode == Activity.RESULT_OK
				&& requestCode == 9) {
			super.setResult(resultCode, data);
			finish();
		}
	}
	
	private void initAdapter() {

		mNotBusinessContactsAdapter = new ContactCursorAdapter(this, null,
				new ContactSelectedModel());
		mNotBusinessContactsAdapter.setActivity(this);
		mNotBusinessContactListView.setAdapter(mNotBusinessContactsAdapter);
		mNotBusinessContactListView.setOnLetterChangedListener(mLetterView);

		mBusinessContactsAdapter = new ContactCursorAdapter(this, null,
				new ContactSelectedModel());
		mBusinessContactsAdapter.setActivity(this);
	}

	/**
	 * Looks up the first position of the letter's section in the current tab's adapter. A value of
	 * -1 means no contact falls under that letter, and the list stays where it is.
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		Logger.d(TAG, "touching letter ---->" + s);
		ContactListView contactListView = null;
		ContactCursorAdapter adapter = null;
		switch (mSwitchType) {
		case SwitchView.SWITCH_RIGHT:
			contactListView = mNotBusinessContactListView;
			adapter = mNotBusinessContactsAdapter;
			break;
		case SwitchView.SWITCH_LEFT:
			contactListView = mBusinessContactListView;
			adapter = mBusinessContactsAdapter;
			break;
		}
		// Any tab type other than left or right leaves both null.
		if (contactListView == null || adapter == null) {
			return;
		}
		int position = adapter.getPositionOfSection(s);
		Logger.d(TAG, "scroll position : " + position);
		Logger.d(TAG, "contactListView count : " + contactListView.getCount());
		if (position != -1) {
			contactListView.setSelection(position);
		}

	}

	/**
	 * Records the tab so the letter index scrolls the matching list, then shows that list and
	 * hides the other.
	 */
	@Override
	public void onSwitch(int type) {
		mSwitchType = type;
		switch (type) {

		case SwitchView.SWITCH_LEFT:
			Logger.d(TAG, "SWITCH_BUSINESS : Switch the subscribed contacts");
			mNotBusinessContactListView.setVisibility(View.GONE);
			mBusinessContactListView.setVisibility(View.VISIBLE);
			break;
		case SwitchView.SWITCH_RIGHT:
			Logger.d(TAG, "Switch to all contacts");
			mNotBusinessContactListView.setVisibility(View.VISIBLE);
			mBusinessContactListView.setVisibility(View.GONE);
			break;

		}
	}

	/**
	 * A text equal to the last one is ignored. mSearchContent must be set before the task is
	 * constructed, because the task's mSearchText copies it at construction. Passing data as
	 * parameters marks the run as a user search, so both lists scroll to the top.
	 */
	private void searchData(String[] data) {
		Logger.d(TAG, "search contact data");
		if (data == null || data[0].equals(mSearchContent)) {
			return;
		}
		if (mRefreshDataTask != null) {
			mRefreshDataTask.cancel(true);
		}
		mSearchContent = data[0];
		mRefreshDataTask = new RefreshDataAsyncTask();
		mRefreshDataTask.execute(data);
	}

	/**
	 * Cancels any pending load, then detaches the cursors from both adapters before the activity
	 * is torn down.
	 */
	@Override
	protected void onDestroy() {
		if (mRefreshDataTask != null) {
			mRefreshDataTask.cancel(true);
		}
		if (mBusinessContactsAdapter != null) {
			mBusinessContactsAdapter.changeCursor(null);
		}
		if (mNotBusinessContactsAdapter != null) {
			mNotBusinessContactsAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * Reloads the business and non-business contact cursors, filtered by the
	 * search text when one is given.
	 */
	private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {

		/**
		 * Counts stay 0 when the matching cursor is null.
		 */
		private int mNotBusinessCount;
		private int mBusinessCount;
		private boolean mIsUserInputSearch = false;
		/**
		 * Fixed for this run at construction, even if mSearchContent changes while the task is
		 * working.
		 */
		private final String mSearchText = mSearchContent;
		private Cursor mBusinessCursor;
		private Cursor mNotBusinessCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mSwitchView != null && mSwitchView.areCountersEmpty()) {
				mSwitchView.setRightTabNum("");
				mSwitchView.setLeftTabNum("");
			}

		}

		@Override
		protected Void doInBackground(String... params) {
			Logger.d(TAG, "Enter RefreshDataAsyncTask doInBackground");
			// Without parameters the previous mSearchContent is reused. With a parameter, searchData
			// has already stored it as the text for this and later reloads.
			if(params!=null&&params.length!=0){
				mIsUserInputSearch = true;
			}

			// Both queries use the same selection mode; that mode decides the non-business filter,
			// and retrieveFilterMode supplies the business one. A null search text comes from
			// mSearchContent before any search.
			boolean acceptOnlyBzootContact = ContactSelectionUtil.shouldDisplayOnlyBzoo(ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT);
			int filterMode = ContactSelectionUtil.retrieveFilterMode(false,true);
			mBusinessCursor=ContactCursorManager.getInstance(getApplicationContext())
					.getBusinessContactTab(ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT, 
						filterMode, mSearchText);
			mNotBusinessCursor=ContactCursorManager.getInstance(getApplicationContext())
					.getNotBusinessContactTab(acceptOnlyBzootContact, mSearchText);
			if (mNotBusinessCursor != null) {
				mNotBusinessCount = mNotBusinessCursor.getCount();
			}
			if (mBusinessCursor != null) {
				mBusinessCount = mBusinessCursor.getCount();
			}
			Logger.d(TAG, "Exit RefreshDataAsyncTask doInBackground");
			return null;
		}

		/**
		 * The cursors were never given to the adapters, so they are closed here. Cancellation can
		 * come after doInBackground has already opened them.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mBusinessCursor != null) {
				mBusinessCursor.close();
			}
			if (mNotBusinessCursor != null) {
				mNotBusinessCursor.close();
			}
		}

		/**
		 * Runs on the UI thread. The cursors are kept in activity fields so that
		 * CONTACTS_CLEAR_EDIT_MODE can rebuild the business adapter over them. Clearing
		 * mRefreshDataTask at the end marks that no load is pending.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mBusinessContactsCursor = mBusinessCursor;
			mNotBusinessContactsCursor = mNotBusinessCursor;
			Logger.d(TAG, " RefreshDataAsyncTask onPostExecute allCount "
					+ mNotBusinessCount + " businessCount " + mBusinessCount);
			if (mSwitchView != null) {
				mSwitchView.setRightTabNum(mNotBusinessCount);
				mSwitchView.setLeftTabNum(mBusinessCount);
			}
			if (mBusinessContactsAdapter != null) {
				mBusinessContactsAdapter
						.changeCursor(mBusinessContactsCursor);
				if(mIsUserInputSearch)
					mBusinessContactListView.setSelection(0);
			}

			if (mNotBusinessContactsAdapter != null) {
				mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
				if(mIsUserInputSearch)
					mNotBusinessContactListView.setSelection(0);
			}

			mRefreshDataTask = null;

		}

	}
	
	/**
	 * Disabled rows are ignored. Contacts not pushed from the server are filled in from system
	 * contact data: email, job title, company and website. The details screen then opens in edit
	 * mode with request code 9, which onActivityResult checks.
	 */
	private AdapterView.OnItemClickListener mContactItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ContactItemView contactView = (ContactItemView) view;
			boolean isEnabled = contactView.isEnabled();
			if (!isEnabled) {
				Logger.d(TAG,
						"onItemClick : a disabled contact item is clicked");
				return;
			}
			ContactItem contactItem = contactView.getContactItem();
			
			if (!contactItem.isPushedFromServer()) {
				ContactInfo contactInfo=SystemDataProvider.getInstance(getApplicationContext()).getContactInfoFromSystem(contactItem);
				contactItem._setEmail(contactInfo.getMail());
				contactItem._setPosition(contactInfo.getJobTitle());
				contactItem._setCompanyName(contactInfo.getCompanyName());
				contactItem._setWebSite(contactInfo.getWebSite());
			}
			
			Intent intent = new Intent(getApplicationContext(),
					VCardContactDetailsActivity.class);
			intent.putExtra("contact_vcard", contactItem);
			intent.putExtra("mode",
					VCardContactDetailsActivity.MODE_EDIT);
			startActivityForResult(intent, 9);
		}
	};


}

// VCardSearchActivity
