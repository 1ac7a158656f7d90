/*
 * Runs a contact picker with two tabs, a business tab and a not-business tab. Each tab has its own
 * cursor and ContactCursorAdapter, and both adapters share one ContactSelectedModel. On creation,
 * the intent extras seed the selected phone and group lists, and outside new-conversation mode the
 * recipients already in the thread are loaded too. A RefreshDataAsyncTask then queries both
 * cursors off the UI thread and swaps them into the adapters. Item clicks, the phone dialog and
 * filter toggles change the two selection lists, recompute mSelectMode through
 * ContactSelectionUtil, and push the lists back into the model before the views refresh. The
 * selection leaves only through startConversationView, which sets it as the activity result and
 * finishes.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ContactChangeObserver;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The ContactSelectedActivity lets the user view all contacts, contacts from business and personal,
 * group contact from business. All contacts can be selected. With action done, the selection is
 * returned to the caller.
 */
public class ContactSelectedActivity extends BaseActivity implements ContactChangeObserver,
        SwitchView.OnSwitchListener, ContactBottomBar.ContactBottomBarListener, ContactLetterView.OnTouchingLetterChangedListener {

    /**
     * Key of the int extra read in initResolver into mSelectMode; Bundle.getInt yields 0 when the
     * key is absent.
     */
    public final static String CONTACT_SELECT_MODE = "contact_select_mode";
    public final static String CONTACT_REMOVE_INVITE = "contact_remove_invite";
    private final static String TAG = Logger.getTagForClass(ContactSelectedActivity.class);
    // contact selected view for full contact list
    private ContactSelectedView mSelectedView;
    // contact selected view for contact search
    private ContactSearchView mSearchView;
    // contact switch between MGM and ALL
    private SwitchView mSwitchView;
    // letter view
    private ContactLetterView mLetterView;
    // MGM List view
    private ContactListView mBusinessContactListView;
    // ALL List view
    private ContactListView mNotBusinessContactListView;
    /**
     * Made visible in onPreExecute of every refresh task and hidden again in onPostExecute.
     */
    private ProgressBar mLoadingIcon;
    // 0: mgm   1:all
    private int mSwitchType = SwitchView.SWITCH_LEFT;
    // true until the first refresh has reset the tab counters
    private boolean mFirstLoad = true;
    // the bottom bar
    private ContactBottomBar mBottomBar;
    // current search words
    private String mSearchContent;
    // CurrentThreadID, use for receive contacts which already in thread
    private String mCurrentThreadId;
    /**
     * Starts as the intent's mode and is recomputed by retrieveActualSelectionMode after every
     * selection change. It feeds the business cursor query, the switch enablement and the extras
     * written by startConversationView.
     */
    private int mSelectMode;
    // select mode before the last click, used to decide whether the business tab must be reloaded
    private int mOldSelectMode;
    /**
     * Baseline of groups already in the thread; the selection list is reset to a copy of it on
     * back, in onStop and when a search is done. It stays empty in new-conversation mode.
     */
    private ArrayList<ContactItem> mReceivedGroupBusinessContact;
    /**
     * Baseline of phones already in the thread, without the user's own phone; it is reset and
     * copied the same way as the group baseline.
     */
    private ArrayList<PhoneItem> mReceivedPhoneList;
    // Cursor of contacts in mgm tab
    private Cursor mBusinessContactsCursor;
    // Cursor of contacts in all tab
    private Cursor mNotBusinessContactsCursor;
    // Adapter of mgm contact list view
    private ContactCursorAdapter mBusinessContactsAdapter;
    // Adapter of all contact list view
    private ContactCursorAdapter mNotBusinessContactsAdapter;

    /**
     * One model object shared by both adapters, so a row's checked state in either tab follows the
     * same four lists.
     */
    private ContactSelectedModel mContactSelectedModel;
    /**
     * Latest refresh task; initData and searchData cancel it before starting a new one, and a
     * cancelled AsyncTask does not reach onPostExecute, so a stale query does not replace newer
     * cursors.
     */
    private RefreshDataAsyncTask mRefreshDataTask;

    /**
     * Key under which this activity registers with ContactCursorManager in onStart and is removed
     * in onStop.
     */
    private final String observerKey = ContactSelectedActivity.class.getName();
    /**
     * Selected single phones. The field is reassigned to new list objects in several places, so
     * the model only sees the current list after updateAdapterSelectionModel runs.
     */
    public ArrayList<PhoneItem> mPhoneSelectedList = new ArrayList<PhoneItem>();
    public ArrayList<ContactItem> mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();

    /**
     * Group and single-business filters for the business tab; each click handler clears the other
     * flag, so at most one is true after a click. retrieveFilterMode combines them into the
     * query's filter mode.
     */
    private boolean isGroupContactFilterActivated = false;
    private boolean isBuisnessContactFilterActivated = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_selected);

        // initResolver must run before initAdapter, which hands the lists it fills to the model.
        // initAdapter must run before initGesture, which sets the adapters' show mode.
        initResolver(getIntent());
        initView();
        initAdapter();
        initGesture();
        initEvent();
        bindService(null);

        // load both tabs in background
        initData();
    }

    private void initView() {
        mSelectedView = (ContactSelectedView) findViewById(R.id.contact_selected_selected);
        mSearchView = (ContactSearchView) findViewById(R.id.contact_selected_search);
        mSwitchView = (SwitchView) findViewById(R.id.contact_switch);
        BitmapUtil.fixBackgroundRepeat(findViewById(R.id.contact_top_container));
        mLetterView = (ContactLetterView) findViewById(R.id.contact_letter);
        mNotBusinessContactListView = (ContactListView) findViewById(R.id.contact_list_all);
        mBusinessContactListView = (ContactListView) findViewById(R.id.contact_list_mgm);
        mLoadingIcon = (ProgressBar) findViewById(R.id.contact_loading);
        mBottomBar = (ContactBottomBar) findViewById(R.id.contact_bottom_bar);

        mSwitchView.setRightText(R.string.contact_switch_all);
        mSwitchView.setLeftText(R.string.contact_switch_mgm);

        // Blank tab counters until the first refresh task writes real counts.
        if (mSwitchView != null && mSwitchView.areCountersEmpty()) {
            mSwitchView.setRightTabNum("");
            mSwitchView.setLeftTabNum("");
        }

        // Shows the selected-count bar when something is preselected; otherwise it hides both the
        // selected and the search views.
        refreshSelectedContactView();
        
        // The business tab is shown first, with the bottom bar in multiselect mode.
        mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
        mBottomBar.setMode(ContactBottomBar.MODE_MULTISELECT);
    }

    private void initResolver(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // retrieve select mode from Intent
            mSelectMode = extras.getInt(CONTACT_SELECT_MODE);
            mCurrentThreadId = extras.getString("current_thread_id");

            // A list is taken only when the extra is present, so otherwise the field keeps its
            // empty default list.
            ArrayList<PhoneItem> phoneList = extras.getParcelableArrayList("phonesList");
            if (phoneList != null) {
                mPhoneSelectedList = extras.getParcelableArrayList("phonesList");
            }
            ArrayList<ContactItem> businessContactSelectedList = extras.getParcelableArrayList("contact_business");
            if (businessContactSelectedList != null) {
                mGroupBusinessContactSelectedList = extras.getParcelableArrayList("contact_business");
            }

            // if we are not in new conversation mode, we have to receive agent already in the thread
            if (!ContactSelectionUtil.isNewConversationMode(mSelectMode)) {
                // ContactGroupBusinessReceivedList is the group business agent have been saved in data base already
                mReceivedGroupBusinessContact = ThreadDataProvider.getInstance(getApplicationContext())
                        .getContactsItemInThread(mCurrentThreadId);
                // PhoneReceivedList is the agent have been saved in data base already
                mReceivedPhoneList = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(
                        mCurrentThreadId);

                // List.remove drops the first entry equal to the user's own phone, so the baseline
                // the selection resets to does not offer the user as a recipient.
                PhoneItem myPhone = PhoneDataProvider.getInstance(this).getMyPhone();
                if (myPhone != null && mReceivedPhoneList != null) 
                    mReceivedPhoneList.remove(myPhone);
            }

            // Nulls from the providers or the extras become empty lists. The copy constructors in
            // onKeyDown, onStop and CONTACTS_DONE, and the size checks, depend on these lists
            // being non-null.
            if (mReceivedGroupBusinessContact == null) {
                mReceivedGroupBusinessContact = new ArrayList<ContactItem>();
            }
            if (mReceivedPhoneList == null) {
                mReceivedPhoneList = new ArrayList<PhoneItem>();
            }
            if (mGroupBusinessContactSelectedList == null) {
                mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();
            }
            if (mPhoneSelectedList == null) {
                mPhoneSelectedList = new ArrayList<PhoneItem>();
            }
        }
    }

    private void initGesture() {
        // Both adapters start in edit mode, so clicks toggle check marks instead of returning a
        // single pick at once; only the visible tab's adapter is notified.
        mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
        mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);

        notifyData(mSwitchType);
    }

    private void initEvent() {
        // Both lists share one click listener. The letter view follows scrolling in either list
        // and reports touched letters back to onTouchingLetterChanged.
        mSwitchView.setOnSwitchListener(this);
        mSearchView.registerActionObserver(this);
        mSelectedView.registerActionObserver(this);
        mBottomBar.setContactBottomBarListener(this);

        mNotBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
        mBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
        mBusinessContactListView.setOnLetterChangedListener(mLetterView);
        mNotBusinessContactListView.setOnLetterChangedListener(mLetterView);
        mLetterView.setOnTouchingLetterChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SmartMsPreference smartMsPreference = SmartMsPreference.getInstance(this);
        
        // The switch is visible only when AllowOrganizationLockChange is true and
        // OrganizationLockLocal is false; in every other combination it is hidden.
        if (!smartMsPreference.getBoolean("AllowOrganizationLockChange", false)) {
            mSwitchView.setVisibility(View.GONE);
        } else {
            // if the user is authorized to hide or show the organizations to the list
            if (!smartMsPreference.getBoolean("OrganizationLockLocal",
                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL)) {
                mSwitchView.setVisibility(View.VISIBLE);
            } else {
                 mSwitchView.setVisibility(View.GONE);
            } 
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True tells the system the back key was consumed here; other keys take the result of the
        // superclass.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // [1] 1. if user in the Search Mode, and click the back button, it will clear Search stage and return
                // to the Editable mode.
                if (mSearchView.getVisibility() == View.VISIBLE) {
                    // Clearing the term only affects later queries; the cursors are not reloaded
                    // in this branch.
                    mSearchContent = null;
                    mSearchView.hidden();
                }
                // [2] 2. if user in the Editable Mode, and click the back button, it will clear the Check View stage
                // and restore it's data.(the contact selected) return the View Mode
                if (mNotBusinessContactsAdapter != null
                        && mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
                    // Because initGesture starts in edit mode, the first back press usually lands
                    // here. It drops to normal mode and discards all picks by restoring the
                    // received lists. A second press then takes the else branch and returns that
                    // restored selection through startConversationView.
                    Logger.i(TAG, "onKeyDown : contacts list clear editable mode");

                    mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
                    mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);

                    
                    // if press the back button, we have to restore the selected model
                    mPhoneSelectedList = new ArrayList<PhoneItem>(mReceivedPhoneList);
                    // Copies, not aliases, so later add and remove calls on the selection never
                    // alter the baseline lists.
                    mGroupBusinessContactSelectedList = new ArrayList<ContactItem>(mReceivedGroupBusinessContact);
                    mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
                    mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
                    mContactSelectedModel.setGroupContactBusinessReceivedList(mReceivedGroupBusinessContact);
                    mContactSelectedModel.setPhoneReceivedList(mReceivedPhoneList);
                    mBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
                    mNotBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
                    // also restore the selectMode
                    if (ContactSelectionUtil.isNewConversationMode(mSelectMode)) 
                        mSelectMode = ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT;
                    
                    // Counters are zeroed first, then refreshSelectedContactView recomputes them
                    // from the restored lists, or hides the views when the lists are empty.
                    mSelectedView.setSelectedCount(0);
                    mSearchView.setSelectedCount(0);
                    mSearchContent = null;

                    refreshSelectedContactView();
                    // do check contacts status
                    initData();
                    // initData requeries both cursors because mSelectMode may have changed, and
                    // the business query depends on it.
                    notifyData(mSwitchType);
                    checkBottomBar();

                } else {
                    // [3] 3. if user in the View Mode, and click the back button, it will return
                    // the selection to the caller.
                    startConversationView();
                }

                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so onContactChanged reloads arrive between onStart and
        // onStop.
        ContactCursorManager.getInstance(this).registerObserver(observerKey, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping drops every pick not yet returned. The lists are reset to the baseline, the
        // model is updated, and the mode is recomputed from the restored lists. The flag passed is
        // the negation of isNewConversationMode evaluated before the reassignment.
        ContactCursorManager.getInstance(this).removeObserver(observerKey);
        
        // do not save changed when leave this activity
        mGroupBusinessContactSelectedList = new ArrayList<ContactItem>(mReceivedGroupBusinessContact);
        mPhoneSelectedList = new ArrayList<PhoneItem>(mReceivedPhoneList);
        updateAdapterSelectionModel();

        // update the select mode
        boolean ignoreNewConversationMode = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
        mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList,
                mPhoneSelectedList, ignoreNewConversationMode);

        refreshFilterEnableGroup();
        refreshSwitchView();
        checkBottomBar();
    }

    private void initData() {
        // A cancelled task is replaced rather than reused, because an AsyncTask instance can
        // execute only once.
        if (mRefreshDataTask != null) {
            // if there is not finish loading, we have to cancel it
            mRefreshDataTask.cancel(true);
        }
        mRefreshDataTask = new RefreshDataAsyncTask();
        // No params are passed, so doInBackground keeps the current mSearchContent instead of
        // replacing it.
        mRefreshDataTask.execute();
    }

    private void initAdapter() {
        // The model takes the list objects that exist now; after any later reassignment of the
        // fields, updateAdapterSelectionModel must hand the new ones over.
        mContactSelectedModel = new ContactSelectedModel();
        mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
        mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
        mContactSelectedModel.setPhoneReceivedList(mReceivedPhoneList);
        mContactSelectedModel.setGroupContactBusinessReceivedList(mReceivedGroupBusinessContact);

        // Both adapters start with a null cursor and get real cursors when RefreshDataAsyncTask
        // finishes. Only this adapter is given the activity.
        mNotBusinessContactsAdapter = new ContactCursorAdapter(this, null, mContactSelectedModel);
        mNotBusinessContactsAdapter.setActivity(this);
        mNotBusinessContactListView.setAdapter(mNotBusinessContactsAdapter);

        mBusinessContactsAdapter = new ContactCursorAdapter(this, null, mContactSelectedModel);
        mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
    }

    @Override
    public void onChanged(int type, Object extra) {
        switch (type) {
            /**
             * 1. we can cancel the search mode 2. and show the letter bar 3. note, if in searching stage, we didn't
             * modify the contact selection, so we do not have to reload all the data. but we have search some words to
             * ask some filter, so if we cancel the search, we have to refresh all tab here.
             */
            case Action.CONTACTS_CANCEL_SEARCH: {
                // Both lists leave search mode and the letter bar comes back before any reload
                // starts.
                Logger.d(TAG, " Contact Fragment CONTACTS_CANCEL_SEARCH");
                mNotBusinessContactListView.setSearchMode(false, null);
                mBusinessContactListView.setSearchMode(false, null);
                mSearchView.hidden();
                if (mLetterView != null) {
                    mLetterView.setVisibility(View.VISIBLE);
                }

                // A reload happens only if a term was applied, so cancelling a search where
                // nothing was typed keeps the current cursors.
                if (!StringUtil.isEmpty(mSearchContent)) {
                    mSearchContent = null;
                    initData();
                }
                break;
            }

            case Action.CONTACTS_SEARCH_CONTENT: {
                if (extra != null) {
                    // extra is read as a String[] whose first element is the typed text.
                    String input = ((String[]) extra)[0];
                    mLetterView.setVisibility(View.INVISIBLE);
                    mNotBusinessContactListView.setSearchMode(true, input);
                    mBusinessContactListView.setSearchMode(true, input);
                    // Empty input with no earlier term does nothing. Empty input after a term
                    // still searches; for example, after "an" the empty string differs from "an",
                    // so searchData starts a reload with "".
                    if ("".equals(input) && TextUtils.isEmpty(mSearchContent)) {
                        // user input nothing to search, we do not do anything
                    } else {
                        searchData((String[]) extra);
                    }
                }
                break;
            }

            /**
             * the search stage is done, and we have to update our current resource
             */
            case Action.CONTACTS_DONE: {
                Logger.d(TAG, "CONTACTS_SEARCH_DONE");

                // we will update the selection model too, since we cannot implement the listview in search mode.
                mGroupBusinessContactSelectedList = new ArrayList<ContactItem>(mReceivedGroupBusinessContact);
                // With the line above, this restores the received recipients as the selection. The
                // bottom bar, the counters and the filter state below are therefore computed from
                // the baseline only.
                mPhoneSelectedList = new ArrayList<PhoneItem>(mReceivedPhoneList);
                updateAdapterSelectionModel();
                // update the select mode, because user can click something during the search mode.
                boolean ignoreNewConversationMode = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
                mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList,
                        mPhoneSelectedList, ignoreNewConversationMode);
                checkBottomBar();
                refreshSelectedContactView();
                refreshFilterEnableGroup();
                refreshSwitchView();

                // we are in search mode before, and this is clear, we no need the search result at all, so refresh
                // all listview again.
                initData();
                break;
            }

            case Action.CLOSE_ALL_ACTIVITY: {
                // Finishes without setting a result, so the caller gets no selection extras.
                finish();
                break;
            }
        }
    }

    private void notifyData(int type) {
        // Only the visible tab's adapter rebinds; the hidden tab is notified when onSwitch makes
        // it visible.
        switch (type) {
            case SwitchView.SWITCH_LEFT: {
                mBusinessContactsAdapter.notifyDataSetChanged();
                break;
            }
            case SwitchView.SWITCH_RIGHT: {
                mNotBusinessContactsAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    // Click Listener for the contact listview
    private AdapterView.OnItemClickListener mContactItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The mode before the click is kept so refreshCheckListView can requery the business
            // tab only when the click changed the mode.
            mOldSelectMode = mSelectMode;
            ContactItemView itemView = (ContactItemView) view;
            // disabled items cannot be selected
            if (!itemView.isEnabled()) {
                Logger.d(TAG, "onItemClick : a disabled contact item is clicked");
                return;
            }

            ContactItem mItemClicked = itemView.getContactItem();
            // if An admin contact has been selected, it cannot be added to a multi-members group.
            if (mPhoneSelectedList.size() == 1 && mPhoneSelectedList.get(0).isAdminType()
                    && !(mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT && itemView.isChecked())) {
                // Both admin checks exempt a row that is already checked in edit mode, so it can
                // still be unchecked. For example, with one admin phone selected, clicking its own
                // checked row reaches handleUncheckContact. The business adapter's mode stands for
                // both tabs because every mode change sets both adapters.
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.cant_add_server_contact, mItemClicked.getContactName()),
                        Toast.LENGTH_SHORT).show();
            // if an admin contact is clicked while other contacts are already selected:
            } else if (mPhoneSelectedList.size() > 0 && mItemClicked.isAdminType()
                    && !(mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT && itemView.isChecked())) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.cant_add_server_contact, mItemClicked.getContactName()),
                        Toast.LENGTH_SHORT).show();

            } else {
                // Edit mode toggles the row. Normal mode adds the pick and returns to the caller
                // when handleCheckContact reports it completed.
                if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
                    if (!itemView.isChecked()) {
                        handleCheckContact(itemView, mItemClicked);
                    } else {
                        handleUncheckContact(itemView, mItemClicked);
                    }
                    // Refreshes the counters, the switch and the filters, and requeries the
                    // business tab if the mode changed.
                    refreshCheckListView();
                } else {
                    if (handleCheckContact(itemView, mItemClicked)) {
                        startConversationView();
                    }
                }
                // Enables the done button whenever either selection list is non-empty.
                checkBottomBar();
            }
        }

        private void handleUncheckContact(ContactItemView itemView, ContactItem mItemClicked) {
            // Groups are removed by equality. Phones are removed by system contact id, so every
            // selected phone of that contact goes, and RecipientUtil's returned list replaces the
            // field.
            if (mItemClicked.isGroup()) {
                mGroupBusinessContactSelectedList.remove(mItemClicked);
            } else {
                mPhoneSelectedList = RecipientUtil.removeFromListPhoneBySystemContactId(
                        mPhoneSelectedList, mItemClicked.getSystemContactId());
            }

            boolean ignoreNewConversationMode = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
            mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList,
                    mPhoneSelectedList, ignoreNewConversationMode);
            itemView.setChecked(false);
        }

        private boolean handleCheckContact(ContactItemView itemView, ContactItem contactItem) {
            // Phones are looked up by system contact id and narrowed by tab: business phones on
            // the left tab, Bzoo phones on the right. If mSwitchType matches neither tab, nothing
            // is added and true is returned.
            if (!contactItem.isGroup()) {
                List<PhoneItem> itemList = PhoneDataProvider.getInstance(getApplicationContext()).getPhonesBySystemContactId(
                        contactItem.getSystemContactId());

                if (mSwitchType == SwitchView.SWITCH_LEFT) {
                    // if in MGM we can choose only business phones
                    itemList = RecipientUtil.getOnlyBusinessPhone(itemList);
                    return showContactPhoneDialog(contactItem, itemList, itemView);
                } else if (SwitchView.SWITCH_RIGHT == mSwitchType) {
                    // if in All tab we can choose only bzoo phones
                    itemList = RecipientUtil.getOnlyBzooPhone(itemList);
                    return showContactPhoneDialog(contactItem, itemList, itemView);
                }
            } else if (contactItem.isGroup()) {
                // Groups need no phone choice and are added directly, then the mode is recomputed.
                mGroupBusinessContactSelectedList.add(contactItem);

                boolean ignoreNewConversationMode = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
                mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList,
                        mPhoneSelectedList, ignoreNewConversationMode);

                if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                    startConversationView();
                }
            }
            return true;
        }

        // Returns false when the single candidate is the user's own phone, when there is no phone,
        // or when a dialog is shown to pick one. An empty list only shows a toast.
        private boolean showContactPhoneDialog(ContactItem contactItem, List<PhoneItem> itemList, ContactItemView itemView) {
            if (itemList == null || itemList.size() == 0) {
                Toast.makeText(ContactSelectedActivity.this, R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
                return false;
            } else if (itemList.size() == 1) {
                // Exactly one candidate: it is rejected if it equals the user's own phone,
                // otherwise it is added and the row is checked.
                PhoneItem phoneItem = itemList.get(0);
                PhoneItem myPhone = PhoneDataProvider.getInstance(ContactSelectedActivity.this).getMyPhone();
                if (myPhone != null && myPhone.equals(phoneItem)) {
                    Toast.makeText(ContactSelectedActivity.this, R.string.could_not_add_himself_message,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                
                handleDialogPhoneSelection(phoneItem, itemView);

                if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                    startConversationView();
                } 
            } else if (itemList.size() > 1) {
                // if it's a multi-members conversation, do not show normal phone number
                List<PhoneItem> cleanedList = itemList;
                // In group conversation mode only Totr-installed phones remain. For example, three
                // phones with one installed go through the single-phone path without a dialog.
                if (ContactSelectionUtil.isGroupConversationMode(mSelectMode)) {
                    cleanedList =  RecipientUtil.getOnlyTotrInstalledPhone(itemList);
                }

                // Narrowing can leave one phone, none, or several, and each case takes a different
                // branch.
                if (cleanedList.size() == 1) {
                    PhoneItem phoneItem = cleanedList.get(0);
                    // add phone to selected list
                    handleDialogPhoneSelection(phoneItem, itemView);
                    if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                        startConversationView();
                    }
                    
                } else if (cleanedList.isEmpty()) {
                    Toast.makeText(ContactSelectedActivity.this, R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // False because the choice arrives later in the dialog callback, which adds
                    // the phone and refreshes by itself.
                    showDialog(contactItem.getContactName(), itemView, cleanedList);
                    return false;
                }
            }
            return true;
        }

        private void showDialog(String contactName, final ContactItemView itemView, final List<PhoneItem> itemList) {
            DialogUtil.getObjectListDialog(ContactSelectedActivity.this, contactName,
                    new PhoneItemListAdapter(ContactSelectedActivity.this, itemList), 0, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes the same list the dialog adapter shows, so the tapped
                            // row maps directly to a phone.
                            PhoneItem phoneItem = itemList.get(which);
                            // The candidate list is not filtered against the user's own phone, so
                            // the check is repeated for the tapped row.
                            PhoneItem myPhone = PhoneDataProvider.getInstance(ContactSelectedActivity.this).getMyPhone();
                            if (myPhone != null && myPhone.equals(phoneItem)) {
                                Toast.makeText(ContactSelectedActivity.this, R.string.could_not_add_himself_message,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            handleDialogPhoneSelection(phoneItem, itemView);
                            // onItemClick's refresh ran before the user chose, so the views and
                            // the possibly changed mode are refreshed again here. mOldSelectMode
                            // still holds the value from the click.
                            refreshCheckListView();

                            if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                                startConversationView();
                            } 
                        }
                    }).show();
        }
    };

    /**
     * Called when the contact data changes; reloads both tabs.
     */
    @Override
    public void onContactChanged() {
        // AsyncTask.execute and the view updates in initData must run on the UI thread, so the
        // reload is posted there whatever thread the callback arrives on.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                initData();
            }
        });
    }

    private void updateAdapterSelectionModel() {
        // The selection fields are often reassigned to new list objects; without this the model
        // and the adapters would keep rendering the old lists.
        mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
        mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
        mContactSelectedModel.setPhoneReceivedList(mReceivedPhoneList);
        mContactSelectedModel.setGroupContactBusinessReceivedList(mReceivedGroupBusinessContact);
        
        mBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
        mNotBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
    }

    private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Counts stay 0 when the matching cursor is null.
         */
        private int mNotBusinessCount;
        private int mBusinessCount;
        /**
         * True only for runs started by searchData with a term, which scroll both lists to the
         * top.
         */
        private boolean mIsUserInputSearch = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingIcon.setVisibility(View.VISIBLE);
            // Counters are blanked and the left tab is selected on the first run, or whenever the
            // counters are empty; mFirstLoad keeps later runs from switching tabs.
            if (mSwitchView != null && (mFirstLoad || mSwitchView.areCountersEmpty())) {
                mSwitchView.setRightTabNum("");
                mSwitchView.setLeftTabNum("");
                // we show the first tab
                mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
                mFirstLoad = false;
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Logger.d(TAG, "RefreshDataAsyncTask doInBackground");
            // A term in params becomes mSearchContent, so later plain refreshes such as initData
            // or refreshBusinessTab keep querying with it until it is cleared.
            if (params != null && params.length != 0) {
                mSearchContent = params[0];
                mIsUserInputSearch = true;
            }
            // Filter mode and mSelectMode only shape the business query; the not-business query
            // takes a fixed true flag and the search text.
            int filterMode = ContactSelectionUtil.retrieveFilterMode(isGroupContactFilterActivated, isBuisnessContactFilterActivated);

            mBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext()).getBusinessContactTab(
                    mSelectMode, filterMode, mSearchContent);
            
            mNotBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext())
                    .getNotBusinessContactTab(true, mSearchContent);
            
            if (mNotBusinessContactsCursor != null) {
                mNotBusinessCount = mNotBusinessContactsCursor.getCount();
            }
            
            if (mBusinessContactsCursor != null) {
                mBusinessCount = mBusinessContactsCursor.getCount();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Logger.d(TAG, "RefreshDataAsyncTask onPostExecute " 
                    + "allCount " + mNotBusinessCount + " mgmCount " + mBusinessCount);
            
            // Runs on the UI thread, so the model and the adapters are updated before the new
            // cursors are bound.
            updateAdapterSelectionModel();
            mLoadingIcon.setVisibility(View.GONE);
            // Counts from doInBackground are written first and overwritten from the cursor when it
            // is attached; a null cursor leaves the tab at 0.
            mSwitchView.setRightTabNum(mNotBusinessCount);
            mSwitchView.setLeftTabNum(mBusinessCount);

            if (mBusinessContactsAdapter != null && mBusinessContactsCursor != null) {
                mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
                mSwitchView.setLeftTabNum(mBusinessContactsCursor.getCount());
            }
            if (mNotBusinessContactsAdapter != null && mNotBusinessContactsCursor != null) {
                mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
                mSwitchView.setRightTabNum(mNotBusinessContactsCursor.getCount());
            }

            if (mIsUserInputSearch) {
                // a new search result starts from the top of the list
                mNotBusinessContactListView.setSelection(0);
                mBusinessContactListView.setSelection(0);
            }
            // The filter, switch and bottom-bar state are recomputed against the freshly bound
            // data.
            refreshFilterEnableGroup();
            refreshSwitchView();
            checkBottomBar();
        }
    }

    @Override
    public void onSwitch(int currentTab) {

        // Stored first, because handleCheckContact, the letter scroll and refreshFilterListView
        // all read the current tab from this field.
        mSwitchType = currentTab;
        switch (currentTab) {
            case SwitchView.SWITCH_LEFT: {
                Logger.d(TAG, "onSwitch : choose the mgm");
                mNotBusinessContactListView.setVisibility(View.GONE);
                mBusinessContactListView.setVisibility(View.VISIBLE); 
                // in MGM there is group business and single business filter
                mBottomBar.showFilter();
                break;
            }
            case SwitchView.SWITCH_RIGHT: {
                Logger.d(TAG, "onSwitch : choose the all");
                mNotBusinessContactListView.setVisibility(View.VISIBLE);
                mBusinessContactListView.setVisibility(View.GONE); 
                // in All tab we are sure that there is no single or group business
                mBottomBar.hideFilter();
                break;
            }
        }
        
        // Rebinds the newly visible list, since notifyData skipped it while it was hidden.
        notifyData(mSwitchType);
    }

    private void searchData(final String[] params) {
        Logger.d(TAG, "searchData : search contact data");
        if (params != null) {
            // Repeating the current term starts no query; for example, a second "ann" after "ann"
            // is ignored. params[0] must not be null here.
            if (!params[0].equals(mSearchContent)) {
                // new search words
                if (mRefreshDataTask != null) {
                    mRefreshDataTask.cancel(true);
                }

                mRefreshDataTask = new RefreshDataAsyncTask();
                mRefreshDataTask.execute(params);
            }
        }
    }

    private void startConversationView() {
        // The extras use the same keys that initResolver reads, so the caller receives the lists
        // in the same format it sent.
        Intent intent = new Intent(this, MessageActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putParcelableArrayList("contact_business", this.mGroupBusinessContactSelectedList);
        mBundle.putParcelableArrayList("phonesList", this.mPhoneSelectedList);

        // New-conversation mode returns one entrance-type value; otherwise the thread id travels
        // with a different one.
        if (ContactSelectionUtil.isNewConversationMode(mSelectMode)) {
            // if query mode is for new_conversation
            mBundle.putInt("ENTRANCE_TYPE", 4);
        } else {
            // if query mode is for send Message to an existing thread
            mBundle.putSerializable("data_thread", mCurrentThreadId);
            mBundle.putInt("ENTRANCE_TYPE", 10);
        }
        
        intent.putExtras(mBundle);
        // The result is set before finish so the caller sees RESULT_OK with the selection.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Adds the phone to the selection, checks the item and updates the select mode.
     * 
     * @param phone
     *            : selected phone
     */
    private void handleDialogPhoneSelection(PhoneItem phone, ContactItemView itemView) {
        // Shared by the single-phone, narrowed and dialog paths; each call adds one phone, checks
        // the row and recomputes the mode.
        mPhoneSelectedList.add(phone);
        itemView.setChecked(true);
        boolean ignoreNewConversationMode = !ContactSelectionUtil.isNewConversationMode(mSelectMode);
        mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList,
                mPhoneSelectedList, ignoreNewConversationMode);
    }

    /**
     * refresh user interface related to the mBusinessContactsAdapter. it's have nothing to do with the checked status.
     * it recover tab and filter status.
     */
    private void refreshBusinessTab() {
        // Unlike the task, this queries on the calling thread and replaces only the business
        // cursor, keeping the current search term and filters.
        int filterMode = ContactSelectionUtil.retrieveFilterMode(isGroupContactFilterActivated, isBuisnessContactFilterActivated);
        mBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext()).getBusinessContactTab(
                mSelectMode, filterMode, mSearchContent);
        mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
        mSwitchView.setLeftTabNum(mBusinessContactsCursor != null ? mBusinessContactsCursor.getCount() : 0);
    }

    private void refreshNotBusinessTab() {
        // Requeries the not-business tab on the calling thread with the current search term.
        mNotBusinessContactsCursor = ContactCursorManager.getInstance(getApplicationContext())
                .getNotBusinessContactTab(true, mSearchContent);
        mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
        mSwitchView.setRightTabNum(mNotBusinessContactsCursor.getCount());
    }

    
    // ===========================================================================================
    // Bottomed bar action
    // ===========================================================================================
    @Override
    public void onClickSearch(View view) {
        // Only opens the search view; the search itself starts when it reports
        // CONTACTS_SEARCH_CONTENT.
        if (mSearchView.getVisibility() != View.VISIBLE) {
            mSearchView.show();
        }
    }

    @Override
    public void onClickOpenMultiselectMode(View view) {
        // Acts only from normal mode and switches both adapters together, which keeps the business
        // adapter's mode valid for both tabs in the checks elsewhere.
        if (mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
            Logger.i(TAG, "contacts list change to editable mode");
            mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
            mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
            notifyData(mSwitchType);
            checkBottomBar();
        }
    }

    @Override
    public void onClickOpenConversation(View view) {
    }

    @Override
    public void onClickCall(View view) {
    }

    @Override
    public void onClickMenu(View view) {
    }

    @Override
    public void displayAllBusiness() {
        // Clears both filters so the business query runs with the mode retrieveFilterMode returns
        // for false and false.
        isGroupContactFilterActivated = false;
        isBuisnessContactFilterActivated = false;
        refreshFilterListView();
    }

    @Override
    public void onClickFilterGroupContactBusiness(View iconGroupFilter, View iconSingleBusinessFilter) {
        isBuisnessContactFilterActivated = false;
        // Toggles the group filter and clears the other. For example, with group on, a click on
        // the single filter gives group off and single on.
        isGroupContactFilterActivated = !isGroupContactFilterActivated;
        refreshFilterListView();
    }

    @Override
    public void onClickFilterSingleContactBusiness(View businessSingleIcon, View groupBusinessIcon) {
        isGroupContactFilterActivated = false;
        // Same toggle for single business contacts: a second click on it returns both flags to
        // false.
        isBuisnessContactFilterActivated = !isBuisnessContactFilterActivated;
        refreshFilterListView();
    }

    @Override
    public void onClickDone(View view) {
        // Returns whatever is selected; the button is enabled by checkBottomBar only while
        // something is selected.
        startConversationView();
    }
    
    // ===================================================================================
    // refresh user interface
    // ===================================================================================
    private void refreshSwitchView() {
        // Tab switching is locked in group conversation mode, so the user stays on the current
        // tab.
        if (ContactSelectionUtil.isGroupConversationMode(mSelectMode)) {
            mSwitchView.enableSwitchView(false);
        } else {
            mSwitchView.enableSwitchView(true);
        }
    }

    private void refreshSelectedContactView() {
        if (mPhoneSelectedList.size() > 0 || mGroupBusinessContactSelectedList.size() > 0) {
            mSelectedView.setVisibility(View.VISIBLE);
            // The count is the sum of both lists; for example, two phones and one group show 3.
            mSelectedView.setSelectedCount(mPhoneSelectedList.size() + mGroupBusinessContactSelectedList.size());
            mSearchView.setSelectedCount(mPhoneSelectedList.size() + mGroupBusinessContactSelectedList.size());
        } else {
            mSelectedView.setVisibility(View.GONE);
            mSearchView.setVisibility(View.GONE);
        }
    }

    private void refreshFilterEnableGroup() {
        // Any selected phone of these kinds disables the group filter; the group flag is cleared
        // and its button background is set to transparent.
        boolean containBzooContact = RecipientUtil.isPhoneListHasBzooContact(mPhoneSelectedList);
        boolean containNormalContact = RecipientUtil.isPhoneListHasNormalContact(mPhoneSelectedList);
        boolean containNotInstalledContact = RecipientUtil.isPhoneListHasNotInstalledContact(mPhoneSelectedList);

        if (containBzooContact || containNormalContact || containNotInstalledContact) {
            mBottomBar.enableGroupBusinessFilter(false);
            // clean the the group filter btn
            isGroupContactFilterActivated = false;
            mBottomBar.getGroupFilterBtn().setBackgroundColor(
                    getApplicationContext().getResources().getColor(R.color.transparent));
        } else {
            mBottomBar.enableGroupBusinessFilter(true);
        }
    }

    private void refreshCheckListView() {
        // The model is updated first so the requery and the rebinding see the current lists.
        updateAdapterSelectionModel();
        // reload the business tab only when the select mode changed
        if (mOldSelectMode != mSelectMode) {
            refreshBusinessTab();
        }
        refreshSwitchView();
        refreshSelectedContactView();
        refreshFilterEnableGroup();
    }

    private void refreshFilterListView() {
        updateAdapterSelectionModel();
        // Only the visible tab is requeried; the other keeps its cursor until the next full
        // refresh.
        if (mSwitchType == SwitchView.SWITCH_LEFT) {
            refreshBusinessTab();
        }
        if (SwitchView.SWITCH_RIGHT == mSwitchType) {
            refreshNotBusinessTab();
        }
    }
    
    private void checkBottomBar() {
        // This method only ever hides the multiselect and new-conversation buttons; nothing here
        // makes them visible again.
        if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
            mBottomBar.setMultiselectBtnVisibility(false);
        }
        if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
            mBottomBar.setOpenNewConversationBtnVisibility(false);
        }
        // Filters are re-hidden on the not-business tab after anything that may have shown them.
        if (mSwitchType == SwitchView.SWITCH_RIGHT) {
            mBottomBar.hideFilter();
        }
        // The done button tracks whether either selection list has entries.
        if (((mPhoneSelectedList != null) && (mPhoneSelectedList.size() > 0))
                || ((mGroupBusinessContactSelectedList != null) && (mGroupBusinessContactSelectedList.size() > 0))) {
            mBottomBar.enableCheckContactBtn(true);
        } else {
            mBottomBar.enableCheckContactBtn(false);
        }
    }

    // ===================================================================================
    // LetterView touching Events
    // ===================================================================================
    @Override
    public void onTouchingLetterChanged(String s) {
        Logger.d(TAG, "touching letter ---->" + s);
        // scroll the list to the first item which the header is current touching letter
        ContactListView theList = null;
        ContactCursorAdapter theAdapter = null;

        // The letter is resolved against the visible tab's adapter; any other tab value leaves the
        // list and the adapter null.
        switch (mSwitchType) {
            case SwitchView.SWITCH_LEFT:
                theList = mBusinessContactListView;
                theAdapter = mBusinessContactsAdapter;
                break;
            case SwitchView.SWITCH_RIGHT:
                theList = mNotBusinessContactListView;
                theAdapter = mNotBusinessContactsAdapter;
                break;
        }
        if (theList != null && theAdapter != null) {
            int i = theAdapter.getPositionOfSection(s);
            Logger.d(TAG, "scroll position : " + i);
            Logger.d(TAG, "contactListView count : " + theList.getCount());
            // -1 means no section starts with that letter, and the list stays where it is.
            if (i != -1) {
                theList.setSelection(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Hides a letter toast that is still on screen so it does not outlive the activity.
        ContactLetterView.LetterToast toast = mLetterView.getLetterToast();
        if (toast != null) {
            toast.hidden();
        }
        // A pending refresh is cancelled so it does not bind cursors after the activity is gone.
        if (mRefreshDataTask != null) {
            mRefreshDataTask.cancel(true);
        }
        // Detaching both cursors before super.onDestroy leaves the adapters holding no data.
        mBusinessContactsAdapter.changeCursor(null);
        mNotBusinessContactsAdapter.changeCursor(null);
        super.onDestroy();
    }
}
