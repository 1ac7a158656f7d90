/*
 * Shows the phone numbers that belong to one contact group, which the launching intent names with
 * a "GroupId" string extra. onCreate binds the service, reads the id and looks up the views, and
 * then initData resolves the group, sets the action bar title and starts a background task. That
 * task loads and sorts the group's numbers, then fills the list with an adapter and with click and
 * long-click listeners. A long-click VoIP call goes through the bound service. The task is
 * cancelled and restarted when a native contact sync or a company-information change is observed,
 * and it is cancelled on destroy.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.PhoneItemComparator;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.ui.adapter.RecipientDetailAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.BaseTopActionBarView;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactGroupDetailsActivity extends BaseActivity implements BaseTopActionBarView.ActionTopBarListener {
    private static final String TAG = Logger.getTagForClass(ContactGroupDetailsActivity.class);

    private ListView contactInGroup;
    private String GroupId;
    private BaseTopActionBarView mBaseTopActionBarView;
    private RecipientDetailAdapter mRecipientEditAdapter;
    private ProgressBar mContactGroupDetailsLoading;

    /**
     * Holds the latest load task so that onChanged and onDestroy can cancel it. Each initData call
     * that finds a group replaces it.
     */
    private AsyncTask<Void, Void, List<PhoneItem>> mContactGroupDetailsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_details);
        // No connection object is passed here; the long-click handler reads mService only after a
        // null check.
        bindService(null);
        initResolver(getIntent());
        // initView must run before initData, because initData uses the action bar view, the list
        // view and the progress bar.
        initView();
        initData();
    }

    private void initView() {
        contactInGroup = (ListView) findViewById(R.id.contact_in_group);
        mBaseTopActionBarView = (BaseTopActionBarView) findViewById(R.id.base_action_bar);
        mContactGroupDetailsLoading = (ProgressBar) findViewById(R.id.contact_group_details_pb_loading);
    }

    private void initResolver(Intent intent) {
        Bundle extras = intent.getExtras();
        if (intent != null && extras != null) {
            GroupId = extras.getString("GroupId");
        }
    }

    private void initData() {
        // When no group comes back, the title is left unset and no task starts, so the list stays
        // empty.
        final ContactItem item = ContactDataProvider.getInstance(getApplicationContext()).getContactByGroupId(GroupId);
        mBaseTopActionBarView.setBaseTopActionBarListener(this);

        if (item != null) {
            mBaseTopActionBarView.setTitleTopActionBar(item.getGroupName());

            mContactGroupDetailsTask = new AsyncTask<Void, Void, List<PhoneItem>>() {

                @Override
                protected void onPreExecute() {
                    mContactGroupDetailsLoading.setVisibility(View.VISIBLE);
                    super.onPreExecute();
                }

                @Override
                protected List<PhoneItem> doInBackground(Void... params) {
                    // Runs off the main thread; the sort's comparator is given the activity as its
                    // context.
                    List<PhoneItem> mListPhoneByContactGroup = ContactDataProvider.getInstance(getApplicationContext())
                            .getPhoneNumbersInGroup(item, false);
                    Collections.sort(mListPhoneByContactGroup, new PhoneItemComparator(ContactGroupDetailsActivity.this));
                    return mListPhoneByContactGroup;
                }

                @Override
                protected void onPostExecute(List<PhoneItem> result) {
                    super.onPostExecute(result);
                    // A null result sets no adapter. The loading indicator below is
                    // hidden in every case.
                    if (result != null) {
                        // set Adapter for listView
                        mRecipientEditAdapter = new RecipientDetailAdapter(ContactGroupDetailsActivity.this, result, null);
                        contactInGroup.setAdapter(mRecipientEditAdapter);
                        // The click listeners get the same list object as the adapter, so row
                        // positions index into it.
                        contactInGroup.setOnItemClickListener(RecipientEditListViewListenerUtil.getOnItemClickListener(ContactGroupDetailsActivity.this, result));
                        contactInGroup.setOnItemLongClickListener(RecipientEditListViewListenerUtil.getOnItemLongClickListener(ContactGroupDetailsActivity.this, result, null,
                                new RecipientEditListViewListenerUtil.OnClickVoipListener() {
                                    @Override
                                    public void onClickVoipCall(ArrayList<PhoneItem> phoneList, ArrayList<ContactItem> contactList, String callMode, boolean isFromRecipientList) {
                                        // If the service is not connected yet, the call request is
                                        // dropped without any message.
                                        if (mService != null)
                                            mService.handleOutgoingCall(phoneList, contactList, callMode, null);

                                    }
                                }));
                    }
                    mContactGroupDetailsLoading.setVisibility(View.GONE);
                }

            }.execute();
        }
    }

    @Override
    public void onClickIconReturnTopActionBar() {
        finish();
    }

    @Override
    public void onChanged(int tag, Object data) {
        // Both actions reload the whole screen through initData, which also resets the title and
        // the task.
        switch (tag) {
            case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
            case Action.COMPANY_INFORMATION_CHANGED:
                Logger.d(TAG, " cug may change current group so need to refresh data");
                if (mContactGroupDetailsTask != null) {
                    // A cancelled AsyncTask skips onPostExecute, so the older load cannot
                    // overwrite the list after the new one.
                    mContactGroupDetailsTask.cancel(true);
                }
                initData();
                break;
            default:
                break;
        }
    }

    /**
     * Left empty, so the add-contacts action does nothing on this screen.
     */
    @Override
    public void onClickAddContactsListener() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling before super keeps onPostExecute from touching the views of a destroyed
        // activity.
        if (mContactGroupDetailsTask != null) {
            mContactGroupDetailsTask.cancel(true);
        }
        super.onDestroy();
    }

}
