/*
 * Lists the conversation threads related to a contact group, identified by the
 * "GroupSystemContactId" and "GroupName" extras. onCreate binds the service and reads the extras,
 * then builds the views and an empty cursor adapter, and initData loads the matching threads on a
 * background AsyncTask and swaps the cursor into the adapter. Tapping a thread opens an options
 * dialog to delete it, mark it read (also syncing read state through the service) or open it. Each
 * local change and each observed change notification reloads the list through initData, with at
 * most one load tracked in mRefreshTask.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.adapter.ThreadCursorAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.thread.ThreadItemView;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity listing the conversations related to a contact group
 */
public class ListConversationByGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = Logger.getTagForClass(ListConversationByGroupActivity.class);
	private ListView mListThreadByGroup;
	private ImageButton backButton;
	private CustomFontTextView groupNameTitle;
	/**
	 * Both come from the launching intent's extras and stay null when there are none; the id
	 * selects which threads load and the name fills the title.
	 */
	private String mGroupSystemContactId, mGroupName;
	private ThreadCursorAdapter mThreadByGroupAdapter;
	/**
	 * Load currently in flight; starting a new load cancels it, so a cancelled task's cursor goes
	 * to onCancelled instead of the adapter.
	 */
	private AsyncTask<Void, Void, Cursor> mRefreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_group_list_thread);
		bindService(null);
		// Extras must be read before initView, which formats mGroupName into the title.
		initResolver(getIntent());
		initView();
		initEvent();
	}

	private void initView() {
	    
		groupNameTitle = (CustomFontTextView) findViewById(R.id.list_conversation_title);
		String conversationTitle = getApplicationContext().getResources().getString(R.string.title_list_conversation_by_thread,
				mGroupName);
		groupNameTitle.setText(conversationTitle);
		backButton = (ImageButton) findViewById(R.id.top_action_bar_back_imagebutton);
		mListThreadByGroup = (ListView) findViewById(R.id.list_thread_by_group);
	}

	private void initResolver(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (intent != null && bundle != null) {
		    
			mGroupSystemContactId = bundle.getString("GroupSystemContactId");
			mGroupName = bundle.getString("GroupName");
			
		}
	}

	private void initEvent() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter starts with no cursor; initData supplies one later through changeCursor.
		mThreadByGroupAdapter = new ThreadCursorAdapter(getApplicationContext(), null, false);
		mListThreadByGroup.setAdapter(mThreadByGroupAdapter);
		initData();
		mListThreadByGroup.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast relies on the adapter producing ThreadItemView rows.
		ThreadItemView threadItemView = (ThreadItemView) view;
		final ThreadItem data = threadItemView.getData();

		if (TextUtils.isEmpty(data.getId())) {
			Toast.makeText(getApplicationContext(), R.string.general_data_corrupt, Toast.LENGTH_SHORT).show();
			return;
		}

		Resources res = getApplicationContext().getResources();

		// The option list varies per thread: a one-to-one thread with unread messages gets delete,
		// mark as read, open and call, while a fully read group thread gets only delete and open.
		final List<String> optionsList = new ArrayList<String>();
		optionsList.add(res.getString(R.string.thread_conversation_options_delete));
		if (data.getUnreadCount() > 0) {
			optionsList.add(res.getString(R.string.thread_conversation_options_mark_as_read));
		}
		optionsList.add(res.getString(R.string.thread_conversation_options_open));
		if (data.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
			optionsList.add(res.getString(R.string.thread_conversation_options_call));
		}
		final String[] options = optionsList.toArray(new String[optionsList.size()]);
		DialogUtil
				.getListDialog(this, res.getString(R.string.thread_conversation_options), options, 0, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Options are matched by label text rather than by which, because
								// positions shift depending on the optional entries added above.
								final String action = options[which];
								if (getString(R.string.thread_conversation_options_delete).equals(action)) {
									deleteThread(data);
								} else if (getString(R.string.thread_conversation_options_mark_as_read).equals(action)) {
									if (data.getUnreadCount() > 0) {
										// mark the unread messages of the thread as read

										ThreadItem thread = ThreadDataProvider.getInstance(getApplicationContext())
												.getThreadById(data.getId());
										// Unread UUIDs are collected before the local update, so
										// the service can sync read state for exactly those
										// messages.
										List<String> unreadMgmMessageUUIDList = MessageDataProvider
												.getInstance(getApplicationContext())
												.getUnreadMessageUUIDByThreadId(data.getId());

										if (unreadMgmMessageUUIDList != null && unreadMgmMessageUUIDList.size() > 0) {
											// The read sync is skipped while mService is null, but
											// the local mark-as-read below still runs.
											if (mService != null) {
												mService.sendSynReadMessage(unreadMgmMessageUUIDList);
											}
										}
										MessageDataProvider.getInstance(getApplicationContext())
												.updateMessagesAsReadByThreadId(thread.getId());
										// Reloads the list so the unread badge disappears.
										initData();
									}

								} else if (getString(R.string.thread_conversation_options_open).equals(action)) {
									IntentUtil.startConversation(getApplicationContext(), null, null,
                                            data.getId());
								} 
							}
						}, null).show();
	}

	/**
	 * Asks for confirmation, then deletes on a background task behind a non-cancelable progress
	 * dialog; pending attachment cleanup runs only when the thread delete reports at least one row
	 * removed.
	 */
	private void deleteThread(final ThreadItem item) {

		DialogUtil.getStandardDialog(this, R.string.global_delete, R.string.thread_dialog_delete_item_message,
				R.string.global_positive, R.string.global_negative, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogUtil.DIALOG_OK:
								new AsyncTask<Void, Void, Void>() {

									private Dialog dialog;
									private boolean isError;

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										dialog = DialogUtil.getProgressDialog(ListConversationByGroupActivity.this, 0,
												R.string.thread_dialog_delete_wait_message, null);
										dialog.setCanceledOnTouchOutside(false);
										dialog.show();
									}

									@Override
									protected Void doInBackground(Void... params) {
										try {
											// get attachments relative to threads which are not downloaded or not uploaded yet
											List<BaseAttachment> relatedNotDownloadedAttachments = AttachmentDataProvider
													.getInstance(getApplicationContext()).getNotDownloadedAttachmentByThread(item.getId());
											List<BaseAttachment> relatedNotUploadedAttachments = AttachmentDataProvider
													.getInstance(getApplicationContext()).getNotUploadedAttachmentByThread(item.getId());
											
											// Both attachment lists are queried by thread id
											// before this delete, while the thread still exists.
											if (ThreadDataProvider.getInstance(getApplicationContext()).deleteThread(
													item) > 0) {

												if (relatedNotDownloadedAttachments != null && relatedNotDownloadedAttachments.size() > 0) {
													deleteNotDownloadedAttachment(relatedNotDownloadedAttachments);
												}

												if (relatedNotUploadedAttachments != null && relatedNotUploadedAttachments.size() > 0) {
													deleteNotUploadedAttachment(relatedNotUploadedAttachments);
												}
											}
										} catch (Exception e) {
											// Any exception from the lookups or deletes ends up as
											// a single failure toast in onPostExecute.
											isError = true;
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										dialog.dismiss();
										if (isError) {
											Resources res = getApplicationContext().getResources();
											// The two strings are joined with no separator, giving
											// the delete label followed directly by the fail
											// label.
											String errorMessage = res
													.getString(R.string.thread_conversation_options_delete)
													+ res.getString(R.string.global_fail);
											Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
													.show();
										} else {
											// A successful delete reloads immediately, without the
											// refresh delay.
											initData();
										}
									}

								}.execute();
								break;
							case DialogUtil.DIALOG_CANCEL:
								dialog.dismiss();
								break;
						}
					}
				}).show();
	}

	public void initData() {
		initData(false);
	}

	/**
	 * Cancels any running load, then queries the threads for mGroupSystemContactId in the
	 * background. isRefresh is unboxed, so it must not be null; true adds a 200 ms wait before the
	 * query.
	 */
	public void initData(final Boolean isRefresh) {
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Cursor doInBackground(Void... params) {
				// Only observer-driven refreshes from onChanged wait. A task cancelled during its
				// sleep is interrupted, swallows the exception and still runs the query, but its
				// cursor is closed in onCancelled rather than shown.
				if (isRefresh) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
				Logger.v(TAG, "Cancel existing refresh task (mode=" + isRefresh + ")");
				return ThreadDataProvider.getInstance(getApplicationContext()).getCursorRelatedThreadsBySystemContactId(mGroupSystemContactId);
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// A null result leaves the current list unchanged.
				if (result != null && getApplicationContext() != null) {
					mThreadByGroupAdapter.changeCursor(result);
				}
				// Clearing the field marks that no load is in flight, so the next initData has
				// nothing to cancel.
				mRefreshTask = null;
			}

			@Override
			protected void onCancelled(Cursor result) {
				// A cancelled task's cursor never reaches the adapter, so it is closed here.
				if (result != null) {
					result.close();
				}
			}
		};
		mRefreshTask.execute();
	}

	@Override
	protected void onDestroy() {
		// The pending load is cancelled before teardown so it cannot deliver into the adapter, and
		// changeCursor(null) detaches the current cursor.
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
			mRefreshTask = null;
		}
		if (mThreadByGroupAdapter != null) {
			mThreadByGroupAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onChanged(final int tag, Object object) {
		Logger.v(TAG, "onChanged = " + tag);
		switch (tag) {
			case Action.NATIVE_MESSAGES_SYNC_COMPLETED:
			case Action.NET_MESSAGE_RECEIVE_COMPLETED:
			case Action.MESSAGE_NEED_REFRESH:
			case Action.THREAD_NEED_REFRESH:
				initData(true);
				break;
		}
	}

}
