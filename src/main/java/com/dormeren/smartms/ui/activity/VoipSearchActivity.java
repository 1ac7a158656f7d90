/*
 * Lets the user pick phones and business groups for a VoIP call, a push-to-talk (PoC) call or a
 * regular call, from two contact tabs: business contacts on the left and other contacts on the
 * right. The Intent extras set the starting selection mode and the participants already in the
 * call. A background task loads one cursor per tab into the adapters. Each click adds or removes a
 * phone or group and recomputes the mode through ContactSelectionUtil. Confirming either places
 * the call through the service, returns the chosen participants to the caller, or opens the call
 * screen. The selection lists are shared by reference with a ContactSelectedModel, so every place
 * that replaces a list must push the new list back into the model.
 */
package com.dormeren.smartms.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ContactChangeObserver;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil.ContactFilterMode;
import com.dormeren.smartms.ui.util.ContactSelectionUtil.ContactSelectionMode;
import com.dormeren.smartms.ui.view.contact.ContactBottomBar;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactLetterView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.ui.view.contact.ContactSearchView;
import com.dormeren.smartms.ui.view.contact.ContactSelectedView;
import com.dormeren.smartms.ui.view.contact.SwitchView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoipSearchActivity extends BaseActivity implements ContactChangeObserver, SwitchView.OnSwitchListener,
		ContactBottomBar.ContactBottomBarListener, ContactLetterView.OnTouchingLetterChangedListener {

	/**
	 * Logging tag derived from this class.
	 */
	private static final String TAG = Logger.getTagForClass(VoipSearchActivity.class);

	/**
	 * Intent extra key for the starting ContactSelectionMode value.
	 */
	public static final String CONTACT_SELECT_MODE = "contact_select_mode";

	public static final String COME_FROM = "come_from";

	public static final String CONTACT_REMOVE_INVITE = "contact_remove_invite";

	/**
	 * Right-tab list, which shows contacts outside the business directory.
	 */
	private ContactListView mNotBusinessContactListView;
	/**
	 * Left-tab list, which shows business contacts and groups; only this list feeds the alphabet
	 * index view.
	 */
	private ContactListView mBusinessContactListView;

	private ProgressBar mLoadingIcon;

	// current tab index (default tab is 0)
	private int mSwitchType = SwitchView.SWITCH_LEFT;
	/**
	 * True until the first refresh task runs its pre-execute step, which clears the tab counters
	 * and selects the left tab once.
	 */
	private boolean mFirstLoad = true;

	private SwitchView mSwitchView;

	private ContactCursorAdapter mNotBusinessContactsAdapter;
	private ContactCursorAdapter mBusinessContactsAdapter;
	private ContactLetterView mLetterView;

	/**
	 * Cursors last handed to the adapters; replaced by each completed refresh task or by a direct
	 * tab requery.
	 */
	private Cursor mNotBusinessContactsCursor;
	private Cursor mBusinessContactsCursor;

	private RefreshDataAsyncTask mRefreshDataTask;

	/**
	 * Text of the active search, or null when none; written by the refresh task and compared in
	 * searchData to skip repeated queries.
	 */
	private String mSearchContent;

	private ContactSearchView mSearchView;

	private ContactSelectedView mSelectedView;

	private ContactBottomBar mBottomBar;

	// Used by the Intent for actual contact selection
	// See ContactSelectionUtil class for more details on the mode
	private int mSelectMode;
	/**
	 * Mode captured at the start of each list click, so refreshCheckListView can tell whether the
	 * click changed mSelectMode.
	 */
	private int mOldSelectMode;

	/**
	 * Phones picked in this screen. These fields are reassigned in several places, so
	 * updateAdapterSelectionModel must run afterwards to keep the adapters' model pointing at the
	 * current lists.
	 */
	public ArrayList<PhoneItem> mAddedPhoneSelectedList = new ArrayList<PhoneItem>();
	public ArrayList<ContactItem> mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();

	// Participants received through the Intent
	private ArrayList<ContactItem> mReceivedGroupBusinessContact;
	private ArrayList<PhoneItem> mReceivedPhoneList;

	/**
	 * Bottom-bar filter toggles. At most one is true at a time because each filter click clears
	 * the other.
	 */
	private boolean isGroupContactFilterActivated = false;
	private boolean isBuisnessContactFilterActivated = false;

	/**
	 * Selection state shared by both adapters so each row can render its checked or received
	 * state.
	 */
	private ContactSelectedModel mContactSelectedModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initResolver sets mSelectMode and the received lists before initView and
		// initAdapterData read them, and the adapters must exist before initData and
		// initAdapterMode use them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_selected);
		initResolver(getIntent());
		initView();
		initAdapterData();
		initEvent();
		bindService(null);
		initData();
		refreshFilterMode();
		initAdapterMode();

	}

	/**
	 * Shows or hides the bottom bar filter according to the selection mode.
	 */
	private void refreshFilterMode() {
		// Both single-pick modes hide the filter; every other mode shows it.
		if (mSelectMode != ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION
				&& mSelectMode != ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
			mBottomBar.showFilter();
		} else {
			mBottomBar.hideFilter();
		}
	}

	private void initView() {
		mSelectedView = (ContactSelectedView) findViewById(R.id.contact_selected_selected);
		mSearchView = (ContactSearchView) findViewById(R.id.contact_selected_search);
		mSwitchView = (SwitchView) findViewById(R.id.contact_switch);
		// Only binds views and sets initial visibility. mSelectMode was already set by
		// initResolver, so the mode check at the end sees the resolved value.
		BitmapUtil.fixBackgroundRepeat(findViewById(R.id.contact_top_container));

		mLetterView = (ContactLetterView) findViewById(R.id.contact_letter);

		mNotBusinessContactListView = (ContactListView) findViewById(R.id.contact_list_all);
		mBusinessContactListView = (ContactListView) findViewById(R.id.contact_list_mgm);
		mLoadingIcon = (ProgressBar) findViewById(R.id.contact_loading);

		mBottomBar = (ContactBottomBar) findViewById(R.id.contact_bottom_bar);

		// init switch view
		mSwitchView.setRightText(R.string.contact_switch_all);
		mSwitchView.setLeftText(R.string.contact_switch_mgm);
		// Blank counters are shown until the first refresh task supplies real counts.
		if (mSwitchView != null && mSwitchView.areCountersEmpty()) {
			mSwitchView.setRightTabNum("");
			mSwitchView.setLeftTabNum("");
		}
		// Nothing is selected yet, so this hides the selected-contacts and search bars.
		refreshSelectedContactView();
		mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
		// Both single-pick modes hide the filter here too; refreshFilterMode repeats the same test
		// later in onCreate.
		mBottomBar.setMultiselectBtnVisibility(false);
		if (mSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION
				|| mSelectMode == ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
			mBottomBar.hideFilter();
		}

		mBottomBar.setMode(ContactBottomBar.MODE_MULTISELECT);
	}

	/**
	 * Without extras, mSelectMode stays 0 and no list is initialized here.
	 */
	private void initResolver(Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Gather selection mode value from Intent
			// See ContactSelectionUtil class the a full list of possible values
			mSelectMode = extras.getInt(CONTACT_SELECT_MODE);

			// Handle conversation action retrieve potential participants to
			// invite retrieve all options values from Intent

			boolean isConversationAction = !ContactSelectionUtil.isNewConversationMode(mSelectMode);

			// Participants are read only when the mode is not a new-conversation mode. For a new
			// conversation they stay null until initializeDataList replaces them with empty lists.
			if (isConversationAction) {
				mReceivedPhoneList = extras.getParcelableArrayList("data_voip_participant_list");

				// Discard my own phone from recipients
				PhoneItem myPhoneItem = PhoneDataProvider.getInstance(this).getMyPhone();
				if (myPhoneItem != null) {
					if (mReceivedPhoneList != null) {
						// Removes the first element equal to the user's own phone, so the user is
						// never listed as a participant to invite.
						mReceivedPhoneList.remove(myPhoneItem);

					}
				}

				Logger.d("VOIP_INVITE|" + TAG, "mReceivedPhoneList = " + mReceivedPhoneList);

				mReceivedGroupBusinessContact = extras.getParcelableArrayList("data_voip_group_in_thread_list");

				Logger.d("VOIP_INVITE|VOIP_CUG|" + TAG,
						"mReceivedGroupBusinessContact = " + mReceivedGroupBusinessContact);

			}
			// Must run before the mode is recomputed, so the helper receives non-null lists.
			initializeDataList();
			// The mode is recalculated from the selected and received lists, so it can differ from
			// the raw value in the Intent.
			mSelectMode = ContactSelectionUtil.retrieveActualSelectionVoipMode(mGroupBusinessContactSelectedList,
					mAddedPhoneSelectedList, mReceivedGroupBusinessContact, mReceivedPhoneList, isConversationAction,
					mSelectMode);
		}
	}

	/**
	 * Replaces each null list with an empty one; existing lists are kept as they are.
	 */
	private void initializeDataList() {

		if (mReceivedGroupBusinessContact == null) {
			mReceivedGroupBusinessContact = new ArrayList<ContactItem>();
		}

		if (mReceivedPhoneList == null) {
			mReceivedPhoneList = new ArrayList<PhoneItem>();
		}

		if (mGroupBusinessContactSelectedList == null) {
			mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();
		}

		if (mAddedPhoneSelectedList == null) {
			mAddedPhoneSelectedList = new ArrayList<PhoneItem>();
		}
	}

	private void initAdapterMode() {
		// Single-pick modes use normal rows, where a tap selects immediately. All other modes use
		// edit rows with check state, so taps toggle selection.
		if (mSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION
				|| mSelectMode == ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
			mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
			mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
		} else {
			mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
			mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
		}
		// Only the adapter of the current tab is notified.
		notifyData(mSwitchType);
	}

	private void initEvent() {
		mSwitchView.setOnSwitchListener(this);
		mSearchView.registerActionObserver(this);
		mSelectedView.registerActionObserver(this);
		mBottomBar.setContactBottomBarListener(this);

		mNotBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
		mBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
		// Only the business list reports letter changes to the alphabet index.
		mBusinessContactListView.setOnLetterChangedListener(mLetterView);

		mLetterView.setOnTouchingLetterChangedListener(this);
	}

	/**
	 * Click handler shared by both tab lists. It applies the admin-contact rules first, then
	 * toggles the selection in edit mode or selects directly in normal mode.
	 */
	private AdapterView.OnItemClickListener mContactItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Snapshot taken before any handler can change the mode.
			mOldSelectMode = mSelectMode;
			ContactItemView contactItemView = (ContactItemView) view;
			ContactItem contactItem = contactItemView.getContactItem();

			// Discarded disabled contacts
			if (!contactItemView.isEnabled()) {
				Logger.d(TAG, "onItemClick : a disabled contact item is clicked");
			} else if ((mAddedPhoneSelectedList.size() == 1) && (mAddedPhoneSelectedList.get(0).isAdminType())) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cant_add_server_contact, contactItem.getContactName()),
						Toast.LENGTH_SHORT).show();
			} else if ((mAddedPhoneSelectedList.size() > 0) && (contactItem.isAdminType())) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.cant_add_server_contact, contactItem.getContactName()),
						Toast.LENGTH_SHORT).show();

			} else if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
				if (!contactItemView.isChecked()) {
					handleCheckContact(contactItemView, contactItem);
				} else {
					handleUncheckContact(contactItemView, contactItem);
				}
				refreshCheckListView();
			} else {
				// In normal mode a tap only ever selects, and the selection paths there may leave
				// the screen at once.
				handleCheckContact(contactItemView, contactItem);
			}
		}

		// Reverses a check: a group is removed from the group list, and a single contact loses
		// every phone that shares its system contact id.
		private void handleUncheckContact(ContactItemView contactItemView, ContactItem contactItem) {
			if (contactItem.isGroup()) {
				mGroupBusinessContactSelectedList.remove(contactItem);
			} else {
				// The helper returns a list that is assigned back to the field;
				// refreshCheckListView, called right after by onItemClick, pushes it into the
				// model.
				mAddedPhoneSelectedList = RecipientUtil.removeFromListPhoneBySystemContactId(
						mAddedPhoneSelectedList, contactItem.getSystemContactId());

			}
			// The conversation flag is derived from the current mode before the mode is
			// recalculated for the smaller selection.
			boolean isConversationAction = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
			mSelectMode = ContactSelectionUtil.retrieveActualSelectionVoipMode(mGroupBusinessContactSelectedList,
					mAddedPhoneSelectedList, mReceivedGroupBusinessContact, mReceivedPhoneList, isConversationAction,
					mSelectMode);
			contactItemView.setChecked(false);
		}

		// Groups are added directly. For a single contact, its phones are narrowed by tab and mode
		// and then offered through showContactPhoneDialog.
		private boolean handleCheckContact(ContactItemView contactItemView, ContactItem contactItem) {
			if (!contactItem.isGroup()) {
				List<PhoneItem> contactPhoneList = PhoneDataProvider.getInstance(getApplicationContext())
						.getPhonesBySystemContactId(contactItem.getSystemContactId());
				// Left tab keeps only business phones. Right tab keeps only Bzoo phones, except
				// for a regular call, where every phone of the contact is offered.
				if (mSwitchType == SwitchView.SWITCH_LEFT) {
					// Keep only the business numbers
					List<PhoneItem> contactPhoneListToDialog = RecipientUtil.getOnlyBusinessPhone(contactPhoneList);
					showContactPhoneDialog(contactItem, contactPhoneListToDialog, contactItemView);
				} else if (SwitchView.SWITCH_RIGHT == mSwitchType) {
					if (mSelectMode != ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
						contactPhoneList = RecipientUtil.getOnlyBzooPhone(contactPhoneList);
					}
					showContactPhoneDialog(contactItem, contactPhoneList, contactItemView);

				}
			} else {
				if (contactItem.isGroup()) {
					// A group goes straight into the selection with no phone choice; the group
					// list itself has no duplicate check.
					mGroupBusinessContactSelectedList.add(contactItem);
					boolean isConversationAction = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
					mSelectMode = ContactSelectionUtil.retrieveActualSelectionVoipMode(
							mGroupBusinessContactSelectedList, mAddedPhoneSelectedList,
							mReceivedGroupBusinessContact, mReceivedPhoneList, isConversationAction, mSelectMode);
				}

			}
			return true;
		}

		// Decides from the number of candidate phones: none shows a toast, one is selected
		// directly, and several are narrowed further or offered in a picker dialog.
		private void showContactPhoneDialog(final ContactItem contactItem, final List<PhoneItem> contactPhoneListToDialog, final ContactItemView contactItemView) {
			if (contactPhoneListToDialog == null || contactPhoneListToDialog.size() == 0) {
				Toast.makeText(VoipSearchActivity.this, R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
			} else if (contactPhoneListToDialog.size() == 1) {
				// With exactly one candidate the user's own phone is refused; any other phone is
				// added without prompting.
				PhoneItem phoneItem = contactPhoneListToDialog.get(0);
				// Prevent adding one's own phone
				final PhoneItem myPhoneItem = PhoneDataProvider.getInstance(VoipSearchActivity.this).getMyPhone();
				if(myPhoneItem != null && myPhoneItem.equals(phoneItem)){
					Toast.makeText(VoipSearchActivity.this, R.string.could_not_add_himself_message,
							Toast.LENGTH_SHORT).show();
					return;
				}


				// This call may change mSelectMode, so the check that follows reads the recomputed
				// mode; in either single-pick mode the call starts at once.
				handleDialogPhoneSelection(phoneItem, contactItemView);
				if (mSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION
						|| mSelectMode == ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
					handleBackToVoipActivity();
					return;
				}
			} else if (contactPhoneListToDialog.size() > 1) {

				List<PhoneItem> phones = contactPhoneListToDialog;
				// In group conversation modes, only numbers with the app installed may be offered.
				if (ContactSelectionUtil.isGroupConversationMode(mSelectMode)) {
					phones = RecipientUtil.getOnlyTotrInstalledPhone(phones);
				}
				// Handle the case where only one TOTR-installed number exists
				if (phones.size() == 1) {
					// A single remaining phone skips the picker; here only the new VoIP mode
					// leaves the screen straight away.
					PhoneItem phoneItem = phones.get(0);
					handleDialogPhoneSelection(phoneItem, contactItemView);
					if (mSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION) {
						handleBackToVoipActivity();
						return;
					}
				} else if (phones.isEmpty()) {
					Toast.makeText(VoipSearchActivity.this, R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
				} else {
					// Multiple selection means the user is prompted to choose
					// among multiple phones:
					// the number can be TOTR installed or not
					showDialog(contactItem.getContactName(), contactItemView, phones);
				}
			}
		}

		// Shows the phones in a list dialog; the tapped index refers to the same list that backs
		// the dialog adapter.
		private void showDialog(String name, final ContactItemView contactItemView,final List<PhoneItem> phones) {
			DialogUtil.getObjectListDialog(VoipSearchActivity.this, name,
					new PhoneItemListAdapter(VoipSearchActivity.this, phones), 0, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row's position in phones.
							PhoneItem phoneItem = phones.get(which);
							// Prevent adding one's own phone via dialog
							final PhoneItem myPhoneItem = PhoneDataProvider.getInstance(VoipSearchActivity.this).getMyPhone();
							if(myPhoneItem != null && myPhoneItem.equals(phoneItem)){
								Toast.makeText(VoipSearchActivity.this, R.string.could_not_add_himself_message,
										Toast.LENGTH_SHORT).show();
								return ;
							}

							// Picked phones are added, the row is checked and the views are
							// refreshed even in normal mode, because this callback runs after
							// onItemClick has returned.
							handleDialogPhoneSelection(phoneItem, contactItemView);
							refreshCheckListView();
							// Compared against the mode recomputed by handleDialogPhoneSelection;
							// only a plain new PoC conversation leaves at once.
							if (mSelectMode == ContactSelectionMode.MODE_NEW_POC_CONVERSATION) {
								handleBackToVoipActivity();
								return;
							}
						}
					}).show();
		}
	};

	/**
	 * Reloads both tabs using the current mSearchContent, because the task only overwrites the
	 * search text when it gets parameters.
	 */
	private void initData() {
		// Cancelling means the old task will not deliver its cursors, so the adapters show only
		// the newest result.
		if (mRefreshDataTask != null) {
			mRefreshDataTask.cancel(true);
		}
		mRefreshDataTask = new RefreshDataAsyncTask();
		mRefreshDataTask.execute();
	}

	private void initAdapterData() {
		// initial listeners and adapters' data
		mContactSelectedModel = new ContactSelectedModel();
		mContactSelectedModel.setPhoneSelectedList(mAddedPhoneSelectedList);
		mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
		mContactSelectedModel.setPhoneReceivedList(mReceivedPhoneList);
		mContactSelectedModel.setGroupContactBusinessReceivedList(mReceivedGroupBusinessContact);

		// Adapters start with no cursor; RefreshDataAsyncTask supplies the cursors.
		mNotBusinessContactsAdapter = new ContactCursorAdapter(this, null, mContactSelectedModel, false);
		// Only the right-tab adapter is given the activity.
		mNotBusinessContactsAdapter.setActivity(this);
		mNotBusinessContactListView.setAdapter(mNotBusinessContactsAdapter);

		mBusinessContactsAdapter = new ContactCursorAdapter(this, null, mContactSelectedModel, false);
		mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
	}

	/**
	 * Handles events from the search bar and the selected-contacts bar, and the other Action tags
	 * listed here.
	 */
	@Override
	public void onChanged(int tag, Object obj) {

		switch (tag) {
		case Action.CONTACTS_SEARCH_CONTENT:

			if (obj != null) {
				// The payload is a String array whose first element is the search text.
				String content = ((String[]) obj)[0];
				mLetterView.setVisibility(View.INVISIBLE);
				mNotBusinessContactListView.setSearchMode(true, content);
				mBusinessContactListView.setSearchMode(true, content);

				// Searches when the text is non-empty, or when it is empty but a search was
				// active. For example, typing "a" and then deleting it sends "", which still
				// reloads because mSearchContent is "a".
				if (!("".equals(content)) || !TextUtils.isEmpty(mSearchContent)) {
					searchData((String[]) obj);
				}

			}
			break;

		case Action.CONTACTS_CANCEL_SEARCH:
			Logger.d(TAG, " Contact Fragment CONTACTS_CANCEL_SEARCH");
			mNotBusinessContactListView.setSearchMode(false, null);
			mBusinessContactListView.setSearchMode(false, null);

			mSearchView.hidden();
			if (mLetterView != null) {
				mLetterView.setVisibility(View.VISIBLE);
			}

			// Reloads only if a search had filtered the lists. The field is cleared first so the
			// task queries without a filter.
			if (!StringUtil.isEmpty(mSearchContent)) {
				mSearchContent = null;
				initData();
			}
			break;

		case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
			SmartMsPreference preference = SmartMsPreference.getInstance(this);
			// If changing the organization lock is not allowed, the screen is locked to the
			// business tab and the switch is hidden. Otherwise the switch is shown only while the
			// local lock is off. onPostExecute applies the same rule.
			if (!preference.getBoolean("AllowOrganizationLockChange", false)) {
				if (mSwitchView != null) {
					switchToBusinessView();
					mSwitchView.setVisibility(View.GONE);
				}
			} else {
				if (!preference.getBoolean("OrganizationLockLocal",
						SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL)) {
					if (mSwitchView != null) {
						mSwitchView.setVisibility(View.VISIBLE);
					}
				} else {
					if (mSwitchView != null) {
						switchToBusinessView();
						mSwitchView.setVisibility(View.GONE);
					}
				}
			}

			break;
		case Action.CONTACTS_DONE:
			Logger.d(TAG, "CONTACTS_SEARCH_DONE");
			// Drops every change made here and resets the selection to copies of the received
			// lists, so later edits leave the received lists untouched.
			mGroupBusinessContactSelectedList = new ArrayList<ContactItem>(mReceivedGroupBusinessContact);
			mAddedPhoneSelectedList = new ArrayList<PhoneItem>(mReceivedPhoneList);
			// Must follow the reassignment so the adapters render the restored lists.
			updateAdapterSelectionModel();
			checkBottomBar();
			refreshSelectedContactView();
			refreshFilterEnableGroup();
			refreshSwitchView();
			initData();
			break;

		case Action.CLOSE_ALL_ACTIVITY:
			finish();
			break;
		}
	}

	/**
	 * Refreshes only the adapter of the given tab; the other tab is refreshed when it is switched
	 * to.
	 */
	private void notifyData(int type) {
		switch (type) {
		case SwitchView.SWITCH_LEFT:
			mBusinessContactsAdapter.notifyDataSetChanged();
			break;
		case SwitchView.SWITCH_RIGHT:
			mNotBusinessContactsAdapter.notifyDataSetChanged();
			break;
		}
	}

	public void switchToBusinessView() {
		if (mSwitchView != null) {
			mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
		}
	}

	@Override
	public void onSwitch(int type) {
		// The type is stored before anything else so notifyData and later clicks act on the new
		// tab.
		mSwitchType = type;
		switch (type) {
		case SwitchView.SWITCH_LEFT:
			Logger.d(TAG, "onSwitch : choose the mgm");
			mNotBusinessContactListView.setVisibility(View.GONE);
			mBusinessContactListView.setVisibility(View.VISIBLE);
			// The left tab shows or hides the filter according to the mode.
			refreshFilterMode();
			break;
		case SwitchView.SWITCH_RIGHT:
			Logger.d(TAG, "onSwitch : choose the all");
			mNotBusinessContactListView.setVisibility(View.VISIBLE);
			mBusinessContactListView.setVisibility(View.GONE);
			// The right tab never shows the filter.
			mBottomBar.hideFilter();
			break;
		}
		notifyData(mSwitchType);
	}

	private void searchData(String[] data) {
		Logger.d(TAG, "searchData : search contact data");

		// A repeat of the current search text is skipped.
		if (data == null || data[0].equals(mSearchContent)) {
			return;
		}

		if (mRefreshDataTask != null) {
			mRefreshDataTask.cancel(true);
		}
		mRefreshDataTask = new RefreshDataAsyncTask();
		// The text is passed to the task, which stores it as mSearchContent on completion of its
		// background step.
		mRefreshDataTask.execute(data);
	}

	/**
	 * Confirms the selection according to mSelectMode. New calls are started through the service,
	 * existing PoC calls return the invitees to the caller, and a regular call opens the call
	 * screen. The limit checks return early and keep the screen open.
	 */
	private void handleBackToVoipActivity() {
		Intent intent = new Intent(this, MessageActivity.class);
		Bundle mBundle = new Bundle();
		// The groups bundle is only attached to a result in the existing-PoC branch.
		mBundle.putParcelableArrayList("invitedgroups", mGroupBusinessContactSelectedList);

		switch (mSelectMode) {
		case ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION:
			// When mService is null, nothing happens and the screen stays open.
			if (mService != null) {
				mService.handleOutgoingCall(mAddedPhoneSelectedList, mGroupBusinessContactSelectedList, "live", null);
				finish();
			}
			break;
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION:
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
			if (mService != null) {
				String maxInvitedCountPrefString = SmartMsPreference.getInstance(VoipSearchActivity.this).getString(
						"service_configuration_voip_session_max_participants", "15");
				// If the preference cannot be parsed, the limit stays 0, so any positive
				// participant count opens the too-many dialog.
				int maxInvitedCountPref = 0;
				try {
					maxInvitedCountPref = Integer.parseInt(maxInvitedCountPrefString);
				} catch (NumberFormatException e) {
				}
				int newParticipantMember = VoipRecipientUtil.getPocMemberCount(
						getApplicationContext(), mAddedPhoneSelectedList,
						mGroupBusinessContactSelectedList);
				
				// Example: with the default "15" and a computed count of 16, the dialog shows and
				// no call starts.
				if (newParticipantMember > maxInvitedCountPref) {
					VoipRecipientUtil.showDialogTooMuchContactSelectedForWalkieTalkie(VoipSearchActivity.this,
							maxInvitedCountPref);
					return;
				}

				mService.handleOutgoingCall(mAddedPhoneSelectedList,
						mGroupBusinessContactSelectedList, "PoC",
						null);
				finish();
			}
			break; 
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION:
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
			String maxInvitedCountPrefString = SmartMsPreference.getInstance(VoipSearchActivity.this).getString(
					"service_configuration_voip_session_max_participants", "15");
			int maxInvitedCountPref = 0;
			try {
				maxInvitedCountPref = Integer.parseInt(maxInvitedCountPrefString);
			} catch (NumberFormatException e) {
			}
			// The pair holds the current member count first and the count of members being added
			// second.
			Pair<Integer, Integer> currentAndNewParticipantMember = VoipRecipientUtil.getPocNewMembersCount(
					SmartMsApplication.getContext(), mAddedPhoneSelectedList, mGroupBusinessContactSelectedList);
			final int currentParticipantMember = currentAndNewParticipantMember.first;
			final int newParticipantMember = currentAndNewParticipantMember.second;
			// Example: 10 current members plus 6 new ones gives 16, which exceeds the default 15,
			// so the dialog shows and nothing is returned.
			if (newParticipantMember + currentParticipantMember > maxInvitedCountPref) {
				
				VoipRecipientUtil.showDialogTooMuchContactSelectedForWalkieTalkie(VoipSearchActivity.this,
						maxInvitedCountPref);
				return;}
				
				// The caller receives the chosen groups under "invitedgroups" and the chosen
				// phones under "invitedPhones".
				mBundle.putParcelableArrayList("invitedPhones", mAddedPhoneSelectedList);
				intent.putExtras(mBundle);
				setResult(RESULT_OK, intent);
				finish();
			break;

		case ContactSelectionMode.MODE_NEW_REGULAR_CALL:
			// A regular call uses only the first selected phone. The screen closes whether or not
			// a call activity was started.
			PhoneItem phoneItem= mAddedPhoneSelectedList.get(0);
			if (phoneItem != null) {
				IntentUtil.startCallActivity(VoipSearchActivity.this, phoneItem);
			}
			finish();
			break;
		default:
			break;
		};

	}

	/**
	 * Appends the phone with no duplicate check, checks the row, and recomputes the mode so later
	 * branches see the new selection.
	 */
	private void handleDialogPhoneSelection(PhoneItem phoneItem, ContactItemView contactItemView) {
		mAddedPhoneSelectedList.add(phoneItem);
		contactItemView.setChecked(true);

		boolean isConversationAction = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
		mSelectMode = ContactSelectionUtil.retrieveActualSelectionVoipMode(mGroupBusinessContactSelectedList,
				mAddedPhoneSelectedList, mReceivedGroupBusinessContact, mReceivedPhoneList, isConversationAction,
				mSelectMode);
	}

	@Override
	public void onContactChanged() {
		// The change callback may arrive off the main thread, and AsyncTask must be started from
		// the main thread, so the reload is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		});

	}

	/**
	 * Re-points the shared model at the current list objects and hands it to both adapters; needed
	 * after any list field is reassigned.
	 */
	private void updateAdapterSelectionModel() {

		mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
		mContactSelectedModel.setPhoneSelectedList(mAddedPhoneSelectedList);
		mContactSelectedModel.setPhoneReceivedList(mReceivedPhoneList);
		mContactSelectedModel.setGroupContactBusinessReceivedList(mReceivedGroupBusinessContact);

		mBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
		mNotBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
	}

	/**
	 * Synchronous requery of the left tab. Unlike the refresh task, it applies the group and
	 * business filter toggles.
	 */
	private void refreshBusinessTab() {
		int filterMode = ContactSelectionUtil.retrieveFilterMode(isGroupContactFilterActivated,
				isBuisnessContactFilterActivated);
		mBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext()).getBusinessContactTab(
				mSelectMode, filterMode, mSearchContent);
		mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
		// The left tab counter shows the row count of the new cursor.
		mSwitchView.setLeftTabNum(mBusinessContactsCursor.getCount());
	}

	private void refreshNotBusinessTab() {
		// Synchronous requery of the right tab, always limited to Bzoo contacts and filtered by
		// the current search.
		mNotBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext()).getNotBusinessContactTab(
				true, mSearchContent);

		mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
		mSwitchView.setRightTabNum(mNotBusinessContactsCursor.getCount());
	}

	@Override
	public void onClickOpenConversation(View view) {
		handleBackToVoipActivity();
	}

	@Override
	public void onClickSearch(View view) {

		if (mSearchView.getVisibility() != View.VISIBLE) {
			mSearchView.show();
		}
	}

	@Override
	public void onClickCall(View view) {
		// Do nothing when user clicks on call button
	}

	@Override
	public void onClickMenu(View view) {
		// Do nothing when user clicks on menu button
	}

	/**
	 * Toggles the group filter and turns the single-business filter off. For example, group on and
	 * then a single tap leaves group off and single on.
	 */
	@Override
	public void onClickFilterGroupContactBusiness(View iconGroupFilter, View iconSingleBusinessFilter) {
		isBuisnessContactFilterActivated = false;
		isGroupContactFilterActivated = !isGroupContactFilterActivated;
		refreshFilterListView();
	}

	@Override
	public void onClickFilterSingleContactBusiness(View businessSingleIcon, View groupBusinessIcon) {
		isGroupContactFilterActivated = false;
		isBuisnessContactFilterActivated = !isBuisnessContactFilterActivated;
		refreshFilterListView();
	}

	/**
	 * Tab switching is locked in group conversation modes and allowed in all others.
	 */
	private void refreshSwitchView() {
		if (ContactSelectionUtil.isGroupConversationMode(mSelectMode)) {
			mSwitchView.enableSwitchView(false);
		} else {
			mSwitchView.enableSwitchView(true);
		}
	}

	/**
	 * Shows the selected bar only when something is selected. The count is the number of added
	 * phones plus the distinct phones across all selected groups. For example, two groups of 3
	 * phones sharing one phone, plus 2 added phones, gives 2 + 5 = 7.
	 */
	private void refreshSelectedContactView() {
		if (mAddedPhoneSelectedList.size() <= 0 && mGroupBusinessContactSelectedList.size() <= 0) {
			mSelectedView.setVisibility(View.GONE);
			mSearchView.setVisibility(View.GONE);
		} else {
			mSelectedView.setVisibility(View.VISIBLE);

			int countGroupBusinessContactSelectedPhoneList = 0;
			if (mGroupBusinessContactSelectedList.size() > 0) {
				// The set removes phones shared by several groups; added phones are counted apart
				// from it.
				Set<PhoneItem> groupBusinessContactSelectedSet = new HashSet<PhoneItem>();
				for (ContactItem contactItem : mGroupBusinessContactSelectedList) {

					List<PhoneItem> phoneList = ContactDataProvider.getInstance(getApplicationContext())
							.getPhoneNumbersInGroup(contactItem, true);

					if (phoneList != null) {
						groupBusinessContactSelectedSet.addAll(phoneList);
					}
				}
				countGroupBusinessContactSelectedPhoneList = groupBusinessContactSelectedSet.size();
			}

			mSelectedView.setSelectedCount(mAddedPhoneSelectedList.size()
					+ countGroupBusinessContactSelectedPhoneList);
			mSearchView.setSelectedCount(mAddedPhoneSelectedList.size()
					+ countGroupBusinessContactSelectedPhoneList);
		}

	}

	/**
	 * The group-business filter is offered only while the added phones contain no Bzoo, normal or
	 * not-installed numbers.
	 */
	private void refreshFilterEnableGroup() {
		boolean isPhoneListHasBzooContact = RecipientUtil.isPhoneListHasBzooContact(mAddedPhoneSelectedList);
		boolean isPhoneListHasNormalContact = RecipientUtil.isPhoneListHasNormalContact(mAddedPhoneSelectedList);
		boolean isPhoneListHasNotInstalledBusinessContact = RecipientUtil
				.isPhoneListHasNotInstalledContact(mAddedPhoneSelectedList);

		// Filter enabled only if there is no mobile app number, no normal
		// contact and no not-installed contact
		if (isPhoneListHasBzooContact || isPhoneListHasNormalContact || isPhoneListHasNotInstalledBusinessContact) {
			mBottomBar.enableGroupBusinessFilter(false);
			// Disabling the filter also clears its flag and its highlighted background.
			isGroupContactFilterActivated = false;
			mBottomBar.getGroupFilterBtn().setBackgroundColor(
					getApplicationContext().getResources().getColor(R.color.transparent));
		} else {
			mBottomBar.enableGroupBusinessFilter(true);
		}

	}

	/**
	 * Refreshes everything that depends on the selection after a click.
	 */
	private void refreshCheckListView() {
		updateAdapterSelectionModel();

		// The business tab query depends on mSelectMode, so it is rerun only when the click
		// changed the mode.
		if (mOldSelectMode != mSelectMode) {
			refreshBusinessTab();
		}
		checkBottomBar();
		refreshSwitchView();
		refreshSelectedContactView();
		refreshFilterEnableGroup();
	}

	/**
	 * Requeries only the visible tab with the current filters.
	 */
	private void refreshFilterListView() {
		updateAdapterSelectionModel();
		if (mSwitchType == SwitchView.SWITCH_LEFT) {
			refreshBusinessTab();
		} else if (SwitchView.SWITCH_RIGHT == mSwitchType) {
			refreshNotBusinessTab();
		}

	}

	/**
	 * Sets the bottom-bar buttons for the current mode.
	 */
	private void checkBottomBar() {

		switch (mSelectMode) {
		case ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION:
		case ContactSelectionMode.MODE_NEW_REGULAR_CALL:
			mBottomBar.enableCheckContactBtn(false);
			mBottomBar.setCheckBtnVisibility(false);
			break;
		// This case has no break, so a plain new PoC conversation also runs the open-button and
		// check-button logic of the next two cases.
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION:
			mBottomBar.setCheckBtnVisibility(true);
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
		case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
			mBottomBar.enableOpenNewConversationBtn(true);
			// With nothing selected, the confirm button is disabled and both counters are reset to
			// 0.
			if (mAddedPhoneSelectedList.size() <= 0 && mGroupBusinessContactSelectedList.size() <= 0) {
				mBottomBar.enableCheckContactBtn(false);
				mSelectedView.setSelectedCount(0);
				mSearchView.setSelectedCount(0);
			} else {
				mBottomBar.enableCheckContactBtn(true);
			}
			break;
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION:
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
		case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
			// Existing PoC modes always allow confirming.
			mBottomBar.enableCheckContactBtn(true);
			break;
		}
	}

	@Override
	public void onClickOpenMultiselectMode(View view) {

		// A one-way switch: lists already in edit mode are left unchanged.
		if (mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
			Logger.i(TAG, "contacts list change to editable mode");
			mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
			mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
			notifyData(mSwitchType);
			checkBottomBar();
		}
	}

	@Override
	public void displayAllBusiness() {
		isGroupContactFilterActivated = false;
		isBuisnessContactFilterActivated = false;
		refreshFilterListView();
	}

	@Override
	protected void onStop() {

		// Leaving the screen discards any selection that was not confirmed and returns to copies
		// of the received participants.
		mGroupBusinessContactSelectedList = new ArrayList<ContactItem>(mReceivedGroupBusinessContact);
		mAddedPhoneSelectedList = new ArrayList<PhoneItem>(mReceivedPhoneList);
		updateAdapterSelectionModel();
		refreshFilterEnableGroup();
		refreshSwitchView();
		checkBottomBar();

		super.onStop();

	}

	/**
	 * Loads both tab cursors off the main thread and installs them on the main thread. An optional
	 * first parameter becomes the new search text.
	 */
	private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set when the task was started with search text, so the lists scroll back to the top on
		 * completion.
		 */
		private boolean mIsUserInputSearch = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mLoadingIcon.setVisibility(View.VISIBLE);
			// Counters are blanked and the left tab selected on the first load, or whenever the
			// counters are empty.
			if (mSwitchView != null && (mFirstLoad || mSwitchView.areCountersEmpty())) {
				mSwitchView.setRightTabNum("");
				mSwitchView.setLeftTabNum("");
				mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
				mFirstLoad = false;
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			Logger.d(TAG, "RefreshDataAsyncTask doInBackground");

			// Without parameters the previous mSearchContent is reused.
			if (params != null && params.length != 0) {
				mSearchContent = params[0];
				mIsUserInputSearch = true;
			}
			// A new VoIP call uses the single-contact filter. A regular call also uses it and
			// lists every non-business contact, not only Bzoo ones.
			boolean shouldDisplayOnlyBzoo = true;
			int filterMode = ContactFilterMode.DEFAULT_MODE_FILTER;
			if (mSelectMode == ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION) {
				filterMode = ContactFilterMode.SINGLE_MODE_FILTER;
			}

			if (mSelectMode == ContactSelectionMode.MODE_NEW_REGULAR_CALL) {
				filterMode = ContactFilterMode.SINGLE_MODE_FILTER;
				shouldDisplayOnlyBzoo = false;
			}
			mBusinessCursor = ContactCursorManager.getInstance(getApplicationContext()).getBusinessContactTab(
					mSelectMode, filterMode, mSearchContent);
			mNotBusinessCursor = ContactCursorManager.getInstance(getApplicationContext())
					.getNotBusinessContactTab(shouldDisplayOnlyBzoo, mSearchContent);

			if (mNotBusinessCursor != null) {
				mNotBusinessCount = mNotBusinessCursor.getCount();
			}
			if (mBusinessCursor != null) {
				mBusinessCount = mBusinessCursor.getCount();
			}

			return null;
		}

		/**
		 * Results are kept on the task until onPostExecute runs them on the main thread.
		 */
		private int mNotBusinessCount;
		private int mBusinessCount;
		private Cursor mBusinessCursor;
		private Cursor mNotBusinessCursor;

		@Override
		protected void onCancelled(Void result) {
			// A cancelled load never hands its cursors to the adapters, so they are closed here.
			if (mBusinessCursor != null) {
				mBusinessCursor.close();
			}
			if (mNotBusinessCursor != null) {
				mNotBusinessCursor.close();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The task's cursors become the activity's current cursors before being handed to the
			// adapters.
			mBusinessContactsCursor = mBusinessCursor;
			mNotBusinessContactsCursor = mNotBusinessCursor;
			Logger.d(TAG, "RefreshDataAsyncTask onPostExecute allCount " + mNotBusinessCount + " mgmCount "
					+ mBusinessCount);

			if (mSwitchView != null) {
				mSwitchView.setRightTabNum(mNotBusinessCount);
				mSwitchView.setLeftTabNum(mBusinessCount);
				SmartMsPreference preference = SmartMsPreference.getInstance(VoipSearchActivity.this);
				// Same organization-lock visibility rule as the CHOOSE_CHANGE_PUBLIC_VISIBILITY
				// case in onChanged.
				if (!preference.getBoolean("AllowOrganizationLockChange", false)) {
					switchToBusinessView();
					mSwitchView.setVisibility(View.GONE);
				} else {
					if (!preference.getBoolean("OrganizationLockLocal",
							SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL)) {
						mSwitchView.setVisibility(View.VISIBLE);
					} else {
						switchToBusinessView();
						mSwitchView.setVisibility(View.GONE);
					}
				}
			}

			// Refreshes the model before the new cursors are bound, so rows draw with the current
			// selection.
			updateAdapterSelectionModel();
			mLoadingIcon.setVisibility(View.GONE);

			if (mBusinessContactsAdapter != null && mBusinessContactsCursor != null) {
				mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
				// The counter is set again from the cursor now bound to the adapter.
				mSwitchView.setLeftTabNum(mBusinessContactsCursor.getCount());
			}

			if (mNotBusinessContactsAdapter != null && mNotBusinessContactsCursor != null) {
				mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
				mSwitchView.setRightTabNum(mNotBusinessContactsCursor.getCount());
			}

			if (mIsUserInputSearch) {

				// A new search result list is scrolled back to its first row.
				mNotBusinessContactListView.setSelection(0);
				mBusinessContactListView.setSelection(0);
			}
			refreshFilterEnableGroup();
			refreshSwitchView();
			checkBottomBar();
		}
	}

	/**
	 * Scrolls the visible tab's list to the first row of the touched letter's section.
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		Logger.d(TAG, "touching letter ---->" + s);

		ContactListView contactListView = null;
		ContactCursorAdapter contactCursorAdapter = null;
		switch (mSwitchType) {
		case SwitchView.SWITCH_LEFT:
			contactListView = mBusinessContactListView;
			contactCursorAdapter = mBusinessContactsAdapter;
			break;
		case SwitchView.SWITCH_RIGHT:
			contactListView = mNotBusinessContactListView;
			contactCursorAdapter = mNotBusinessContactsAdapter;
			break;
		}
		if (contactListView != null && contactCursorAdapter != null) {
			int position = contactCursorAdapter.getPositionOfSection(s);
			Logger.d(TAG, "scroll position : " + position);
			Logger.d(TAG, "contactListView count : " + contactListView.getCount());

			// The adapter returns -1 when no section matches the letter, and the list does not
			// move.
			if (position != -1) {
				contactListView.setSelection(position);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The letter toast is hidden so it does not stay on screen after the activity is gone.
		ContactLetterView.LetterToast letterToast = mLetterView.getLetterToast();
		if (letterToast != null) {
			letterToast.hidden();

		}
		if (mRefreshDataTask != null) {
			// Cancelling the running load lets its onCancelled close the cursors it opened.
			mRefreshDataTask.cancel(true);
		}
		// The cursors are detached from both adapters before the activity is destroyed.
		mBusinessContactsAdapter.changeCursor(null);
		mNotBusinessContactsAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClickDone(View view) {

		handleBackToVoipActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// While the search bar is open, Back closes it, reloads the unfiltered lists and
			// consumes the key instead of leaving the screen.
			if (mSearchView.getVisibility() == View.VISIBLE) {

				mSearchContent = null;
				mSearchView.hidden();
				initData();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

}
