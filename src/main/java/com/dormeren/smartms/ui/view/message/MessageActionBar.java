/*
 * The message screen's action bar. It shows who a conversation goes to, lets the user add
 * recipients through an autocomplete search or a contact picker, and edits a group name. The
 * recipient lists are held here and pushed into a ConfigRecipientView panel. The panel's pair of
 * phones and contact groups then drives retrieveMode, the thread-type icon, the avatar and the
 * names view. Each init method stores the lists and thread id, then recomputes the description
 * click behaviour and redraws the bar. A search pick appends to the same lists and re-runs the
 * init method that matches the thread state, where a null or empty thread id means a new
 * conversation.
 */
package com.dormeren.smartms.ui.view.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModelResult;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.adapter.PhoneItemListAdapter;
import com.dormeren.smartms.ui.adapter.RecipientSearchAdapter;
import com.dormeren.smartms.ui.resolver.MessageResolver;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontAutoCompleteTextView;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneItemUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for search-row clicks, the contact-list button, panel changes and
 * group-name edits, so initEvent wires every callback to this one instance.
 */
public class MessageActionBar extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener,
        ConfigRecipientView.IContactChanged, MessageRecipientNamesView.OnClickEditGroupNameListener,
        ConfigRecipientView.GoupNameListener {

    /**
     * Tag for the debug lines that log each recomputed search select mode.
     */
    private static final String TAG = Logger.getTagForClass(MessageActionBar.class);

    /**
     * Recipient panel built in code, not taken from the inflated layout. Every show call anchors
     * it to mActionBarContainer at offset 0,0. Most reads of the current recipients go through its
     * getPairRecipientsGroups.
     */
    private ConfigRecipientView mConfigRecipientView;

    private CustomFontAutoCompleteTextView mSearchEdit;
    private LinearLayout mEditContainer, mShowContainer, mActionBarContainer;
    private ImageButton mContactList;
    private MessageRecipientNamesView mRecipientNames;
    private ImageView mRecipientType;
    private AlertDialog mShowEditGroupNameDialog;
    private RecipientSearchAdapter mSearchAdapter;
    private Context mContext;
    /**
     * Set once the search adapter task has finished its post-execute step. setMode(MODE_EDIT)
     * checks it so the adapter is built at most once.
     */
    private boolean mSearchDataInitialized = false;
    private RelativeLayout mRecipientTypeDescription;
    /**
     * Holds the list object passed to the last init call, not a copy. Search picks add to it in
     * place, so a non-null list the caller passed in grows with each pick.
     */
    private ArrayList<PhoneItem> mPhoneRecipients;
    private ArrayList<ContactItem> mContactGroupRecipients;
    /**
     * Null or empty for a new conversation. Otherwise it is used to load the thread row, whose
     * stored type and group name override anything derived from the lists.
     */
    private String mCurrentThreadId;
    private LinearLayout mBack;
    /**
     * Called after a non-empty group name has been applied and, where a thread row exists, saved.
     */
    private ITookFocus mTookFocus;

    /**
     * Assigned on first use and never cleared. An AsyncTask runs only once, so the null check in
     * initSearchDataInBackground stops any second start.
     */
    private AsyncTask<Void, Void, Cursor> minitSearchDataTask;


    /**
     * Passed to the editable group-name dialog. The entered name is read from the clicked view's
     * tag, and an empty name leaves the names view, the preference and the thread row all
     * unchanged.
     */
    private OnClickListener mGroupNameEditListener = new OnClickListener() {
        private SmartMsPreference mBasePreferences;

        @Override
        public void onClick(View v) {
            String name = (String) v.getTag();
            if (!StringUtil.isEmpty(name)) {
                mRecipientNames.setGroupName(name);
                // The type is recomputed after the name is set, so the names view redraws the new
                // name in the layout for the current thread type.
                int mode = retrieveMode();
                mRecipientNames.updateMode(mode);
                mBasePreferences = SmartMsPreference.getInstance(mContext);
                // Records in shared preferences that a group name has been edited at least once.
                mBasePreferences.putBoolean("setting_edit_group_name", true);
                // The name is written to the thread's group_name column only when a thread row is
                // found for the current id. A new conversation keeps it only in the names view
                // until it is read back through getGroupName.
                ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadById(mCurrentThreadId);
                if (threadItem != null) {
                    ContentValues updateThreadValue = new ContentValues();
                    // Reads the name back from the names view, so the stored value is exactly the
                    // one set a few lines above.
                    updateThreadValue.put("group_name", getGroupName());
                    ThreadDataProvider.getInstance(mContext).updateThread(threadItem, updateThreadValue);
                }
                if (mTookFocus != null) {
                    mTookFocus.onTookFocusListener();
                }
            }
        }
    };

    /**
     * Forwarded to the recipient panel by setOnToggleActionBarListener. This bar never calls it
     * itself.
     */
    public interface OnToggleActionBarListener {
        void onToggleActionBar(boolean isShowing);
    }

    /**
     * Raised after the group-name dialog accepts a non-empty name, letting the host move focus
     * elsewhere.
     */
    public interface ITookFocus {
        void onTookFocusListener();
    }

    /**
     * initView must run before initEvent, because initEvent attaches listeners to the views and
     * the panel that initView creates.
     */
    public MessageActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(context);
        initEvent(context);
    }

    /**
     * Goes through the two-argument constructor with no attributes, so inflation and listener
     * wiring are the same for both entry points.
     */
    public MessageActionBar(Context context) {
        this(context, null);
        mContext = context;
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, which is why the plain findViewById calls below find them.
        View view = View.inflate(context, R.layout.message_recipient, this);
        FontUtil.initializeCustomFonts(context, view);

        mBack = (LinearLayout) findViewById(R.id.back_container);
        mShowContainer = (LinearLayout) findViewById(R.id.message_recipient_show_container);
        mActionBarContainer = (LinearLayout) findViewById(R.id.container);
        mRecipientNames = (MessageRecipientNamesView) findViewById(R.id.message_recipient_names);
        mRecipientType = (ImageView) findViewById(R.id.message_recipient_type_icon);
        mEditContainer = (LinearLayout) findViewById(R.id.message_recipient_edit_container);
        mContactList = (ImageButton) findViewById(R.id.message_recipient_contact_list);
        mSearchEdit = (CustomFontAutoCompleteTextView) findViewById(R.id.message_recipient_search);
        mRecipientTypeDescription = (RelativeLayout) findViewById(R.id.message_recipient_type_description);
        // The panel is created here rather than found, so it exists before initEvent registers
        // this bar as its listener.
        mConfigRecipientView = new ConfigRecipientView(mContext);

        mMessageThreadContactIcon = (BezelImageView) findViewById(R.id.message_thread_contact_icon);
        mMessageThreadGroupNumber = (TextView) findViewById(R.id.message_thread_group_number);
        // Generic avatar shown until invalidateActionBar finds recipients and loads a real image.
        mMessageThreadContactIcon.setImageResource(R.drawable.contact_generic_man_4);
    }

    public String getCurrentThreadId() {
        return mCurrentThreadId;
    }

    /**
     * Delegates to the panel. initWithExistingConversation and toggleMessageRecipientDetailView
     * use the same test to decide whether to enter edit mode.
     */
    public boolean isContactAddedToConversation() {
        return mConfigRecipientView.isContactAddedToConversation();
    }

    /**
     * Public, but also run from the constructor. Calling it again only re-registers the same
     * listeners.
     */
    public void initEvent(Context context) {
        mSearchEdit.setOnItemClickListener(this);
        // Shows a Done action on the soft keyboard for the recipient search field.
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mContactList.setOnClickListener(this);
        mConfigRecipientView.setOnContactChangedListener(this);
        mConfigRecipientView.setOnLeftEditGoupName(this);
        mRecipientNames.setClickEditGroupNameListener(this);
    }

    /**
     * Builds the search adapter without blocking the first switch to edit mode. The background
     * step loads nothing and returns null, so the adapter gets a null cursor and all setup runs on
     * the UI thread in onPostExecute.
     */
    private void initSearchDataInBackground() {
        if (minitSearchDataTask == null) {
            // A weak reference lets a pending task finish without holding the bar. Only the
            // existence check uses it; the body still reads fields through the enclosing instance.
            final WeakReference<MessageActionBar> selfRef = new WeakReference<MessageActionBar>(this);
            minitSearchDataTask = new AsyncTask<Void, Void, Cursor>() {

                @Override
                protected Cursor doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    MessageActionBar self = selfRef.get();
                    if (self != null) {
                        SmartMsPreference preference = SmartMsPreference.getInstance(mContext);
                        // The selection mode depends on the current groups and phones and on
                        // whether a thread already exists. It is the same value later refreshed
                        // through setSearchSelectMode after each pick.
                        int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients, !StringUtil.isEmpty(mCurrentThreadId));
                        // The fourth adapter argument is true in one case only. For example,
                        // AllowOrganizationLockChange true with OrganizationLockLocal false gives
                        // true. Allow false, or allow true with local true, gives false.
                        if (preference.getBoolean("AllowOrganizationLockChange", false)) {
                            boolean isLocalSearch = preference.getBoolean("OrganizationLockLocal",
                                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
                            if (isLocalSearch) {
                                mSearchAdapter = new RecipientSearchAdapter(mContext, null, true, false, searchSelectMode);
                            } else {
                                mSearchAdapter = new RecipientSearchAdapter(mContext, null, true, true, searchSelectMode);
                            }
                        } else {
                            mSearchAdapter = new RecipientSearchAdapter(mContext, null, true, false, searchSelectMode);
                        }
                        mSearchEdit.setAdapter(mSearchAdapter);
                    }
                    // Set even when the bar has been collected, so no later edit-mode switch tries
                    // to restart the already-used task.
                    mSearchDataInitialized = true;
                }
            };
            minitSearchDataTask.execute();
        }
    }


    /**
     * View modes for setMode. They form a separate scale from the ThreadItem thread types that
     * retrieveMode returns, even though local variables of both are named mode.
     */
    public static final int MODE_LOADING = 0;
    public static final int MODE_DISPLAY = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_SELECT = 3;

    /**
     * Last value accepted by setMode. getMode returns it and nothing here branches on it.
     */
    private int mMode;

    /**
     * Avatar and badge found in initView. invalidateActionBar sets them from the current thread
     * type.
     */
    private BezelImageView mMessageThreadContactIcon;
    private TextView mMessageThreadGroupNumber;

    public void setMode(int mode) {
        // Any value outside the four modes throws before mMode changes, so a bad call leaves the
        // previous mode in place.
        if (mode != MODE_DISPLAY && mode != MODE_EDIT && mode != MODE_LOADING && mode != MODE_SELECT) {
            throw new RuntimeException("no this mode");
        }
        mMode = mode;

        switch (mode) {
            // Loading hides only the names, the type icon and the description. Both containers
            // keep whatever visibility they had before.
            case MODE_LOADING:
                mRecipientNames.setVisibility(View.GONE);
                mRecipientType.setVisibility(View.GONE);
                mRecipientTypeDescription.setVisibility(View.GONE);
                break;
            case MODE_DISPLAY:
                mShowContainer.setVisibility(View.VISIBLE);
                mEditContainer.setVisibility(View.GONE);
                mRecipientNames.setVisibility(View.VISIBLE);
                mRecipientType.setVisibility(View.VISIBLE);
                mRecipientTypeDescription.setVisibility(View.VISIBLE);
                break;
            case MODE_EDIT:
                // The first switch into edit mode starts building the search adapter. Until the
                // task finishes, the search field has no adapter.
                if (!mSearchDataInitialized) {
                    initSearchDataInBackground();
                }
                mShowContainer.setVisibility(View.GONE);
                mEditContainer.setVisibility(View.VISIBLE);
                mRecipientNames.setVisibility(View.VISIBLE);
                mRecipientType.setVisibility(View.VISIBLE);
                mRecipientTypeDescription.setVisibility(View.VISIBLE);
                break;
            case MODE_SELECT:
                // INVISIBLE rather than GONE keeps the description's space in the layout. Select
                // mode leaves the visibility of the names and the type icon as they were.
                mRecipientTypeDescription.setVisibility(View.INVISIBLE);
                mRecipientNames.setSelectModeView();
                mEditContainer.setVisibility(View.GONE);
                mShowContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Starts a recipient set with no thread yet. The panel is initialised with a null thread id
     * and a last argument of 4, where existing threads pass 10.
     */
    public void initWithNewConversation(ArrayList<PhoneItem> phoneRecipients, ArrayList<ContactItem> contactGroupRecipients) {

        mPhoneRecipients = phoneRecipients;
        mContactGroupRecipients = contactGroupRecipients;

        mConfigRecipientView.initializeRecipientView(mPhoneRecipients, mContactGroupRecipients, null, 4);
        // Clearing the thread id makes retrieveMode derive the type from the panel's lists instead
        // of a stored thread row.
        mCurrentThreadId = null;

        int mode = retrieveMode();
        // With the new-conversation flag set, a click on the description always toggles the panel,
        // even for a single recipient.
        setShowRecipientDetail(mode, true);
        invalidateActionBar();

        // New conversations always enter edit mode. The panel opens only when at least one list is
        // non-empty; with both lists null or empty the method returns here and the panel stays
        // closed.
        setMode(MODE_EDIT);
        if (((mPhoneRecipients == null || mPhoneRecipients.size() == 0) && (mContactGroupRecipients == null || mContactGroupRecipients.size() == 0))) return;
        if (!mConfigRecipientView.isShowing()) {
            mConfigRecipientView.show(mActionBarContainer, 0, 0);
            // Hides the search dropdown and clears focus so it does not sit over the panel that
            // has just opened.
            setDropDownVisible(false);
        }
    }

    /**
     * Loads a stored thread. The walkie-talkie button visibility is decided by the names view from
     * the thread id.
     */
    public void initWithExistingConversation(ArrayList<PhoneItem> phoneRecipients, ArrayList<ContactItem> contactGroupRecipients, String threadId) {
        mPhoneRecipients = phoneRecipients;
        mContactGroupRecipients = contactGroupRecipients;
        mCurrentThreadId = threadId;

        mConfigRecipientView.initializeRecipientView(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId, 10);
        mRecipientNames.handleWalkieTalkieButtonVisibility(mCurrentThreadId);

        int mode = retrieveMode();
        setShowRecipientDetail(mode, false);
        invalidateActionBar();

        // Edit mode and an open panel only when the panel reports a contact added to the
        // conversation; otherwise the bar stays in display mode.
        if (mConfigRecipientView.isContactAddedToConversation()) {
            setMode(MODE_EDIT);
            if (!mConfigRecipientView.isShowing()) {
                mConfigRecipientView.show(mActionBarContainer, 0, 0);
                setDropDownVisible(false);
            }
        } else {
            setMode(MODE_DISPLAY);
        }
    }

    /**
     * Same data refresh as initWithExistingConversation, but it leaves the current mode and the
     * panel's visibility untouched.
     */
    public void refreshExistingConversation(ArrayList<PhoneItem> phoneRecipients, ArrayList<ContactItem> contactGroupRecipients, String threadId) {
        mPhoneRecipients = phoneRecipients;
        mContactGroupRecipients = contactGroupRecipients;
        mCurrentThreadId = threadId;
        mConfigRecipientView.initializeRecipientView(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId, 10);
        mRecipientNames.handleWalkieTalkieButtonVisibility(mCurrentThreadId);
        int mode = retrieveMode();
        setShowRecipientDetail(mode, false);
        invalidateActionBar();
    }

    /**
     * Redraws the avatar, the badge, the type icon and the names from the panel's current pair,
     * whose first item is the phone list and whose second is the group list.
     */
    private void invalidateActionBar() {
        Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> mPairRecipientGroups = mConfigRecipientView.getPairRecipientsGroups();
        // With no pair, or with both lists empty, the bar falls back to the generic avatar with no
        // badge and skips the names view.
        if (mPairRecipientGroups == null) {
            mMessageThreadContactIcon.setImageResource(R.drawable.contact_generic_man_4);
            mMessageThreadGroupNumber.setVisibility(GONE);
            return;
        }
        if ((mPairRecipientGroups.second == null || mPairRecipientGroups.second.size() == 0) &&
                (mPairRecipientGroups.first == null || mPairRecipientGroups.first.size() == 0)) {
            mMessageThreadContactIcon.setImageResource(R.drawable.contact_generic_man_4);
            mMessageThreadGroupNumber.setVisibility(GONE);
            return;
        }
        int mode = retrieveMode();
        String groupName = null;
        // Only an existing thread supplies a stored group name. A new conversation passes null.
        if (!StringUtil.isEmpty(mCurrentThreadId)) {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(mCurrentThreadId);
            groupName = threadItem.getGroupName();
        }
        // The names view takes groups before phones, the reverse of the pair's order.
        mRecipientNames.setData(mode, mPairRecipientGroups.second, mPairRecipientGroups.first, groupName);
        switch (mode) {
            // The first phone decides the icon. Pushed from the server and installed gives the
            // contact icon; otherwise MGM type gives the MGM icon; anything else gives the
            // normal-contact icon. The avatar comes from the contact matched by that phone's
            // system contact id.
            case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
                if (mPairRecipientGroups.first != null) {
                    mMessageThreadGroupNumber.setVisibility(GONE);
                    PhoneItem phoneItem = mPairRecipientGroups.first.get(0);
                    if (phoneItem.isPushedFromServer() && phoneItem.isTotrInstalled()) {
                        mRecipientType.setImageResource(R.drawable.action_bar_contact);
                    } else if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                        mRecipientType.setImageResource(R.drawable.contact_user_mgm);
                    } else {
                        mRecipientType.setImageResource(R.drawable.action_bar_normal_contact);
                    }
                    String id = phoneItem.getSystemContactId();
                    ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(id);
                    SMImageLoader.getInstance().display(mMessageThreadContactIcon, contactItem, R.drawable.contact_generic_man_4);
                }
                break;
            case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
                mRecipientType.setImageResource(R.drawable.action_bar_group);
                // For multi-recipient types, the image loader is keyed by the thread id, not by a
                // contact.
                SMImageLoader.getInstance().display(mMessageThreadContactIcon, mCurrentThreadId, R.drawable.contact_generic_man_4);
                mMessageThreadGroupNumber.setVisibility(GONE);
                break;
            case ThreadItem.THREAD_TYPE_GROUP:
                mRecipientType.setImageResource(R.drawable.action_bar_group);
                // When the recipients hold only unknown groups, a generic group image with a "?"
                // badge replaces the thread image.
                boolean isOnlyUnknownGroupsInRecipient = RecipientUtil.isOnlyUnknownGroupsInRecipientThreadTypeGroup(mPhoneRecipients, mContactGroupRecipients);
                if (isOnlyUnknownGroupsInRecipient) {
                    mMessageThreadContactIcon.setImageResource(R.drawable.contact_group);
                    mMessageThreadGroupNumber.setVisibility(VISIBLE);
                    mMessageThreadGroupNumber.setText("?");
                } else {
                    SMImageLoader.getInstance().display(mMessageThreadContactIcon, mCurrentThreadId, R.drawable.contact_generic_man_4);
                    mMessageThreadGroupNumber.setVisibility(GONE);
                }
                break;
        }
    }

    /**
     * Repeats the redraw of the no-argument version. It also dismisses the panel when there are no
     * recipients, and when hideMessageRecipient is true it finishes in display mode with the panel
     * hidden.
     */
    public void invalidateActionBar(boolean hideMessageRecipient) {
        Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> mPairRecipientGroups = mConfigRecipientView.getPairRecipientsGroups();
        if (mPairRecipientGroups == null) {
            mConfigRecipientView.dismiss();
            mMessageThreadContactIcon.setImageResource(R.drawable.contact_generic_man_4);
            mMessageThreadGroupNumber.setVisibility(GONE);
            return;
        }
        if ((mPairRecipientGroups.second == null || mPairRecipientGroups.second.size() == 0) &&
                (mPairRecipientGroups.first == null || mPairRecipientGroups.first.size() == 0)) {
            mConfigRecipientView.dismiss();
            mMessageThreadContactIcon.setImageResource(R.drawable.contact_generic_man_4);
            mMessageThreadGroupNumber.setVisibility(GONE);
            return;
        }
        int mode = retrieveMode();
        String groupName = null;
        if (!StringUtil.isEmpty(mCurrentThreadId)) {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(mCurrentThreadId);
            groupName = threadItem.getGroupName();
        }
        mRecipientNames.setData(mode, mPairRecipientGroups.second, mPairRecipientGroups.first, groupName);
        switch (mode) {
            case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
                if (mPairRecipientGroups.first != null) {
                    mMessageThreadGroupNumber.setVisibility(GONE);
                    PhoneItem phoneItem = mPairRecipientGroups.first.get(0);
                    if (phoneItem.isPushedFromServer() && phoneItem.isTotrInstalled()) {
                        mRecipientType.setImageResource(R.drawable.action_bar_contact);
                    } else if (phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                        mRecipientType.setImageResource(R.drawable.contact_user_mgm);
                    } else {
                        mRecipientType.setImageResource(R.drawable.action_bar_normal_contact);
                    }
                    String id = phoneItem.getSystemContactId();
                    ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(id);
                    SMImageLoader.getInstance().display(mMessageThreadContactIcon, contactItem, R.drawable.contact_generic_man_4);
                }
                break;
            case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
                mRecipientType.setImageResource(R.drawable.action_bar_group);
                SMImageLoader.getInstance().display(mMessageThreadContactIcon, mCurrentThreadId, R.drawable.contact_generic_man_4);
                mMessageThreadGroupNumber.setVisibility(GONE);
                break;
            case ThreadItem.THREAD_TYPE_GROUP:
                mRecipientType.setImageResource(R.drawable.action_bar_group);
                boolean isOnlyUnknownGroupsInRecipient = RecipientUtil.isOnlyUnknownGroupsInRecipientThreadTypeGroup(mPhoneRecipients, mContactGroupRecipients);
                if (isOnlyUnknownGroupsInRecipient) {
                    mMessageThreadContactIcon.setImageResource(R.drawable.contact_group);
                    mMessageThreadGroupNumber.setVisibility(VISIBLE);
                    mMessageThreadGroupNumber.setText("?");
                } else {
                    SMImageLoader.getInstance().display(mMessageThreadContactIcon, mCurrentThreadId, R.drawable.contact_generic_man_4);
                    mMessageThreadGroupNumber.setVisibility(GONE);
                }
                break;
        }
        // Runs only after the redraw and only when recipients exist; the empty cases return
        // earlier without changing mode.
        if (hideMessageRecipient) {
            setMode(MODE_DISPLAY);
            hideMessageRecipientDetailView();
        }
    }

    /**
     * Returns a ThreadItem thread type. For a new conversation: one phone and no groups gives
     * ONE_TO_ONE. Three phones, one of them a normal contact, give ONE_TO_MANY even with group
     * mode selected. Three phones with no normal contact give GROUP only if group mode is
     * selected. With any groups, the group-mode toggle alone decides.
     */
    public int retrieveMode() {
        int mode = ThreadItem.THREAD_TYPE_ONE_TO_ONE;
        // An existing thread's stored type wins, and the lists are not examined.
        if (!StringUtil.isEmpty(mCurrentThreadId)) {
            ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(mCurrentThreadId);
            mode = threadItem.getThreadType();
        } else {
            Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> pairRecipientsGroups = mConfigRecipientView.getPairRecipientsGroups();
            // With no pair at all, the default ONE_TO_ONE is returned.
            if (pairRecipientsGroups == null) return mode;
            ArrayList<ContactItem> listGroup = pairRecipientsGroups.second;
            ArrayList<PhoneItem> listPhone = pairRecipientsGroups.first;
            if (listPhone != null && listPhone.size() == 1 && (listGroup == null || listGroup.size() == 0)) {
                mode = ThreadItem.THREAD_TYPE_ONE_TO_ONE;
            } else if ((listPhone != null && listPhone.size() > 0) && (listGroup == null || listGroup.size() == 0)) {
                if (RecipientUtil.isPhoneListHasNormalContact(listPhone)) {
                    mode = ThreadItem.THREAD_TYPE_ONE_TO_MANY;
                } else if (mConfigRecipientView.isGroupModeSelected()) {
                    mode = ThreadItem.THREAD_TYPE_GROUP;
                } else {
                    mode = ThreadItem.THREAD_TYPE_ONE_TO_MANY;
                }
            } else if (mConfigRecipientView.isGroupModeSelected()) {
                mode = ThreadItem.THREAD_TYPE_GROUP;
            } else {
                mode = ThreadItem.THREAD_TYPE_ONE_TO_MANY;
            }
        }
        return mode;
    }

    /**
     * Chooses what a click on the recipient description does. Only an existing one-to-one thread
     * opens a contact screen; every other case toggles the recipient panel.
     */
    private void setShowRecipientDetail(int mode, boolean isNewConversation) {
        if (mode == ThreadItem.THREAD_TYPE_ONE_TO_ONE && !isNewConversation) {
            mRecipientTypeDescription.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> mPairRecipientGroups = mConfigRecipientView.getPairRecipientsGroups();
                    // get that phone following systemContactId
                    PhoneItem phoneItem = mPairRecipientGroups.first.get(0);
                    String id = phoneItem.getSystemContactId();
                    ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(id);
                    // Opens the detail screen only if a contact exists for the phone's system
                    // contact id and the phone is either pushed from the server or of MGM type.
                    // Otherwise the click does nothing.
                    if (contactItem != null) {
                        if (phoneItem.isPushedFromServer() || phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
                            openContactDetail(phoneItem);
                        }
                    }
                }
            });
        } else {
            mRecipientTypeDescription.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMessageRecipientDetailView();
                }
            });
        }
    }

    /**
     * Opens the panel if it is closed, otherwise closes it. The group name is editable only while
     * the panel is open for a GROUP thread.
     */
    private void toggleMessageRecipientDetailView() {
        if (!mConfigRecipientView.isShowing()) {
            int mode = retrieveMode();
            if (mode == ThreadItem.THREAD_TYPE_GROUP) {
                mRecipientNames.showGroupNameEditable(true);
            } else {
                mRecipientNames.showGroupNameEditable(false);
            }
            // Enters edit mode when a contact has been added or no thread exists yet; otherwise
            // the mode is left as it was. The context is then cast to MessageActivity to dismiss
            // its content popup, so only the panel is open.
            if (mConfigRecipientView.isContactAddedToConversation() || mCurrentThreadId == null) setMode(MODE_EDIT);
            mConfigRecipientView.show(mActionBarContainer, 0, 0);
            setDropDownVisible(false);
            ((MessageActivity) mContext).getContentEditView().dismissPopupWindow();
        } else {
            mRecipientNames.showGroupNameEditable(false);
            mConfigRecipientView.dismiss();
        }
    }

    /**
     * Closes the panel. The group name stays editable only for a new conversation of GROUP type;
     * an existing thread always turns editing off.
     */
    public void hideMessageRecipientDetailView() {
        if (mCurrentThreadId == null) {
            if (retrieveMode() == ThreadItem.THREAD_TYPE_GROUP) {
                mRecipientNames.showGroupNameEditable(true);
            } else {
                mRecipientNames.showGroupNameEditable(false);
            }
        } else {
            mRecipientNames.showGroupNameEditable(false);
        }
        mConfigRecipientView.dismiss();
    }

    public boolean isMessageRecipientShown() {
        return false;
    }

    /*****************************
     * SearchEdit Callback
     **********************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Handles only rows that are RecipientSearchItem views with data. Each successful add
        // recomputes the select mode, then re-runs the init method that matches the thread state.
        if (view instanceof RecipientSearchAdapter.RecipientSearchItem) {
            RecipientSearchAdapter.RecipientSearchItem item = (RecipientSearchAdapter.RecipientSearchItem) view;
            ContactItem contactItem = item.getData();
            if (contactItem == null) return;
            // A group that is already in the list is not added twice. Instead, the dropdown closes
            // and the panel opens so the existing entry is visible.
            if (contactItem.isGroup()) {
                boolean isContactGroupExits = ContactUtil.isExitsInListContactItem(mContactGroupRecipients, contactItem);
                if (isContactGroupExits == false) {
                    if (mContactGroupRecipients == null) mContactGroupRecipients = new ArrayList<ContactItem>();
                    mContactGroupRecipients.add(contactItem);
                    // Update Search Select Mode
                    int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients,
                            !StringUtil.isEmpty(mCurrentThreadId));
                    Logger.d(TAG, "onItemClick : searchSelectMode " + searchSelectMode);
                    mSearchAdapter.setSearchSelectMode(searchSelectMode);
                    if (StringUtil.isEmpty(mCurrentThreadId)) {
                        // Re-running init rebuilds the panel, the mode and the bar from the grown
                        // list. For a new conversation it also switches to edit mode and opens the
                        // panel.
                        initWithNewConversation(mPhoneRecipients, mContactGroupRecipients);
                    } else {
                        initWithExistingConversation(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId);
                    }
                    mSearchEdit.clearFocus();
                } else {
                    setDropDownVisible(false);
                    if (!mConfigRecipientView.isShowing()) {
                        mConfigRecipientView.show(mActionBarContainer, 0, 0);
                    }
                }
            } else {
                // A contact is resolved to its phones by system contact id. Having no phones
                // ignores the click.
                String systemContactId = contactItem.getSystemContactId();
                List<PhoneItem> phoneList = PhoneDataProvider.getInstance(getContext()).getPhonesBySystemContactId(systemContactId);
                if (phoneList == null || phoneList.size() == 0) return;
                if (phoneList.size() == 1) {
                    PhoneItem phoneItem = phoneList.get(0);
                    PhoneItem myPhone = PhoneDataProvider.getInstance(getContext()).getMyPhone();
                    // Cannot Add Him-self
                    if (myPhone.equals(phoneItem)) {
                        Toast.makeText(getContext(), R.string.could_not_add_himself_message, Toast.LENGTH_SHORT).show();
                        setDropDownVisible(true);
                    } else {
                        boolean isPhoneItemExit = PhoneItemUtil.isExitsInListPhoneItem(mPhoneRecipients, phoneItem);
                        if (isPhoneItemExit == false) {
                            if (mPhoneRecipients == null) mPhoneRecipients = new ArrayList<PhoneItem>();
                            mPhoneRecipients.add(phoneItem);
                            // Update Search Select Mode
                            int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients,
                                    !StringUtil.isEmpty(mCurrentThreadId));
                            Logger.d(TAG, "onItemClick : searchSelectMode " + searchSelectMode);
                            mSearchAdapter.setSearchSelectMode(searchSelectMode);
                            if (StringUtil.isEmpty(mCurrentThreadId)) {
                                initWithNewConversation(mPhoneRecipients, mContactGroupRecipients);
                            } else {
                                initWithExistingConversation(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId);
                            }
                            mSearchEdit.clearFocus();
                        } else {
                            setDropDownVisible(false);
                            if (!mConfigRecipientView.isShowing()) {
                                mConfigRecipientView.show(mActionBarContainer, 0, 0);
                            }
                        }
                    }
                } else {
                    // A contact with several phones keeps the dropdown open. In group conversation
                    // mode the list is first narrowed to phones that have the app installed.
                    setDropDownVisible(true);
                    int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients,
                            !StringUtil.isEmpty(mCurrentThreadId));
                    if (ContactSelectionUtil.isGroupConversationMode(searchSelectMode)) {
                        phoneList = RecipientUtil.getOnlyTotrInstalledPhone(phoneList);
                    }
                    // After narrowing, exactly one phone is added directly. Two or more, or none,
                    // go to the picker dialog, which is then built over that list.
                    if (phoneList.size() == 1) {
                        PhoneItem phoneItem = phoneList.get(0);
                        PhoneItem myPhone = PhoneDataProvider.getInstance(getContext()).getMyPhone();
                        // Cannot Add Him-self
                        if (myPhone.equals(phoneItem)) {
                            Toast.makeText(getContext(), R.string.could_not_add_himself_message, Toast.LENGTH_SHORT).show();
                            setDropDownVisible(true);
                        } else {
                            boolean isPhoneItemExit = PhoneItemUtil.isExitsInListPhoneItem(mPhoneRecipients, phoneItem);
                            if (isPhoneItemExit == false) {
                                if (mPhoneRecipients == null) mPhoneRecipients = new ArrayList<PhoneItem>();
                                mPhoneRecipients.add(phoneItem);
                                // Update Search Select Mode
                                searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients,
                                        !StringUtil.isEmpty(mCurrentThreadId));
                                Logger.d(TAG, "onItemClick : searchSelectMode " + searchSelectMode);
                                mSearchAdapter.setSearchSelectMode(searchSelectMode);
                                if (StringUtil.isEmpty(mCurrentThreadId)) {
                                    initWithNewConversation(mPhoneRecipients, mContactGroupRecipients);
                                } else {
                                    initWithExistingConversation(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId);
                                }
                                mSearchEdit.clearFocus();
                            } else {
                                setDropDownVisible(false);
                                if (!mConfigRecipientView.isShowing()) {
                                    mConfigRecipientView.show(mActionBarContainer, 0, 0);
                                }
                            }
                        }
                    } else {
                        showDialog(contactItem.getContactName(), phoneList);
                    }
                }
            }
        }
    }

    /**
     * Shows a picker over the given phones. The chosen index selects the phone, which goes through
     * the same own-number and duplicate checks as a direct pick.
     */
    private void showDialog(String contactName, final List<PhoneItem> phones) {
        PhoneItemListAdapter listAdapter = new PhoneItemListAdapter(getContext(), phones);
        DialogUtil.getObjectListDialog(getContext(), contactName, listAdapter, 0, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PhoneItem phoneItem = phones.get(which);
                PhoneItem myPhone = PhoneDataProvider.getInstance(getContext()).getMyPhone();
                // Cannot Add Him-self
                if (myPhone.equals(phoneItem)) {
                    Toast.makeText(getContext(), R.string.could_not_add_himself_message, Toast.LENGTH_SHORT).show();
                    setDropDownVisible(true);
                } else {
                    boolean isPhoneItemExit = PhoneItemUtil.isExitsInListPhoneItem(mPhoneRecipients, phoneItem);
                    if (isPhoneItemExit == false) {
                        if (mPhoneRecipients == null) mPhoneRecipients = new ArrayList<PhoneItem>();
                        mPhoneRecipients.add(phoneItem);
                        // Update Search Select Mode
                        int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients,
                                !StringUtil.isEmpty(mCurrentThreadId));
                        Logger.d(TAG, "onItemClick : searchSelectMode " + searchSelectMode);
                        mSearchAdapter.setSearchSelectMode(searchSelectMode);
                        if (StringUtil.isEmpty(mCurrentThreadId)) {
                            initWithNewConversation(mPhoneRecipients, mContactGroupRecipients);
                        } else {
                            initWithExistingConversation(mPhoneRecipients, mContactGroupRecipients, mCurrentThreadId);
                        }
                        mSearchEdit.clearFocus();
                    } else {
                        if (!mConfigRecipientView.isShowing()) {
                            mConfigRecipientView.show(mActionBarContainer, 0, 0);
                        }
                    }
                    // After an add or a duplicate the dropdown is closed; only the own-number
                    // branch leaves it open.
                    setDropDownVisible(false);
                }

            }
        }).show();
    }

    /**
     * Hiding the dropdown also clears the search field's focus, so the keyboard target leaves the
     * search field.
     */
    public void setDropDownVisible(boolean flag) {
        mSearchEdit.setDropDownVisible(flag);
        if (flag == false) {
            mSearchEdit.clearFocus();
        }
    }

    public void dismissDropDown() {
        // Clears the typed text before closing the list.
        mSearchEdit.setText("");
        mSearchEdit.dismissDropDown();
    }

    public CustomFontAutoCompleteTextView getSearchEdit() {
        return mSearchEdit;
    }

    public String getGroupName() {
        return mRecipientNames.getGroupName();
    }

    /**
     * Reads through getRecipientFromList, a different panel getter from the
     * getPairRecipientsGroups used for the bar's own redraws.
     */
    public Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> getCurrentRecipients() {
        return mConfigRecipientView.getRecipientFromList();
    }

    public ContactSelectedModelResult getExistingAndAddedRecipient() {
        return mConfigRecipientView.getExistingAndAddedRecipient();
    }

    public boolean isAllMGM() {
        return mConfigRecipientView.isAllPhoneListMgm();
    }

    /**
     * Focuses the search field, forces the soft keyboard up, then also requests it for the field,
     * and finally clears the text so a fresh query starts.
     */
    public void focusSearchView() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mSearchEdit.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
        mSearchEdit.setText("");
    }

    public void setOnClickBackListener(OnClickListener onClickListener) {
        mBack.setOnClickListener(onClickListener);
    }

    public void setOnClickReSelectedListener(OnClickListener onClickListener) {
        // The handler is attached to the whole display container, not to a single child view.
        mShowContainer.setOnClickListener(onClickListener);
    }

    /**
     * The contact-list button passes the current thread id plus the panel's groups and phones,
     * groups first, or nulls when the panel has no pair.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_recipient_contact_list:
                Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> pairRecipientsContacts = mConfigRecipientView.getPairRecipientsGroups();
                if (pairRecipientsContacts != null) {
                    MessageResolver.sendContactsToSelectAnother((Activity) mContext, mCurrentThreadId, pairRecipientsContacts.second, pairRecipientsContacts.first);
                } else {
                    MessageResolver.sendContactsToSelectAnother((Activity) mContext, mCurrentThreadId, null, null);
                }
                break;
        }
    }

    /**
     * The search mode is updated only once the search adapter exists, which happens after edit
     * mode has been entered once. The panel is refreshed before the mode and bar are recomputed from it.
     */
    @Override
    public void onContactRefresh() {
        mConfigRecipientView.refresh();
        // Update Search Select Mode
        int searchSelectMode = ContactSelectionUtil.retrieveActualSelectionMode(mContactGroupRecipients, mPhoneRecipients, !StringUtil.isEmpty(mCurrentThreadId));
        Logger.d(TAG, "onContactRefresh : searchSelectMode " + searchSelectMode);
        if (mSearchAdapter != null) {
            mSearchAdapter.setSearchSelectMode(searchSelectMode);
        }
        invalidateActionBar();
    }

    public void setOnToggleActionBarListener(OnToggleActionBarListener onToggleActionBarListener) {
        mConfigRecipientView.setOnToggleActionBarListener(onToggleActionBarListener);
    }

    /**
     * Returns false and opens the name dialog only when there is at least one recipient, the type
     * is GROUP and the name is empty. For example, two phones with group mode selected and no name
     * give false. Zero recipients return true without checking the type.
     */
    public boolean validateGroupName() {
        Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> mPairRecipientGroups = mConfigRecipientView.getPairRecipientsGroups();
        int recipients = 0;
        if (mPairRecipientGroups != null) {
            if (mPairRecipientGroups.first != null) recipients += mPairRecipientGroups.first.size();
            if (mPairRecipientGroups.second != null) recipients += mPairRecipientGroups.second.size();
        }
        if (recipients != 0) {
            int mode = retrieveMode();
            if (mode == ThreadItem.THREAD_TYPE_GROUP) {
                String groupName = getGroupName();
                if (StringUtil.isEmpty(groupName)) {
                    showEditGroupNameDialog();
                    return false;
                }
            }
        }
        return true;
    }

    public void showEditGroupNameDialog() {
        // Skips opening a second dialog while one is showing. Each new dialog is prefilled with
        // the current group name.
        if (mShowEditGroupNameDialog == null || !mShowEditGroupNameDialog.isShowing()) {
            mShowEditGroupNameDialog = DialogUtil.getEditableDialog(mContext, R.string.edit_group_name, R.string.global_positive, R.string.global_negative, getGroupName(),
                    mGroupNameEditListener);
            mShowEditGroupNameDialog.show();
        }
    }

    /**
     * Forwarded to the panel, which owns the leave-group action.
     */
    public void setOnClickLeaveGroupListener(ConfigRecipientView.OnClickLeaveGroupListener listener) {
        mConfigRecipientView.setLeaveGroupListener(listener);
    }

    @Override
    public void onClickEditGroupNameListener() {
        showEditGroupNameDialog();
    }

    @Override
    public void onLeftEditGoupName() {
        mRecipientNames.showGroupNameEditable(false);
    }

    public void setOnTookFocus(ITookFocus onTookFocusListener) {
        this.mTookFocus = onTookFocusListener;

    }

    /****************************** Open the Contact SMIMS Detail ****************************/
    private void openContactDetail(PhoneItem phoneItem) {
        // Opens the contact detail screen with the phone's system contact id and extra_add_contact
        // set to true. The context is cast to Activity so the result comes back under
        // CONTACT_BUSINESS_DETAILS_REQUEST_CODE.
        Intent contactDetailsActivityIntent = new Intent(mContext, ContactBusinessDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("SystemContactId", phoneItem.getSystemContactId());
        bundle.putBoolean("extra_add_contact", true);
        contactDetailsActivityIntent.putExtras(bundle);
        contactDetailsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) mContext).startActivityForResult(contactDetailsActivityIntent, ContactBusinessDetailActivity.CONTACT_BUSINESS_DETAILS_REQUEST_CODE);
    }

    /**
     * The same voip listener is given to both the panel and the names view, so each can raise it.
     */
    public void setLongClickVoipListener(RecipientEditListViewListenerUtil.OnClickVoipListener longClickVoipListener) {
        mConfigRecipientView.setLongClickVoipListener(longClickVoipListener);
        mRecipientNames.setOnClickVoipListener(longClickVoipListener);
    }

    public void setTagNfcThreadGroupName(List<ContactItem> listContactItem, List<PhoneItem> phoneItems) {
        // The names view takes a group name built from the NFC tag's contacts and phones. The bar
        // is then redrawn to show it.
        mRecipientNames.setNfcTagGroupName(listContactItem, phoneItems);
        invalidateActionBar();
    }
}
