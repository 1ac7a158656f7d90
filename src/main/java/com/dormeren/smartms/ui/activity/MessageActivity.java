/*
 * Hosts one conversation: it works out the recipients from the launching intent or an activity
 * result, finds or creates the stored thread, lists its messages through a cursor adapter and
 * hands outgoing messages to the bound service. InitializeConversationContentTask settles
 * mEntranceType, the thread id and the recipients, and sets up the action bar. It then starts
 * RefreshConversationContentTask, which loads the message cursor into the adapter. Intent parsing,
 * both tasks and the send path share these fields, so each step reads what the one before stored.
 * Service events reach onChanged and mostly restart one of the tasks, and InstanceHandle lets list
 * rows reach the service and select mode.
 */
package com.dormeren.smartms.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.FallbackSmsNotification;
import com.dormeren.smartms.data.notification.NewMessageNotification;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.AudioManager;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.network.http.request.BaseTransaction;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.ui.adapter.MessageCursorAdapter;
import com.dormeren.smartms.ui.fragment.BaseFragment;
import com.dormeren.smartms.ui.fragment.MessageDetailDialogFragment;
import com.dormeren.smartms.ui.fragment.ThreadFragment;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.resolver.InitializeConversationContentTaskParams;
import com.dormeren.smartms.ui.resolver.InitializeConversationContentTaskResult;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.resolver.MessageResolver;
import com.dormeren.smartms.ui.tools.PageRecorder;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.ui.view.attachment.BaseFooterAttachmentsView;
import com.dormeren.smartms.ui.view.listener.MessageViewListenerUtil;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.ui.view.message.ConfigRecipientView;
import com.dormeren.smartms.ui.view.message.MessageActionBar;
import com.dormeren.smartms.ui.view.message.MessageContainerLayout;
import com.dormeren.smartms.ui.view.message.MessageContentEditView;
import com.dormeren.smartms.ui.view.message.MessageReceiveView;
import com.dormeren.smartms.ui.view.message.MessageSendView;
import com.dormeren.smartms.ui.view.message.MessageView;
import com.dormeren.smartms.util.AttachmentLoader;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ObserverUtil;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.nfc.NfcTagUtil;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MessageActivity extends BaseActivity implements MessageContainerLayout.OnInputVisibleListener,
        AttachmentUtil.AttachmentCallback, ActionObserver, AttachmentLoader.IAttachmentLoader,
        MessageActionBar.OnToggleActionBarListener, MessageResolver.IShareLoader,
        MessageContentEditView.ContentEditTouchListener, BaseFooterAttachmentsView.FooterAttachmentListener,
        ConfigRecipientView.OnClickLeaveGroupListener, MessageActionBar.ITookFocus,
        RecipientEditListViewListenerUtil.OnClickVoipListener, NfcTagUtil.INfcTagLoader {

	private String TAG = Logger.getTagForClass(MessageActivity.class);

	public static final int MENU_LEAVE_GROUP = 2;


	/**
	 * Handle given to every MessageCursorAdapter this class creates, so rows can call the service
	 * and switch select mode through the activity. As an inner class it always reads the
	 * activity's current fields, including the mService inherited from the base class.
	 */
	private InstanceHandle mHandle = new InstanceHandle();
	private ProgressBar mLoadProgressBar;
	private MessageContainerLayout mViewContainer;
	private MessageContentEditView mContentEditView;
	private ListView mMessageListView;
	private MessageCursorAdapter mMessageCursorAdapter;
	private MessageActionBar mActionBar;

	/**
	 * The content refresh now in flight, or null. refreshConversationContent cancels and replaces
	 * it, its onPostExecute clears it, and refreshVisibleItems skips in-place row updates while it
	 * is non-null.
	 */
	private RefreshConversationContentTask mRefreshTask;
	private AsyncTask<InitializeConversationContentTaskParams, Object[], InitializeConversationContentTaskResult> mInitializeConversationContentTask;
	
	private TextView mMessageWarningView;

	private String mCurrentThreadId;
	/**
	 * Decides how the conversation is set up. The code uses 4 when recipients are known but no
	 * thread is, 10 once a thread id is known, 11 to reload an existing thread's recipients from
	 * storage, and 15 for a multi-message forward. InitializeConversationContentTask and
	 * sendMessage switch it to 10 once a thread is found or created.
	 */
	private int mEntranceType;

	/**
	 * Recipients handed over on entry by intent extras, an NFC tag or a data URI. Extras may
	 * replace either list with null, which the checks in InitializeConversationContentTask allow
	 * for.
	 */
	private ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
	private ArrayList<ContactItem> mContactGroupBusiness = new ArrayList<ContactItem>();
	
	private AlertDialog mDialogMessageActivityConfirmation;
	protected PopupMenu mPopupMenu;

	/**
	 * Forward state from the launching intent: either a single message id, or a body and
	 * attachment id that InitializeConversationContentTask.onPostExecute loads into the edit box.
	 * onSend clears the single id.
	 */
	private String mMessageToForwardId;
	private String mMessageToForwardMultiple;
	private String mIdAttachementToForwardMultiple;

	private boolean isKeyboardVisible = false;
	/**
	 * Set only for an NFC launch and cleared by checkNfcTag, so the tag contents load once even
	 * though that check runs after every initialize task.
	 */
	private boolean entranceNfcTag = false;
	/**
	 * Time of the last scheduled delivery-report refresh, used to throttle those refreshes in
	 * handleNetDeliveryReportRefreshView.
	 */
	private long mDeliveryReportDeliveryReportTimeStamp;
	/**
	 * Transfer kind last passed to setModeMessageCursorAdpater; onTransferMessage chooses between
	 * forwarding to a contact and by e-mail from it.
	 */
	private int mTypeOfTransfer;
	/**
	 * UUIDs of unread messages collected by checkReadUpdate. handleSendReadMessage sends them
	 * through the service and resets the list to null, and web-chat read events remove entries.
	 */
	private List<String> mUnreadMessagesList;
	private SmartMsPreference mPreference;
	/**
	 * Last message-detail dialog shown; delivery-report events update it while it is visible.
	 */
	private MessageDetailDialogFragment mMessageDetailDialogFragment;

	public MessageContentEditView getContentEditView() {
		return mContentEditView;
	}

	/**
	 * Order matters: views exist only after setContentView, and initView must run before
	 * initResolver because the data-URI path focuses mContentEditView. updateAttachmentCache and
	 * the initialize task both read the thread id and entrance type that initResolver stored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		bindService(null);
		initView();
		initResolver(getIntent());
		initEvent();
		updateAttachmentCache();
		// check if we have a thread Id or there is some recipients and do
		// "resume conversation task" as soon as possible
		InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(
				this, mCurrentThreadId, mEntranceType);
		mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
	}

	private void initView() {
		mViewContainer = (MessageContainerLayout) findViewById(R.id.message_container);
		BitmapUtil.fixBackgroundRepeat(mViewContainer);

		mMessageListView = (ListView) findViewById(R.id.message_list_message);
		mContentEditView = (MessageContentEditView) findViewById(R.id.message_content_edit);
		mLoadProgressBar = (ProgressBar) findViewById(R.id.message_pb_loading);
		mActionBar = (MessageActionBar) findViewById(R.id.message_recipient);

		mMessageWarningView = (TextView) findViewById(R.id.message_exception_warning);
		// The adapter starts with no cursor; RefreshConversationContentTask supplies one later
		// through changeCursor.
		mMessageCursorAdapter = new MessageCursorAdapter(this, null, false, mHandle);
		mMessageListView.setAdapter(mMessageCursorAdapter);
		
		mPreference = SmartMsPreference.getInstance(this);
	}

	private void initResolver(Intent intent) {
		// Reads the launching intent into the shared fields. The paths are an NFC tag, an intent
		// with no extras but a data URI, a share (SEND) intent, and extras carrying either
		// conversation data or a notification type of 8 or 9. A null intent leaves every field at
		// its default.
		if (intent != null) {
			entranceNfcTag = false;
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				entranceNfcTag = true;
				// The tag's recipients replace both lists. With no thread id yet, entrance type 4
				// lets the initialize task look for a group thread with the same members.
				Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> phoneListContactListPair = MessageResolver.handleNfcTagRecipients(this);
				phones = phoneListContactListPair.first;
				mContactGroupBusiness = phoneListContactListPair.second;
				mEntranceType = 4;
				Logger.d("NFC_TAG|" + TAG, "handleNfcTagRecipients ---> phones count = " + phones.size() + " - contacts count = "
                        + mContactGroupBusiness.size() + " - threadId = " + mCurrentThreadId);
			} else {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					Logger.d(TAG, "initResolver : extras is null");
					// The number is the URI's scheme-specific part, so sms:12345 gives 12345,
					// which is converted to international form before the phone lookup. An unknown
					// number leaves the lists empty and the entrance type unset.
					if (intent != null && intent.getData() != null && intent.getData().getSchemeSpecificPart() != null) {
						String phoneNumber = intent.getData().getSchemeSpecificPart();
						PhoneItem currentPhoneItem = PhoneDataProvider.getInstance(getApplicationContext()).getPhoneItemByNumber(
								PhoneNumberUtil.getInternationalNumber(getApplicationContext(), phoneNumber));
						if (null != currentPhoneItem) {
							PhoneItem myPhoneItem = PhoneDataProvider.getInstance(this).getMyPhone();
							if(myPhoneItem.equals(currentPhoneItem)){ // the user try to send message to himself
								Toast.makeText(this, R.string.could_not_add_himself_message, Toast.LENGTH_SHORT).show();
								this.finish();
							}else{
								phones.add(currentPhoneItem);
								// Add focus to MessageComposeView
								mContentEditView.focusInputView();
								mEntranceType = 4;
							}
						}
					}
				} else {
					// getInt returns 0 when the key is absent, so a launch without a notification
					// type takes the conversation-data branch.
					int extraNotification = extras.getInt("notification");
					String action = intent.getAction();
					if ("android.intent.action.SEND".equals(action)) {
						// "share attachment or text"
						mEntranceType = MessageResolver.getIntentFromShare(this, this, this);
					} else if (extraNotification != 8 && extraNotification != 9) {
						// Entrance type 15 carries only the forward body and attachment id. Every
						// other type brings the thread id, the recipient lists and a forward
						// message id, any of which may be absent and so null.
						mEntranceType = extras.getInt("ENTRANCE_TYPE");
						Logger.d(TAG, "mEntranceType " + mEntranceType);
						if (mEntranceType == 15) {
							mIdAttachementToForwardMultiple  = extras.getString("forward_mgm_id_attachement_key");
							mMessageToForwardMultiple = extras.getString("forward_mgm_message_key");
						}else{
							mCurrentThreadId = extras.getString("data_thread"); 
							phones = extras.getParcelableArrayList("phonesList");
							mContactGroupBusiness = extras.getParcelableArrayList("contact_business");
							mMessageToForwardId = extras.getString("data_message_id");
						}
					} else {
						// Notification types 8 and 9 come with queued requests. The tag is parsed
						// as an int for the fallback notification id, so it has to be numeric.
						String tag = extras.getString("data_notification_tag");
						// tell the system we already execute the alert request
						// so remove it from the list
						FallbackSmsNotification.clear(tag, Integer.parseInt(tag), true);

						// The requests are rebound to this context and posted to mHandler, which
						// passes them to the service: type 8 becomes DELIVERY_NOTIFICATION_NOTIFY
						// and type 9 becomes SENDING_FALL_BACK_NOTIFY.
						ArrayList<MessageRequest> requests = extras.getParcelableArrayList("messages");
						if (requests != null) {
							for (MessageRequest request : requests) {
								request._setContext(this);
							}
						}
						if (requests == null || requests.isEmpty()) {
							Logger.d(TAG, "extraNotification:" + extraNotification + " requests is null or empty");
						} else {
							// just send message after building view (service
							// connection)
							Message obtain = Message.obtain();
							obtain.what = extraNotification == 8 ? Action.DELIVERY_NOTIFICATION_NOTIFY : Action.SENDING_FALL_BACK_NOTIFY;
							obtain.obj = requests;
							mHandler.sendMessage(obtain);
							Logger.d(TAG, "Sent event to show notification dialog type " + obtain.what);
						}
						mEntranceType = extras.getInt("ENTRANCE_TYPE");
						mCurrentThreadId = extras.getString("data_thread");
					}
					// For a launch from a notification, the missed-call notification is cleared if
					// a missing call id is present, otherwise the new-message notification for
					// this thread. The fallback SMS notification for the thread is cleared in
					// every extras case.
					boolean shouldClearNotification = extras.getBoolean("data_notification");
					if (shouldClearNotification) {
						if (extras.containsKey("missing_call_local_id")) {
							VoipNotificationManager.getInstance(getApplicationContext()).cancelMissedCallNotification(mCurrentThreadId);
						} else {
						    NewMessageNotification.clear(mCurrentThreadId);
						}
					}
					FallbackSmsNotification.clear(mCurrentThreadId, 0, true);
				}
			}
		}
	}

	/**
	 * One focus listener serves both the message edit text and the recipient search box, and tells
	 * them apart by view id.
	 */
	private void initEvent() {
		mViewContainer.setInputVisibleListener(this);
		mContentEditView.setContentEditTouchListener(this);
		mContentEditView.setBaseFooterAttachmentsListener(this);
		mActionBar.setOnClickBackListener(mClickBackListener);
		mActionBar.getSearchEdit().setOnFocusChangeListener(mContentFocusListener);
		mContentEditView.setOnSendListener(mSendListener);
		mContentEditView.getEditView().setOnFocusChangeListener(mContentFocusListener);
		mActionBar.setOnToggleActionBarListener(this);
		mActionBar.setOnClickLeaveGroupListener(this);
		mActionBar.setOnTookFocus(this);
		mActionBar.setLongClickVoipListener(this);

		// onScroll stores the visible count so that, when scrolling stops, the attachment view of
		// each visible row is refreshed. Rows are LinearLayouts whose first child is the message
		// view.
		mMessageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int mVisibleItemCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					for (int i = 0; i < mVisibleItemCount; i++) {
						View viewItem = view.getChildAt(i);
						if (viewItem instanceof LinearLayout) {
							View layout = ((LinearLayout) viewItem).getChildAt(0);
							if (layout instanceof MessageSendView) {
								((MessageSendView) layout).refreshAttachmentView();
							} else if (layout instanceof MessageReceiveView) {
								((MessageReceiveView) layout).refreshAttachmentView();
							} else if (layout instanceof MessageView) {
								((MessageView) layout).refreshAttachmentView();
							}
						}
					}
					break;
				default:
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mVisibleItemCount = visibleItemCount;
			}
		});
		// A row moving to the scrap heap has its GIF animation stopped, so a recycled row does not
		// keep animating.
		mMessageListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view instanceof LinearLayout) {
					View layout = ((LinearLayout) view).getChildAt(0);
					if (layout instanceof MessageSendView) {
						((MessageSendView) layout).stopGifAnimation();
					} else if (layout instanceof MessageReceiveView) {
						((MessageReceiveView) layout).stopGifAnimation();
					} else if (layout instanceof MessageView) {
						((MessageView) layout).stopGifAnimation();
					}
				}
			}
		});

	}
	
	/**
	 * Caches thumbnails for the thread's attachment paths in the background while the progress bar
	 * shows, then starts the first content refresh and hides the bar. Pairs that are null or have
	 * no path are skipped.
	 */
	private void updateAttachmentCache() {
		AsyncTask<Void, Long, Void> updateAtatchmentImageCache = new AsyncTask<Void, Long, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mLoadProgressBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected Void doInBackground(Void... params) {
				List<Pair<String, String>> attachmentPathList = AttachmentDataProvider
						.getInstance(getApplicationContext())
						.getListAttachmentPathByThreadId(
								3,
								mCurrentThreadId);
				for (Pair<String, String> attachmentPathPair : attachmentPathList) {
					if (attachmentPathPair != null && attachmentPathPair.second != null) {
						ThumbnailManager.getInstance(MessageActivity.this).saveBitmapInCache(attachmentPathPair.second);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				refreshConversationContent(MessageActivity.this.mCurrentThreadId);
				mLoadProgressBar.setVisibility(View.GONE);
			}
		};
		updateAtatchmentImageCache.execute();
	}

	/**
	 * Restores the select-mode action bar, resumes audio, clears this thread's notifications,
	 * updates the warning banner and then marks messages read.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT){
			mActionBar.setMode(MessageActionBar.MODE_SELECT);
		}
		// resume audio
		AudioManager.getInstance(this).resumePlayback();

		CommonUtil.hideSoftInput(this);
		NewMessageNotification.clear(mCurrentThreadId);
		VoipNotificationManager.getInstance(getApplicationContext()).cancelMissedCallNotification(mCurrentThreadId);

		// A full SD card adds its warning, on a new line when another warning is already shown,
		// and is never repeated. Any other non-null result keeps only the network or no-data tip,
		// or hides the banner; a banner holding both the network tip and the SD warning shrinks to
		// the network tip. A null result leaves the banner unchanged.
		String storageCheckResult = FileUtil.checkExternalStorageDirectory(true);

		// check if sd card full or not
		String text;
		if (SmartMsApplication.getContext().getResources().getString(R.string.global_sdcard_full).equals(storageCheckResult)) {
			String warningText = getResources().getString(R.string.message_sd_full);
			if (mMessageWarningView.getVisibility() == View.VISIBLE
					&& !mMessageWarningView.getText().toString().contains(warningText)) {
				text = mMessageWarningView.getText().toString() + "\n" + warningText;
			} else {
				text = warningText;
			}
			mMessageWarningView.setText(text);
			mMessageWarningView.setVisibility(View.VISIBLE);
		} else if (storageCheckResult != null) { // check if there is no network
			text = mMessageWarningView.getText().toString();
			String noNetworkTip = getResources().getString(R.string.message_no_network);
			String noDataTip = getResources().getString(R.string.message_no_data);
			if (text.contains(noNetworkTip)) {
				mMessageWarningView.setText(noNetworkTip);
			} else if (text.contains(noDataTip)) {
				mMessageWarningView.setText(noDataTip);
			} else {
				mMessageWarningView.setVisibility(View.GONE);
			}
		}
		checkReadUpdate();
	}

	/**
	 * Back is always consumed here and routed through handleBackPressed, so the system default
	 * never finishes the activity directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.d(TAG, "onKeyDown");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handleBackPressed();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	


	private void handleBackPressed() {
		// Each back press undoes one layer, in this order: leave select mode, close the edit
		// view's popup, close the popup menu. Only then are the recipient details hidden, followed
		// by either a discard confirmation or a return to the main activity.
		if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT){
			mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer, false, false, null);
			
		}else{
			if (!mContentEditView.dismissPopupWindow()) {
				if (mPopupMenu != null && mPopupMenu.isShowing()) {
					mPopupMenu.dismiss();
				} else {
					if (mActionBar.isMessageRecipientShown()) {
						mActionBar.hideMessageRecipientDetailView();
						mActionBar.invalidateActionBar(true);
					}
					// checkAddedGroupUser returns true when it has shown a confirmation; leaving
					// then waits for the user's choice in that dialog.
					boolean checkAddedGroupUser = checkAddedGroupUser();
					if (!checkAddedGroupUser) {
						CommonUtil.backToMainActivity(this);
					}
				}
			}
		}
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Pauses audio and GIFs, hides the keyboard and sends the collected read receipts before
		// the activity leaves the foreground.
		AudioManager.getInstance(this).pausePlayback();
		stopGifAnimation();
		CommonUtil.hideSoftInput(this);
		handleSendReadMessage();
		super.onPause();
	}

	@Override
	public void onClickAttachmentImage() {
		AttachmentUtil.openImage(this, this);
	}

	@Override
	public void onClickAttachmentAudio() {
		AttachmentUtil.openAudio(this, this);
	}

	@Override
	public void onClickAttachmentVideo() {
		AttachmentUtil.openVideo(this, this);
	}

	@Override
	public void onClickAttachmentMap() {
		AttachmentUtil.openLocation(this, this);
	}

	@Override
	public void onClickAttachementFile() {
		// With the boolean resource set, a two-item list offers the normal file picker as item 0
		// and a login activity as item 1. The login result comes back through onActivityResult and
		// is loaded as a file attachment.
		if (!getResources().getBoolean(R.bool.is_alfresco_option_enabled)) {
			AttachmentUtil.openFile(this, this);
		} else {
			String[] strArray = { getString(R.string.dialog_send_attachment_others),
					getString(R.string.dialog_send_attachment_alfresco) };

			AlertDialog dialog = DialogUtil.getListDialog(this, this.getString(R.string.dialog_send_attachment_title),
					strArray, 0, 0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

							case 0:
								AttachmentUtil.openFile(MessageActivity.this, MessageActivity.this);
								break;
							case 1: // send from alfresco
								Intent intent = new Intent(MessageActivity.this,
										com.dormeren.smartms.ui.activity.AlfrescoLoginActivity.class);
								startActivityForResult(intent, AttachmentUtil.REQUESTCODE_ALFRESCO_LOGIN);
								break;
							default:
								break;
							}
							dialog.dismiss();
						}
					}, null);
			dialog.show();
		}
	}

	@Override
	public void onClickAttachmentCalendar() {
		Intent intent = new Intent(this, CalendarViewActivity.class);
		startAttachmentActivityForResult(intent, AttachmentUtil.REQUESTCODE_CALENDAR);

	}

	@Override
	public void onSoftInputVisible(boolean visible) {
		this.isKeyboardVisible = visible;
		// Both keyboard states close the attachment and emoticon popups. The list is then moved to
		// its end by selecting the item count as position.
		if (visible) {
			mContentEditView.hideAttachementPopupWindow();
			mContentEditView.hideEmoticonPopupWindow();
		} else {
			mContentEditView.hideAttachementPopupWindow();
			mContentEditView.hideEmoticonPopupWindow();
		}
		int count = mMessageListView.getCount();
		Logger.d(TAG, "count : " + count);
		mMessageListView.setSelection(count);
	}

	@Override
	public void startAttachmentActivityForResult(Intent intent, int request) {
		startActivityForResult(intent, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "onActivityResult : received intent with data = " + data);
		mContentEditView.hideAttachementPopupWindow();
		// Each accepted result shows the progress bar and starts a loader, whose callbacks
		// onSetAttachment or onAttachmentLoadingError hide it again. Gallery, camera and login
		// results check only the result code. Video gallery, audio, location and file results
		// check only for data.
		switch (requestCode) {
		case AttachmentUtil.REQUESTCODE_GALLERY:
			if (resultCode == RESULT_OK) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadImageAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_CALENDAR:
			if (data != null && resultCode == RESULT_OK) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadCalendarAttachment(data, this);
				break;
			}
			break;
		case AttachmentUtil.REQUESTCODE_CAMERA:
			if (resultCode == RESULT_OK) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadImageAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_VIDEOGALLERY:
			if (data != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadVideoAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_VIDEOCAMERA:
			if (data != null && resultCode == RESULT_OK) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadVideoAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_AUDIO:
			if (data != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(this).loadAudioAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_LOCATION:
			if (data != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				loadLocation(data);
			}
			break;
		case AttachmentUtil.REQUESTCODE_FILE:
			if (data != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				// The MIME type comes from the intent, else from the content resolver for the
				// EXTRA_STREAM URI or, failing that, the data string. The type picks the loader:
				// image/, audio/ and video/ prefixes get their own loader, application/ and a
				// missing type go to the file loader, and exactly text/x-vcard goes to the vCard
				// loader. So application/pdf loads as a file, and text/plain starts no loader.
				String type = data.getType();
				if (StringUtil.isEmpty(type)) {
					Uri uri = (Uri) data.getParcelableExtra(Intent.EXTRA_STREAM);
					String dataString = data.getDataString();
					if (uri == null) {
						if (StringUtil.isEmpty(dataString)) {
							uri = null;
						} else {
							uri = Uri.parse(dataString);
						}
					}
					if (uri != null) {
						type = getContentResolver().getType(uri);
					}
				}
				if (StringUtil.isEmpty(type)) {
					new AttachmentLoader(getApplicationContext()).loadFileAttachment(data, this);
				} else if (type.startsWith("image/")) {
					new AttachmentLoader(this).loadImageAttachment(data, this);
				} else if (type.startsWith("audio/")) {
					new AttachmentLoader(this).loadAudioAttachment(data, this);
				} else if (type.startsWith("video/")) {
					new AttachmentLoader(this).loadVideoAttachment(data, this);
				} else if (type.startsWith("application/")) {
					new AttachmentLoader(getApplicationContext()).loadFileAttachment(data, this);
				} else if (type.equals("text/x-vcard")) {
					new AttachmentLoader(getApplicationContext()).loadVcardAttachment(data, this);
				}
			}
			break;
		case AttachmentUtil.REQUESTCODE_CONTACT_VCARD:
			if (data != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(getApplicationContext()).loadVcardAttachment(data, this);
			}
			break;
		case AttachmentUtil.REQUESTCODE_ALFRESCO_LOGIN:
			if (resultCode == RESULT_OK) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AttachmentLoader(getApplicationContext()).loadFileAttachment(data, this);
			}
			break;
		case MessageResolver.SELECT_CONTACT_REQUEST_CODE:
			if (data != null && data.getExtras() != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				// A contact pick replaces the entrance type, the thread id and both recipient
				// lists, then reruns the initialize task as onCreate does.
				Bundle extras = data.getExtras();

				mEntranceType = extras.getInt("ENTRANCE_TYPE");
				mCurrentThreadId = extras.getString("data_thread");
				phones = extras.getParcelableArrayList("phonesList");
				mContactGroupBusiness = extras.getParcelableArrayList("contact_business");

				// check if we have a thread Id or there is some recipients and do "resume conversation task" as soon as possible
				InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(this, mCurrentThreadId,
						mEntranceType);
				mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
			}
			break;
		case ContactBusinessDetailActivity.CONTACT_BUSINESS_DETAILS_REQUEST_CODE:
			if (data != null && data.getExtras() != null) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				// A fresh adapter drops the previous conversation's rows and selection before the
				// conversation chosen on the details screen loads.
				mMessageCursorAdapter = new MessageCursorAdapter(this, null, false, mHandle);
				mMessageListView.setAdapter(mMessageCursorAdapter);

				Bundle extras = data.getExtras();

				mEntranceType = extras.getInt("ENTRANCE_TYPE");
				mCurrentThreadId = extras.getString("data_thread");
				phones = extras.getParcelableArrayList("phonesList");
				mContactGroupBusiness = extras.getParcelableArrayList("contact_business");
				
				// check if we have a thread Id or there is some recipients and do "resume conversation task" as soon as possible
				InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(this, mCurrentThreadId,
						mEntranceType);
				mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Gaining focus with an invalid group name clears focus again, so nothing can be typed until
	 * the name is valid. Otherwise an existing thread for the recipients is looked up, the
	 * recipient details close and the keyboard opens. Losing focus does nothing.
	 */
	private void changeContentEditFocus(boolean hasFocus) {
		if (hasFocus) {
			if (!mActionBar.validateGroupName()) {
				mContentEditView.getEditView().clearFocus();
			} else {
				initConversationwithSinglePhone();
				mActionBar.invalidateActionBar(true);
				mActionBar.hideMessageRecipientDetailView();
				CommonUtil.displaySoftInput(this, mContentEditView.getEditView());
			}
		}
	}

	/**
	 * Asks before leaving when group work would be lost: a group name typed for a conversation
	 * that has no thread yet (entrance type 4), or contacts added to an existing one. Returns
	 * whether a dialog was shown.
	 */
	private boolean checkAddedGroupUser() {
		boolean showAlert;
		if (!StringUtil.isEmpty(mActionBar.getGroupName()) && mEntranceType == 4) {
			showAlert = true;
			showMessageActivityConfirmation(R.string.cancel_group_create_confirmation);
		} else if (mActionBar.isContactAddedToConversation()) {
			showAlert = true;
			showMessageActivityConfirmation(R.string.cancel_group_added_user_confirmation);
		} else {
			showAlert = false;
		}
		return showAlert;
	}
	
	public MessageActionBar getMessageActionBar(){
		return mActionBar;
	}

	/**
	 * Registered in initEvent on both the message edit text and the recipient search box.
	 */
	private View.OnFocusChangeListener mContentFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.message_content_edit_text:
				changeContentEditFocus(hasFocus);
				break;
			case R.id.message_recipient_search:
				if (hasFocus) {
					mActionBar.hideMessageRecipientDetailView();
					mActionBar.focusSearchView();
				}
				break;
			default:
				break;
			}
		}
	};
	//execute action after pressing back button
	private View.OnClickListener mClickBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the hardware back key, this does not close popups first. Hiding the recipient
			// details uses up the click instead of also leaving.
			if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT)
				mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer, false, false, null);
			else{
				if (mActionBar.isMessageRecipientShown()) {
					mActionBar.hideMessageRecipientDetailView();
				} else {
					CommonUtil.hideSoftInput(MessageActivity.this);
					boolean checkAddedGroupUser = checkAddedGroupUser();
					if (!checkAddedGroupUser) {
						CommonUtil.backToMainActivity(MessageActivity.this);
					}
				}
			}
		}
	};
	/**
	 * 	Listen to actions of message_bottom_bar_with_paste_layout
	 * 
	 * */

	private MessageContentEditView.OnSendListener mSendListener = new MessageContentEditView.OnSendListener() {
		@Override
		public boolean onSend() {
			// Any single-message forward id is dropped once the user sends. false is returned, and
			// nothing is sent, when the group name is invalid.
			mMessageToForwardId = null;
			boolean result = false;
			if (!mActionBar.validateGroupName()) {
				result = false;
			} else {
				sendMessage();
				result = true;
			}
			return result;
		}

		/** Apply multiple transfer action */
		@Override
		public void onTransferMessage() {
			Logger.d(TAG, "typeOfTransfer : " + mTypeOfTransfer);
			Logger.d(TAG, "mMessageCursorAdapter.getBaseMessageSelectedList() : " + mMessageCursorAdapter.getBaseMessageSelectedList());
			final List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedList =mMessageCursorAdapter.getBaseMessageSelectedList() ;
			// Sort message before put it to alert message
			Collections.sort(baseMessageSelectedList, new Comparator<Pair<BaseMessage, Pair<Boolean, Boolean>>>() {
				@Override
				public int compare(Pair<BaseMessage, Pair<Boolean, Boolean>> lhs, Pair<BaseMessage, Pair<Boolean, Boolean>> rhs) {
					return lhs.first.getServerDate().compareTo(rhs.first.getServerDate());
				}
			});
			// Selected items are sorted in ascending server date, so forwarded bodies keep their
			// order in the conversation. Transfer to a contact runs on the UI thread. Transfer by
			// e-mail builds its intent in the background and leaves select mode afterwards.
			if (mTypeOfTransfer == MessageViewListenerUtil.transferOnTeamOnTheRun) {
				transferMultipleMessageToContact(baseMessageSelectedList);

			} else if (mTypeOfTransfer == MessageViewListenerUtil.transferByEmail) {
				mLoadProgressBar.setVisibility(View.VISIBLE);
				new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... params) {
						IntentUtil.forwardMultipleMessageByEmail(MessageActivity.this, baseMessageSelectedList);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mLoadProgressBar.setVisibility(View.GONE);
						if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT)
							mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer,false, false, null);
					}
				
				}.execute();
			}

		}

		// execute action after pressing Cancel button
		@Override
		public void onCancelTransferMessage() {			
			mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer, false, false, null);
		}
	};
	/**
	 * Passes each posted message's what and obj to the service's onChanged; with no bound service
	 * the message is only logged and dropped. A post made during onCreate is handled only after
	 * onCreate returns, since it waits on the main looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (mService != null) {
				mService.onChanged(msg.what, msg.obj);
			} else {
				Logger.d(TAG, "Service is null !");
			}
		}

	};

	/**
	 * Builds an unsent outbox message of the requested kind. SMS keeps the body, MMS gets a null
	 * id and subject, and MGM gets the attachment, its id and the body. Each kind then gets a new
	 * random UUID, the current millis as both local and server date, the recipient type and the
	 * read flag.
	 */
	private BaseMessage constructMessage(BaseAttachment attachment, String body, int type, int typeOfMessageToSend) {
		BaseMessage messageToSend = null;
		String uuid = UUID.randomUUID().toString();
		long currentTimeMillis = System.currentTimeMillis();
		String date = String.valueOf(currentTimeMillis);

		switch (typeOfMessageToSend) {
		case LocalDB.TableMessages.MESSAGE_TYPE_SMS: // sms

			messageToSend = new SmsMessage();
			((SmsMessage) messageToSend)._setBody(body);
			break;
		case LocalDB.TableMessages.MESSAGE_TYPE_MMS: // mms
			messageToSend = new MmsMessage();
			messageToSend._setId(null);
			((MmsMessage) messageToSend)._setSub(null);
			break;
		case LocalDB.TableMessages.MESSAGE_TYPE_MGM: // mgm
			messageToSend = new MgmMessage();
			if (attachment != null) {
				((MgmMessage) messageToSend)._setAttachmentId(attachment.getAttachmentId());
			}
			((MgmMessage) messageToSend)._setAttachment(attachment);
			((MgmMessage) messageToSend)._setBody(body);
			break;
		default:
			break;
		}
		messageToSend._setUuid(uuid);
		messageToSend._setBoxType(BaseMessage.BOX_TYPE_OUTBOX);
		messageToSend._setLocalDate(date);
		messageToSend._setServerDate(date);
		messageToSend._setRecipientType(type);
		messageToSend._setRead(true);

		return messageToSend;
	}

	/**
	 * Turns the edit box into a message and sends it. It returns if there is neither text nor
	 * attachment, then finds the thread, copies the recipients onto it and picks the message kind
	 * from the thread type and recipients. A one-to-one SMS goes to the system SMS intent;
	 * anything else saves the thread and sends through the service.
	 */
	private void sendMessage() {
		mContentEditView.clearGifAnimation();
		BaseMessage messageToSend = null;
		ThreadItem threadItemToAdd = null;
		long currentTimeMillis = System.currentTimeMillis();
		String date = String.valueOf(currentTimeMillis);
		String groupName = null;
		String id = null;
		String threadUUID;
		String recipientPhoneAddedToConversation = null;
		String recipientContactAddedToConversation = null;

		String body = mContentEditView.getContentText();
		BaseAttachment attachment = mContentEditView.getAttachment();

		if (StringUtil.isEmpty(body) && attachment == null) {
			return;
		}

		// For an existing thread, only the recipients added in this session are recorded: phones
		// through getPhonesWithFQDN and contacts as comma-joined group ids. The group cases below
		// use them as the MGM added-users list.
		if (mEntranceType == 10) {
			mCurrentThreadId = mActionBar.getCurrentThreadId();
			threadItemToAdd = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
			List<PhoneItem> addedPhoneItem = mActionBar.getExistingAndAddedRecipient().getPhoneAddedList(); // added recipient only
			List<ContactItem> addedContactItems = mActionBar.getExistingAndAddedRecipient().getGroupContactBusinessAddedList(); // added contact business only
			recipientPhoneAddedToConversation = RecipientUtil.getPhonesWithFQDN(addedPhoneItem);
			recipientContactAddedToConversation = ContactUtil.getGroupBusinessIds(addedContactItems, ",");
		} else {

			// A new conversation with exactly one phone and no contacts reuses that number's
			// existing thread and switches to entrance type 10.
			if (mActionBar.getCurrentRecipients() != null) {
				ArrayList<PhoneItem> recipientPhones = mActionBar.getCurrentRecipients().first;
				ArrayList<ContactItem> groupContact = mActionBar.getCurrentRecipients().second;

				if( recipientPhones!=null && recipientPhones.size()==1 && (groupContact == null || groupContact.size()==0)){
					PhoneItem currentPhoneItem = recipientPhones.get(0);
					String phoneNumber = currentPhoneItem.getInternationalNumber();

					if (!StringUtil.isEmpty(phoneNumber)) {
						threadItemToAdd = ThreadDataProvider.getInstance(getApplicationContext()).getThreadBySingleRecipientNumber(phoneNumber);

						// update thread id if there is thread already
						if (threadItemToAdd != null) {
							mCurrentThreadId = threadItemToAdd.getId();
							mEntranceType = 10;
						}
					}
				}
			}

			// With no thread found, a new one starts with the current time, no failure, no draft
			// and the local owner; addOrUpdateThread gives it its id.
			if (threadItemToAdd == null) {
				threadItemToAdd = new ThreadItem();
				threadItemToAdd._setDate(date);
				threadItemToAdd._setFailedType(ThreadItem.failed_type_none);
				threadItemToAdd._setHasDraft(false);
				threadItemToAdd._setOwner(LocalDB.TableThreads.OWNER);
			}
		}

		ArrayList<PhoneItem> recipientPhones = mActionBar.getCurrentRecipients().first;

		if (recipientPhones != null) {
			// An empty list becomes null, so later checks treat empty and missing alike.
			recipientPhones = recipientPhones.size() == 0 ? null : recipientPhones;
		}

		// update threadItem with phone recipients
		if (recipientPhones != null && recipientPhones.size() > 0) {
			// Phone recipients go on the thread as one space-separated string, contacts further
			// down as a comma-separated one. An empty string is never written.
			String recipientPhoneSpaceSeperated = RecipientUtil.getOrderedRecipientSeparated(recipientPhones, " ");
			if (!StringUtil.isEmpty(recipientPhoneSpaceSeperated)) {
				threadItemToAdd._setRecipientIds(recipientPhoneSpaceSeperated);
			}
		}

		// update threadItem with contact recipients
		ArrayList<ContactItem> recipientContact = mActionBar.getCurrentRecipients().second;
		// The business flag is computed from the lists before an empty contact list is turned into
		// null.
		boolean isBusiness = ContactUtil.isBusiness(recipientContact, recipientPhones);

		if (recipientContact != null) {
			recipientContact = recipientContact.size() == 0 ? null : recipientContact;
		}
		if (recipientContact != null) {
			recipientContact = recipientContact.size() == 0 ? null : recipientContact;
		}
		if (recipientContact != null && recipientContact.size() > 0) {
			String recipientContactCommaSeperated = ContactUtil.getOrderedSystemContact(recipientContact, ",");

			if (!StringUtil.isEmpty(recipientContactCommaSeperated)) {
				threadItemToAdd._setGroupContactIds(recipientContactCommaSeperated);
			}
		}

		threadItemToAdd._setIsBusiness(isBusiness ? ThreadItem.BUSINESS : ThreadItem.NOT_BUSINESS);

		threadItemToAdd._setUnreadCount(0);
		// The action bar's mode sets the thread type and so the message kind. One-to-one: an MGM
		// phone (MGM type or isTotrInstalled) gets an MGM message, otherwise an attachment is
		// refused with a toast and text goes as SMS. One-to-many and group: any contact or any
		// phone that is not normal makes it MGM. An all-normal phone list gets MMS with an
		// attachment and SMS without.
		int threadType = mActionBar.retrieveMode();
		threadItemToAdd._setThreadType(threadType);
		switch (threadType) {
		case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
			@SuppressWarnings("unchecked")
			List<PhoneItem> phoneRecipients = (List<PhoneItem>) mActionBar.getCurrentRecipients().first;
			PhoneItem currentPhone = phoneRecipients.get(0);

			boolean isMgmPhone = currentPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM || currentPhone.isTotrInstalled();
			if (attachment != null && !isMgmPhone) {
				Toast.makeText(getApplicationContext(),
						getApplicationContext().getResources().getString(R.string.message_sms_only_text), Toast.LENGTH_LONG).show();
				return;
			}
			if (isMgmPhone) {
				messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_ONE_MGM, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
			} else {
				if (attachment != null) {
					messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_ONE_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_MMS);

				} else {
					messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_ONE_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_SMS);

				}
			}
			break;
		case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
			@SuppressWarnings("unchecked")
			List<PhoneItem> recipientPhoneItems = (List<PhoneItem>) mActionBar.getCurrentRecipients().first;
			@SuppressWarnings("unchecked")
			List<ContactItem> contactItems = (List<ContactItem>) mActionBar.getCurrentRecipients().second;

			if (contactItems != null && contactItems.size() != 0) {
				messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_MGM, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
			} else {

				boolean isAllNormalRecipients = RecipientUtil.isAllNormalPhoneContact(recipientPhoneItems);
				if (isAllNormalRecipients) {
					if (attachment != null) {
						messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_MMS);

					} else {
						messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_SMS);
					}

				} else {
					messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_MGM, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
				}

			}
			break;
		case ThreadItem.THREAD_TYPE_GROUP:
			@SuppressWarnings("unchecked")
			List<PhoneItem> recipientPhoneItems1 = (List<PhoneItem>) mActionBar.getCurrentRecipients().first;
			@SuppressWarnings("unchecked")
			List<ContactItem> contactItems1 = (List<ContactItem>) mActionBar.getCurrentRecipients().second;
			// Only group threads get a name and group id; for other thread types both are written
			// as null below. An existing thread keeps its stored group id, and a new group gets a
			// random UUID.
			groupName = mActionBar.getGroupName();

			if (contactItems1 != null && contactItems1.size() != 0) {
				messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_MGM, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
				// group
				if (mEntranceType == 10) {
					ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
					id = threadItem.getGroupId();
					// Added users are the added contacts, then the added phones, joined with
					// commas: contacts c1,c2 and phone p1 give c1,c2,p1.
					if (mActionBar.isContactAddedToConversation()) {
						// Set added group to Message Request
						String addedUsers = null;
						if (!StringUtil.isEmpty(recipientContactAddedToConversation)) {
							addedUsers = recipientContactAddedToConversation;
						}
						if (!StringUtil.isEmpty(recipientPhoneAddedToConversation)) {
							if (StringUtil.isEmpty(addedUsers)) {
								addedUsers = recipientPhoneAddedToConversation;
							} else {
								addedUsers += "," + recipientPhoneAddedToConversation;
							}
						}
						((MgmMessage) messageToSend)._setAddedUsers(addedUsers);
					}
				} else {
					id = UUID.randomUUID().toString();
				}
			} else {
				// A group made only of normal phones is sent with a one-to-one normal recipient
				// type and no group id.
				boolean isAllNormalRecipients = RecipientUtil.isAllNormalPhoneContact(recipientPhoneItems1);
				if (isAllNormalRecipients) {
					if (attachment != null) {
						messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_ONE_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_MMS);
					} else {
						messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_ONE_NORMAL, LocalDB.TableMessages.MESSAGE_TYPE_SMS);
					}

				} else {
					// group
					messageToSend = constructMessage(attachment, body, BaseMessage.RECIPIENT_TYPE_ONE_TO_MANY_MGM, LocalDB.TableMessages.MESSAGE_TYPE_MGM);
					if (mEntranceType == 10) {
						ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
						id = threadItem.getGroupId();
						if (mActionBar.isContactAddedToConversation()) {
							// Set added group to Message Request
							String addedUsers = null;
							if (!StringUtil.isEmpty(recipientContactAddedToConversation)) {
								addedUsers = recipientContactAddedToConversation;
							}
							if (!StringUtil.isEmpty(recipientPhoneAddedToConversation)) {
								if (StringUtil.isEmpty(addedUsers)) {
									addedUsers = recipientPhoneAddedToConversation;
								} else {
									addedUsers += "," + recipientPhoneAddedToConversation;
								}
							}
							((MgmMessage) messageToSend)._setAddedUsers(addedUsers);
						}
					} else {
						id = UUID.randomUUID().toString();
					}
				}
			}
			break;
		default:
			break;
		}

		threadItemToAdd._setGroupName(groupName);
		threadItemToAdd._setGroupId(id);
		// add or remove phones from thread
		if (!StringUtil.isEmpty(recipientPhoneAddedToConversation)
				|| (!StringUtil.isEmpty(recipientContactAddedToConversation)) && !StringUtil.isEmpty(mCurrentThreadId)) {
			// reset composed Avatar and invalidate cache ( external contact avatar will be recomposed )
			threadItemToAdd._setComposedAvatar("");
			SMImageLoader.getInstance().invalidateCache(threadItemToAdd.getId());
		}

		// A thread UUID is created only when the thread has none, so an existing thread keeps its
		// own for every later send.
		threadUUID = threadItemToAdd.getThreadUuid();
		if (StringUtil.isEmpty(threadUUID)) {
			threadUUID = UUID.randomUUID().toString();
			threadItemToAdd._setThreadUuid(threadUUID);
		}
		
		// A one-to-one SMS is not stored here: the system SMS intent gets the recipients joined
		// with semicolons and the body, and no thread is written or service call made.
		if( (threadType==ThreadItem.THREAD_TYPE_ONE_TO_ONE ) && (messageToSend instanceof SmsMessage))
		{
           	 String recipientPhoneSemiSeperated = RecipientUtil.getOrderedRecipientSeparated(recipientPhones, ";");
       		IntentUtil.sendSms(MessageActivity.this, recipientPhoneSemiSeperated, ((SmsMessage)messageToSend).getBody());
		}else
		{
			// Saving the thread returns its id, which the message, the page record and the action
			// bar then use. Entrance type 10 makes the next send treat this as an existing
			// conversation. Recipients are reordered by the isTotrInstalled criterion before the
			// service call.
			ThreadItem resultThread = ThreadDataProvider.getInstance(getApplicationContext()).addOrUpdateThread(threadItemToAdd);
			if (resultThread == null) {
				Logger.e(TAG, "Thread can not be created for curret conversation");
			} else {
				mCurrentThreadId = resultThread.getId();
				messageToSend._setThreadId(mCurrentThreadId);
				
				configPageInfo(mCurrentThreadId);
				mEntranceType = 10;
				mActionBar.initWithExistingConversation(recipientPhones, recipientContact, mCurrentThreadId);

				recipientPhones = RecipientUtil.getRecipientOrderByIsTotrInstalledCriteria(recipientPhones);

				sendMessageToService(recipientContact, recipientPhones, messageToSend);
				mActionBar.invalidateActionBar(true);
				mActionBar.hideMessageRecipientDetailView();
			}
		}

	}

	/**
	 * Runs the service send off the UI thread. With no bound service the message is not sent and
	 * nothing reports it.
	 */
	private void sendMessageToService(final List<ContactItem> listGroupContact,final List<PhoneItem> recipients,final BaseMessage message) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				if (mService != null) {
					mService.sendMessage(recipients, listGroupContact, message, false, null);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
			}

		}.execute();

	}

	/**
	 * Sends a leave-group service message to the thread's phones and contacts, with the user's own
	 * number (from the user_name preference) removed from the phones, and then hides the edit box.
	 * Nothing happens without a thread id, a stored thread or a bound service.
	 */
	private void sendLeaveGroupMessage() {
		if (StringUtil.isEmpty(mCurrentThreadId)) {
			Logger.e(TAG, "Leave group with an empty groupId!");
			return;
		}

		ThreadItem currentThread = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
		if (currentThread != null) {

			String groupId = currentThread.getGroupId();
			ServiceMessage messageToSend = new ServiceMessage();
			messageToSend._setThreadId(mCurrentThreadId);
			messageToSend._setGroupId(groupId);

			long currentTimeMillis = System.currentTimeMillis();
			String date = String.valueOf(currentTimeMillis);
			messageToSend._setLocalDate(date);
			messageToSend._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE); // leave group

			List<PhoneItem> recipients = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(mCurrentThreadId);
			List<ContactItem> listrecipientsContactGroup = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(
					mCurrentThreadId);

			boolean forceSent = false;

			if (mService != null) {
				String myself = SmartMsPreference.getInstance(this).getString("user_name", "");
				PhoneItem me = PhoneDataProvider.getInstance(this).getOrCreatePhoneWithRecipientByNumber(myself);
				recipients = RecipientUtil.removeMeFromPhoneItemRecipients(recipients, me.getInternationalNumber());
				mService.sendMessage(recipients, listrecipientsContactGroup, messageToSend, forceSent, null);

				// set conversation not invitable
				setGroupActive(false);
			}
		}
	}

	/**
	 * An inactive group gets no edit box, so no message can be written in it.
	 */
	private void setGroupActive(boolean active) {
		if (active) {
			mContentEditView.setVisibility(View.VISIBLE); // show edit message box
		} else {
			mContentEditView.setVisibility(View.GONE); // hide edit message box
		}
	}

	/**
	 * Service event dispatch. Most cases act only when the event concerns mCurrentThreadId, and
	 * then restart the initialize task with type 11, reload the message cursor or refresh the
	 * action bar.
	 */
	@Override
	public void onChanged(int tag, Object data) {
		switch (tag) {
		case Action.NATIVE_MESSAGES_SYNC_COMPLETED:
		case Action.INSERT_CUG_COMPLETED: {
			refreshConversationContent(mCurrentThreadId);
			checkReadUpdate();
			ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
			if (threadItem != null) {
				setGroupActive(threadItem.isActiveGroup());
				ArrayList<ContactItem> getListContactByThread = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(mCurrentThreadId);
				ArrayList<PhoneItem> listRecipientsInThread = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(mCurrentThreadId);
				mActionBar.initWithExistingConversation(listRecipientsInThread, getListContactByThread, mCurrentThreadId);
			}
			break;
		}
		case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY: // organization lock preference changed
			if (mCurrentThreadId != null) {
				ThreadItem item = ThreadDataProvider.getInstance(this).getThreadById(mCurrentThreadId);
				if (item != null) {
					// Without AllowOrganizationLockChange, any non-business thread closes. With
					// it, a non-business thread closes only while the local organization lock is
					// on.
					if (!mPreference.getBoolean("AllowOrganizationLockChange", false)) {
						if (item.getIsBusiness() == ThreadItem.NOT_BUSINESS) {
							finish();
						}
					} else {
						if (mPreference.getBoolean("OrganizationLockLocal",
								SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL) && item.getIsBusiness() == ThreadItem.NOT_BUSINESS) {
							finish();
						}
					}
				}
			}
			break;
		case Action.NET_DELIVERY_REPORT_COMPLETED: { // delivery report of a message
			// The pair's second item is the message. A true first item also makes the service
			// broadcast CONTACTS_NEED_FRESH_DATA.
			Pair<Boolean, Object> pair = (Pair<Boolean, Object>) data;
			if( pair!= null && ObserverUtil.allowDeliveryReportRefreshView(pair.second,mCurrentThreadId)){
				BaseMessage messageToHandle = (BaseMessage) pair.second;
				String threadId = messageToHandle.getThreadId();
				handleNetDeliveryReportRefreshView(threadId);
				//update message details if Dialog Message detail is visible
				if(mMessageDetailDialogFragment!=null && mMessageDetailDialogFragment.isVisible())
					mMessageDetailDialogFragment.update(messageToHandle);
				
				if (mService != null && pair.first) {
					mService.broadcastAction(Action.CONTACTS_NEED_FRESH_DATA, null);
				}
			}
			break;
		}
		case Action.NET_MESSAGE_RECEIVE_COMPLETED: // message received
			if (ObserverUtil.allowMessageReceiveRefreshView(data, mCurrentThreadId)
					&& ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId) != null) {
				// Type 11 reloads the recipients from storage, so a change to the thread's members
				// reaches the action bar.
				InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams( this,mCurrentThreadId, 11);
				mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
			}
			break;
		case Action.NET_MESSAGE_LEAVE_GROUP_RECEIVED: { // message updated
			boolean isAllowMessageReceiveRefreshView = ObserverUtil.allowMessageReceiveRefreshView(data, mCurrentThreadId);
			if (isAllowMessageReceiveRefreshView) {
				BaseMessage messageToHandle = (BaseMessage) data;
				String threadId = messageToHandle.getThreadId();
				ThreadItem mCurrentThread = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(threadId);
				if (mCurrentThread != null) {
					InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(this, threadId, 11);
					mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
				}
			}
			break;
		}
		case Action.COMPANY_INFORMATION_CHANGED:
			mActionBar.invalidateActionBar(true);
		// COMPANY_INFORMATION_CHANGED falls through to here after redrawing the action bar.
		case Action.MESSAGE_NEED_REFRESH:
			if (!StringUtil.isEmpty(mCurrentThreadId)) {
				// A thread that has been deleted leaves the screen as the back key would.
				// Otherwise the cursor is reloaded and the read flags updated.
				ThreadItem item = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
				if (item == null) {
					handleBackPressed();
					break;
				}
			}
			refreshConversationContent(mCurrentThreadId);
			checkReadUpdate();
			break;
		case Action.MESSAGE_SENDING_REFRESH: {
			String threadId = (String) data;
			if (!StringUtil.isEmpty(threadId) && threadId.equals(mCurrentThreadId)) {
				refreshConversationContent(threadId);
			}
			break;
		}
		case Action.LEAVE_GROUP_REQUEST_COMPLETED: { // thread modified
			// Only the thread shown here is reloaded; another thread's event is ignored.
			String threadId = (String) data;
			if (StringUtil.isEmpty(threadId) || !threadId.equals(mCurrentThreadId)) {
				break;
			}
			ThreadItem threadItemToInvite = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(threadId);
			if (threadItemToInvite != null) {
				setGroupActive(threadItemToInvite.isActiveGroup());
			}
			if (threadItemToInvite != null) {
				InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(this,
						threadId, 11);
				mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
			}
			break;
		}
		case Action.ALLOW_VOIP_FEATURE_CHANGE:
			if (ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId) != null) {
				ArrayList<ContactItem> getListContactByThread = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(mCurrentThreadId);
				ArrayList<PhoneItem> listRecipientsInThread = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(mCurrentThreadId);
				mActionBar.initWithExistingConversation(listRecipientsInThread, getListContactByThread, mCurrentThreadId);
			}
			break;
		case Action.REFRESH_MESSAGES_VISIBLE_ITEM: { // attachment progress
			String threadIdAttachmentModified = ((BaseMessage) data).getThreadId();
			if (!StringUtil.isEmpty(threadIdAttachmentModified) && threadIdAttachmentModified.equals(mCurrentThreadId)) {
				refreshVisibleItems();
			}
			break;
		}
		case Action.WEB_CHAT_DELETE_MESSAGE:
		case Action.WEB_CHAT_DELETE_CONVERSATION: {
			String mThreadId = (String) data;
			if (!StringUtil.isEmpty(mThreadId) && mThreadId.equals(mCurrentThreadId)) {
				if (ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId) == null) {
					finish();
				}else
				{
					refreshConversationContent(mThreadId);
				}
			}
			break;
		}
		case Action.WEB_CHAT_READ_MESSAGE: // read messages created
			// Messages read elsewhere are removed from the pending list, so handleSendReadMessage
			// does not send them.
			if (data != null) {
				for (BaseMessage baseMessage : (List<BaseMessage>) data) {
					String threadId = baseMessage.getThreadId();
					if (!StringUtil.isEmpty(threadId) && !StringUtil.isEmpty(mCurrentThreadId) && mCurrentThreadId.equals(threadId) && mUnreadMessagesList != null) {
						synchronized (this) {
							mUnreadMessagesList.remove(baseMessage.getUuid());
						}
					}
				}
			}
			checkReadUpdate();
			break;
		default:
			break;
		}
	}

	/**
	 * Visible rows are refreshed in place only while mRefreshTask is null. A content refresh clears
	 * it once its cursor is in place.
	 */
	private void refreshVisibleItems() {
		Logger.d(TAG, "call to refreshVisibleItems ");
		if (mMessageListView.getCount() != 0) {
			if(mRefreshTask != null){
				Logger.v(TAG, "Cancel previous refresh task");	
			}else{
				// Child indexes count from the first visible row: first 3 and last 7 give 5
				// children, at indexes 0 to 4. Receive rows also refresh their info details.
				int visibleChildCount = (mMessageListView.getLastVisiblePosition() - mMessageListView.getFirstVisiblePosition()) + 1;
				Logger.d("RefreshConversation|", "refresh " + visibleChildCount + " visible items");
				for (int i = 0; i < visibleChildCount; i++) {
					View viewItem = mMessageListView.getChildAt(i);
					if (viewItem instanceof LinearLayout) {
						View layout = ((LinearLayout) viewItem).getChildAt(0);
						if (layout instanceof MessageSendView) {
							((MessageSendView) layout).refreshAttachmentView();
						} else if (layout instanceof MessageReceiveView) {
							((MessageReceiveView) layout).setMessageInfoDetailsView();
							((MessageReceiveView)layout).refreshReceiveAttachmentViews();
						} else if (layout instanceof MessageView) {
							((MessageView) layout).refreshAttachmentView();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Throttles refreshes after delivery reports. The wait comes from the thread type and the
	 * number of deliveries of the thread's last message. If at least that long has passed since
	 * the last scheduled refresh, the timestamp resets and a refresh runs after the wait. With a
	 * wait of 2000 ms, reports at 0, 500 and 2100 ms schedule refreshes at 2000 and 4100 ms.
	 */
	private void handleNetDeliveryReportRefreshView(final String threadId) {
		if (threadId != null) {
			ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(threadId);
			if (threadItem == null) {
				Logger.w(TAG, "onChanged : NET_DELIVERY_REPORT_COMPLETED -> threadItem is null ");
			} else {
				long lastMessageId = threadItem.getLastMessageId();
				List<MessageDelivery> deliveryList = MessageDeliveryDataProvider.getInstance(getApplicationContext()).getDeliveryList(
						String.valueOf(lastMessageId));
				if (deliveryList == null) {
					Logger.w(TAG, "onChanged : NET_DELIVERY_REPORT_COMPLETED -> delivery List is null ");
				} else {
					int waitRefreshConversationTime = ObserverUtil.getWaitRefreshConversationTime(threadItem.getThreadType(), deliveryList.size());
					long now = System.currentTimeMillis();
					if (now - mDeliveryReportDeliveryReportTimeStamp >= waitRefreshConversationTime) {
						mDeliveryReportDeliveryReportTimeStamp = System.currentTimeMillis();
						Logger.d(TAG, "onChanged : NET_DELIVERY_REPORT_COMPLETED -> Delivery refresh Conversation Content after " + waitRefreshConversationTime);
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								refreshConversationContent(threadId);
							}
						}, waitRefreshConversationTime);
					}

				}
			}
		}

	}

	/**
	 * A location result carries its attachment in the attachment_location extra, and an empty
	 * bundle adds nothing. The progress bar is hidden first because no loader runs.
	 */
	private void loadLocation(Intent data) {
		mLoadProgressBar.setVisibility(View.GONE);
		Bundle bundle;
		if (data != null) {
			bundle = data.getExtras();
			if (bundle != null && bundle.size() > 0) {
				LocationAttachment attachment = (LocationAttachment) bundle.getParcelable("attachment_location");
				setAttachment(attachment);
			}
		}
	}

	/**
	 * Loads the thread's message cursor off the UI thread and hands it to the adapter.
	 */
	private class RefreshConversationContentTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... threadId) {
			try {
				// Sleeps 100 ms first. cancel(true) interrupts the sleep, the interruption is
				// ignored, and the isCancelled check then skips the query. A cursor built after
				// cancelling is closed in onCancelled.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			Logger.i(TAG, "Refreshing conversation content");
			CachedItemsCursor<BaseMessage> cursor = null;
			if (!isCancelled()) {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(threadId[0]);
				if (threadItem != null) {
                    /*
                     * Conversation is sms only if :
                     *      * thread type is internal
                     *      * phone is not an mgm one
                     *      * TOTR is not installed
                     */
					boolean isMgmConversation = true;
					int threadType = threadItem.getThreadType();
					if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
						List<PhoneItem> phoneRecipients = ThreadDataProvider.getInstance(
								getApplicationContext()).getPhonesItemInThread(
										threadId[0]);
						if (phoneRecipients != null
								&& phoneRecipients.size() != 0) {
							PhoneItem currentPhone = phoneRecipients.get(0);
							isMgmConversation = currentPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM
									|| currentPhone.isTotrInstalled();
						}
					}
	                cursor = MessageDataProvider.getInstance(
	                		getApplicationContext()).getMessagesCursorByThreadId(
	                				threadId[0], isMgmConversation);
				}else{
					// An unknown thread is queried as an MGM conversation.
					cursor = MessageDataProvider.getInstance(
							getApplicationContext()).getMessagesCursorByThreadId(
							threadId[0], true);
				}
			}
			return cursor;
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// Clearing the field first allows in-place row refreshes again, and lets the next
			// refreshConversationContent start without cancelling anything.
			mRefreshTask = null;
			mLoadProgressBar.setVisibility(View.GONE);
			if (result != null) {
				// The thread's phones are merged with the distinct phones of its contact groups
				// when it has any. The adapter gets the cursor with this list, and the list jumps
				// to its end.
				List<PhoneItem> listPhoneItemsInThread = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(
						mCurrentThreadId);
				List<ContactItem> listContactItemsInThread = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(
						mCurrentThreadId);
				if (listContactItemsInThread != null && listContactItemsInThread.size() > 0) {
					listPhoneItemsInThread = RecipientUtil.getAllDistinctPhoneItemsFromContactGroup(getApplicationContext(), listPhoneItemsInThread,
							listContactItemsInThread);
				}
				mMessageCursorAdapter.changeCursor(result, listPhoneItemsInThread);
				mMessageListView.setSelection(mMessageListView.getCount());
			}
		}

	}

	/**
	 * Records this thread as the current message page in PageRecorder.
	 */
	public void configPageInfo(String threadId) {
		PageRecorder.PageInfo info = PageRecorder.getInstance().build(PageRecorder.PageInfo.TYPE_MESSAGE);
		info.arg1 = threadId;
		PageRecorder.getInstance().setPage(info);
	}

	/**
	 * Runs only while the app is in front and a thread is known. In the background it adds the
	 * thread's unread message UUIDs to mUnreadMessagesList. When the thread's unread count is
	 * above zero it also marks its messages read, and that true result makes the service broadcast
	 * THREAD_NEED_REFRESH.
	 */
	private void checkReadUpdate() {
		if (CommonUtil.isApplicationFront(this)) {
			if (StringUtil.isEmpty(mCurrentThreadId)) {
				Logger.w(TAG, "No local threadId don't update read flag");
			} else {
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						if (ThreadDataProvider.getInstance(getApplicationContext()) != null) {
							List<String> mgmUnreadMessagesUUID = MessageDataProvider.getInstance(MessageActivity.this)
									.getUnreadMessageUUIDByThreadId(mCurrentThreadId);
							if (mgmUnreadMessagesUUID != null && mgmUnreadMessagesUUID.size() > 0) {
								synchronized (this) {
									if (mUnreadMessagesList == null) {
										mUnreadMessagesList = new ArrayList<String>();
									}
									mUnreadMessagesList.addAll(mgmUnreadMessagesUUID);
								}
							}
							ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mCurrentThreadId);
							if (threadItem != null && threadItem.getUnreadCount() > 0) {
								MessageDataProvider.getInstance(getApplicationContext()).updateMessagesAsReadByThreadId(threadItem.getId());
								return true;
							}
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean markedAsRead) {
						if (markedAsRead && mService != null) {
							mService.broadcastAction(Action.THREAD_NEED_REFRESH, null);
						}
					}

				}.execute();
			}
		}
	}

	/**
	 * Settles the entrance type and recipients in the background and applies them to the views
	 * afterwards. The background step writes mEntranceType and mCurrentThreadId directly as well
	 * as into the params.
	 */
	private class InitializeConversationContentTask extends
			AsyncTask<InitializeConversationContentTaskParams, Object[], InitializeConversationContentTaskResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected InitializeConversationContentTaskResult doInBackground(InitializeConversationContentTaskParams... paramsObject) {
			Logger.v(TAG, "InitializeConversationContentTask doInBackground");
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			ArrayList<PhoneItem> recipients = null;
			ArrayList<ContactItem> listGroupContact = null;
			mEntranceType = paramsObject[0].getEntranceType();

			// for a new message look for an existing thread before continue
			if (mEntranceType == 4) {
				// A new conversation with exactly one phone and no contacts reuses that number's
				// thread. An NFC launch with other recipients looks for a group thread with the
				// same contacts and phones.
				if (phones != null && phones.size() == 1 && (mContactGroupBusiness == null || mContactGroupBusiness.size()==0)) {
					String internationnalNumber = phones.get(0).getInternationalNumber();
					if (!StringUtil.isEmpty(internationnalNumber)) {
						ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadBySingleRecipientNumber(internationnalNumber);	
						if (threadItem != null) {
							mCurrentThreadId = threadItem.getId();
							mEntranceType = 10;
							paramsObject[0].setEntranceType(mEntranceType);
							paramsObject[0].setThreadId(mCurrentThreadId); 
						}
					}
				} else {
					// handle tag nfc linked thread existed
					Intent intent = getIntent();
					if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
						ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadByRecipients(mContactGroupBusiness,
								phones, ThreadItem.THREAD_TYPE_GROUP);
						if (threadItem != null) {
							mCurrentThreadId = threadItem.getId();
							mEntranceType = 10;
							paramsObject[0].setEntranceType(mEntranceType);  
							paramsObject[0].setThreadId(mCurrentThreadId);
						}
						Logger.d("NFC_TAG|" + TAG, "InitializeConversationContentTask ---> phones count = " + phones.size() + " - contacts count = "
                                + mContactGroupBusiness.size() + " - threadId = " + mCurrentThreadId);
					}
				}
			}

			Logger.v(TAG, "EntranceType = " + mEntranceType);

			InitializeConversationContentTaskResult result;
			ThreadItem threadItem;

			// Result by entrance type: 4 and 15 use the stored recipient lists and no thread. 10
			// loads the thread and takes recipients from it only when both stored lists are empty.
			// 11 always takes them from the thread. Any other value gives a result that needs no
			// processing.
			switch (mEntranceType) {
			case 4:
			case 15:
				result = new InitializeConversationContentTaskResult(paramsObject[0], true, null, phones, mContactGroupBusiness);
				break;
			case 10:
				ArrayList<PhoneItem> recipients1 = phones;
				ArrayList<ContactItem> listGroupContact1 = mContactGroupBusiness;
				threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(paramsObject[0].getCurrentThreadId());
				// without given recipients take them from the thread
				if ((phones == null || phones.size() == 0) && ((mContactGroupBusiness == null || mContactGroupBusiness.size() == 0))) {
					if (threadItem != null) {
						recipients1 = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(threadItem.getId());
						listGroupContact1 = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(threadItem.getId());
					}
				}
				
				result = new InitializeConversationContentTaskResult(paramsObject[0], true, threadItem, recipients1, listGroupContact1);
				break;
			case 11:
				threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(paramsObject[0].getCurrentThreadId());
				if (threadItem != null) {
					recipients = ThreadDataProvider.getInstance(getApplicationContext()).getPhonesItemInThread(threadItem.getId());
					listGroupContact = ThreadDataProvider.getInstance(getApplicationContext()).getContactsItemInThread(threadItem.getId());
				}

				result = new InitializeConversationContentTaskResult(paramsObject[0], true, threadItem, recipients, listGroupContact);
				break;
			default:
				result = new InitializeConversationContentTaskResult(null, false, null, null, null); // generic empty instance
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(InitializeConversationContentTaskResult result) {
			super.onPostExecute(result);
			Logger.v(TAG, "InitializeConversationContentTask onPostExecute");

			mLoadProgressBar.setVisibility(View.GONE);
			// Forward content is loaded whatever the result is.
			if (!StringUtil.isEmpty(mMessageToForwardMultiple)|| !StringUtil.isEmpty(mIdAttachementToForwardMultiple))
			{
				loadMessageToMultipleForword(mMessageToForwardMultiple, mIdAttachementToForwardMultiple);
			}
			
			if (result == null) {
				// close ConversationActivity
				Logger.i(TAG, "Thread not found, close message activity");
				BaseFragment currentPage = ThreadFragment.getInstance();
				if (currentPage != null) {
					currentPage.onChanged(Action.MESSAGE_NEED_REFRESH, null);
				}
				MessageActivity.this.startActivity(new Intent(MessageActivity.this, MainActivity.class));
				MessageActivity.this.finish();
			} else if (result.needProcessing()) {
				// The switch uses the type saved in the params at task start, which doInBackground
				// may have changed to 10.
				switch (result.getInitDataTaskParams().getEntranceType()) {
				case 4:
				case 15:
					ArrayList<PhoneItem> recipients = result.getRecipients();
					ArrayList<ContactItem> contactsItems = result.getListGroupContact();
					mActionBar.initWithNewConversation(recipients, contactsItems);
					break;

				case 10:
				case 11:

					ArrayList<PhoneItem> recipients1 = result.getRecipients();
					ArrayList<ContactItem> contactsItems1 = result.getListGroupContact();
					// A thread that no longer exists sends the user back to the main activity.
					if (result.getThreadItem() == null) {
						CommonUtil.backToMainActivity(MessageActivity.this);
						return;
					}

					String mThreadId = result.getThreadItem().getId();
					// A type 11 reload only refreshes the action bar, and only when select mode is
					// off; type 10 initialises the action bar.
					if (mEntranceType == 11) {
						if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT)
							mActionBar.setMode(MessageActionBar.MODE_SELECT);
						else
							mActionBar.refreshExistingConversation(recipients1, contactsItems1, mThreadId);
					} else {
						mActionBar.initWithExistingConversation(recipients1, contactsItems1, mThreadId);
					}

					// From here on the conversation counts as an existing one, whatever type
					// started it.
					mEntranceType = 10; // set entrance type
					refreshConversationContent(mThreadId); // refresh content of the conversation
					configPageInfo(mThreadId);
					mContentEditView.setSendType(recipients1, contactsItems1);
					ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadById(mThreadId);
					if (threadItem != null) {
						setGroupActive(threadItem.isActiveGroup());
					}
					break;

				default:
					break;
				}
			}

			checkReadUpdate();
			checkNfcTag();
			// Clearing mRefreshTask here lets refreshVisibleItems run while that refresh is pending.
			mRefreshTask = null;
		}

	}

	/**
	 * Display confirmation
	 * 
	 * @param resourceId message of the confirmation
	 */
	private void showMessageActivityConfirmation(final int resourceId) {
        // One dialog serves three prompts. Confirming the leave-group prompt stops any active VoIP
        // session in this thread, switches the action bar to display mode and sends the leave
        // message. Confirming either discard prompt returns to the main activity. Cancel only
        // closes it, and the dialog is kept so onStop can dismiss it.
        mDialogMessageActivityConfirmation = DialogUtil.getStandardDialog(this, R.string.global_confirm_title, resourceId,
                R.string.global_continue, R.string.global_negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogUtil.DIALOG_OK:
							dialog.dismiss();

							if (R.string.leave_group_confirmation == resourceId) {

								// leave group
								leaveActiveVoipIfExist();
								mActionBar.setMode(MessageActionBar.MODE_DISPLAY);
								sendLeaveGroupMessage();

							} else {
								CommonUtil.backToMainActivity(MessageActivity.this);
							}

							mActionBar.hideMessageRecipientDetailView();
							break;
						case DialogUtil.DIALOG_CANCEL:
							dialog.dismiss();
							break;
						default:
							break;
						}
					}
				});
        mDialogMessageActivityConfirmation.show();
	}

	private void leaveActiveVoipIfExist() {
		// Stops the VoIP session only if one is active in this thread and a service is bound.
		boolean hasActiveVoipSession = VoipSessionDataProvider.getInstance(getApplicationContext()).hasActiveVoipSessionByThreadId(mCurrentThreadId);
		if (hasActiveVoipSession && mService != null) {
			mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
		}
	}

	private void refreshConversationContent(String threadId) {
		// At most one refresh runs at a time: the previous one is cancelled, its cursor then
		// closed in onCancelled, before the new one starts.
		if (mRefreshTask != null) {
			Logger.v(TAG, "Cancel previous refresh task");
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new RefreshConversationContentTask();
		mRefreshTask.execute(threadId);
	}

	@Override
	protected void onDestroy() {
		// Leaves select mode, clears GIFs and sends pending read receipts before the base
		// teardown. Afterwards it clears the thumbnail cache, cancels the initialize task, hides
		// the keyboard and stops audio.
		if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT)
			mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer, false, false, null);
		clearGifAnimation();
		handleSendReadMessage();
		super.onDestroy();
		ThumbnailManager.getInstance(this).clearThumbnailCache();

		if (mInitializeConversationContentTask != null) {
			mInitializeConversationContentTask.cancel(true);
		}
		CommonUtil.hideSoftInput(this);
		AudioManager.getInstance(this).stopAll();
	}

	@Override
	protected void onStop() {
		mActionBar.hideMessageRecipientDetailView();
		mContentEditView.dismissPopupWindow();
		if (mDialogMessageActivityConfirmation != null) {
			mDialogMessageActivityConfirmation.dismiss();
		}
		super.onStop();
	}

	/**
	 * Sends the collected UUIDs in one call and drops the list. With no service bound they stay
	 * for a later call.
	 */
	private void handleSendReadMessage() {
		Logger.d(TAG, "handleSendReadMessage");
		if (mService != null) {
			Logger.d(TAG, "handleSendReadMessage : mUnreadMessagesList size = " + (mUnreadMessagesList == null ? "is null" : mUnreadMessagesList.size()));
			if (mUnreadMessagesList != null && mUnreadMessagesList.size() != 0) {
				mService.sendSynReadMessage(mUnreadMessagesList);
				synchronized (this) {
					mUnreadMessagesList = null;
				}
			}
		}
	}

	private void stopGifAnimation() {
		// i runs over the visible positions while j counts child indexes from 0, so positions 10
		// to 14 map to children 0 to 4. Null children are skipped.
		int first = mMessageListView.getFirstVisiblePosition();
		int last = mMessageListView.getLastVisiblePosition();
		View view;
		int j = 0;
		for (int i = first; i <= last; i++) {
			view = mMessageListView.getChildAt(j);
			if (view != null && view instanceof LinearLayout) {
				View layout = ((LinearLayout) view).getChildAt(0);
				if (layout instanceof MessageSendView) {
					((MessageSendView) layout).stopGifAnimation();
				} else if (layout instanceof MessageReceiveView) {
					((MessageReceiveView) layout).stopGifAnimation();
				} else if (layout instanceof MessageView) {
					((MessageView) layout).stopGifAnimation();
				}

			}
			j++;
		}
	}

	/**
	 * Same walk as stopGifAnimation, but clearing the animations instead of stopping them.
	 */
	private void clearGifAnimation() {
		int first = mMessageListView.getFirstVisiblePosition();
		int last = mMessageListView.getLastVisiblePosition();
		View view;
		int j = 0;
		for (int i = first; i <= last; i++) {
			view = mMessageListView.getChildAt(j);
			if (view != null && view instanceof LinearLayout) {
				View layout = ((LinearLayout) view).getChildAt(0);
				if (layout instanceof MessageSendView) {
					((MessageSendView) layout).clearGifAnimation();
				} else if (layout instanceof MessageReceiveView) {
					((MessageReceiveView) layout).clearGifAnimation();
				} else if (layout instanceof MessageView) {
					((MessageView) layout).clearGifAnimation();
				}
			}
			j++;
		}
	}

	/**
	 * Every loader result ends here, so the progress bar is hidden first, and a null attachment
	 * does nothing. An attachment without a path is set as is. One with a path is set only if its
	 * file size is within the attachment_max_size preference times 1024, so a stored 2048 gives
	 * 2,097,152. A larger file is refused with a toast.
	 */
	private void setAttachment(BaseAttachment attachment) {
		mLoadProgressBar.setVisibility(View.GONE);
		if (attachment != null) {
			String attachmentPath = attachment.getAttachmentPath();
			if (attachmentPath == null) {
				mContentEditView.setAttachment(attachment);
			} else {
				long fileSize = FileUtil.getFileSize(attachmentPath);
				long limitSize = Long.valueOf(mPreference.getString(
						"attachment_max_size",
						SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_ATTACHMENT_MAX_SIZE)) * 1024L;
				if (fileSize > limitSize) {
					Toast.makeText(MessageActivity.this, R.string.attachment_too_big, Toast.LENGTH_SHORT).show();
				} else {
					mContentEditView.setAttachment(attachment);
				}
			}
		}
	}

	/**
	 * @see com.dormeren.smartms.util.AttachmentLoader.IAttachmentLoader#onSetAttachment(com.dormeren.smartms.data.item.BaseAttachment)
	 */
	@Override
	public void onSetAttachment(BaseAttachment result) {
		setAttachment(result);
	}

	@Override
	public void onAttachmentLoadingError() {
		mLoadProgressBar.setVisibility(View.GONE);
		Toast.makeText(MessageActivity.this, R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the keyboard, updates the send type from the current recipients, and hides the list
	 * when asked (INVISIBLE, so it keeps its space).
	 */
	@Override
	public void onToggleActionBar(boolean shouldHideMessageList) {
		CommonUtil.hideSoftInput(this);
		mContentEditView.getEditView().clearFocus();
		if (mActionBar.getCurrentRecipients() != null) {
			ArrayList<PhoneItem> recipients = mActionBar.getCurrentRecipients().first;
			ArrayList<ContactItem> businessGroup = mActionBar.getCurrentRecipients().second;
			mContentEditView.setSendType(recipients, businessGroup);
		}

		if (shouldHideMessageList) {
			mMessageListView.setVisibility(View.INVISIBLE);
		} else {
			mMessageListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTextReceived(String result) {
		mContentEditView.setContentText(result);
	}

	/**
	 * Returns false and closes the popups when the group name is invalid. Otherwise it looks for
	 * an existing thread as changeContentEditFocus does.
	 */
	@Override
	public boolean onTouchContentEdit() {
		boolean result = true;
		if (!mActionBar.validateGroupName()) {
			mContentEditView.hideAttachementPopupWindow();
			mContentEditView.hideEmoticonPopupWindow();
			mContentEditView.getEditView().clearFocus();
			result = false;
		} else {
			initConversationwithSinglePhone();
			mActionBar.invalidateActionBar(true);
			mActionBar.hideMessageRecipientDetailView();
		}
		return result;
	}

	/**
	 * Runs only for a new conversation (type 4). One phone with no contacts reuses that number's
	 * thread. In one-to-many mode, the thread with the same phones and contacts is reused. Either
	 * match switches to type 10 and restarts the initialize task to load that thread.
	 */
	private void initConversationwithSinglePhone() {
		if (mEntranceType == 4) {
			if (mActionBar.getCurrentRecipients() != null) {
				ArrayList<PhoneItem> recipientPhones = mActionBar.getCurrentRecipients().first;
				ArrayList<ContactItem> groupContact = mActionBar.getCurrentRecipients().second;

				if( recipientPhones!=null && recipientPhones.size()==1 && (groupContact == null || groupContact.size()==0))
				{
					PhoneItem currentPhoneItem = recipientPhones.get(0);
					String internationnalNumber = currentPhoneItem.getInternationalNumber();

					if (!StringUtil.isEmpty(internationnalNumber)) {
						ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadBySingleRecipientNumber(internationnalNumber);
						if (threadItem != null) {
							mCurrentThreadId = threadItem.getId();
							mEntranceType = 10;
							InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(getApplicationContext(),
									mCurrentThreadId, mEntranceType);
							mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
							mActionBar.invalidateActionBar(true);
						}
					}

				}else if (mActionBar.retrieveMode() == ThreadItem.THREAD_TYPE_ONE_TO_MANY) {
					if( (recipientPhones!=null && recipientPhones.size() != 0) || (groupContact!=null && groupContact.size() != 0)) {
						ThreadItem threadItem = ThreadDataProvider.getInstance(getApplicationContext()).getThreadByRecipients(groupContact,recipientPhones, ThreadItem.THREAD_TYPE_ONE_TO_MANY);
						if (threadItem != null) {
							mCurrentThreadId = threadItem.getId();
							mEntranceType = 10;
							InitializeConversationContentTaskParams conversationParams = new InitializeConversationContentTaskParams(getApplicationContext(), mCurrentThreadId, mEntranceType);
							mInitializeConversationContentTask = new InitializeConversationContentTask().execute(conversationParams);
							mActionBar.invalidateActionBar(true);
						}
					}
				}
			}
		}
	}

	@Override
	public void onChangeKeyboardHeight(int keyboardHeight) {
		// when keyboard is fully opened, save keyboard height
		if (keyboardHeight > 100) {
			mContentEditView.setPopupHeight(keyboardHeight);
			mPreference.putInt("keyboard_height", keyboardHeight);
		}
	}

	public boolean isKeyboardVisible() {
		return isKeyboardVisible;
	}

	@Override
	public void onClickLeaveGroupListener() {
		showMessageActivityConfirmation(R.string.leave_group_confirmation);
	}

	/**
	 * Looks for an existing thread, then moves focus to the message box and opens the keyboard
	 * after 400 ms.
	 */
	@Override
	public void onTookFocusListener() {
		initConversationwithSinglePhone();
		mActionBar.invalidateActionBar(true);
		mActionBar.hideMessageRecipientDetailView();
		mContentEditView.getEditView().requestFocus();
		CommonUtil.showInputMethod(this, mContentEditView.getEditView(), 400L);

	}

	@Override
	public void onClickAttachmentVCard() {
		Intent intent = new Intent(this, VCardSearchActivity.class);
		startAttachmentActivityForResult(intent, AttachmentUtil.REQUESTCODE_CONTACT_VCARD);
	}

	/**
	 * Launch the outgoing call with these recipients;
	 * 
	 * @param phoneList
	 * @param ContactList
	 * @param sessionType
	 * @param isFromRecipientList
	 */
	@Override
	public void onClickVoipCall(ArrayList<PhoneItem> phoneList, ArrayList<ContactItem> ContactList, String sessionType, boolean isFromRecipientList) {

		// A conversation with no thread yet, or a call from the recipient list, uses the given
		// lists. Otherwise the call goes to all of the thread's existing and added recipients.
		if (StringUtil.isEmpty(mActionBar.getCurrentThreadId()) || isFromRecipientList) {

			startOutgoingCall(phoneList, ContactList, sessionType, mActionBar.getCurrentThreadId());

		} else {

			ArrayList<PhoneItem> existingPhoneItemList = mActionBar.getExistingAndAddedRecipient().getPhoneList();
			ArrayList<ContactItem> existingContactItemsList = mActionBar.getExistingAndAddedRecipient().getContactBusinessContactList();
			startOutgoingCall(existingPhoneItemList, existingContactItemsList, sessionType, mActionBar.getCurrentThreadId());

		}
	}

	/**
	 * Loads the tag contents only for an NFC launch whose flag is still set, clearing the flag
	 * first so this happens once.
	 */
	private void checkNfcTag() {
		Intent intent = getIntent();
		if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && entranceNfcTag) {
			entranceNfcTag = false;
			Logger.d("NFC_TAG|" + TAG, "checkNfcTag ---> loadNfcTag");
			(new NfcTagUtil(this)).loadNfcTag(this, this);
		}
	}

	@Override
	public void onNfcTagStartLoading() {
		Logger.d("NFC_TAG|" + TAG, "---> onNfcTagStartLoading");
		mLoadProgressBar.setVisibility(View.VISIBLE);
		Toast.makeText(this, this.getString(R.string.message_nfc_tag_processing), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNfcTagLoadSuccess(String message, boolean addLocation, LocationAttachment attachment, boolean shouldAutoSend,
			boolean addSignature, boolean errorLoadLocation) {
		Logger.d("NFC_TAG|" + TAG, "---> onNfcTagLoadSuccess");
		mContentEditView.setContentText(message);
		if (addLocation) {
			setAttachment(attachment);
			if (errorLoadLocation)
				Toast.makeText(this, R.string.map_location_error, Toast.LENGTH_SHORT).show();
		}

		mLoadProgressBar.setVisibility(View.GONE);
		// A tag with several phones, or any contact, and no thread gets a group name suggested
		// from those recipients.
		if ((phones.size() > 1 || mContactGroupBusiness.size() > 0) && StringUtil.isEmpty(mCurrentThreadId)) {
			mActionBar.setTagNfcThreadGroupName(mContactGroupBusiness, phones);
		}

		// Auto-send sends and returns to the main activity. With no recipients the search box gets
		// focus so some can be added; otherwise the message box gets it.
		if (shouldAutoSend && (phones.size() > 0 || mContactGroupBusiness.size() > 0)) {
			sendMessage();
			CommonUtil.backToMainActivity(this);
		} else if (phones.size() == 0 && mContactGroupBusiness.size() == 0) {
			Logger.d("NFC_TAG|" + TAG, "---> onNfcTagLoadSuccess : mActionBar.focusSearchView");
			mActionBar.focusSearchView();
		} else {
			Logger.d("NFC_TAG|" + TAG, "---> onNfcTagLoadSuccess : mContentEditView.focusInputView");
			mContentEditView.focusInputView();
		}
	}

	@Override
	public void onNfcTagLoadFail() {
		Logger.d("NFC_TAG|" + TAG, "---> onNfcTagLoadFail");
		mLoadProgressBar.setVisibility(View.GONE);
		Toast.makeText(this, R.string.attachment_loading_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Counts the selected messages that have an attachment id and a checked attachment. Every
	 * selected message is cast to MgmMessage.
	 */
	protected int getCountMessagehadAttachement(List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedSet) {
		int countMessagehasAttachement = 0;
		for (int i = 0; i < baseMessageSelectedSet.size(); i++) {
			BaseMessage baseMessage = baseMessageSelectedSet.get(i).first;
			boolean isAttachmentChecked = baseMessageSelectedSet.get(i).second.second;
			String attachmentId = ((MgmMessage) baseMessage).getAttachmentId();
			if (!StringUtil.isEmpty(attachmentId) && isAttachmentChecked) {
				countMessagehasAttachement++;
			}
		}
		return countMessagehasAttachement;

	}

	/*
	 * Load the forwarded body and attachment into the message box. The
	 * attachment is copied without server id and attachment id, with a new
	 * thumbnail, and only set when no attachment is already present. A web
	 * attachment is forwarded as its link.
	 */
	private void loadMessageToMultipleForword(String message, String attachmentId) {
		Logger.d(TAG, "loadMessageToMultipleForword");
		if (StringUtil.isEmpty(message) && StringUtil.isEmpty(attachmentId)) {
			return;
		}

		if (!StringUtil.isEmpty(message)) { // Load a new message body
			mContentEditView.setContentText(message.trim());
		}
		if (!StringUtil.isEmpty(attachmentId)) {
			BaseAttachment attachmentContent = AttachmentDataProvider.getInstance(this).getAttachmentById(attachmentId);
			if (attachmentContent == null) {
				Logger.w(TAG, "could not retreive attachment to forword from database");
			} else {
				int attachmentType = attachmentContent.getAttachmentType();
				BaseMessage baseMessage = MessageDataProvider.getInstance(getApplicationContext()).getMessageByAttachmentId(attachmentId);

				String body = ((MgmMessage) baseMessage).getBody();
				String link = StringUtil.extractLink(body);

				// A link attachment with a valid link is not attached: the link is appended to the
				// text, so message Hi and link L give Hi, a newline, then L after trimming.
				if (attachmentType == LocalDB.TableAttachment.TYPE_LINK && StringUtil.isValidUrl(link)) {
					StringBuilder sb = new StringBuilder();
					// If exist body have been set to EditText
					if (!StringUtil.isEmpty(message)) {
						sb.append(message + "\n");
					}
					sb.append(link + "\n");
					mContentEditView.clearFocus();
					mContentEditView.setContentText(sb.toString().trim());

				} else {
					// If exist attachement to forward
					BaseAttachment attachmentCopy = attachmentContent.copy();
					attachmentCopy.setServerId(null);
					attachmentCopy.setAttachmentId(null);
					attachmentCopy.setTransferType(BaseAttachment.TRANSFER_TYPE_UPLOAD);
					AttachmentUtil.createCopyThumbnail(attachmentCopy);
					// Keep an attachment that is already there
					BaseAttachment oldAttachmentContent = mContentEditView.getAttachment();
					if (oldAttachmentContent == null) {
						setAttachment(attachmentCopy);
					}
				}
			}
		}
	}

	/*
	 * The message content must not exceed the size limit in bytes.
	 */
	private boolean isValidSizeMessage(String mesageContent) {
		// The limit is 1 * 1024 = 1024 bytes, so a text counted at 1025 bytes fails. Empty text
		// always passes.
		boolean isValid = true;
		if (!StringUtil.isEmpty(mesageContent)) {
			long limitSize = Integer.parseInt("1") * 1024;
			long sizeMessageContent = StringUtil.getLengthStringByByte(mesageContent);

			if (sizeMessageContent > limitSize) {
				isValid = false;
			}
		}

		return isValid;
	}

	/**
	 * Tells the user that the joined bodies exceed the size limit. The only button dismisses the
	 * dialog.
	 */
	public void showAlertSizeSelectedMessagesInvalid() {
		int positiveBtnResId = R.string.global_positive;
		int title = R.string.pop_up_title_size_selected_message_invalid;
		int message = R.string.pop_up_message_size_selected_message_invalid;
		AlertDialog dialog = DialogUtil.getStandardDialog(this, title, message, positiveBtnResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogUtil.DIALOG_OK:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		// The dialog window is given the system alert type before it is shown.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		return;
	}

	/** Alert shown when more than one selected message has an attachment */
	public void showAlertAttachmentLimitation() {
		int positiveBtnResId = R.string.global_positive;
		int title = R.string.pop_up_title_attachement_limitation;
		int message = R.string.pop_up_message_attachement_limitation;
		AlertDialog dialog = DialogUtil.getStandardDialog(this, title, message, positiveBtnResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogUtil.DIALOG_OK:
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		return;

	}

	/**
	 * Forwards the selection as one new message, allowed only when at most one selected message
	 * has a checked attachment. Checked non-empty bodies are joined, each followed by a newline: a
	 * and b give a, newline, b, newline. The checked attachment id is kept. If the text fits the
	 * size limit the forward screen opens and select mode ends; otherwise an alert is shown.
	 */
	private void transferMultipleMessageToContact(final List<Pair<BaseMessage, Pair<Boolean, Boolean>>> baseMessageSelectedList) {
		int countMessagehadAttachement = getCountMessagehadAttachement(baseMessageSelectedList);
		if (countMessagehadAttachement == 1 || countMessagehadAttachement == 0) {
			StringBuilder sb = new StringBuilder();
			String idAttachement = null;

			for (int i = 0; i < baseMessageSelectedList.size(); i++) {
				BaseMessage baseMessage = baseMessageSelectedList.get(i).first;
				boolean isCheckedBody = baseMessageSelectedList.get(i).second.first;
				boolean isCheckedAttachment = baseMessageSelectedList.get(i).second.second;
				// Make one body message, suppose there is only one attachment
				if (!StringUtil.isEmpty(((MgmMessage) baseMessage).getBody()) && isCheckedBody)
					sb.append(((MgmMessage) baseMessage).getBody() + "\n");
				if (!StringUtil.isEmpty(((MgmMessage) baseMessage).getAttachmentId()) && isCheckedAttachment) {
					idAttachement = ((MgmMessage) baseMessage).getAttachmentId();
				}
			}
			// Choose contact and transfer
			if (isValidSizeMessage(sb.toString())) {
				IntentUtil.forwardMultipleNewConversation(this, sb.toString(), idAttachement);
				if(mMessageCursorAdapter.getSelectMode()==MessageCursorAdapter.MODE_SELECT)
					mHandle.setModeMessageCursorAdpater(false,mTypeOfTransfer,false, false, null);

			} else {
				showAlertSizeSelectedMessagesInvalid();
			}
		} else {
			showAlertAttachmentLimitation();
		}
	}

	/**
	 * Gives the adapter's rows access to the bound service and to select mode. Most service calls
	 * are skipped when no service is bound.
	 */
	public final class InstanceHandle {

		public void sendRequest(RequestHolder holder) {
			if (mService != null) {
				mService.sendNetMessage(holder);
			} else {
				Logger.d(TAG, "service is stop");
			}
		}

		public BaseTransaction findTransaction(String uuid) {
			if (mService != null) {
				return mService.findTransaction(uuid);
			}
			return null;
		}

		public void resendMessage(BaseMessage message, List<PhoneItem> phones, List<ContactItem> contactGroupBusiness) {
			if (mService != null) {
				mService.resendMessage(message, phones, contactGroupBusiness);
			}
		}

		public void resendMessage(BaseMessage message) {
			if (mService != null) {
				// This overload resends to the action bar's current recipients.
				Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> recipientContactPair = mActionBar.getCurrentRecipients();
				mService.resendMessage(message, recipientContactPair.first, recipientContactPair.second);
			}
		}

		public void sendDeleteMessageRequest(MgmMessage message) {
			mService.sendDeleteMessageRequest(message);
		}

		public void refreshContent() {
			refreshConversationContent(mCurrentThreadId);
		}
		/**
		 * Sends MESSAGE_NEED_REFRESH through the service's onChanged rather than this activity's
		 * own.
		 */
		public void messageNeedRefresh() {
			if (mService != null) {
				mService.onChanged(Action.MESSAGE_NEED_REFRESH, null);
			}
		}

		public void sendDeleteAttachmentRequest(String attachmentServerId) {
			if (mService != null) {
				mService.sendDeleteAttachmentRequest(attachmentServerId);
			}
		}

		public void sendCancelAttachmentRequest(String attachmentServerId) {
			if (mService != null) {
				mService.sendCancelAttachmentRequest(attachmentServerId);
			}
		}
		/* set adapter to State Normal or STate Selected*/
		public void setModeMessageCursorAdpater(boolean mode, int typeOfTransfer, boolean messageSelect, boolean attachmentSelect, BaseMessage baseMessageSelected) {
			// Both directions first store the transfer kind, clear the selection and disable the
			// transfer button. Entering select mode keeps the first visible position and restores
			// it in a posted runnable after notifyDataSetChanged. It also shows the edit view of
			// an inactive group, which setGroupActive had hidden.
			mTypeOfTransfer = typeOfTransfer;
			mMessageCursorAdapter.clearBaseMessageSelectedList();
			mContentEditView.setTransferMessageButtonEnable(false);
			
			if (mode == true) {
				ThreadItem threadItem = ThreadDataProvider
						.getInstance(getApplicationContext()).getThreadById(
								mCurrentThreadId);
				if (!threadItem.isActiveGroup()) {
					mContentEditView.setVisibility(View.VISIBLE);
				}

				final int position = mMessageListView.getFirstVisiblePosition();
				mContentEditView.hideAttachementPopupWindow();
				CommonUtil.hideSoftInput(MessageActivity.this);
				mMessageCursorAdapter.setSelectMode(MessageCursorAdapter.MODE_SELECT);
				mMessageCursorAdapter.setFirstMessageSelected(baseMessageSelected, messageSelect, attachmentSelect);
				mActionBar.setMode(MessageActionBar.MODE_SELECT);
				mContentEditView
						.setVisbilityMessageBottomBarModeSelect(true);

				mHandle.setTransferMessageButtonEnable();
				mMessageCursorAdapter.notifyDataSetChanged();
				mMessageListView.post(new Runnable() {

					@Override
					public void run() {
						mMessageListView.setSelection(position);
					}
				  });
			} else {
				ThreadItem threadItem = ThreadDataProvider
						.getInstance(getApplicationContext()).getThreadById(
								mCurrentThreadId);
				// A thread deleted meanwhile closes the conversation.
				if (threadItem == null) {
					finish();
					return;
				}
				// An inactive group's edit view, shown for select mode, is hidden again.
				if (!threadItem.isActiveGroup()) {
					mContentEditView.setVisibility(View.GONE);
				}

				// A new adapter, rather than a mode change on the old one, drops all selection
				// state before the cursor reloads.
				mMessageCursorAdapter = new MessageCursorAdapter(
						MessageActivity.this, null, false, mHandle);
				mMessageCursorAdapter
						.setSelectMode(MessageCursorAdapter.MODE_NORMAL);
				mMessageListView.setAdapter(mMessageCursorAdapter);
				refreshConversationContent(mCurrentThreadId);
				mActionBar.invalidateActionBar(true);
				mContentEditView
						.setVisbilityMessageBottomBarModeSelect(false);
			}

		}
		/* Enable Transfer Button */
		public void setTransferMessageButtonEnable() {
			// The transfer button is enabled exactly when at least one message is selected.
			if (mMessageCursorAdapter.getBaseMessageSelectedList().size() > 0)
				mContentEditView.setTransferMessageButtonEnable(true);
			else
				mContentEditView.setTransferMessageButtonEnable(false);

		}
		
		/**
		 * Keeps the shown dialog so delivery-report events can update it while it is visible.
		 */
		public void showMessageDetails(BaseMessage mBaseMessage, List<PhoneItem> phoneList) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			mMessageDetailDialogFragment = MessageDetailDialogFragment.newInstance(mBaseMessage,phoneList);
			mMessageDetailDialogFragment.show(fragmentManager, MessageDetailDialogFragment.TAG);
		}

	}
	
}
