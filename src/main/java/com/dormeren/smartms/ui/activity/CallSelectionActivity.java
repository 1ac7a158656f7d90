/*
 * Shows a searchable, letter-indexed contact list and, when a contact is tapped, starts a call
 * whose kind depends on an int extra read at creation. onCreate binds a service, reads the call
 * type, looks up the views, starts a background cursor load and then wires listeners, in that
 * order. Searching and leaving search both go through RefreshDataAsyncTask, which queries a
 * contact cursor off the UI thread and swaps it into the shared adapter. Only one load is tracked
 * in mRefreshDataAsyncTask, and starting a new one cancels the old. The dialer banner is shown or
 * hidden from three preference flags, both at start and when the service reports a visibility
 * change.
 */
package com.dormeren.smartms.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.BaseSearchView;
import com.dormeren.smartms.ui.view.contact.CallSelectionBottomBar;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactLetterView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * CallSelectionActivity lets the user pick a contact to call. Depending on
 * the option it was opened from, it starts a regular call, a VoIP call, a
 * walkie-talkie (PoC) call or an external call.
 */
public class CallSelectionActivity extends BaseActivity implements ContactLetterView.OnTouchingLetterChangedListener,
        CallSelectionBottomBar.CallSelectionBottomBarListener, BaseSearchView.SearchListener {

    private static final String TAG = Logger.getTagForClass(CallSelectionActivity.class);
    /**
     * Matches runs of whitespace; searchContacts removes every match, so a typed "jo hn" is
     * queried as "john".
     */
    private static final String REGEX_SPACE = "\\s+";

    /**
     * Values of the "come_from_call_type" intent extra. Each one selects both the contact query
     * the background task runs and the handler a tap runs; any other value loads no cursor, and a
     * tap then does nothing after the self-check.
     */
    public static final int COME_FROM_REGULAR_CALL_OPTION = 1;
    public static final int COME_FROM_VOIP_CALL_OPTION = 2;
    public static final int COME_FROM_WALKIE_TALKIE_OPTION = 3;
    public static final int COME_FROM_EXTERNAL_CALL_OPTION = 4;

    private ContactListView mContactListView;
    private ContactLetterView mLetterView;
    private BaseSearchView mSearchView;
    private LinearLayout mDialerBanner;
    private CallSelectionBottomBar mBottomBar;

    /**
     * Cursor the adapter currently shows. It is null until the first load finishes and is replaced
     * only in onPostExecute.
     */
    private Cursor mContactsCursor;
    private ContactCursorAdapter mContactCursorAdapter;

    /**
     * The load in flight, or null once it has finished. Each new load cancels this one first, so a
     * slow older query cannot land after a newer one and overwrite its results.
     */
    private RefreshDataAsyncTask mRefreshDataAsyncTask;
    /**
     * Stays 0 if the activity has no intent; 0 matches no case in the query switch or the tap
     * switch.
     */
    private int mCallType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_selection);
        // The connection registers this activity for onChanged callbacks only later, when the
        // binder arrives in onServiceConnected, so early preference changes are not seen through
        // it.
        bindService(mServiceConnection);

        initResolver();

        initView();

        initData();

        // initEvent dereferences the views found in initView, so it must run after it.
        initEvent();
    }

    private void initResolver() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra means a regular call.
            mCallType = intent.getIntExtra("come_from_call_type",
                    COME_FROM_REGULAR_CALL_OPTION);
        }
    }

    private void initView() {
        mContactListView = (ContactListView) findViewById(R.id.activity_call_selection_contact_list_view);
        // The adapter starts with the still-null mContactsCursor and gets real rows through
        // changeCursor when the first load completes.
        mContactCursorAdapter = new ContactCursorAdapter(this, mContactsCursor,new ContactSelectedModel());
        mContactCursorAdapter.setActivity(this);
        mContactListView.setAdapter(mContactCursorAdapter);
        mLetterView = (ContactLetterView) findViewById(R.id.activity_call_selection_contact_letter);
        if (mLetterView != null) {
            mLetterView.setVisibility(View.VISIBLE);
        }
        mSearchView = (BaseSearchView) findViewById(R.id.activity_call_selection_search_view);
        mBottomBar = (CallSelectionBottomBar) findViewById(R.id.activity_call_selection_bottom_bar);
        mDialerBanner=(LinearLayout)findViewById(R.id.activity_call_selection_dialer_banner);

        SmartMsPreference preference = SmartMsPreference.getInstance(this);
        boolean isOrganisationChangeLocal = preference.getBoolean("OrganizationLockLocal",SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
        boolean allowOrganisationLockChange = preference.getBoolean("AllowOrganizationLockChange",false);
        boolean allowCallOut = preference.getBoolean("AllowCallOut",false);
        // The banner is visible only when the lock is not local, lock change is allowed and
        // call-out is allowed. For example, AllowCallOut false hides it whatever the other two
        // flags say.
        if (isOrganisationChangeLocal || !allowOrganisationLockChange || !allowCallOut) {
            if (mDialerBanner!=null)mDialerBanner.setVisibility(View.GONE);
        }else{
            if (mDialerBanner!=null)mDialerBanner.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        // Passing an empty string loads the unfiltered list for the current call type.
        if (mRefreshDataAsyncTask != null) {
            mRefreshDataAsyncTask.cancel(true);
        }
        mRefreshDataAsyncTask = new RefreshDataAsyncTask();
        mRefreshDataAsyncTask.execute("");
    }

    private void searchContacts(String data){
        // After the whitespace is stripped, the old load is cancelled and a new task queries with
        // the compacted text.
        String search = data.replaceAll(REGEX_SPACE, "");
        if (mRefreshDataAsyncTask != null) {
            mRefreshDataAsyncTask.cancel(true);
        }
        mRefreshDataAsyncTask = new RefreshDataAsyncTask();
        mRefreshDataAsyncTask.execute(search);
    }

	private void initEvent() {
        // The letter strip follows list scrolling, and touching a letter scrolls the list through
        // onTouchingLetterChanged.
        mContactListView.setOnLetterChangedListener(mLetterView);
        mLetterView.setOnTouchingLetterChangedListener(this);
        mBottomBar.setCallSelectionBottomBarListener(this);
        mSearchView.setSearchListener(this);
        // Tapping the banner opens DialerActivity for a number that is not in the list.
        mDialerBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DialerActivity.class);
                startActivity(intent);
            }
        });

        mContactListView.setOnItemClickListener(mOnContactClickListener);
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        Logger.d(TAG, "touching letter ---->" + s);
        if (mContactListView != null && mContactCursorAdapter != null) {
            // The adapter returns -1 for a letter with no contacts under it; in that case the list
            // stays where it is.
            int position = mContactCursorAdapter.getPositionOfSection(s);
            Logger.d(TAG, "scroll position : " + position);
            Logger.d(TAG, "contactListView count : " + mContactListView.getCount());
            if (position != -1) {
                mContactListView.setSelection(position);
            }
        }
    }

	@Override
	public void onBackPressed() {
		// In search mode, back leaves search instead of closing: the letter strip returns, search
		// mode and the input are cleared, and the full list is reloaded with an empty query.
		// Otherwise the default back handling runs.
		if(mContactListView.getSearchMode()){
			if(mContactListView!=null){
                if (mLetterView != null) mLetterView.setVisibility(View.VISIBLE);
				mContactListView.setSearchMode(false, null);
				mSearchView.hideSearchInputView();
				searchContacts("");
			}
		}else{
			super.onBackPressed();
		}
	}

    @Override
    public void onTextSearchChanged(String s) {
        Logger.d(TAG, "CALL_SELECTION_SEARCH_TEXT_CHANGED");
        // A null query is ignored. Otherwise the letter strip is hidden while filtering and comes
        // back only when search is left through onBackPressed.
        if(s!=null && mLetterView!=null){
            mLetterView.setVisibility(View.INVISIBLE);
            mContactListView.setSearchMode(true,s);
            searchContacts(s);
        }
    }

	@Override
    public void onSearchBackPressed() {
        Logger.d(TAG, "CALL_SELECTION_SEARCH_BACK_PRESSED");
        // Routes to onBackPressed, so the search back button and the device back key leave search
        // the same way.
        onBackPressed();
    }

	@Override
	public void onClickSearch(View view) {
		Logger.d(TAG, " CLICK_SEARCH");
		if(mBottomBar!=null){
			// Enters search mode with no query and reveals the input; the list is refiltered only
			// once text arrives in onTextSearchChanged.
			mContactListView.setSearchMode(true, null);
			mSearchView.showSearchInputView();
		}
	}

	private AdapterView.OnItemClickListener mOnContactClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row is cast to ContactItemView to read its contact. If any of the contact's
            // phones equals the user's own phone, a toast is shown and the method returns before
            // any call handler runs.
            final ContactItem contactItem = ((ContactItemView) view).getContactItem();
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(CallSelectionActivity.this).getMyPhone();
            List<PhoneItem> phones = PhoneDataProvider.getInstance(CallSelectionActivity.this).getContactPhones(contactItem);
            for (PhoneItem phoneItem : phones) {
                if (myPhoneItem != null && myPhoneItem.equals(phoneItem)) {
                    Toast.makeText(CallSelectionActivity.this, R.string.could_not_add_himself_message,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            switch (mCallType) {
                case COME_FROM_REGULAR_CALL_OPTION:
                    handleRegularCall(contactItem);
                    break;
                case COME_FROM_VOIP_CALL_OPTION:
                    handleVoipCall(contactItem);
                    break;
                case COME_FROM_WALKIE_TALKIE_OPTION:
                    handleWalkieTalkieCall(contactItem);
                    break;
                case COME_FROM_EXTERNAL_CALL_OPTION:
                    handleExternalCall(contactItem);
                    break;
                default:
                    break;
            }
        }

        private void handleExternalCall(final ContactItem contactItem) {
            // A contact that allows VoIP and has the app installed gets a dialog: OK starts a live
            // VoIP call, cancel shows the "CallOut" toast. Any other contact gets the "CallOut"
            // toast at once.
            if (contactItem.isAllowVoip() && contactItem.isTotrInstalled()) {
                AlertDialog dialog = DialogUtil.getStandardDialog(CallSelectionActivity.this, R.string.call_out_selected_contact_allowed_voip_dialog_title,
                        R.string.call_out_selected_contact_allowed_voip_dialog_content, R.string.global_positive, R.string.global_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        startVoipCall(contactItem);
                                        break;
                                    case DialogUtil.DIALOG_CANCEL:
                                    	Toast.makeText(CallSelectionActivity.this, "CallOut", Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            } else {
            	Toast.makeText(CallSelectionActivity.this, "CallOut", Toast.LENGTH_SHORT).show();
            }
        }

        private void handleWalkieTalkieCall(final ContactItem contactItem) {
                // A group contact is sent as a one-element contact list with a null phone list. A
                // single contact is resolved to its phone that has the app installed and sent as a
                // one-element phone list. Both are started with the "PoC" type.
                if (contactItem.isGroup()) {
                    ArrayList<ContactItem> contactCugList = new ArrayList<ContactItem>();
                    contactCugList.add(contactItem);
                    startOutgoingCall(null, contactCugList, "PoC", null);
                } else {
                    PhoneItem phoneItem = PhoneDataProvider.getInstance(getApplicationContext()).getTotrInstalledPhoneItem(contactItem);
                    ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                    phoneList.add(phoneItem);
                    startOutgoingCall(phoneList, null, "PoC", null);
                }
        }

        private void handleVoipCall(final ContactItem contactItem) {
            // A contact with the app and VoIP allowed is called directly. Otherwise a call-out
            // dialog is offered only under the same three flags that show the dialer banner; when
            // the flags do not allow it, a long toast names the VoIP call feature as not allowed.
            if (contactItem.isTotrInstalled() && contactItem.isAllowVoip()) {
                startVoipCall(contactItem);
            } else {
                SmartMsPreference smartMsPreference = SmartMsPreference.getInstance(CallSelectionActivity.this);
                boolean allowCallOut = smartMsPreference.getBoolean("AllowCallOut", false);
                boolean allowOrganizationLockChange = smartMsPreference.getBoolean("AllowOrganizationLockChange", false);
                boolean organizationLockLocal = smartMsPreference.getBoolean("OrganizationLockLocal", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
                if (allowCallOut && allowOrganizationLockChange && (!organizationLockLocal)) {
                    AlertDialog dialog = DialogUtil.getStandardDialog(CallSelectionActivity.this, R.string.call_out_selected_contact_not_allowed_voip_dialog_title,
                            R.string.call_out_selected_contact_not_allowed_voip_dialog_content, R.string.global_positive, R.string.global_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogUtil.DIALOG_OK:
                                            Toast.makeText(CallSelectionActivity.this, "CallOut", Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                } else {
                    Toast.makeText(CallSelectionActivity.this, getString(R.string.voip_contact_feature_not_allowed, getString(R.string.voip_type_call)),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        private void handleRegularCall(final ContactItem contactItem) {
            // if the contact has only one phone, call this phone directly
            final List<PhoneItem> phones = PhoneDataProvider.getInstance(CallSelectionActivity.this).getContactPhones(contactItem);
            // A single phone is called without asking. Otherwise a dialog lists the phones, and
            // the tapped index indexes the same list the adapter was built from, so the row shown
            // and the phone called match. For example, tapping the second row calls phones.get(1).
            if (phones.size() == 1) {
                PhoneItem firstPhoneItem = phones.get(0);
                IntentUtil.startCallActivity(CallSelectionActivity.this, firstPhoneItem);
            } else {
                // otherwise let the user choose one of the contact's phones
                DialogUtil.getObjectListDialog(CallSelectionActivity.this,
                        contactItem.getContactName(), new PhoneItemListAdapter(CallSelectionActivity.this, phones),
                        0, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PhoneItem phoneItem = phones.get(which);
                                IntentUtil.startCallActivity(getApplicationContext(), phoneItem);
                            }
                        }).show();
            }
        }

        private void startVoipCall(final ContactItem contactItem) {
            // Unlike the walkie-talkie path, which uses "PoC", this resolves the same installed
            // phone but starts the call with the "live" type.
            PhoneItem phoneItem = PhoneDataProvider.getInstance(getApplicationContext()).getTotrInstalledPhoneItem(contactItem);
            ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
            phoneList.add(phoneItem);
            startOutgoingCall(phoneList, null, "live", null);
        }
    };

    // refresh the contact cursor in the background
    private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * Stays empty when the task runs with no arguments, which loads the unfiltered list.
         */
        String mSearchContent = "";
        private int mCount;
        private Cursor mCursor;

        @Override
        protected Void doInBackground(String... params) {
            Logger.d(TAG,"Enter RefreshDataAsyncTask doInBackground");
            if(params!=null && params.length!=0){
                mSearchContent = params[0];
            }

            // the first argument is the contact filter type
            switch (mCallType) {
                // Regular, VoIP and external calls share the single-contact selection mode. The
                // walkie-talkie call uses its own mode. An unknown type leaves mCursor null, so
                // onPostExecute keeps the cursor already shown.
                case COME_FROM_REGULAR_CALL_OPTION:
                case COME_FROM_VOIP_CALL_OPTION:
                case COME_FROM_EXTERNAL_CALL_OPTION:
                    mCursor = ContactCursorManager.getInstance(getApplicationContext()).getCursorOfSearchContact(ContactSelectionUtil.ContactSelectionMode.MODE_ALL_SINGLE_CONTACTS,mSearchContent,false);
                    break;
                case COME_FROM_WALKIE_TALKIE_OPTION:
                    mCursor = ContactCursorManager.getInstance(getApplicationContext()).getCursorOfSearchContact(ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR,mSearchContent,false);
                    break;
                default:
                    break;
            }
            if (mCursor != null) {
                mCount = mCursor.getCount();
            }
            Logger.d(TAG,"Exit RefreshDataAsyncTask doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is updated only when the query returned a cursor. Clearing
            // mRefreshDataAsyncTask afterwards marks that no load is pending.
            if (mCursor != null){
                mContactsCursor = mCursor;
                mContactCursorAdapter.changeCursor(mContactsCursor);
            }
            mRefreshDataAsyncTask = null;
        }

        @Override
        protected void onCancelled(Void result) {
            // After a cancellation AsyncTask calls this instead of onPostExecute, so a cursor
            // loaded by a superseded task never reaches the adapter and is closed here.
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped to the service instance stored in mService, and registering
            // this activity as an observer is what lets onChanged run.
            mService = ((TOTRMainService.MainBinder) service).getMainService();
            mService.registerObserver(CallSelectionActivity.this);
        }
    };

    // updates the dialer banner visibility from the preferences
    @Override
	public void onChanged(int dataChanged, Object obj) {
		Logger.d(TAG,"CONTACTS_NEED_FRESH_DATA  onChanged= " + dataChanged);
		// Only CHOOSE_CHANGE_PUBLIC_VISIBILITY is handled. It applies the same visibility rule as
		// initView but checks the flags one step at a time: a disallowed lock change hides the
		// banner first; otherwise a local lock or disallowed call-out hides it. For example, lock
		// change allowed, lock not local and call-out allowed shows the banner.
		switch (dataChanged) {
            case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
                SmartMsPreference preference = SmartMsPreference.getInstance(this);
                boolean allowCallOut = preference.getBoolean("AllowCallOut",false);
                boolean allowOrganisationLockChange = preference.getBoolean("AllowOrganizationLockChange",false);
                if (!allowOrganisationLockChange){
                    if (mDialerBanner!=null)mDialerBanner.setVisibility(View.GONE);
                }else{
                    boolean organisationLockLocal = preference.getBoolean("OrganizationLockLocal",SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
                    if( organisationLockLocal || !allowCallOut ){
                        if (mDialerBanner!=null)mDialerBanner.setVisibility(View.GONE);
                    }else{
                        if (mDialerBanner!=null)mDialerBanner.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
		}
	}
}
