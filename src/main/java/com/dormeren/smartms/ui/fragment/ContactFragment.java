/*
 * Shows the contact screen as two cursor-backed lists behind a two-tab switch: the left tab holds
 * business contacts and groups, narrowed by the selection mode and two exclusive filters, and the
 * right tab holds the other contacts. Data flows from ContactCursorManager through
 * RefreshDataAsyncTask, which queries both tabs off the UI thread and then swaps the cursors into
 * the adapters and updates the tab counts and the switch's visibility. A tap either opens a
 * conversation at once or, in multi-select edit mode, adds or removes recipients in two selection
 * lists that both adapters read through one shared ContactSelectedModel. Each change to those
 * lists recomputes mSelectMode, which then drives the business query, whether the tab switch is
 * enabled, and the bottom bar. Bottom-bar and long-press actions start conversations, calls and
 * detail screens from the current selection.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.notification.NewSubscriberNotification;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.activity.ListConversationByGroupActivity;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.VoipSearchActivity;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.adapter.NewContactsAdapter;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ContactChangeObserver;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.ui.view.contact.ContactBottomBar;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactLetterView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.ui.view.contact.SwitchView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as observer of contact-data actions and as listener for the tab switch, the letter index,
 * the bottom bar and the new-contacts dialog, so these events all feed the state held in this one
 * fragment.
 */
