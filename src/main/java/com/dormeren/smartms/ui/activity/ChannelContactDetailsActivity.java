/*
 * Shows the phone numbers that belong to the group contact of a VoIP channel, which is picked by
 * the "GroupId" extra. onCreate reads that id, checks that a channel and a group contact exist for
 * it, and then loads the group's numbers on an AsyncTask. The sorted numbers fill the list, and a
 * long-click can place a call through the bound mService. The header toggle connects to or leaves
 * the channel through VoipCallHandler. Broadcast changes cancel the running load and start it
 * again, or close the screen when the "AllowWalkieTalkie" preference is off.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.PhoneItemComparator;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.adapter.RecipientDetailAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.channel.ChannelContactDetailActionBar;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelContactDetailsActivity extends BaseActivity {

	private static final String TAG = Logger.getTagForClass(ChannelContactDetailsActivity.class);

	private ListView contactDetailList;
	private ProgressBar mLoadingProgress;

	/**
	 * Serves as the channel session id, the contact group id and, once parsed to a long, the id
	 * passed when connecting to the channel.
	 */
	private String groupId;

	private ChannelContactDetailActionBar mTopActionBar;

	/**
	 * The load that is currently running. initData replaces it each time, and onChanged and
	 * onDestroy cancel it so that an old result never reaches the views.
	 */
	private AsyncTask<Void, Void, List<PhoneItem>> mContactGroupDetailsTask;

	private RecipientDetailAdapter mRecipientEditAdapter;


	// =================================== Activity methods ===================================

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_contact_details);

		bindService(null);

		// Must run before initData, which looks everything up by groupId, and initView must also
		// run first because initData and the task use the header, list and progress views.
		initResolver(getIntent());

		initView();

		initData();

		initEvent();
	}


	// =================================== Initialization methods ===================================

	/** View initialization */
	private void initView() {
		contactDetailList = (ListView) findViewById(R.id.channel_contact_detail_list);
		mTopActionBar = (ChannelContactDetailActionBar) findViewById(R.id.channel_contact_detail_action_bar);
		mLoadingProgress = (ProgressBar) findViewById(R.id.channel_contact_detail_loading_progress);
	}

	/** get intent extras to initialize the group id */
	private void initResolver(Intent intent) {
		Bundle extras = intent.getExtras();
		if (intent != null && extras != null) {
			groupId = extras.getString("GroupId");
			// An empty or missing id closes the screen, because every later lookup depends on it.
			if (StringUtil.isEmpty(groupId)) {
				finish();
			}
		}
	}

	private void initData() {
		// No channel stored under this group id means there is nothing to show, so the screen
		// closes.
		VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(this)
				.getVoipChannelBySessionId(groupId);
		if (voipChannelItem == null) {
			finish();
		}
		else {
			final ContactItem item = ContactDataProvider.getInstance(getApplicationContext()).getContactByGroupId(groupId);
			if (item != null) {
				mTopActionBar.setGroupContact(item);
				mContactGroupDetailsTask = new AsyncTask<Void, Void, List<PhoneItem>>() {

					/** {@inheritDoc} */
					@Override
					protected void onPreExecute() {
						// Runs on the UI thread before doInBackground, so the spinner shows during
						// the load.
						mLoadingProgress.setVisibility(View.VISIBLE);
						super.onPreExecute();
					}

					/** {@inheritDoc} */
					@Override
					protected List<PhoneItem> doInBackground(Void... params) {
						// Runs off the UI thread. The list is sorted in place by
						// PhoneItemComparator before it is returned.
						List<PhoneItem> mListPhoneByContactGroup = ContactDataProvider.getInstance(getApplicationContext())
								.getPhoneNumbersInGroup(item, false);
						Collections.sort(mListPhoneByContactGroup, new PhoneItemComparator(ChannelContactDetailsActivity.this));
						return mListPhoneByContactGroup;
					}

					/** {@inheritDoc} */
					@Override
					protected void onPostExecute(List<PhoneItem> result) {
						super.onPostExecute(result);
						// A null or empty result leaves the list without an adapter. The spinner
						// is hidden on either path.
						if (result != null && result.size() > 0) {
							mRecipientEditAdapter = new RecipientDetailAdapter(
									ChannelContactDetailsActivity.this, result, null);
							contactDetailList.setAdapter(mRecipientEditAdapter);
							// The adapter and both listeners get the same result list, so click
							// positions line up with the rows.
							contactDetailList.setOnItemClickListener(RecipientEditListViewListenerUtil
									.getOnItemClickListener(ChannelContactDetailsActivity.this, result));
							contactDetailList.setOnItemLongClickListener(RecipientEditListViewListenerUtil
									.getOnItemLongClickListener(ChannelContactDetailsActivity.this,
											result, null, new RecipientEditListViewListenerUtil.OnClickVoipListener() {

												@Override
												public void onClickVoipCall(ArrayList<PhoneItem> phoneList, ArrayList<ContactItem> contactList, String sessionType, boolean isFromRecipientList) {
													// The call goes out only once the service is bound;
													// before that, choosing a VoIP call does nothing.
													if (mService != null)
														mService.handleOutgoingCall(phoneList, contactList, sessionType, null);
												}
											}));
						}
						mLoadingProgress.setVisibility(View.GONE);
					}
				};
				mContactGroupDetailsTask.execute();
			}
			else
				finish();
		}
	}


	/** Event listener initialization */
	private void initEvent() {
		mTopActionBar.setChannelContactDetailActionBarListener(new ChannelContactDetailActionBar.ChannelContactDetailActionBarListener() {

			@Override
			public void onToogleStateChanged(boolean isActive, SwToggleButton.ToggleCallBack toggleCallBack) {

				// groupId must be numeric, since Long.parseLong throws NumberFormatException
				// otherwise. The toggle's callback is passed through to the handler.
				VoipCallHandler.getInstance(getApplicationContext()).handleConnectToChannel(Long.parseLong(groupId), isActive, toggleCallBack);
			}

			@Override
			public void onClickBack() {
				finish();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void onChanged(int tag, Object data) {
		switch (tag) {
			case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
			case Action.COMPANY_INFORMATION_CHANGED:
				Logger.d(TAG, " cug may change current group so need to refresh data");
				// Cancelling first keeps two loads from both setting the adapter. A cancelled
				// AsyncTask skips onPostExecute.
				if (mContactGroupDetailsTask != null)
					mContactGroupDetailsTask.cancel(true);
				initData();
				break;
			//if there are any numbers or contacts update then re-call the initData method to update the view
			case Action.INSERT_CUG_COMPLETED:
				Logger.d(TAG, " cug may change current group so need to refresh data");
				if (mContactGroupDetailsTask != null)
					mContactGroupDetailsTask.cancel(true);
				initData();
				break;
			case Action.ALLOW_VOIP_FEATURE_CHANGE:
				boolean isAllowWalkieTalkie = SmartMsPreference.getInstance(this).getBoolean(
						"AllowWalkieTalkie", false);
				// The preference defaults to false, so if the key is missing the screen closes.
				if (!isAllowWalkieTalkie) finish();
				break;
			default:
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		if (mContactGroupDetailsTask != null) 
			mContactGroupDetailsTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the header on every return to the screen, so changes to the group contact made
		// elsewhere show up. A missing contact leaves the header as it is.
		ContactItem item = ContactDataProvider.getInstance(getApplicationContext()).getContactByGroupId(groupId);
		if (item != null)
			mTopActionBar.setGroupContact(item);
	}

}
