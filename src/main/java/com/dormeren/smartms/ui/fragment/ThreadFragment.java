/*
 * Shows the conversation list in a ListView backed by ThreadCursorAdapter. An AsyncTask fills it
 * with the thread cursor and unread count from ThreadDataProvider, and an empty-state view
 * replaces the list when the cursor has no rows. App-wide events arrive through onChanged and
 * reload the list, drive a multi-select delete mode, or refresh the bottom bar's VoIP icon.
 * Tapping a row opens its conversation, or toggles its selection in delete mode; a long press
 * opens an option dialog built from the thread type, preferences and phone data. Deletes ask for
 * confirmation, stop any VoIP session, work out which threads need server delete or leave-group
 * requests before removing local rows, then reload. initView must run before initEvent, which
 * dereferences the views it finds.
 */
package com.dormeren.smartms.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.cache.ThreadRecipientNameCache;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.CallSelectionActivity;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.VoipSearchActivity;
import com.dormeren.smartms.ui.adapter.ThreadCursorAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.ui.view.thread.ThreadBottomBar;
import com.dormeren.smartms.ui.view.thread.ThreadDeleteView;
import com.dormeren.smartms.ui.view.thread.ThreadItemView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays conversation list.
 */
public class ThreadFragment extends BaseFragment implements ThreadBottomBar.ThreadBottomBarListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Log tag passed to every Logger call in this class.
     */
    private final static String TAG = Logger.getTagForClass(ThreadFragment.class);

    public static final int MENU_DELETE_CONVERSATION = 1;

    private ListView mMgmThreadListView;
    private RelativeLayout mNoThreadView;

    private ThreadCursorAdapter mThreadCursorAdapter;
    private ThreadBottomBar mThreadBottomBar;

    /**
     * True while the list is in multi-select delete mode; it switches what a row tap, a long press
     * and the first popup menu entry do. Changed only through enableDeleteMode and onBackPressed.
     */
    private boolean mDeleteMode = false;
    /**
     * Cleared when any load reaches onPostExecute.
     */
    private boolean mIsFirstLoading = true;
    /**
     * Non-null while a load is pending. initData cancels it before starting a new one,
     * NATIVE_CONTACTS_SYNC_COMPLETED reloads only when it is null, and onPostExecute sets it back
     * to null.
     */
    private AsyncTask<Void, Void, Cursor> mRefreshTask;

    private SmartMsPreference mBasePreferences;

    private ImageButton openNewConversation;
    /**
     * Written on the background thread during a load and broadcast as THREAD_UNREAD_COUNT once
     * that load finishes.
     */
    protected int mUnreadThreadCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Logger.v(TAG, "-------->onCreateView");
        // Inflated without a parent; the child views are looked up later through the activity in
        // initView, not through this view.
        View view = View.inflate(getActivity(), R.layout.fragment_thread, null);
        BitmapUtil.fixBackgroundRepeat(view);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads the list on every resume, so changes made while the fragment was hidden appear
        // without delay.
        initData();
    }

    @Override
    public void onPause(){
        Logger.v(TAG, "-------->onPause");
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Clears the application-wide thumbnail cache, obtained with the application context, when
        // the fragment is destroyed.
        ThumbnailManager.getInstance(SmartMsApplication.getContext()).
                clearThumbnailCache();
        Logger.v(TAG, "--------->onDestroy");
        super.onDestroy();
    }

    @Override
    public void initCustomFonts(){
        FontUtil.initializeCustomFonts(mActivity, this.getView());
    }

    @Override
    public List<MenuInfo> createMenuInfos(){
        List<MenuInfo> infos = new ArrayList<MenuInfo>();
        MenuInfo info = new MenuInfo(R.drawable.menu_delete_conversations, R.string.menu_delete_conversations);
        // Inserted at index 0, which is the position menuItemClickOption's switch treats as the
        // delete entry; adding an entry ahead of it would shift that mapping.
        infos.add(0, info);
        return infos;
    }

    @Override
    public PopupMenu.OnMenuItemClickListener menuItemClickOption(){
        return new PopupMenu.OnMenuItemClickListener(){

            @Override
            public void onMenuItemClick(AdapterView<?> parent, View view,
                                        int position, long id){
                // Position 0 is the delete entry. The first tap enters delete mode. A second tap
                // while in delete mode deletes the selected threads. With nothing selected it
                // returns early, so the popup is not dismissed.
                switch (position) {
                    case 0:
                        if (mDeleteMode) {
                            List<String> mSelectedItems = mThreadCursorAdapter.getSelectedItems();
                            if (mSelectedItems == null || mSelectedItems.size() == 0)
                                return;

                            deleteThreads(mSelectedItems);
                        }
                        else {
                            enableDeleteMode(true);
                        }
                        break;
                    default:
                        break;

                }
                // Reached after entering delete mode, after starting the delete confirmation, or
                // for any other position.
                mPopupMenu.dismiss();
            }
        };
    }

    @Override
    public void onChanged(int Tag, Object data){
        Logger.v(TAG, "onChanged = "+Tag);
        // Each Action tag does one of three things: reload the list, change delete-mode state, or
        // refresh the VoIP icons.
        switch (Tag) {
            case Action.THREAD_DELETE_MODE_MARGIN:
                // data carries an Integer top margin for the list, which makes room for the delete
                // header. A margin of 0 means the header has collapsed, so delete mode is switched
                // off before the margin is applied.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMgmThreadListView.getLayoutParams();
                int topMargin = (Integer) data;
                if (topMargin == 0) {
                    enableDeleteMode(false);
                }
                layoutParams.topMargin = topMargin;
                mMgmThreadListView.setLayoutParams(layoutParams);
                break;
            case Action.THREAD_DELETE_SELECTED_ALL:
                // data is a Boolean. When selecting all, the count sent is the adapter's row
                // count; for example, 7 rows gives THREAD_DELETE_SELECTED_COUNT of 7. Deselecting
                // sends no count.
                boolean selected = (Boolean) data;
                mThreadCursorAdapter.setAllSelected(selected);
                // send selected item count
                if (selected) {
                    int selectedCount = mThreadCursorAdapter.getCount();
                    mActionObservable.notifyChanged(Action.THREAD_DELETE_SELECTED_COUNT, selectedCount);
                }
                break;
            case Action.THREAD_DELETE_TRASH:
                // An empty or null selection is logged and ignored inside deleteThreads.
                List<String> mSelectedItems = mThreadCursorAdapter.getSelectedItems();
                deleteThreads(mSelectedItems);
                break;
            case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
                // The recipient name cache is cleared and the list reloaded only when no load is
                // already pending, so names are resolved again from the synced contacts.
                if(mRefreshTask==null) {
                    Logger.v(TAG, "aLocalThread -------->NATIVE_CONTACTS_SYNC_COMPLETED");
                    ThreadRecipientNameCache.getInstance(getActivity()).clearRecipientNameCache();
                    initData();
                }
                break;
            case Action.NATIVE_MESSAGES_SYNC_COMPLETED:
            case Action.NET_MESSAGE_RECEIVE_COMPLETED:
            case Action.MESSAGE_NEED_REFRESH:
                // Message-related events reload with isRefresh true, which adds a 200 ms delay
                // before the query runs.
                initData(true);
                break;
            case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
                // A visibility change reloads at once, with no delay.
                initData();
                break;
            case Action.THREAD_NEED_REFRESH:
            case Action.COMPANY_INFORMATION_CHANGED:
                initData(true);
                break;
            case Action.ALLOW_VOIP_FEATURE_CHANGE:
                // The VoIP permission change only affects the bottom bar; the list is not
                // reloaded.
                refreshBottomBarVoipIcons();
                break;
            default:
                break;
        }
    }

    @Override
    public void initView(){
        // Views are found through the activity, so the fragment's layout must already be in the
        // activity's view hierarchy when this runs; otherwise these fields are null and initEvent
        // fails.
        mMgmThreadListView = (ListView) mActivity.findViewById(R.id.thread_listview);
        mNoThreadView = (RelativeLayout) mActivity.findViewById(R.id.threads_no_conversation);
        mThreadBottomBar = (ThreadBottomBar) mActivity.findViewById(R.id.thread_bottom_bar);
        openNewConversation = (ImageButton) mActivity.findViewById(R.id.coachmark_bottom_new_message);

    }

    @Override
    public void initEvent(){
        // The adapter starts without a cursor; onPostExecute in initData supplies one through
        // changeCursor.
        mThreadCursorAdapter = new ThreadCursorAdapter(mActivity, null, false);
        mMgmThreadListView.setAdapter(mThreadCursorAdapter);
        mMgmThreadListView.setOnItemClickListener(this);
        mMgmThreadListView.setOnItemLongClickListener(this);
        mThreadBottomBar.setThreadBottomBarListener(this);

        // The new-message button opens an empty conversation, the same as onClickNewMessage.
        openNewConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.startConversation(getActivity(), null, null, null);
            }
        });
    }

    @Override
    public void initData(){
        // A plain load runs the query at once, without the refresh delay.
        initData(false);
    }

    @SuppressLint("NewApi")
    public void initData(final Boolean isRefresh){

        if (mRefreshTask != null) {
            Logger.v(TAG, "Cancel existing refresh task");
            mRefreshTask.cancel(true);
        }
        // The bottom bar is updated synchronously, before the background query starts.
        refreshBottomBarVoipIcons();

        mRefreshTask = new AsyncTask<Void, Void, Cursor>(){

            @Override
            protected Cursor doInBackground(Void... params){

                // A refresh waits 200 ms first. If another initData cancels this task during the
                // wait, cancel(true) interrupts the sleep and isCancelled() then stops the query.
                // Five refresh events within 200 ms therefore produce a single query.
                if (isRefresh) {
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // A cancelled task returns null without touching the database.
                if (isCancelled()) {
                    Logger.v(TAG, "Cancel existing refresh task (mode=" + String.valueOf(isRefresh) + ")");
                    return null;
                } else {
                    // The unread count is read before the cursor and stored in the field, to be
                    // broadcast in onPostExecute.
                    mUnreadThreadCount = ThreadDataProvider.getInstance(ThreadFragment.this.getActivity())
                            .getUnreadThreadCount(false);

                    // The cursor goes to onPostExecute. If the task was cancelled after the query
                    // finished, it goes to onCancelled instead.
                    return ThreadDataProvider.getInstance(ThreadFragment.this.getActivity()).getThreadCursorByThreadType(ThreadItem.THREAD_TYPE_DEFAULT_THREAD);
                }
            }

            @Override
            protected void onCancelled(Cursor result){
                // A task cancelled after its query still holds an open cursor that will never
                // reach the adapter, so it is closed here.
                if (result != null) {
                    result.close();
                }
            }

            @Override
            protected void onPostExecute(Cursor result){
                // If the fragment has no activity, the cursor is not used, but the unread count is
                // still broadcast and mRefreshTask is still reset.
                if (result != null && mActivity != null) {
                    // An empty cursor is closed at once and the empty-state view replaces the
                    // list. The adapter keeps whatever cursor it already had.
                    if (result.getCount() <= 0) {
                        result.close();
                        mNoThreadView.setVisibility(View.VISIBLE);
                        mNoThreadView.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v){
                                // Tapping the empty-state view only hides it; the list stays GONE
                                // until a load returns rows.
                                mNoThreadView.setVisibility(View.GONE);

                            }
                        });
                        mMgmThreadListView.setVisibility(View.GONE);
                    }
                    else {
                        mNoThreadView.setVisibility(View.GONE);
                        mMgmThreadListView.setVisibility(View.VISIBLE);
                        // The adapter takes over the cursor; it is not closed here.
                        mThreadCursorAdapter.changeCursor(result);
                    }
                    // The loading indicator is hidden only when the host is MainActivity.
                    if (mActivity instanceof MainActivity)
                        ((MainActivity) mActivity).hideLoadingIcon();
                }

                // Display the number of threads that have unread messages
                mActionObservable.notifyChanged(Action.THREAD_UNREAD_COUNT,mUnreadThreadCount);
                mIsFirstLoading = false;
                // Clearing the field lets a later NATIVE_CONTACTS_SYNC_COMPLETED reload again and
                // leaves the next initData nothing to cancel.
                mRefreshTask = null;

            }

        };
        mRefreshTask.execute();
    }

    /**
     * Reads the "AllowVoip" preference, which defaults to false, and passes it to the bar. Does
     * nothing if initView has not yet found the bar.
     */
    private void refreshBottomBarVoipIcons() {
        if (mThreadBottomBar != null) {
            final boolean allowVoip = SmartMsPreference.getInstance(getActivity()).getBoolean("AllowVoip",false);

            if(allowVoip){
                mThreadBottomBar.setVoipCallAvailable(true);
            }else {
                mThreadBottomBar.setVoipCallAvailable(false);
            }
        }
    }

    @Override
    public void onClickNewMessage(View view){
        IntentUtil.startConversation(mActivity, null, null, null);
    }

    @Override
    public void onClickMenu(View view){
        // Shows the popup built from createMenuInfos, anchored on the tapped view.
        CommonUtil.displaySoftMenu(mActivity, mPopupMenu, view, mThreadBottomBar);
    }

    @Override
    public boolean onBackPressed(){
        // Always leaves delete mode and clears the selections, then returns true, so the back
        // press counts as handled even when delete mode was not active.
        mDeleteMode = true;
        enableDeleteMode(false);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){

        Logger.i("", "initResolver onItemClick ");
        // The row view's tag is read as the local thread id. An empty id shows the data-corrupt
        // toast, and nothing else happens.
        ThreadItemView threadItemView = (ThreadItemView) view;
        final String localThreadId = (String) threadItemView.getTag();
        if (StringUtil.isEmpty(localThreadId)) {
            Toast.makeText(mActivity, R.string.general_data_corrupt, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mDeleteMode) {
            // Flips the row's check mark and keeps the adapter's selected-id set in step with it.
            boolean checked = threadItemView.getChecked();
            threadItemView.setChecked(!checked);
            if (!checked) {
                mThreadCursorAdapter.addSelected(localThreadId);
            }
            else {
                mThreadCursorAdapter.removeSelected(localThreadId);
            }
            // set select all radio button state: 1 = all selected, 0 = none selected, 2 = partially selected
            int selectedItemCount = mThreadCursorAdapter.getSelectedCount();
            int threadListCount = mThreadCursorAdapter.getCount();
            int selectedState = ThreadDeleteView.SELECTED_NON;
            if (selectedItemCount == threadListCount) {
                selectedState = ThreadDeleteView.SELECTED_ALL;
            }
            else if (selectedItemCount == 0) {
                selectedState = ThreadDeleteView.SELECTED_NON;
            }
            else {
                selectedState = ThreadDeleteView.SELECTED_PARTIAL;
            }
            mActionObservable.notifyChanged(Action.THREAD_DELETE_SELECTED, selectedState);

        }
        else {
            // Outside delete mode, a tap opens the conversation for this thread id.
            IntentUtil.startConversation(mActivity, null, null, localThreadId);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){

        // Long presses are ignored in delete mode; returning false reports the event as not
        // consumed.
        if (mDeleteMode)
            return false;

        ThreadItemView threadItemView = (ThreadItemView) view;
        // The long press uses the row's ThreadItem data rather than its tag, and checks that
        // item's id instead.
        final ThreadItem data = threadItemView.getData();
        if (StringUtil.isEmpty(data.getId())) {
            Toast.makeText(mActivity, R.string.general_data_corrupt, Toast.LENGTH_SHORT).show();
            return false;
        }

        Resources resources = mActivity.getResources();
        // The click handler maps the chosen index back to a label and compares it with the
        // resource strings, so each option label must be distinct.
        final String[] options = getAlertOptionForThreadItem(mActivity, data);

        DialogUtil.getListDialog(mActivity,
                        resources.getString(R.string.thread_conversation_options),// title
                        options,
                        0,
                        0,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // The dialog can outlive the fragment's attachment. getString
                                // throws on a fragment that is not added, so the click is dropped
                                // in that case.
                                if (!isAdded()) {
                                    Logger.e(TAG, "onItemLongClick : fragment not yet attached to the activity");
                                    return;
                                }
                                String action = options[which];
                                if (getString(R.string.thread_conversation_options_delete).equals(action)) {
                                    deleteThread(data);
                                }else if(getString(R.string.thread_conversation_options_mark_as_read).equals(action)){
                                    // Mark-as-read acts only when the item still reports unread
                                    // messages. The unread message UUIDs go to MainActivity's
                                    // handleSendReadMessage, the thread's messages are then marked
                                    // read locally, and the list reloads to update the counts.
                                    if(data.getUnreadCount()>0) {

                                        ThreadItem threadItem = ThreadDataProvider.getInstance(getActivity()).getThreadById(data.getId());
                                        List<String> unreadMessageUUIDList = MessageDataProvider.getInstance(getActivity()).getUnreadMessageUUIDByThreadId(data.getId());
                                        if (unreadMessageUUIDList != null && unreadMessageUUIDList.size() > 0) {
                                            ((MainActivity) getActivity()).handleSendReadMessage(unreadMessageUUIDList);
                                        }
                                        MessageDataProvider.getInstance(getActivity()).updateMessagesAsReadByThreadId(threadItem.getId());
                                        ThreadFragment.this.initData();
                                    }
                                }else if (getString(R.string.thread_conversation_options_open).equals(action)) {
                                    IntentUtil.startConversation(mActivity, null, null, data.getId());
                                }
                                else if (getString(R.string.thread_conversation_options_call).equals(action)) {
                                    // The recipient id string, trimmed, serves as the phone number
                                    // used to look up the PhoneItem.
                                    String currentRecipientId = data.getRecipientIds().toString().trim();
                                    PhoneItem phoneItem = PhoneDataProvider.getInstance(mActivity).getPhoneItemByNumber(currentRecipientId);

                                    IntentUtil.startCallActivity(mActivity, phoneItem);
                                }
                                else if (getString(R.string.contact_voip_call).equals(action)) {
                                    String currentRecipientId = data.getRecipientIds().toString().trim();
                                    PhoneItem phoneItem = PhoneDataProvider.getInstance(mActivity).getPhoneItemByNumber(currentRecipientId);

                                    ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                                    phoneList.add(phoneItem);
                                    // Starts a call in "live" mode with a one-element phone list,
                                    // no contacts, and this thread's id.
                                    mActivity.startOutgoingCall(phoneList, null, "live", data.getId());
                                }
                                else if (getString(R.string.contact_walkie_talkie_call).equals(action)) {
                                    // Walkie-talkie in "PoC" mode: a one-to-one thread passes its
                                    // single phone, and a group thread passes all of its phones
                                    // and group contacts. Other thread types start nothing.
                                    if ( data.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
                                        String currentRecipientId = data.getRecipientIds().toString().trim();
                                        PhoneItem phoneItem = PhoneDataProvider.getInstance(mActivity).getPhoneItemByNumber(currentRecipientId);
                                        ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                                        phoneList.add(phoneItem);
                                        mActivity.startOutgoingCall(phoneList, null, "PoC", data.getId());
                                    }
                                   else if ( data.getThreadType() == ThreadItem.THREAD_TYPE_GROUP){
                                        ArrayList<PhoneItem> phoneRecipientList = ThreadDataProvider.getInstance(mActivity).getPhonesItemInThread(data.getId());
                                        ArrayList<ContactItem> groupContactList = ThreadDataProvider.getInstance(mActivity).getContactsItemInThread(data.getId());
                                        mActivity.startOutgoingCall(phoneRecipientList, groupContactList, "PoC", data.getId());
                                    }

                                }
                            }
                        },
                        null).show();

        return true;
    }

    /**
     * Builds the long-press labels in a fixed order: Delete, then Mark as read if the thread has
     * unread messages, then Open, then any call entries. For example, a one-to-one thread with 2
     * unread messages, VoIP allowed and a server-pushed recipient with VoIP on yields Delete, Mark
     * as read, Open, VoIP call, plus Call if its number is valid. Returns null for a null thread.
     */
    private String[] getAlertOptionForThreadItem(Context context, ThreadItem threadItem){

        if (threadItem == null)
            return null;

        Resources resources = mActivity.getResources();
        List<String> optionsList = new ArrayList<String>();

        optionsList.add(resources.getString(R.string.thread_conversation_options_delete));
        if (threadItem.getUnreadCount() > 0) {
            optionsList.add(resources.getString(R.string.thread_conversation_options_mark_as_read));
        }
        optionsList.add(resources.getString(R.string.thread_conversation_options_open));

        if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
            if (!StringUtil.isEmpty(threadItem.getRecipientIds())) {
                String currentRecipientId;
                PhoneItem currentPhoneItem;
                PhoneItem myPhoneItem;
                currentRecipientId= threadItem.getRecipientIds().toString().trim();
                currentPhoneItem = PhoneDataProvider.getInstance(mActivity).getPhoneItemByNumber(currentRecipientId);
                myPhoneItem = PhoneDataProvider.getInstance(context).getMyPhone();

                SmartMsPreference smartMsPreference = SmartMsPreference.getInstance(context);
                boolean isVoipCallAllowed = smartMsPreference.getBoolean("AllowVoip",false);
                boolean isWalkieTalkieAllowed = smartMsPreference.getBoolean("AllowWalkieTalkie",false);
                // VoIP and walkie-talkie entries are never offered on GingerBread devices.
                boolean isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();

                // Call entries are offered only when the recipient is known to PhoneDataProvider.
                // VoIP, walkie-talkie and regular call entries are also withheld when the
                // recipient is the user's own phone.
                if (currentPhoneItem!=null){
                    if (isVoipEnableWithDeviceVersion && isVoipCallAllowed && !myPhoneItem.equals(currentPhoneItem)) {
                        // A phone pushed from the server qualifies through its own allow flag. Any
                        // other phone qualifies only when its mgm type is MGM_TYPE_MGM.
                        if (currentPhoneItem.isPushedFromServer() && currentPhoneItem.isAllowVoip()) {
                            optionsList.add(resources.getString(R.string.contact_voip_call));
                        }
                        else if (!currentPhoneItem.isPushedFromServer() && currentPhoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                            optionsList.add(resources.getString(R.string.contact_voip_call));
                        }
                    }

                    // Applies the same rules as the VoIP entry, but uses the walkie-talkie
                    // preference and the phone's walkie-talkie flag.
                    if (isVoipEnableWithDeviceVersion && isWalkieTalkieAllowed && !myPhoneItem.equals(currentPhoneItem)) {

                        if (currentPhoneItem.isPushedFromServer() && currentPhoneItem.isAllowWalkieTalkie()) {
                            optionsList.add(resources.getString(R.string.contact_walkie_talkie_call));
                        }else if (!currentPhoneItem.isPushedFromServer() && currentPhoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                            optionsList.add(resources.getString(R.string.contact_walkie_talkie_call));
                        }
                    }
                    // A regular call is offered when the international number is non-empty, passes
                    // PhoneNumberUtil's validity check, and is not the user's own phone.
                    String mNormalizeNumber = currentPhoneItem.getInternationalNumber();
                    if (PhoneNumberUtil.isShortNumber(currentPhoneItem.getInternationalNumber())) mNormalizeNumber = currentPhoneItem.getInternationalNumber();
                    if (!StringUtil.isEmpty(mNormalizeNumber) && PhoneNumberUtil.isValidPhoneNumber(context, mNormalizeNumber) && !myPhoneItem.equals(currentPhoneItem)) {
                        optionsList.add(resources.getString(R.string.thread_conversation_options_call));
                    }
                }

            }
        }else if((threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) && (threadItem.isActiveGroup())){

            // A group thread gets only the walkie-talkie entry, and only when it is active and
            // VoipRecipientUtil authorizes it.
            if(VoipRecipientUtil.isWalkieTalkieCallAthorizedForThreadTypeGroup(mActivity,threadItem))
                optionsList.add(resources.getString(R.string.contact_walkie_talkie_call));
        }

        return optionsList.toArray(new String[optionsList.size()]);
    }

    /**
     * Entering delete mode needs at least one row. With an empty list nothing changes and
     * THREAD_CLICK_DELETE is not sent. Leaving always resets the flag and the adapter's mode, and
     * clears every selection.
     */
    public void enableDeleteMode(boolean flag){
        if (flag) {
            int threadCount = mThreadCursorAdapter.getCount();
            if (threadCount != 0) {
                mDeleteMode = true;
                mThreadCursorAdapter.setSetDeleteMode(true);
                mActionObservable.notifyChanged(Action.THREAD_CLICK_DELETE, null);
            }
        }
        else {
            mDeleteMode = false;
            mThreadCursorAdapter.setSetDeleteMode(false);
            mThreadCursorAdapter.clearAllSelected();
        }
    }

    // ================== Delete Threads start ===================
    /**
     * Asks for confirmation, then deletes one thread.
     */
    private void deleteThread(final ThreadItem item){
        // Asks for confirmation. On OK it stops any VoIP session for this thread, deletes it in
        // the background, sends server requests on the UI thread, then reloads.
        DialogUtil.getStandardDialog(mActivity,
                        R.string.global_delete,
                        R.string.thread_dialog_delete_item_message,
                        R.string.global_positive,
                        R.string.global_negative,
                        new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                // Clicks that arrive after the fragment is detached are dropped,
                                // because the task below depends on the activity.
                                if (!isAdded()) {
                                    Logger.e(TAG, "deleteThread : fragment not yet attached to the activity");
                                    return;
                                }
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        new AsyncTask<Void, Void, Pair<Boolean, List<ThreadItem>>>(){
                                            private boolean isError;
                                            private Dialog dialog;

                                            @Override
                                            protected void onPreExecute(){
                                                super.onPreExecute();
                                                //if we are on ongoing call or group communication, we stop it !
                                                if (getActivity() instanceof MainActivity)
                                                    ((MainActivity) getActivity()).stopVoipSessionIfExist(item.getId());

                                                // The progress dialog cannot be dismissed by an
                                                // outside tap; onPostExecute dismisses it.
                                                dialog = DialogUtil.getProgressDialog(mActivity, 0, R.string.thread_dialog_delete_wait_message, null);
                                                dialog.setCanceledOnTouchOutside(false);
                                                dialog.show();
                                            }

                                            @Override
                                            protected Pair<Boolean, List<ThreadItem>> doInBackground(Void... params)
                                            {
                                                List<BaseAttachment> relatedNotDownloadedAttachments;
                                                List<BaseAttachment> relatedNotUploadedAttachments;
                                                // If an exception is thrown, this default pair of
                                                // (false, null) is returned, so no request is sent
                                                // and the failure toast appears.
                                                Pair<Boolean, List<ThreadItem>> pair = new Pair<Boolean, List<ThreadItem>>(false, null);
                                                try {
                                                    //get notDownloadedList or notUplodedList before deleting the thread

                                                    relatedNotDownloadedAttachments =  AttachmentDataProvider.getInstance(getActivity()).getNotDownloadedAttachmentByThread(item.getId());
                                                    relatedNotUploadedAttachments = AttachmentDataProvider.getInstance(getActivity()).getNotUploadedAttachmentByThread(item.getId());
                                                    final List<String> localThreadIds = new ArrayList<String>();
                                                    localThreadIds.add(item.getId());
                                                    // Both request lists read the thread row by id, so
                                                    // they must be computed before the local delete
                                                    // removes it.
                                                    List<ThreadItem> threadListNeedSendDeleteRequest = getThreadListNeedSendDeleteRequest(localThreadIds);
                                                    List<ThreadItem> threadListNeedSendLeaveGroup = getThreadListNeedSendLeaveGroup(localThreadIds);
                                                    boolean isThreadDeleted = false;
                                                    // Attachment cleanup runs only when the provider
                                                    // reports at least one deleted row. The flag becomes
                                                    // true only when the thread also qualifies for a
                                                    // server delete request. For example, a group thread
                                                    // without a groupId is removed locally, but no
                                                    // delete or leave-group request is sent.
                                                    if ((ThreadDataProvider.getInstance(getActivity()).deleteThread(item)) > 0) {
                                                        if (threadListNeedSendDeleteRequest != null && threadListNeedSendDeleteRequest.size() > 0) {
                                                            isThreadDeleted = true;
                                                        }
                                                        if (relatedNotDownloadedAttachments != null && relatedNotDownloadedAttachments.size() > 0) {
                                                            ((MainActivity) getActivity()).deleteNotDownloadedAttachment(relatedNotDownloadedAttachments);
                                                        }
                                                        if (relatedNotUploadedAttachments != null && relatedNotUploadedAttachments.size() > 0) {
                                                            ((MainActivity) getActivity()).deleteNotUploadedAttachment(relatedNotUploadedAttachments);
                                                        }
                                                    }
                                                    // Carries the delete-request flag and the
                                                    // leave-group list to the UI thread.
                                                    pair = new Pair<Boolean, List<ThreadItem>>(isThreadDeleted,threadListNeedSendLeaveGroup);
                                                }
                                                catch (Exception e) {
                                                    Logger.e(TAG, "delete thread error : " + e.getMessage());
                                                    isError = true;
                                                }
                                                return pair;
                                            }

                                            @Override
                                            protected void onPostExecute(Pair<Boolean, List<ThreadItem>> isThreadDeletedPair){
                                                super.onPostExecute(isThreadDeletedPair);
                                                dialog.dismiss();
                                                boolean isThreadDeleted = isThreadDeletedPair.first;
                                                List<ThreadItem> threadList = isThreadDeletedPair.second;
                                                // Leave-group requests are sent only when the delete
                                                // request is sent too.
                                                if (isThreadDeleted) {
                                                    ((MainActivity) getActivity()).sendDeleteConversationRequest(item);
                                                    if (threadList != null && threadList.size() > 0) {
                                                        for (ThreadItem threadItem : threadList) {
                                                            ((MainActivity) getActivity()).sendLeaveGroupRequest(threadItem);
                                                        }
                                                    }
                                                }
                                                // Failure shows the delete label joined to the fail
                                                // label. Success reloads the list.
                                                if (isError) {
                                                    Resources resources = mActivity.getResources();
                                                    String operation = resources.getString(R.string.thread_conversation_options_delete);
                                                    String fail = resources.getString(R.string.global_fail);
                                                    Toast.makeText(mActivity, operation + fail, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    initData();
                                                }
                                            }
                                        }.execute();
                                        break;
                                    case DialogUtil.DIALOG_CANCEL:
                                        // Cancel only closes the confirmation dialog.
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     *
     * @param localThreadIds = List Of threadId to be deleted
     */
    private void deleteThreads(final List<String> localThreadIds){
        // A null or empty selection is logged and nothing is deleted.
        if (localThreadIds == null || localThreadIds.size() == 0) {
            Logger.d(TAG, "selecte item is empty");
            return;
        }
        final List<String> data = localThreadIds;

        // The confirmation text depends on the count: 1 id uses the single message, and 2 or more
        // use the multiple message.
        int warningMessage = R.string.thread_delete_single_conform;
        if (data.size() > 1) {
            warningMessage = R.string.thread_delete_multiple_conform;
        }

        DialogUtil.getStandardDialog(mActivity,
                        R.string.global_delete,
                        warningMessage,
                        R.string.global_positive,
                        R.string.global_negative,
                        new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which){

                                if (!isAdded()) {
                                    Logger.e(TAG, "handleContactItemLongClick : fragment not yet attached to the activity");
                                    return;
                                }
                                switch (which) {
                                    case DialogUtil.DIALOG_OK:
                                        new AsyncTask<Void, Void, Void>(){
                                            private boolean isError;
                                            private Dialog dialog;

                                            @Override
                                            protected void onPreExecute(){
                                                super.onPreExecute();
                                                //if we are on ongoing call or group communication, we stop it ! or one of the requested thread
                                                if (getActivity() instanceof MainActivity)
                                                    ((MainActivity) getActivity()).stopVoipSessionIfExist(localThreadIds);

                                                // The progress dialog blocks outside taps until
                                                // onPostExecute dismisses it.
                                                dialog = DialogUtil.getProgressDialog(mActivity, 0, R.string.thread_dialog_delete_wait_message, null);
                                                dialog.setCanceledOnTouchOutside(false);
                                                dialog.show();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params){
                                                List<BaseAttachment> relatedNotDownloadedAttachments;
                                                List<BaseAttachment> relatedNotUploadedAttachments;
                                                List<BaseAttachment> tempRelatedNotDownloadedAttachments;
                                                List<BaseAttachment> tempRelatedNotUploadedAttachments;
                                                try {
                                                    // data is already non-null because of the guard at
                                                    // the top of deleteThreads.
                                                    if (data != null)
                                                    {
                                                        //get the related attachment before deleting the thread(s)
                                                        relatedNotDownloadedAttachments = new ArrayList<BaseAttachment>();
                                                        relatedNotUploadedAttachments = new ArrayList<BaseAttachment>();
                                                        // Pending attachments are gathered per thread and
                                                        // merged into one list; a null result for a thread
                                                        // is skipped.
                                                        for (String threadId : data)
                                                        {
                                                            tempRelatedNotDownloadedAttachments = AttachmentDataProvider.getInstance(getActivity()).getNotDownloadedAttachmentByThread(threadId);
                                                            tempRelatedNotUploadedAttachments = AttachmentDataProvider.getInstance(getActivity()).getNotUploadedAttachmentByThread(threadId);
                                                            if (tempRelatedNotDownloadedAttachments != null)
                                                                relatedNotDownloadedAttachments.addAll(tempRelatedNotDownloadedAttachments);
                                                            if (tempRelatedNotUploadedAttachments != null)
                                                                relatedNotUploadedAttachments.addAll(tempRelatedNotUploadedAttachments);
                                                        }

                                                        // Before deleting the localThread, we get the list of localThreadId which will be deleted,
                                                        // then we can send packet to server after the convo is deleted in the local Database
                                                        List<ThreadItem> threadListSendLeaveGroupRequest = getThreadListNeedSendLeaveGroup(localThreadIds);
                                                        // Both request lists are built before the bulk
                                                        // delete, while the thread rows can still be read.
                                                        List<ThreadItem> threadListNeedSendDeleteRequest = getThreadListNeedSendDeleteRequest(localThreadIds);

                                                        // Local rows are removed in bulk, then server
                                                        // requests are sent from this background thread.
                                                        // Unlike deleteThread, delete requests and
                                                        // leave-group requests are sent independently of
                                                        // each other.
                                                        BulkTransactionHelper.deleteThreadsBulkMode(mActivity, data);
                                                        //We send deleted packet to server
                                                        if (threadListNeedSendDeleteRequest != null) {
                                                            for (ThreadItem threadItem : threadListNeedSendDeleteRequest) {
                                                                ((MainActivity) getActivity()).sendDeleteConversationRequest(threadItem);
                                                            }
                                                        }
                                                        if (threadListSendLeaveGroupRequest!=null && threadListSendLeaveGroupRequest.size()>0){
                                                            for (ThreadItem threadItem : threadListSendLeaveGroupRequest) {
                                                                ((MainActivity) getActivity()).sendLeaveGroupRequest(threadItem);
                                                            }
                                                        }

                                                        // Pending attachment transfers for the deleted
                                                        // threads are handed to MainActivity only when some
                                                        // exist.
                                                        if (relatedNotDownloadedAttachments !=null && relatedNotDownloadedAttachments.size()>0)
                                                            ((MainActivity) getActivity()).deleteNotDownloadedAttachment(relatedNotDownloadedAttachments);
                                                        if (relatedNotUploadedAttachments !=null && relatedNotUploadedAttachments.size()>0)
                                                            ((MainActivity) getActivity()).deleteNotUploadedAttachment(relatedNotUploadedAttachments);
                                                    }
                                                }
                                                catch (Exception e) {
                                                    Logger.e(TAG, "delete thread error : " + e.getMessage());
                                                    isError = true;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result){
                                                super.onPostExecute(result);
                                                dialog.dismiss();
                                                // Failure shows the same concatenated toast as
                                                // single delete.
                                                if (isError) {
                                                    Resources resources = mActivity.getResources();
                                                    String operation = resources.getString(R.string.thread_conversation_options_delete);
                                                    String fail = resources.getString(R.string.global_fail);
                                                    Toast.makeText(mActivity, operation + fail, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    // Success reloads the list and asks the action bar
                                                    // to hide.
                                                    initData();
                                                    mActionObservable.notifyChanged(Action.ACTION_BAR_HIDE, null);
                                                }
                                            }
                                        }.execute();
                                        break;
                                    case DialogUtil.DIALOG_CANCEL:
                                        // Cancel closes the dialog and keeps the selection.
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        })
                        .show();
    }

    /**  Returns the threads for which a leave-group request has to be sent to the server.
     *
     * @param localThreadIds : a list of thread IDs to delete
     * @return a list of threads needing a leave-group request, or null if there are none
     */
    private List<ThreadItem> getThreadListNeedSendLeaveGroup(final List<String> localThreadIds)
    {
        // Stays null until the first qualifying thread, so callers receive null rather than an
        // empty list.
        List<ThreadItem> result = null;
        PhoneItem myPhoneItem = PhoneDataProvider.getInstance(getActivity()).getMyPhone();

        for (String threadId : localThreadIds)
        {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getActivity()).getThreadById(threadId);

            // A thread with no group contact ids qualifies only when it is a group thread and its
            // phone list has no normal contact. A thread with group contacts qualifies when the
            // user's international number is missing from those contacts.
            boolean conversationContainsGroupContacts = !StringUtil.isEmpty(threadItem.getGroupContactIds());
            if (!conversationContainsGroupContacts)
            {
                if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP)
                {
                    // A group thread with no phones, or a null phone list, does not qualify.
                    ArrayList<PhoneItem> phoneItems = ThreadDataProvider.getInstance(getActivity()).getPhonesItemInThread(threadId);
                    if (phoneItems != null && phoneItems.size()>0) {
                        boolean isPhoneListHasNormalContact = RecipientUtil.isPhoneListHasNormalContact(phoneItems);
                        if (!isPhoneListHasNormalContact) {
                            if(result == null)
                                result = new ArrayList<ThreadItem>();
                            result.add(threadItem);
                        }
                    }
                }
            }
            else
            {
                ArrayList<ContactItem> oldGroupContactList = ThreadDataProvider.getInstance(getActivity()).getContactsItemInThread(threadId);
                // Membership is checked by matching the user's own international number against
                // the thread's contact list.
                boolean existInGroupBusiness = ContactUtil.userExistInListContactGroup(oldGroupContactList, myPhoneItem.getInternationalNumber());

                if (!existInGroupBusiness) {
                    if(result == null)
                        result = new ArrayList<ThreadItem>();
                    result.add(threadItem);
                }
            }
        }
        return result;
    }

    /**  this method returns the list of thread which needs to inform server when they are deleted.
     *
     * @param localThreadIds : a list of thread IDs to delete
     * @return a list of threads which needs to send delete packet to server, or null if there are none
     */
    private  List<ThreadItem> getThreadListNeedSendDeleteRequest(final List<String> localThreadIds)
    {
        // Stays null until the first qualifying thread. Threads missing from the provider are
        // logged and skipped.
        List<ThreadItem> threadList=null;
        for (String threadId : localThreadIds) {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getActivity()).getThreadById(threadId);
            if (threadItem == null) {
                Logger.w(TAG, "getThreadListNeedSendDeleteRequest : threadItem is null!");
                continue;
            }

            // A group thread needs a groupId, a one-to-many thread needs a threadUuid, and a
            // one-to-one thread always qualifies. Any other thread type is skipped.
            switch (threadItem.getThreadType())
            {
                // if it is group conversation -> groupId must be not null
                case ThreadItem.THREAD_TYPE_GROUP:
                    String groupId = threadItem.getGroupId();
                    if (StringUtil.isEmpty(groupId)) {
                        Logger.w(TAG, "getThreadListNeedSendDeleteRequest : Group conversation -> groupId is null!");
                    } else {
                        if(threadList==null)
                            threadList = new ArrayList<ThreadItem>();
                        threadList.add(threadItem);
                    }
                    break;

                // one-to-many conversation -> threadUuid must be not null
                case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
                    String threadUuid = threadItem.getThreadUuid();
                    if (StringUtil.isEmpty(threadUuid)) {
                        Logger.w(TAG, "getThreadListNeedSendDeleteRequest : One-To-Many conversation -> threadUuid is null!");
                    } else {
                        if(threadList==null)
                            threadList = new ArrayList<ThreadItem>();
                        threadList.add(threadItem);
                    }
                    break;

                // one-to-one conversation
                case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
                    if(threadList==null)
                        threadList = new ArrayList<ThreadItem>();
                    threadList.add(threadItem);
                    break;
            }
        }
        return threadList;
    }
    // ================== Delete Threads end ===================

    @Override
    public void onRestart() {
    }


    @Override
    public void onClickCall(View view) {

        final String[] callOptions;
        final List<String> optionList = new ArrayList<String>();

        // The call options come from ContactUtil with no contact or phone and the flag false; the
        // same array later maps the chosen index back to its label.
        callOptions = ContactUtil.getListCallOption(getActivity(), null, null, false);

        DialogUtil.getListDialog(mActivity, mActivity.getResources().getString(R.string.call_options),// title
                callOptions,
                0, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicks after the fragment is detached are dropped before getString is
                        // called.
                        if (!isAdded()) {
                            Logger.e(TAG, "handleContactItemLongClick : fragment not yet attached to the activity");
                            return;
                        }

                        handleSelectedCallOptions(callOptions, which);
                    }

                }, null).show();
    }

    /**
     * Maps the chosen label to an activity. VoIP and walkie-talkie start VoipSearchActivity in
     * their own modes, but only when VoipStackManager reports STATUS_IDLE; otherwise an
     * already-in-call toast appears. A regular call opens the same search screen in regular mode,
     * and an external call opens CallSelectionActivity.
     */
    private void handleSelectedCallOptions(String[] callOptions, int which) {
        Intent intent = null;


        if (callOptions[which].equals(getString(R.string.contact_voip_call))) {
            if (VoipStackManager.getInstance(mActivity).getCallStatus() == VoipStackManager.STATUS_IDLE) {

                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION);
            }
            else
                Toast.makeText(SmartMsApplication.getContext(), SmartMsApplication.getContext().getString(R.string.voip_already_in_call), Toast.LENGTH_SHORT).show();
        }
        else if (callOptions[which].equals(getString(R.string.contact_walkie_talkie_call))) {
            if (VoipStackManager.getInstance(mActivity).getCallStatus() == VoipStackManager.STATUS_IDLE) {
                intent = new Intent(getActivity(), VoipSearchActivity.class);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_POC_CONVERSATION);

            }
            else
                Toast.makeText(SmartMsApplication.getContext(), SmartMsApplication.getContext().getString(R.string.voip_already_in_call), Toast.LENGTH_SHORT).show();
        }
        else if (callOptions[which].equals(getString(R.string.contact_call))) {
            intent = new Intent(getActivity(), VoipSearchActivity.class);
            intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_REGULAR_CALL);
        }
        else if (callOptions[which].equals(getString(R.string.contact_external_call))) {
            intent = new Intent(getActivity(), CallSelectionActivity.class);
            intent.putExtra("come_from_call_type", CallSelectionActivity.COME_FROM_EXTERNAL_CALL_OPTION);
        }

        // If the label matched nothing, or a call was already running, the intent stays null and
        // nothing starts.
        if (intent != null)
            startActivity(intent);
    }
}