public class ContactFragment extends BaseFragment implements ContactChangeObserver, SwitchView.OnSwitchListener,
        ContactLetterView.OnTouchingLetterChangedListener, ContactBottomBar.ContactBottomBarListener,
        NewContactsDialogFragment.NewContactClickListener {
    private static final String TAG = Logger.getTagForClass(ContactFragment.class);

    /**
     * Key used both to register with ContactCursorManager in onCreate and to unregister in
     * onDestroy; the two calls must use the same value.
     */
    private static final String observerKey = ContactFragment.class.getName();
    private ContactBottomBar mBottomBar;
    private ContactListView mBusinessContactListView;
    private ContactListView mNotBusinessContactListView;
    private Cursor mBusinessContactsCursor;
    private Cursor mNotBusinessContactsCursor;
    private ContactCursorAdapter mBusinessContactsAdapter;
    private ContactCursorAdapter mNotBusinessContactsAdapter;
    private SwitchView mSwitchView;
	/**
	 * Selection mode captured at the start of each list tap; refreshCheckListView compares it with
	 * mSelectMode to decide whether the business tab must be queried again.
	 */
	protected int mOldSelectMode;
    private ImageButton mOpenConversation;
    private ContactLetterView mLetterView;

    /**
     * Current recipient selection mode, recomputed by ContactSelectionUtil after each add, remove
     * or clear of recipients; it is passed to the business-tab query and decides whether the tab
     * switch is enabled.
     */
    private int mSelectMode = ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT;
    /**
     * Tab currently shown; it starts on the left (business) tab and is changed only in onSwitch.
     */
    private int mSwitchType = SwitchView.SWITCH_LEFT;

    /**
     * Phones chosen as recipients. The field is sometimes given a new list object rather than
     * being cleared, so after such a reassignment updateAdapterSelectionModel has to run before
     * the adapters see the change.
     */
    public ArrayList<PhoneItem> mPhoneSelectedList = new ArrayList<PhoneItem>();

    /**
     * Groups chosen as recipients; together with the phone list it forms the selection handed to
     * conversations and calls.
     */
    public ArrayList<ContactItem> mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();

    /**
     * Contacts announced by a new-subscriber notification; while the list is non-empty,
     * showNewContactsDialog displays them, and dismissing that dialog resets it to an empty list.
     */
    private List<ContactItem> mAddedContactNotificationList;

    /**
     * Read from the launching intent's "count" extra in onAttach; a value above 1 makes
     * onActivityCreated switch to the business tab.
     */
    private int notificationContactCounts = 0;
    /**
     * The refresh task currently running, or null; each new refresh cancels the previous task
     * before starting, and onPostExecute sets this back to null.
     */
    private RefreshDataAsyncTask mRefreshDataTask;

    /**
     * Current search text, null when no search is applied. It is set from the task's first
     * parameter in doInBackground and reused by every later query, so plain reloads keep the
     * search until the cancel-search action clears it.
     */
    private String mSearchContent;
    
    /**
     * True while the user is in search input; set by the search-content action and cleared by the
     * cancel-search action.
     */
    public boolean mIsUserInputSearchStatus = false;

    /**
     * Filter flags for the business tab; each click handler clears the other flag before toggling
     * its own, so through those handlers at most one is true.
     */
    private boolean isGroupContactFilterActivated = false;
    private boolean isBuisnessContactFilterActivated = false;
    /**
     * One model object shared by both adapters; it holds the two selection lists so each row can
     * show its checked state.
     */
    private ContactSelectedModel mContactSelectedModel = new ContactSelectedModel();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated against the activity with no parent; initView later looks views
        // up through the activity rather than through this returned view.
        View view = View.inflate(getActivity(), R.layout.fragment_contact, null);
        BitmapUtil.fixBackgroundRepeat(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
 
        super.onActivityCreated(savedInstanceState);
        FontUtil.initializeCustomFonts(mActivity, getView());
        // onAttach runs before this callback, so the notification count taken from the intent is
        // already known here.
        if (notificationContactCounts > 1) {
            switchToBusinessView();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the intent has no extras the count keeps its default of 0; a missing "count" key
        // also yields 0 from getInt.
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            notificationContactCounts = extras.getInt("count");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for contact-data actions under observerKey; onDestroy removes the same key.
        ContactCursorManager.getInstance(getActivity()).registerObserver(observerKey, this);
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume ");
        // Each resume re-derives filter and switch enablement from the current selection and
        // returns the view to the business tab, whatever tab was shown before.
        refreshFilterEnableGroup();
        refreshSwitchView();
        mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
        ((MainActivity) mActivity).WakeUpContactSyncTask();
    }

    @Override
    public List<MenuInfo> createMenuInfos() {

        return null;
    }

    @Override
    public PopupMenu.OnMenuItemClickListener menuItemClickOption() {

        return new PopupMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0 is handled: it opens the help website, taken from a string
                // resource, in a browser; any other position does nothing.
                switch (position) {
                    case 0:
                        // We need to create an Intent with an action and a Uri
                        // to pass to the action
                        Uri mUri = Uri.parse(getString(R.string.user_help_website));
                        // Creates a new Intent to view a web resource
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                        // Starts the Activity - views your website in a browser
                        startActivity(mIntent);
                        break;
                }

            }
        };
    }

    @Override
    public void onChanged(int tag, Object data) {
        Logger.d(TAG, "CONTACTS_NEED_FRESH_DATA  onChanged= " + tag);
        switch (tag) {
            // These four data actions only call refreshDataTask, which asks ContactCursorManager
            // to start its own refresh; this fragment's lists are not queried again in this
            // branch.
            case Action.CONTACTS_NEED_FRESH_DATA:
            case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
            case Action.NET_CONTACTS_SYNC_COMPLETED:
            case Action.COMPANY_INFORMATION_CHANGED:
                refreshDataTask();
                break;

            case Action.CONTACTS_CANCEL_SEARCH:
                Logger.d(TAG, "CONTACTS_CANCEL_SEARCH");
                // Both lists must have been found by initView before search mode can be switched
                // off.
                if (mNotBusinessContactListView == null || mBusinessContactListView == null) {
                    return;
                }
                mNotBusinessContactListView.setSearchMode(false, null);
                mIsUserInputSearchStatus = false;
                mBusinessContactListView.setSearchMode(false, null);
                if (mLetterView != null) {
                    mLetterView.setVisibility(View.VISIBLE);
                }
                // Reloads only when a search was actually applied, so cancelling an empty search
                // runs no query; mSearchContent is cleared first so initData queries without
                // search text.
                if (!StringUtil.isEmpty(mSearchContent)) {
                    mSearchContent = null;
                    initData();
                }
                break;
            case Action.CONTACTS_SEARCH_CONTENT:
                mIsUserInputSearchStatus = true;
                // data is taken to be a String array whose first element is the typed text.
                if (data != null && mLetterView != null) {
                    String s = ((String[]) data)[0];
                    mLetterView.setVisibility(View.INVISIBLE);
                    mNotBusinessContactListView.setSearchMode(true, s);
                    mBusinessContactListView.setSearchMode(true, s);
                    // An empty string while no search is applied does nothing; otherwise
                    // searchData runs, which also ignores text equal to the current search.
                    // Example: typing "a" from nothing starts a query with "a"; clearing back to
                    // "" starts another one with "" as the search text.
                    if ("".equals(s) && StringUtil.isEmpty(mSearchContent)) {
                    } else {
                        searchData((String[]) data);
                    }
                }
                break;
            case Action.CONTACTS_DONE:
                Logger.d(TAG, "CONTACTS_SEARCH_DONE");
                // clearSelectedContact already starts a reload, and the initData call after it
                // cancels that task and starts a new one. The count sent afterwards is the size of
                // the phone list just cleared, so it is 0.
                clearSelectedContact();
                initData();
                invalidateBottomBar();
                mActionObservable.notifyChanged(Action.CONTACTS_UPDATE_SELECTED_COUNT, mPhoneSelectedList.size());
                break;
            case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
                // Same preference rules as in RefreshDataAsyncTask.onPostExecute: the switch is
                // shown only when lock changes are allowed and the local lock is off; in every
                // other case the business tab is forced and the switch hidden.
                SmartMsPreference preference = SmartMsPreference.getInstance(mActivity);
                if(!preference.getBoolean("AllowOrganizationLockChange", false)){
                	if (mSwitchView != null){
                		switchToBusinessView();
                		mSwitchView.setVisibility(View.GONE);
                		}
                }else {
                	if (!preference.getBoolean("OrganizationLockLocal", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL)) {
                    	if (mSwitchView != null){
                    		mSwitchView.setVisibility(View.VISIBLE);
                    		}
                    
                	} else {
                    	if (mSwitchView != null){
                    		switchToBusinessView();
                    		mSwitchView.setVisibility(View.GONE);
                    		}
                	}
                	
                }
            	break;
            case Action.CONTACT_NOTIF_ADD_SUBSCRIBER:
                // The cast is unchecked, so data must be a List of ContactItem for this action.
                // The dialog appears at once only while the fragment is visible; otherwise the
                // list waits for a later showNewContactsDialog call, such as after a refresh or on
                // menu visibility.
                mAddedContactNotificationList = (List<ContactItem>) data;
                showNewContactsDialog();
                break;

            case Action.CONTACTS_CLEAR_EDIT_MODE:
                // Acts only when the lists are in edit mode, judged by the not-business adapter;
                // both adapters are switched back together.
                if (mNotBusinessContactsAdapter != null && mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
                    mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
                    mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);

                    clearSelectedContact();
                    // The business adapter is rebuilt around the current cursor and the shared
                    // model and bound to its list again, after which the data is reloaded and the
                    // visible adapter redrawn.
                    mBusinessContactsAdapter = new ContactCursorAdapter(mActivity,
                            mBusinessContactsCursor, mContactSelectedModel);
                    mBusinessContactsAdapter.setActivity(getActivity());
                    mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
                    initData();
                    notifyData(mSwitchType);
                }
                break;
            case Action.CONTACT_SWITCH_BUSINESS:

                switchToBusinessView();

                break;

        }
    }

    /**
     * Does nothing until initView has found the switch.
     */
    public void switchToBusinessView() {
        if (mSwitchView != null) {
            mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
        }
    }

    @Override
    public void onSwitch(int type) {
        // The tab is recorded first because notifyData, invalidateBottomBar and the letter index
        // all read mSwitchType. The business filter is offered only on the left tab.
        mSwitchType = type;
        switch (type) {
            case SwitchView.SWITCH_LEFT:
                Logger.d(TAG, "SWITCH_BUSINESS : Switch the subscribed contacts");
                mNotBusinessContactListView.setVisibility(View.GONE);
                mBusinessContactListView.setVisibility(View.VISIBLE);
                mBottomBar.showFilter();
                break;

            case SwitchView.SWITCH_RIGHT:
                Logger.d(TAG, "Switch to all contacts");
                mNotBusinessContactListView.setVisibility(View.VISIBLE);
                mBusinessContactListView.setVisibility(View.GONE);
                mBottomBar.hideFilter();
                break;
        }
        notifyData(mSwitchType);
        invalidateBottomBar();
        refreshFilterEnableGroup();
    }

    @Override
    public void initView() {
        // Views are looked up in the activity's hierarchy, so the fragment's layout must already
        // be attached to the activity when this runs.
        mSwitchView = (SwitchView) mActivity.findViewById(R.id.contact_switch);
        mLetterView = (ContactLetterView) mActivity.findViewById(R.id.contact_letter);
        mNotBusinessContactListView = (ContactListView) mActivity
                .findViewById(R.id.contact_list_all);
        mBusinessContactListView = (ContactListView) mActivity.findViewById(R.id.contact_list_mgm);
        mBottomBar = (ContactBottomBar) mActivity.findViewById(R.id.contact_bottom_bar);
        mOpenConversation = (ImageButton)mActivity.findViewById(R.id.bottom_open_new_conversation);
        mSwitchView.setRightText(R.string.contact_switch_all);
        mSwitchView.setLeftText(R.string.contact_switch_mgm);
        
        // Blank counters are shown until a refresh fills them in.
        if (mSwitchView != null) {
            if ((mSwitchView.areCountersEmpty())) {
                mSwitchView.setRightTabNum("");
                mSwitchView.setLeftTabNum("");
            }
        }
        if (mLetterView != null) {
            mLetterView.setVisibility(View.VISIBLE);
        }        
        // initAdapter binds the not-business adapter to its list; the business adapter is bound
        // just below.
        initAdapter();
        mBusinessContactListView.setAdapter(mBusinessContactsAdapter);
        mBusinessContactListView.setOnLetterChangedListener(mLetterView);
        // The open-conversation button starts hidden while multi-selection is not active.
        if (mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
        	mOpenConversation.setVisibility(View.INVISIBLE);    	
        }
    }

    private void initAdapter() {
        // A new model is built on the current selection lists, and both adapters are created with
        // no cursor and share it, so the lists stay empty until a refresh swaps cursors in.
        mContactSelectedModel = new ContactSelectedModel();
        mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
        mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
        mNotBusinessContactsAdapter = new ContactCursorAdapter(mActivity, null, mContactSelectedModel);
        mNotBusinessContactsAdapter.setActivity(getActivity());
        mNotBusinessContactListView.setAdapter(mNotBusinessContactsAdapter);
        mNotBusinessContactListView.setOnLetterChangedListener(mLetterView);
        mBusinessContactsAdapter = new ContactCursorAdapter(mActivity, null, mContactSelectedModel);
        mBusinessContactsAdapter.setActivity(getActivity());
    }

    @Override
    public void initEvent() {
        mSwitchView.setOnSwitchListener(this);

        mLetterView.setOnTouchingLetterChangedListener(this);
        // Both lists share one click and one long-click handler; those handlers tell the tabs
        // apart through mSwitchType and the adapters' show mode.
        mNotBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
        mBusinessContactListView.setOnItemClickListener(mContactItemClickListener);
        mNotBusinessContactListView.setOnItemLongClickListener(mContactItemLongClickListener);
        mBusinessContactListView.setOnItemLongClickListener(mContactItemLongClickListener);
        mBottomBar.setContactBottomBarListener(this);

    }

    @Override
    public void initData() {
        // Cancelling first means only the newest query reaches the adapters; a cancelled task
        // closes its own cursors in onCancelled.
        if (mRefreshDataTask != null) {
            mRefreshDataTask.cancel(true);
        }
        mRefreshDataTask = new RefreshDataAsyncTask();
        // No parameters are passed, so mSearchContent keeps its value and the lists are not
        // scrolled to the top afterwards.
        mRefreshDataTask.execute();
    }

    /**
     * Queries both tabs in the background, then applies the cursors, counts and UI state on the UI
     * thread. The new cursors stay inside the task until onPostExecute hands them to the adapters;
     * a cancelled task closes them instead.
     */
    private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Row counts of the two new cursors; each stays 0 when its query returns null.
         */
        private int mNotBusinessCount;
        private int mBusinessCount;
        /**
         * True only when the task was started with a search string, which makes onPostExecute
         * scroll both lists to their first row.
         */
        private boolean mIsUserInputSearch = false;
        private Cursor mNewBusinessCursor;
        private Cursor mNewNotBusinessCursor;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mSwitchView != null) {
                if ((mSwitchView.areCountersEmpty())) {
                    mSwitchView.setRightTabNum("");
                    mSwitchView.setLeftTabNum("");
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Logger.d(TAG, "Enter RefreshDataAsyncTask doInBackground");

            // A search parameter replaces mSearchContent for this and every later query; without
            // one, the previous search text is reused.
            if (params != null && params.length != 0) {
                mSearchContent = params[0];
                mIsUserInputSearch = true;
            }

            // Combines the two filter flags into the mode the business query expects; the
            // not-business query takes no filter at all.
            int filterMode = ContactSelectionUtil.retrieveFilterMode(isGroupContactFilterActivated,
            		isBuisnessContactFilterActivated);
            
            // The business query also takes mSelectMode, so the business tab offers what fits the
            // current selection mode.
            mNewBusinessCursor = ContactCursorManager.getInstance(mActivity)
                    .getBusinessContactTab(mSelectMode, filterMode, mSearchContent);

            mNewNotBusinessCursor = ContactCursorManager.getInstance(mActivity)
                    .getNotBusinessContactTab(true, mSearchContent);

            if (mNewNotBusinessCursor != null) {
                mNotBusinessCount = mNewNotBusinessCursor.getCount();
            }

            if (mNewBusinessCursor != null) {
                mBusinessCount = mNewBusinessCursor.getCount();
            }

            Logger.d(TAG, "Exit RefreshDataAsyncTask doInBackground");
            return null;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel; the new cursors never
         * reached an adapter, so they are closed here.
         */
        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            if (mNewBusinessCursor != null) {
                mNewBusinessCursor.close();
            }
            if (mNewNotBusinessCursor != null) {
                mNewNotBusinessCursor.close();
            }
        }
        

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Logger.d(TAG, " RefreshDataAsyncTask onPostExecute allCount "
                    + mNotBusinessCount + " businessCount " + mBusinessCount);
            // Tab counts are the new cursor sizes; for example, 12 business rows and 40 other rows
            // put 12 on the left tab and 40 on the right.
            if (mSwitchView != null) {
                mSwitchView.setRightTabNum(mNotBusinessCount);
                mSwitchView.setLeftTabNum(mBusinessCount);
                // Organization lock: unless changes are allowed and the local lock is off, the
                // business tab is forced and the switch hidden.
                SmartMsPreference preference = SmartMsPreference.getInstance(mActivity);
                if(!preference.getBoolean("AllowOrganizationLockChange", false)){
                	switchToBusinessView();
                	mSwitchView.setVisibility(View.GONE);
                }else {
                	if (!preference.getBoolean("OrganizationLockLocal", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL)) {
                		mSwitchView.setVisibility(View.VISIBLE);
                	} else {
                		switchToBusinessView();
                		mSwitchView.setVisibility(View.GONE);
                	}
             	}
                // Any pending new-contact list is shown again after each refresh while the
                // fragment is visible.
                showNewContactsDialog();
            }

            // The selection lists may have been reassigned while the task ran, so the shared model
            // is pointed at the current ones before the adapters redraw.
            mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
            mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
            mBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
            mNotBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
            // The fields take the new cursors only here, on the UI thread, so the adapters switch
            // from one finished query result to the next.
            mBusinessContactsCursor = mNewBusinessCursor;
            mNotBusinessContactsCursor = mNewNotBusinessCursor;
            if (mBusinessContactsAdapter != null) {
                mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
                // A search result starts at its first row.
                if(mIsUserInputSearch){
                    mBusinessContactListView.setSelection(0);
                }
                
            }
            if (mNotBusinessContactsAdapter != null) {
                mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
                if(mIsUserInputSearch){                	
                	mNotBusinessContactListView.setSelection(0);
                }
            }
            
            // Switch enablement, filter enablement and the bottom bar are derived again from the
            // selection after each reload.
            refreshSwitchView();
            refreshFilterEnableGroup();
            invalidateBottomBar();
            // Marks that no refresh is running now.
            mRefreshDataTask = null;
        }
    }


    @Override
    public void onTouchingLetterChanged(String s) {
        Logger.d(TAG, "touching letter ---->" + s);
        ContactListView contactListView = null;
        ContactCursorAdapter contactCursorAdapter = null;
        // The letter index acts on whichever tab is visible.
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
            // A result of -1 is treated as no section for that letter and leaves the scroll
            // position as it is.
            int position = contactCursorAdapter.getPositionOfSection(s);
            Logger.d(TAG, "scroll position : " + position);
            Logger.d(TAG, "contactListView count : " + contactListView.getCount());
            if (position != -1) {
                contactListView.setSelection(position);
            }
        }
    }

    private AdapterView.OnItemClickListener mContactItemClickListener = new AdapterView.OnItemClickListener() {
        // Time of the last accepted tap, shared by both lists because they use this one listener.
        private long mLastClickTime;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            long currentTime = System.currentTimeMillis();
            // Taps within 200 ms of the last accepted one are ignored: a tap at 1150 ms after one
            // at 1000 ms is dropped, one at 1200 ms passes.
            if (currentTime - mLastClickTime < 200) {
                return;
            }
            mLastClickTime = currentTime;
            // Snapshot of the mode before this tap changes the selection; refreshCheckListView
            // compares against it.
            mOldSelectMode = mSelectMode;

            ContactItemView contactItemView = (ContactItemView) view;

            if (!contactItemView.isEnabled()) {
                Logger.d(TAG, "onItemClick : a disabled contact item is clicked");
                return;
            }

            final ContactItem contactItem = contactItemView.getContactItem();

            // Admin-type contacts cannot be combined with others: a lone selected admin phone
            // blocks any further tap, including one that would uncheck it, and an admin contact
            // cannot be added once any phone is selected. Both cases only show a toast and leave
            // the selection as it was.
            if (mPhoneSelectedList.size() == 1 && mPhoneSelectedList.get(0).isAdminType()) {
                Toast.makeText(
                        mActivity.getApplicationContext(),
                        getResources().getString(R.string.cant_add_server_contact,
                                contactItem.getContactName()),
                        Toast.LENGTH_SHORT).show();
            } else if (mPhoneSelectedList.size() > 0 && contactItem.isAdminType()) {
                Toast.makeText(
                        mActivity.getApplicationContext(),
                        getResources().getString(R.string.cant_add_server_contact,
                                contactItem.getContactName()),
                        Toast.LENGTH_SHORT).show();
            } else if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
                // mode multiselection -> we can add several contacts
                if (!contactItemView.isChecked()) {
                    // In edit mode a tap toggles the row; an unchecked row goes through the same
                    // add path as a single tap, which in edit mode only adds recipients and opens
                    // no conversation.
                    handleCheckContact(contactItemView, contactItem);
                } else {
                    handleUncheckContact(contactItemView, contactItem);
                }

                // Runs right after the tap; when a phone picker opens, the choice arrives later
                // and the picker's callback refreshes again.
                refreshCheckListView();

                // Example: two phones and one group give a count of 3.
                int selectedRecipientCount = mPhoneSelectedList.size()
                        + mGroupBusinessContactSelectedList.size();

                mActionObservable.notifyChanged(Action.CONTACTS_UPDATE_SELECTED_COUNT, selectedRecipientCount);

            } else {
                // mode one selection -> open a conversation with the selected contact
                handleCheckContact(contactItemView, contactItem);
            }
        }
    };

    /**
     * Picks the phone to add for a tapped contact from a list already filtered by tab: none shows
     * a toast, one is used directly, and several may first be narrowed in group conversation mode
     * and then offered in a picker. The user's own phone from getMyPhone is refused on each path,
     * and in normal mode a successful pick opens the conversation at once.
     */
    private void showContactPhoneDialog(ContactItem contactItem,
            List<PhoneItem> contactPhoneListToDialog,
            NewContactsAdapter.Checkable contactItemView) {
        if (contactPhoneListToDialog == null || contactPhoneListToDialog.size() == 0) {
            Toast.makeText(getActivity(), R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
        } else if (contactPhoneListToDialog.size() == 1) {
            PhoneItem phoneItem = contactPhoneListToDialog.get(0);
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mActivity).getMyPhone();
            if (myPhoneItem != null && myPhoneItem.equals(phoneItem)) {
                Toast.makeText(
                        getActivity(),
                        R.string.could_not_add_himself_message,
                        Toast.LENGTH_SHORT).show();
            } else {
                handleDialogPhoneSelection(phoneItem, contactItemView);

                // In edit mode the phone is only added to the selection.
                if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                    startConversationView(null);
                }
            }
        } else if (contactPhoneListToDialog.size() > 1) {

        	List<PhoneItem> phones = contactPhoneListToDialog; 

        	// In group conversation mode the list is narrowed with getOnlyTotrInstalledPhone, and
        	// the remaining count picks the path: three phones narrowed to one skip the picker,
        	// narrowed to none they give the not-exist toast.
        	if (ContactSelectionUtil.isGroupConversationMode(mSelectMode)){
            	phones = RecipientUtil.getOnlyTotrInstalledPhone(phones);        		
        	}
        	
        	if (phones.size() == 1){
                PhoneItem phoneItem = phones.get(0);
                PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mActivity).getMyPhone();
                if (myPhoneItem != null && myPhoneItem.equals(phoneItem)) {
                    Toast.makeText(
                            getActivity(),
                            R.string.could_not_add_himself_message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    handleDialogPhoneSelection(phoneItem, contactItemView);

                    if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                        startConversationView(null);
                    }
                }        		
        	}else if (phones.isEmpty()) {
        		Toast.makeText(getActivity(), R.string.contact_phone_not_exist, Toast.LENGTH_SHORT).show();
        	}else {
        		showDialog(contactItem.getContactName(), contactItemView, phones);
        	}
        }
    }

	/**
	 * Shows a picker of the given phones titled with the contact name; the chosen phone is checked
	 * against the user's own phone and otherwise added, followed by a UI refresh and, in normal
	 * mode, opening the conversation.
	 */
	private void showDialog(String title, final NewContactsAdapter.Checkable contactItemView, final List<PhoneItem> phones) {
		DialogUtil.getObjectListDialog(getActivity(), title, new PhoneItemListAdapter(getActivity(), phones),
		        0, 0,
		        new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                // The callback can run after the fragment has been detached from its
		                // activity, so it stops early in that case.
		                if (!isAdded()) {
		                    Logger.e(TAG, "showDialog : fragment not yet attached to the activity");
		                    return;
		                }
		                PhoneItem phoneItem = phones.get(which);
		                PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mActivity).getMyPhone();
		                if (myPhoneItem != null && myPhoneItem.equals(phoneItem)) {
		                    Toast.makeText(getActivity(),
		                            R.string.could_not_add_himself_message,
		                            Toast.LENGTH_SHORT).show();
		                } else {
		                    handleDialogPhoneSelection(phoneItem, contactItemView);
		                    // Needed here because the tap handler's own refresh ran before the
		                    // user picked a phone.
		                    refreshCheckListView();
		                    if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
		                        startConversationView(null);
		                    }
		                }
		            }
		        }).show();
	}

    /**
     * Adds a tapped contact. An individual is resolved to its phones by system contact id,
     * filtered by tab (business phones on the left, Bzoo phones on the right) and passed to
     * showContactPhoneDialog. A group is added to the group list directly and, in normal mode,
     * opened: one related thread opens its last active thread, several open the per-group thread
     * list, and none start a new conversation.
     */
    private void handleCheckContact(NewContactsAdapter.Checkable contactItemView,
            ContactItem contactItem) {
        if (!contactItem.isGroup()) {
            List<PhoneItem> contactPhoneList = PhoneDataProvider.getInstance(
                    mActivity.getApplicationContext()).getPhonesBySystemContactId(
                            contactItem.getSystemContactId());

            if (mSwitchType == SwitchView.SWITCH_LEFT) {
            	List<PhoneItem> contactPhoneListToDialog = RecipientUtil.getOnlyBusinessPhone(contactPhoneList);
        		showContactPhoneDialog(contactItem, contactPhoneListToDialog, contactItemView);
        	}
			else if (SwitchView.SWITCH_RIGHT == mSwitchType) {
            	contactPhoneList = RecipientUtil.getOnlyBzooPhone(contactPhoneList);
            	showContactPhoneDialog(contactItem, contactPhoneList, contactItemView); 				
			} 
        } 
        
        else if (contactItem.isGroup()) {
            // Unlike a phone, a group is added before any mode check or conversation lookup.
            mGroupBusinessContactSelectedList.add(contactItem);
            
            boolean isExistingConversation;
        	// Whether the selection targets an existing conversation is carried over from the
        	// current mode, so recomputing the mode keeps a new-conversation flow new and an
        	// existing one existing.
        	if (ContactSelectionUtil.isNewConversationMode(mSelectMode)){
        		isExistingConversation = false;
        	}else{
        		isExistingConversation = true;        		
        	}
        	
            mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList, mPhoneSelectedList,
            		isExistingConversation);
            if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
                int getCountRelatedThreadByGroup = ThreadDataProvider.getInstance(mActivity)
                        .getCountRelatedThreadsBySystemContactId(contactItem.getSystemContactId());
                if (getCountRelatedThreadByGroup > 0) {
                    if (getCountRelatedThreadByGroup == 1) {
                        ThreadItem lastThreadItem = ThreadDataProvider.getInstance(mActivity)
                                .getLastActiveGroupThreadBySystemContactId(
                                        contactItem.getSystemContactId());
                        if (lastThreadItem != null) {
                            openMessageActivity(lastThreadItem.getId());
                        } else {
                            // The group list is reset to hold only this group before the new
                            // conversation starts.
                            mGroupBusinessContactSelectedList.clear();
                            mGroupBusinessContactSelectedList.add(contactItem);
                            startConversationView(null);
                        }
                    } else {
                        // Several threads: the user chooses among them in a list opened with the
                        // group's system contact id and name.
                        Intent goToListThreadByGroup = new Intent(mActivity,
                                ListConversationByGroupActivity.class);
                        goToListThreadByGroup.putExtra("GroupSystemContactId",
                                contactItem.getSystemContactId());
                        goToListThreadByGroup.putExtra("GroupName", contactItem.getGroupName());
                        startActivity(goToListThreadByGroup);
                    }
                } else {
                    mGroupBusinessContactSelectedList.clear();
                    mGroupBusinessContactSelectedList.add(contactItem);
                   
                    startConversationView(null);

                }
            }

        }
    }

    /**
     * Removes a tapped contact from the selection, a group by list removal and an individual by
     * dropping each selected phone with its system contact id, then recomputes the mode and
     * unchecks the row.
     */
    private void handleUncheckContact(ContactItemView contactItemView, ContactItem contactItem) {
        if (contactItem.isGroup()) {
            mGroupBusinessContactSelectedList.remove(contactItem);
        } else {
        	// The returned list is assigned back to the field and may be a different object;
        	// refreshCheckListView points the model at the field first for that reason.
        	mPhoneSelectedList = RecipientUtil.removeFromListPhoneBySystemContactId(
        			mPhoneSelectedList, contactItem.getSystemContactId());
        }

        boolean isExistingConversation;
    	if (ContactSelectionUtil.isNewConversationMode(mSelectMode)){
    		isExistingConversation = false;
    	}else{
    		isExistingConversation = true;        		
    	}
        
        mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList, mPhoneSelectedList,
        		isExistingConversation);
        contactItemView.setChecked(false);
    }

    /**
     * Brings the UI in line with a changed selection: the model first, then, only when the tap
     * changed mSelectMode, a synchronous query of the business tab (its query depends on the
     * mode), then switch, filter and bottom-bar state.
     */
    private void refreshCheckListView() {
        updateAdapterSelectionModel();

        if (mOldSelectMode != mSelectMode) {
            refreshBusinessTab();
        }
        refreshSwitchView();
        refreshFilterEnableGroup();
        invalidateBottomBar();

    }

    /**
     * Appends the chosen phone, checks the row and recomputes the mode, keeping the
     * existing-conversation flag from the current mode.
     */
    private void handleDialogPhoneSelection(PhoneItem phoneItem,
			NewContactsAdapter.Checkable contactItemView) {
    	
        mPhoneSelectedList.add(phoneItem);           
        contactItemView.setChecked(true);

        boolean isExistingConversation;
    	if (ContactSelectionUtil.isNewConversationMode(mSelectMode)){
    		isExistingConversation = false;
    	}else{
    		isExistingConversation = true;        		
    	}
                
        mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList, mPhoneSelectedList,
        		isExistingConversation);
    	
	}

    private AdapterView.OnItemLongClickListener mContactItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // no long click in mode multi selection
            if (mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
            // mode single selection
            ContactItemView contactItemV = (ContactItemView) view;
            ContactItem contactItem = contactItemV.getContactItem();
            if (contactItem != null) {
                handleContactItemLongClick(contactItem);
            }
            return true;
        }

    };

   
    /**
     * Starts the conversation for the current selection. With nothing selected it returns both
     * adapters to normal mode and reloads. When isSingleTotrNotInstalledOnlySelected holds, the
     * user confirms first: OK opens the conversation, while the cancel button or back clears the
     * selection. Otherwise it opens the conversation with the given thread id, which may be null.
     */
    private void startConversationView(String currentThreadId) {
        if ((mPhoneSelectedList == null || mPhoneSelectedList.size() == 0)
                && (mGroupBusinessContactSelectedList == null || mGroupBusinessContactSelectedList.size() == 0)) {
            mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
            mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
            initData();
        } else {

            boolean isSingleTotrNotInstalledOnlySelected = ContactSelectionUtil
                    .isSingleTotrNotInstalledOnlySelected(mPhoneSelectedList,
                            mGroupBusinessContactSelectedList);
            if (isSingleTotrNotInstalledOnlySelected) {
                String dialogTitle = mActivity.getResources().getString(
                        R.string.conversation_with_contact_business_not_installed);
                int positiveBtnResId = R.string.positive_conversation_with_contact_business_not_installed;
                int negativeBtnResId = R.string.negative_conversation_with_contact_business_not_installed;
                AlertDialog dialog = DialogUtil.getStandardDialog(mActivity, "", dialogTitle,
                        positiveBtnResId, negativeBtnResId,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isAdded()) {
                                    Logger.e(TAG,
                                            "startConversationView : fragment not yet attached to the activity");
                                    return;
                                }
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        dialog.dismiss();
                                        openMessageActivity(null);
                                        break;

                                    case DialogUtil.DIALOG_CANCEL:
                                        clearSelectedContact();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });

                // Touching outside does not dismiss, so the selection is cleared only through the
                // cancel button or back.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
                		clearSelectedContact();
					}
				});

                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            } else {                
                openMessageActivity(currentThreadId);
            }
        }
    }

    /**
     * Hands the selection lists and optional thread id to IntentUtil, then removes the
     * new-contacts dialog if it is visible; the transaction is committed only when there is a
     * dialog to remove.
     */
    private void openMessageActivity(String currentThreadId) {
        IntentUtil.startConversation(mActivity, mGroupBusinessContactSelectedList,
        		mPhoneSelectedList, currentThreadId);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        NewContactsDialogFragment newContactsDialogFragment = (NewContactsDialogFragment)getFragmentManager().findFragmentByTag(NewContactsDialogFragment.TAG);
        if (newContactsDialogFragment!=null && newContactsDialogFragment.isVisible()) {
            Logger.d(TAG, "openMessageActivity : newContactsDialogFragment != null ");
            fragmentTransaction.remove(newContactsDialogFragment);  
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the long-press options built by ContactUtil for the contact and dispatches on the
     * chosen label by comparing it with string resources, so a label only reaches its branch if it
     * equals that resource text. Nothing is shown when there are no options.
     */
    private void handleContactItemLongClick(final ContactItem contactItem) {
        Resources resources = mActivity.getResources();
        final String[] dialogChoiceArrayToDialog = ContactUtil.getAlertOptionForContactItem(
                mActivity, contactItem);
        if (dialogChoiceArrayToDialog == null || dialogChoiceArrayToDialog.length == 0) {
            return;
        }
        DialogUtil.getListDialog(mActivity,
                resources.getString(R.string.contact_options), dialogChoiceArrayToDialog,
                0, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) {
                            Logger.e(TAG,
                                    "handleContactItemLongClick : fragment not yet attached to the activity");
                            return;
                        }
                        if (dialogChoiceArrayToDialog[which].equals(getString(R.string.contact_voip_call))) {
                            ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                            PhoneItem phoneItem = null;
                            // A contact pushed from the server is called on its Totr-installed
                            // phone, any other on its Bzoo phone; with no such phone nothing
                            // starts.
                            if(contactItem.isPushedFromServer())
                            	phoneItem = PhoneDataProvider.getInstance(mActivity).getTotrInstalledPhoneItem(contactItem);
                            else
                            	phoneItem = PhoneDataProvider.getInstance(mActivity).getBzooPhoneItem(contactItem);                            	
                            if (phoneItem != null) {
                            	phoneList.add(phoneItem);
                            	mActivity.startOutgoingCall(phoneList, null, "live", null);
                            }

                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_walkie_talkie_call))) {
                            // A group joins the walkie-talkie call as a contact list, an
                            // individual by one phone chosen as in the VoIP branch.
                            if (contactItem.isGroup()) {
                                ArrayList<ContactItem> contactCugList = new ArrayList<ContactItem>();                                
                                contactCugList.add(contactItem);
                                mActivity.startOutgoingCall(null, contactCugList, "PoC", null);
                            } else {
                                ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                                PhoneItem phoneItem = null;
                                if(contactItem.isPushedFromServer())
                                	phoneItem = PhoneDataProvider.getInstance(mActivity).getTotrInstalledPhoneItem(contactItem);
                                else
                                	phoneItem = PhoneDataProvider.getInstance(mActivity).getBzooPhoneItem(contactItem);
                                	
                                if (phoneItem != null) {
                                	phoneList.add(phoneItem);
                                	mActivity.startOutgoingCall(phoneList, null, "PoC", null);
                                }
                            }
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_call))) {
                            call(contactItem);
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_open))) {
                            IntentUtil.startContactViewActivity(getActivity(), contactItem);
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_edit))) {
                            IntentUtil.startContactEditActivity(getActivity(), contactItem);
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.global_delete))) {
                            // Delete only hides admin-type contacts, by setting their hidden
                            // column, and then reloads; for other contacts this option changes
                            // nothing here.
                            if (contactItem.isAdminType()) {
                                ContentValues values = new ContentValues();
                                values.put("hidden", LocalDB.TableContacts.SHOULD_HIDDEN);
                                ContactDataProvider.getInstance(mActivity).updateContact(
                                        contactItem, values);
                                initData();
                            }
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_details))) {

                            // Individual details are opened by system contact id; group details by
                            // name and by the numeric group id passed as text.
                            if(!contactItem.isGroup()) {

                                Intent goTOContactDetailsActivity = new Intent(mActivity, ContactBusinessDetailActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("SystemContactId", contactItem.getSystemContactId());
                                goTOContactDetailsActivity.putExtras(extras);
                                goTOContactDetailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(goTOContactDetailsActivity);

                            } else {

                                Intent goTOContactGroupActivity = new Intent(mActivity, ContactGroupDetailsActivity.class);

                                Bundle extras = new Bundle();
                                extras.putString("GroupName", contactItem.getGroupName());
                                extras.putString("GroupId", String.valueOf(contactItem.getGroupId()));
                                goTOContactGroupActivity.putExtras(extras);
                                goTOContactGroupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(goTOContactGroupActivity);

                            }

                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_email))) {
                            if (!StringUtil.isEmpty(contactItem.getEmail())) {
                                IntentUtil.sendEmail(mActivity, contactItem.getEmail());
                            }
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_group_new_conversation))) {
                            // Starts a new conversation whose group list holds only this contact;
                            // selected phones stay in the selection.
                            mGroupBusinessContactSelectedList.clear();
                            mGroupBusinessContactSelectedList.add(contactItem);
                            startConversationView(null);
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_group_open_conversation))) {
                            // Same thread-count rules as tapping a group in normal mode: one
                            // thread opens the last active one, several open the thread list, none
                            // start a new conversation.
                            if (contactItem.isGroup()) {
                                int getCountRelatedThreadByGroup = ThreadDataProvider.getInstance(
                                        mActivity).getCountRelatedThreadsBySystemContactId(
                                        contactItem.getSystemContactId());
                                if (getCountRelatedThreadByGroup > 0) {
                                    if (getCountRelatedThreadByGroup == 1) {
                                        ThreadItem lastThreadItem = ThreadDataProvider.getInstance(
                                                mActivity).getLastActiveGroupThreadBySystemContactId(
                                                        contactItem.getSystemContactId());
                                        if (lastThreadItem != null) {
                                            openMessageActivity(lastThreadItem.getId());
                                        } else {
                                            mGroupBusinessContactSelectedList.clear();
                                            mGroupBusinessContactSelectedList.add(contactItem);
                                           
                                            startConversationView(null);

                                        }
                                    } else {
                                        Intent goToListThreadByGroup = new Intent(mActivity,
                                                ListConversationByGroupActivity.class);
                                        goToListThreadByGroup.putExtra("GroupSystemContactId",
                                                contactItem.getSystemContactId());
                                        goToListThreadByGroup.putExtra("GroupName",
                                                contactItem.getGroupName());
                                        startActivity(goToListThreadByGroup);
                                    }
                                } else {
                                    mGroupBusinessContactSelectedList.clear();
                                    mGroupBusinessContactSelectedList.add(contactItem);
                                   
                                    startConversationView(null);

                                }
                            }
                        } else if (dialogChoiceArrayToDialog[which].equals(
                                getString(R.string.contact_external_call))) {
                            // This option shows only a toast.
                            Toast.makeText(mActivity, "CallOut", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, null).show();

    }

    /**
     * Dials a contact directly when it has exactly one phone; any other count, zero included, goes
     * to a picker of its phones, and the pick dials that phone.
     */
    private void call(ContactItem item) {
        List<PhoneItem> phones = PhoneDataProvider.getInstance(getActivity()).getContactPhones(
                item);
        if (phones.size() == 1) {
            PhoneItem firstPhoneItem = phones.get(0);
            IntentUtil.startCallActivity(getActivity(), firstPhoneItem);
        } else {
            DialogUtil.getObjectListDialog(mActivity, item.getContactName(), new PhoneItemListAdapter(mActivity, phones),
                    0, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isAdded()) {
                                Logger.e(TAG, "call : fragment not yet attached to the activity");
                                return;
                            }
                            PhoneItem phoneItem = phones.get(which);
                            IntentUtil.startCallActivity(getActivity(), phoneItem);
                        }
                    }).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves edit mode: both adapters return to normal, the selection lists get new
        // empty objects, a new-conversation mode falls back to the default, the search is dropped
        // and data reloads. Returning true consumes the press; outside edit mode the base class
        // decides.
        if (mNotBusinessContactsAdapter != null && mNotBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
            Logger.i(TAG, "onKeyDown : contacts list clear editable mode");
            mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);
            mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_NORMAL);

            mPhoneSelectedList = new ArrayList<PhoneItem>();
            mGroupBusinessContactSelectedList = new ArrayList<ContactItem>();
            if (ContactSelectionUtil.isNewConversationMode(mSelectMode)){
            	mSelectMode = ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT;            	
            }
            // Needed because the selection fields now point to new lists.
            updateAdapterSelectionModel();
            mSearchContent = null;

            initData();
            notifyData(mSwitchType);
            invalidateBottomBar();

            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Queries the business tab synchronously on the calling thread with the current mode, filter
     * and search, and updates the left counter.
     */
    private void refreshBusinessTab() {
        int filterMode = ContactSelectionUtil.retrieveFilterMode(isGroupContactFilterActivated,
        		isBuisnessContactFilterActivated);
        mBusinessContactsCursor = ContactCursorManager.getInstance(mActivity.getApplicationContext()).
                getBusinessContactTab(mSelectMode, filterMode, mSearchContent);
        mBusinessContactsAdapter.changeCursor(mBusinessContactsCursor);
        mSwitchView.setLeftTabNum(mBusinessContactsCursor.getCount());
    }

    /**
     * Queries the other tab the same way; its query takes the search text but no filter.
     */
    private void refreshNotBusinessTab() {
        mNotBusinessContactsCursor = ContactCursorManager.getInstance(
                mActivity.getApplicationContext()).getNotBusinessContactTab(true, mSearchContent);
        mNotBusinessContactsAdapter.changeCursor(mNotBusinessContactsCursor);
        mSwitchView.setRightTabNum(mNotBusinessContactsCursor.getCount());
    }

    /**
     * Toggles the group filter and always clears the business filter. Example: group off and
     * business on, a tap here leaves group on and business off; a second tap turns group off
     * again.
     */
    @Override
    public void onClickFilterGroupContactBusiness(View iconGroupFilter, View iconSingleBusinessFilter) {
    	isBuisnessContactFilterActivated = false;
        isGroupContactFilterActivated = ! isGroupContactFilterActivated;
        refreshFilterListView();
    }

    /**
     * Mirror of the group filter handler: toggles the business filter and always clears the group
     * one.
     */
    @Override
    public void onClickFilterSingleContactBusiness(View businessSingleIcon, View groupBusinessIcon) {
    	isGroupContactFilterActivated = false;
        isBuisnessContactFilterActivated = ! isBuisnessContactFilterActivated;
        refreshFilterListView();
    }

    @Override
    public void onClickSearch(View view) {
        // Search opens only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            Logger.d(TAG, "onClickSearch: Click search button");
            ((MainActivity) getActivity()).showContactSearchView(null);
        }
    }

    @Override
    public void onClickMenu(View view) {
        CommonUtil.displaySoftMenu(mActivity, mPopupMenu, view, mBottomBar);
    }

    /**
     * Starts a search refresh for the first element of data unless it equals the current search
     * text; the running task is cancelled and the array is passed as task parameters so
     * doInBackground stores the new text.
     */
    private void searchData(String[] data) {
        Logger.d(TAG, "search contact data");
        if (data == null) {
            return;
        }

        if (data[0].equals(mSearchContent)) {
            return;
        }

        if (this.mRefreshDataTask != null) {
            this.mRefreshDataTask.cancel(true);
        }
        this.mRefreshDataTask = new RefreshDataAsyncTask();
        this.mRefreshDataTask.execute(data);
    }

    /**
     * Re-applies filters only to the visible tab.
     */
    private void refreshFilterListView() {
        updateAdapterSelectionModel();

        if (mSwitchType == SwitchView.SWITCH_LEFT) {
            refreshBusinessTab();
        }

        if (SwitchView.SWITCH_RIGHT == mSwitchType) {
            refreshNotBusinessTab();
        }
    }

    /**
     * When any selected phone is a Bzoo, normal or not-installed contact, the group filter is
     * disabled, its button made transparent and its flag cleared, without querying the list again.
     * With only other phones, or none, the filter is enabled.
     */
    private void refreshFilterEnableGroup() {
    	
    	boolean isPhoneListHasBzooContact = RecipientUtil.isPhoneListHasBzooContact(mPhoneSelectedList);
    	boolean isPhoneListHasNormalContact = RecipientUtil.isPhoneListHasNormalContact(mPhoneSelectedList);
    	boolean isPhoneListHasNotInstalledContact = RecipientUtil.isPhoneListHasNotInstalledContact(mPhoneSelectedList);
        
        if (isPhoneListHasBzooContact
        		|| isPhoneListHasNormalContact 
        		|| isPhoneListHasNotInstalledContact ) {
        	
        	mBottomBar.enableGroupBusinessFilter(false);   
        	mBottomBar.getGroupFilterBtn().setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
            isGroupContactFilterActivated = false; 
                     	
        } else {
        	mBottomBar.enableGroupBusinessFilter(true);
        }
    }

    /**
     * Once the mode says a text selection contains a group contact, tab switching is turned off,
     * so the selection stays on the business tab.
     */
    private void refreshSwitchView() {
        if (mSelectMode == ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT
                || mSelectMode == ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT) {
            mSwitchView.enableSwitchView(false);

        } else {
            mSwitchView.enableSwitchView(true);
        }
    }

    /**
     * Edit mode shows the open-conversation button, hides multiselect and enables the open and
     * VoIP buttons only when at least one phone or group is selected. Normal mode hides
     * open-conversation, shows multiselect and enables VoIP. On the right tab the filter is hidden
     * in both modes.
     */
    private void invalidateBottomBar() {

        if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_EDIT) {
            mBottomBar.setOpenNewConversationBtnVisibility(true);
            mBottomBar.setMultiselectBtnVisibility(false);
            if ( (mGroupBusinessContactSelectedList != null && mGroupBusinessContactSelectedList.size() > 0) 
            		|| (mPhoneSelectedList != null && mPhoneSelectedList.size() > 0)
            		){
                mBottomBar.enableOpenNewConversationBtn(true);
                mBottomBar.enableVoipBtn(true);
            } else {
                mBottomBar.enableOpenNewConversationBtn(false);
                mBottomBar.enableVoipBtn(false);
            }

        }
        if (mBusinessContactsAdapter.getShowMode() == ContactCursorAdapter.MODE_NORMAL) {
            mBottomBar.setOpenNewConversationBtnVisibility(false);
            mBottomBar.setMultiselectBtnVisibility(true);
            mBottomBar.enableVoipBtn(true);
        }

        if (mSwitchType == SwitchView.SWITCH_RIGHT) {
            mBottomBar.hideFilter();
        }
    }

    /**
     * Only the visible tab's adapter is redrawn.
     */
    private void notifyData(int switchType) {
        switch (switchType) {
            case SwitchView.SWITCH_LEFT:
                mBusinessContactsAdapter.notifyDataSetChanged();
                break;
            case SwitchView.SWITCH_RIGHT:
                mNotBusinessContactsAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void initCustomFonts() {
        // Custom fonts are applied to the tab switch only.
        FontUtil.initializeCustomFonts(getActivity().getApplicationContext(), mSwitchView);

    }

    /**
     * Only asks ContactCursorManager to start its refresh; this fragment's lists are not queried
     * here.
     */
    private void refreshDataTask() {
        ContactCursorManager.getInstance(getActivity()).startRefreshTask();
    }



    /**
     * Reloads one second after a contact change, posted to the main looper so the AsyncTask in
     * initData is started on the UI thread.
     */
    @Override
    public void onContactChanged() {
        if (getActivity() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            }, 1000);
        }
    }

	@Override
	public void onClickOpenConversation(View view) {
        startConversationView(null);
	}

	/**
	 * Null until initView has run.
	 */
	public ContactBottomBar getBottomBar(){
		return mBottomBar;
	}

	/**
	 * Enters edit mode on both adapters, creating them first if either is missing; a call while
	 * already in edit mode does nothing.
	 */
	@Override
	public void onClickOpenMultiselectMode(View view) {
        Logger.d(TAG, "mNotBusinessContactsAdapter =" + mNotBusinessContactsAdapter);
        if (mNotBusinessContactsAdapter == null || mBusinessContactsAdapter == null) {
            Logger.w(TAG,
                    "CONTACTS_SWIPE_LEFT: mNotBusinessContactsAdapter || mBusinessContactsAdapter is null");
            initAdapter();
        }
        Logger.d(TAG, "SHOW MODE " + mNotBusinessContactsAdapter.getShowMode());
        if (mNotBusinessContactsAdapter.getShowMode() != ContactCursorAdapter.MODE_NORMAL) {
            return;
        }
        Logger.d(TAG, "contacts list change to editable mode");
        mNotBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);
        mBusinessContactsAdapter.setShowMode(ContactCursorAdapter.MODE_EDIT);

        notifyData(mSwitchType);
        invalidateBottomBar();		
	}
	
	public boolean isGroupContactFilterActivated(){
		return isGroupContactFilterActivated;
	}
	
    public boolean isBuisnessContactFilterActivated(){
        return isBuisnessContactFilterActivated;
    }
    
    /**
     * Points the shared model at the current list fields and hands it to both adapters; call this
     * after any code that reassigns a selection list.
     */
    private void updateAdapterSelectionModel(){
        mContactSelectedModel.setGroupBusinessContactList(mGroupBusinessContactSelectedList);
        mContactSelectedModel.setPhoneSelectedList(mPhoneSelectedList);
        mBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);
        mNotBusinessContactsAdapter.setContactSelectedModel(mContactSelectedModel);    	
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        ContactCursorManager.getInstance(getActivity()).removeObserver(observerKey);
    }

    @Override
    public void onStop() {
        // Leaving the screen drops any selection; clearSelectedContact also starts a reload.
        clearSelectedContact();
        // Hides a letter toast left by the index so it does not stay on screen.
        ContactLetterView.LetterToast letterToast = mLetterView.getLetterToast();
        if (letterToast != null) {
            letterToast.hidden();
        }
        super.onStop();
    }

    /**
     * Clear the selected contacts and get back to default mode selection
     */
    private void clearSelectedContact() {
        // Lists are cleared in place, so the model and adapters keep the same objects; the mode is
        // then recomputed from the empty lists.
        mGroupBusinessContactSelectedList.clear();
        mPhoneSelectedList.clear();

        boolean isExistingConversation;
    	if (ContactSelectionUtil.isNewConversationMode(mSelectMode)){
    		isExistingConversation = false;
    	}else{
    		isExistingConversation = true;        		
    	}
                
        mSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mGroupBusinessContactSelectedList, mPhoneSelectedList,
        		isExistingConversation);
        updateAdapterSelectionModel();
        initData();

    }

    public void showNewContactsDialog() {
    	
    	// Shown only while the fragment is visible and new contacts are pending.
    	if (this.isVisible() && mAddedContactNotificationList != null && mAddedContactNotificationList.size() > 0) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            NewContactsDialogFragment oldContactsDialogFragment = (NewContactsDialogFragment)getFragmentManager().findFragmentByTag(NewContactsDialogFragment.TAG);
            // A visible earlier dialog is removed in the same transaction, so only one is shown.
            if (oldContactsDialogFragment!=null && oldContactsDialogFragment.isVisible()) {
                Logger.d(TAG, "showNewContactsDialog : oldContactsDialogFragment != null ");
                fragmentTransaction.remove(oldContactsDialogFragment);  
              }

            // The dialog gets a copy of the pending list; the pending list stays until the dialog
            // is dismissed, so later calls can show it again.
            NewContactsDialogFragment newContactsDialogFragment = NewContactsDialogFragment.newInstance(new ArrayList<>(mAddedContactNotificationList));            
            newContactsDialogFragment.setNewContactClickListener(this);
            fragmentTransaction.add(newContactsDialogFragment, NewContactsDialogFragment.TAG);            
            // commitAllowingStateLoss lets this run even after the activity's state has been
            // saved, accepting that the change may be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
            // NewSubscriberNotification is cleared once the dialog has been queued.
            NewSubscriberNotification.clear();
        }
	}

	@Override
	public void onNewContactItemClick(final ContactItem contactItem, final NewContactsAdapter.Checkable contactItemView) {
		// A tapped new contact opens its detail screen, individual or group, the same way as the
		// long-press details option.
		if (contactItem == null){
			Logger.w(TAG, "onNewContactItemClick => contactItem is null");
		}else if (!contactItem.isGroup()) {
            
            Intent goTOContactDetailsActivity = new Intent(mActivity, ContactBusinessDetailActivity.class);
            Bundle extras = new Bundle();
            extras.putString("SystemContactId", contactItem.getSystemContactId());
            goTOContactDetailsActivity.putExtras(extras);
            goTOContactDetailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goTOContactDetailsActivity);

        } else {

            Intent goTOContactGroupActivity = new Intent(mActivity, ContactGroupDetailsActivity.class);

            Bundle extras = new Bundle();
            extras.putString("GroupName", contactItem.getGroupName());
            extras.putString("GroupId", String.valueOf(contactItem.getGroupId()));
            goTOContactGroupActivity.putExtras(extras);
            goTOContactGroupActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goTOContactGroupActivity);

        }	
	}

	@Override
	public void onNewContactDialogDismiss() {
		// Resetting to an empty list stops showNewContactsDialog from showing it again.
		mAddedContactNotificationList = new ArrayList<ContactItem>();		
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
	    super.setMenuVisibility(menuVisible);
	    // The moment the fragment's menu becomes visible is used to show pending new contacts.
	    if (menuVisible){
	    	showNewContactsDialog();
	    }
	}
	
	/**
	 * Stores pending contacts without showing them; the next showNewContactsDialog call does that.
	 */
	public void setAddedContact(ArrayList<ContactItem> addedContactList){
	    mAddedContactNotificationList = addedContactList;
	}


    @Override
    public void displayAllBusiness() {
    	
    	// Clears both filters and queries the visible tab again.
    	isGroupContactFilterActivated = false;
    	isBuisnessContactFilterActivated = false;
    	refreshFilterListView();
    	
    }


    @Override
    public void onClickCall(View view) {
    	
        // The model holds the same lists as the selection fields once updateAdapterSelectionModel
        // has run.
        final List<PhoneItem> recipientList = mContactSelectedModel.getPhoneSelectedList();  
        final List<ContactItem> groupContactList = mContactSelectedModel.getContactBusinessContactList();  
        
        final String[] callOptions = ContactUtil.getListCallOption(getActivity(), recipientList, groupContactList, false);
        
        // On a null or empty option list only the walkie-talkie check runs, which may show its own
        // information dialog, and the method returns without a list dialog.
        if(callOptions == null || callOptions.length==0) {
            if(showDilagProblemWalkieTalkieCall() == false && callOptions != null && callOptions.length > 0) {

                DialogUtil.getListDialog(mActivity, mActivity.getResources().getString(R.string.call_options), callOptions, 0, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isAdded()) {
                                Logger.e(TAG, "onClickCall : fragment not yet attached to the activity");
                                return;
                            }

                            handleSelectedCallOptions(callOptions, which);

                        }
                    },null).show();

                return;
            }
            // Either the walkie talkie problem dialog has been displayed or there is no option to offer
            return;
        }
        
        // Each pick goes through handleSelectedCallOptions, once the fragment is known to be
        // attached.
        DialogUtil.getListDialog(mActivity, mActivity.getResources().getString(R.string.call_options), callOptions, 0, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isAdded()) {
                            Logger.e(TAG, "onClickCall : fragment not yet attached to the activity");
                            return;
                        }

                    	handleSelectedCallOptions(callOptions, which);

                    }
                },null).show();
    }

    /**
     * Checks the walkie-talkie participant count, showing a dialog and returning true on a
     * problem. The maximum comes from a preference with default "15" and stays 0 if it does not
     * parse. Examples: 1 participant gives the not-allowed dialog; 16 with the default gives the
     * too-many dialog; 0 passes; with an unparsable maximum, 3 exceeds 0.
     */
    private boolean showDilagProblemWalkieTalkieCall() {
        boolean isProblemOfWalkieTalkieCall = false;
        String maxParticipantNumberFromPreference = SmartMsPreference.getInstance(
            getActivity()).getString("service_configuration_voip_session_max_participants", "15");
        int maxParticipantNumber = 0;
        try {
            maxParticipantNumber = Integer.parseInt(maxParticipantNumberFromPreference);
        } catch (NumberFormatException e) {

        }
        int newParticipantMember = VoipRecipientUtil.getPocMemberCount(getActivity(), mPhoneSelectedList, mGroupBusinessContactSelectedList);
        if(newParticipantMember == 1) {
            DialogUtil.getInformationDialog(getActivity(), R.string.voip_walkie_talkie_all_contacts_popup_title,
                    R.string.voip_walkie_talkie_all_contacts_not_allowed).show();
            isProblemOfWalkieTalkieCall = true;
        }
        else if(newParticipantMember> maxParticipantNumber) {

            VoipRecipientUtil.showDialogTooMuchContactSelectedForWalkieTalkie(getActivity(),
                maxParticipantNumber);
            isProblemOfWalkieTalkieCall = true;
        }
        return  isProblemOfWalkieTalkieCall;
    }
    /**
     * Runs the chosen call option only while VoIP is idle, otherwise shows an already-in-call
     * toast. Each option acts directly for exactly one selected phone (for walkie-talkie, for any
     * selection) and otherwise opens the VoIP search screen in the matching selection mode; at
     * most one activity is started at the end.
     */
    private void handleSelectedCallOptions(String[] callOptions, int which) {
       

        // Voip is not in call
        if(VoipStackManager.getInstance(mActivity).getCallStatus()==VoipStackManager.STATUS_IDLE) {

        // Voip call
        Intent intent = null;
        if (callOptions[which].equals(
                getString(R.string.contact_voip_call))) {
            // Exactly one phone starts a live call directly, with the group list passed along; any
            // other count goes through the search screen.
            if (mPhoneSelectedList != null && mPhoneSelectedList.size() == 1) {

                mActivity.startOutgoingCall(mPhoneSelectedList, mGroupBusinessContactSelectedList, "live", null);

            } else {
                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION);
            }

        }
        // Walkie talkie call
        else if (callOptions[which] .equals(
                getString(R.string.contact_walkie_talkie_call))) {

            // Any selection, phones or groups, goes through the walkie-talkie checks before
            // calling.
            if ((mPhoneSelectedList != null && mPhoneSelectedList.size() > 0)
                    || (mGroupBusinessContactSelectedList != null && mGroupBusinessContactSelectedList.size() > 0)) {

              handleWalkieTalkieCall();


            } else {
                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_POC_CONVERSATION);
            }

        }
        // Phone call
        else if (callOptions[which].equals(
                getString(R.string.contact_call))) {
            if (mPhoneSelectedList != null && mPhoneSelectedList.size() == 1) {

                PhoneItem phoneItem = mPhoneSelectedList.get(0);
                IntentUtil.startCallActivity(getActivity(), phoneItem);

            } else {
                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_REGULAR_CALL);
                
            }
        } else if (callOptions[which].equals(
                getString(R.string.contact_external_call))) {
            
            if (mPhoneSelectedList != null && mPhoneSelectedList.size() == 1) {
                // nothing is started for a single selected phone
            } else {
                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION);
                
            }
        }

        if (intent != null) {
            startActivity(intent);
        }

        } 
        else {
            Toast.makeText(SmartMsApplication.getContext(),  SmartMsApplication.getContext().getString(R.string.voip_already_in_call), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the PoC call with the whole selection only when the participant checks pass;
     * otherwise their dialog is the only result.
     */
    private void handleWalkieTalkieCall() {

        if(showDilagProblemWalkieTalkieCall() == false) {

            mActivity.startOutgoingCall(mPhoneSelectedList,
                    mGroupBusinessContactSelectedList, "PoC", null);
        }

    }
    @Override
    public void onClickDone(View view) {

    }
}
