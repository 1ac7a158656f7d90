/*
 * Shows a recipient-details panel as a drop-down popup and sets its controls for the conversation
 * being composed or opened. initView inflates the layout into this view and wraps it in a
 * focusable PopupWindow half the screen high. show opens it 200 ms later, animates it and reports
 * the action bar state, and the dismiss listener reverses that. initializeRecipientView picks
 * switcher, title, add and leave visibility by entrance type and recipient mix, and builds a
 * ConfigRecipientViewAdapter over a ContactSelectedModel. For an existing thread it compares the
 * passed recipients with the stored ones to set contactAddedToConversation. refresh reruns it with
 * the adapter's current recipients.
 */
package com.dormeren.smartms.ui.view.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.item.ContactSelectedModelResult;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.adapter.ConfigRecipientViewAdapter;
import com.dormeren.smartms.ui.resolver.MessageResolver;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.listener.RecipientEditListViewListenerUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;

public class ConfigRecipientView extends LinearLayout implements View.OnClickListener
{

    /**
     * Also cast to Activity when the add button is clicked, so it must be an Activity context.
     */
    private Context                            mContext;

    /**
     * Holds this view as its content; created once in initView.
     */
    private PopupWindow                        mPopupWindow;

    private MessageActionBar.OnToggleActionBarListener mOnToggleActionBarListener;

    private ListView                           mRecipientsList;

    private ConfigRecipientViewAdapter         mRecipientsListAdapter;

    private CustomFontTextView                 mAddContact;

    private GroupSwitchView                    mGroupSwitchView;

    /**
     * Thread id and entrance type from the last initializeRecipientView call, reused by refresh.
     */
    private String                             mCurrentThreadId;

    private int                                mEntranceType;

    /**
     * Passed into each adapter when it is built, so it must be set before initializeRecipientView
     * to reach the list.
     */
    private IContactChanged                    mContactChangedListener;

    private CustomFontTextView                 mExitGroup;

    /**
     * Lists last passed to initializeRecipientView; the long-click listener is built from these,
     * not from the adapter's later contents.
     */
    private ArrayList<PhoneItem>               mPhoneRecipients;

    private ArrayList<ContactItem>             mContactGroupRecipients;

    private OnClickLeaveGroupListener          mLeaveGroupListener;

    private LinearLayout                       mAddExitContainer;

    /**
     * Rebuilt on every initialization for entrance type 4 or 10.
     */
    private ContactSelectedModel               mContactSelectedModel;

    /**
     * Read only when initializeRecipientView installs the long-click listener, so later changes
     * apply from the next initialization.
     */
    private RecipientEditListViewListenerUtil.OnClickVoipListener mLongClickVoipListener;

    private GoupNameListener                   mGoupNameListener;

    /**
     * True after an existing-thread initialization whose recipients differ from the thread's
     * stored ones; reset at each initialization.
     */
    private boolean                            contactAddedToConversation = false;

    public ConfigRecipientView ( Context context, AttributeSet attrs )
    {

        super(context, attrs);
        mContext = context;
        initView(mContext);
        initEvent();
    }

    public ConfigRecipientView ( Context context )
    {

        this(context, null);
        mContext = context;
    }

    private void initView ( Context context )
    {

        // With this as root the layout is attached to this view and the root is returned, so view
        // is this ConfigRecipientView and the popup shows it.
        LinearLayout view = (LinearLayout) LinearLayout.inflate(context, R.layout.config_recipient_view, this);
        FontUtil.initializeCustomFonts(mContext, view);
        // The switcher holds group mode, which isGroupModeSelected reads back.
        mGroupSwitchView = (GroupSwitchView) findViewById(R.id.message_contact_group_switch);
        mRecipientsList = (ListView) findViewById(R.id.recipient_detail_list);
        mAddContact = (CustomFontTextView) findViewById(R.id.recipient_detail_add);
        mExitGroup = (CustomFontTextView) findViewById(R.id.exit_conversation);
        mAddExitContainer = (LinearLayout) findViewById(R.id.add_leave_container);
        mPopupWindow = new PopupWindow(view);
        mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
        DisplayMetrics metric = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;
        view.getHeight();
        // Height minus half the height rounds up for odd pixel counts; 1921 px gives 1921 − 960 =
        // 961 px.
        mPopupWindow.setHeight(height - (height / 2));
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable, so the popup receives key events such as Back.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        // Runs on each dismissal, ending group-name editing first and then reporting the popup
        // hidden to the action bar.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {

            @Override
            public void onDismiss ()
            {

                if (mGoupNameListener != null) {
                    mGoupNameListener.onLeftEditGoupName();
                }
                toggleAction(false);
            }
        });
    }

    /**
     * Runs 200 ms later on the caller's looper. The popup must be shown first, because
     * EnablePopupFocusOutside reads this view's window root, which exists only once the popup is
     * attached.
     */
    public void show ( final View anchor, final int xoff, final int yoff )
    {

        // Show the popup after a 200 ms delay
        Handler mHandler = new Handler();
        // The Handler binds to the calling thread's looper, so show must be called from a looper
        // thread such as the UI thread.
        mHandler.postDelayed(new Runnable()
        {

            @Override
            public void run ()
            {

                // Places the popup below anchor, shifted by xoff and yoff.
                mPopupWindow.showAsDropDown(anchor, xoff, yoff);
                showRecipientsZone();
                EnablePopupFocusOutside();
                // Reported only after the popup is up; the dismiss listener sends the matching
                // false.
                toggleAction(true);
            }
        }, 200);
    }

    public void dismiss ()
    {

        mPopupWindow.dismiss();
    }

    public boolean isShowing ()
    {

        return mPopupWindow.isShowing();
    }

    public void setOnToggleActionBarListener ( MessageActionBar.OnToggleActionBarListener listener )
    {

        mOnToggleActionBarListener = listener;
    }

    /**
     * Forwards popup visibility to the action-bar listener, if one is set.
     */
    private void toggleAction ( boolean isPopUpShown )
    {

        if (mOnToggleActionBarListener != null) {
            mOnToggleActionBarListener.onToggleActionBar(isPopUpShown);
        }
    }

    /**
     * Adds FLAG_NOT_TOUCH_MODAL so touches outside the popup reach the windows behind it. The
     * popup's window root, a FrameLayout, carries the window's layout params. Call this only while
     * the popup is showing.
     */
    private void EnablePopupFocusOutside ()
    {

        FrameLayout popupContainer = (FrameLayout) this.getRootView();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupContainer.getLayoutParams();
        // The OR keeps the flags the popup already set and only adds the new one.
        p.flags = p.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Re-applies the params to the live popup window; changing the object alone would not
        // affect the window already shown.
        windowManager.updateViewLayout(popupContainer, p);
    }

    private void showRecipientsZone ()
    {

        // The color line's TransitionDrawable runs for the animation's duration so both finish
        // together; the cast requires that line's background to be a TransitionDrawable.
        Animation slideDownAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
        this.startAnimation(slideDownAnim);
        TransitionDrawable backTransition = (TransitionDrawable) findViewById(R.id.recipient_details_view_color_line)
                .getBackground();
        backTransition.startTransition((int) slideDownAnim.getDuration());
    }

    private void initEvent ()
    {

        // Both buttons go to onClick, which tells them apart by view id.
        mAddContact.setOnClickListener(this);
        mExitGroup.setOnClickListener(this);
    }

    public void setOnContactChangedListener ( IContactChanged callback )
    {

        mContactChangedListener = callback;
    }

    public void refresh ()
    {

        // Rebuilds from the recipients now in the adapter, keeping the stored thread id and
        // entrance type. It needs an adapter from an earlier initialization, since
        // getPairRecipientsGroups returns null without one.
        Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> pair = getPairRecipientsGroups();
        ArrayList<PhoneItem> phones = pair.first;
        ArrayList<ContactItem> groups = pair.second;
        initializeRecipientView(phones, groups, mCurrentThreadId, mEntranceType);
    }

    public void initializeRecipientView ( ArrayList<PhoneItem> phones, ArrayList<ContactItem> groups, String threadId,
            int entranceType )
    {

        mPhoneRecipients = phones;
        mContactGroupRecipients = groups;
        mCurrentThreadId = threadId;
        mEntranceType = entranceType;
        // Cleared first so only the existing-thread branch can set it.
        contactAddedToConversation = false;
        // Only entrance types 4 and 10 are handled; any other value keeps the model and adapter
        // from the previous call and goes straight to rebinding the list.
        switch (mEntranceType) {
        // New conversation
        case 4: {
            // A new conversation has nothing stored yet, so only the selected lists are set, not
            // the received ones.
            mContactSelectedModel = new ContactSelectedModel();
            mContactSelectedModel.setPhoneSelectedList(mPhoneRecipients);
            mContactSelectedModel.setGroupBusinessContactList(mContactGroupRecipients);
            mAddExitContainer.setVisibility(View.GONE);
            // One to one
            if (mPhoneRecipients != null && mPhoneRecipients.size() == 1
                    && (mContactGroupRecipients == null || mContactGroupRecipients.size() == 0)) {
                mGroupSwitchView.showSwitcher(false);
                mRecipientsListAdapter = new ConfigRecipientViewAdapter(mContext, mContactSelectedModel,
                        mContactChangedListener);
            }
            // One to many or group conversation
            else
                if (mPhoneRecipients != null && mPhoneRecipients.size() > 1
                        && (mContactGroupRecipients == null || mContactGroupRecipients.size() == 0)) {
                    // If any phone is a normal contact per RecipientUtil, no group conversation is
                    // offered and the title is one-to-many; otherwise the switcher starts in group
                    // mode.
                    boolean hasNormalRecipients = RecipientUtil.isPhoneListHasNormalContact(phones);
                    // No possibility of group conversation
                    if (hasNormalRecipients) {
                        mGroupSwitchView.showSwitcherButton(false);
                        mGroupSwitchView.setConversationTitle(getContext().getString(R.string.one_to_many_conversation_title));
                    }
                    // Group conversation
                    else {
                        mGroupSwitchView.showSwitcher(true);
                        mGroupSwitchView.showSwitcherButton(true);
                        mGroupSwitchView.switchToGroupConversation(true);
                        mGroupSwitchView.setConversationTitle(getContext().getString(R.string.group_conversation_title));
                    }
                    mRecipientsListAdapter = new ConfigRecipientViewAdapter(mContext, mContactSelectedModel,
                            mContactChangedListener);
                }
                // Selected from Groups
                else
                    if (mContactGroupRecipients != null && mContactGroupRecipients.size() != 0) {
                        mGroupSwitchView.showSwitcher(true);
                        mGroupSwitchView.showSwitcherButton(true);
                        mGroupSwitchView.switchToGroupConversation(true);
                        mGroupSwitchView.setConversationTitle(getContext().getString(R.string.group_conversation_title));
                        mRecipientsListAdapter = new ConfigRecipientViewAdapter(mContext, mContactSelectedModel,
                                mContactChangedListener);
                    }
                    // No Recipients selected
                    else
                        if ((mContactGroupRecipients == null || mContactGroupRecipients.size() == 0)
                                && (mPhoneRecipients == null || mPhoneRecipients.size() == 0)) {

                            mGroupSwitchView.showSwitcher(false);
                            dismiss();
                        }
            break;
        }
        // Conversation existing
        case 10: {
            mContactSelectedModel = new ContactSelectedModel();
            mContactSelectedModel.setPhoneSelectedList(mPhoneRecipients);
            mContactSelectedModel.setGroupBusinessContactList(mContactGroupRecipients);
            // Baseline for an existing thread; the branches below hide or show these again.
            mAddContact.setVisibility(View.VISIBLE);
            mAddExitContainer.setVisibility(View.VISIBLE);
            mGroupSwitchView.showSwitcherButton(false);
            // When no thread is found the method returns early: the visibility changes above stay,
            // but the list keeps its previous adapter and long-click listener.
            ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadById(mCurrentThreadId);
            if (threadItem != null) {
                int threadType = threadItem.getThreadType();
                ArrayList<ContactItem> oldGroupContactList =
                        ThreadDataProvider.getInstance(mContext).getContactsItemInThread(mCurrentThreadId);
                ArrayList<PhoneItem> oldRecipientPhoneList =
                        ThreadDataProvider.getInstance(mContext).getPhonesItemInThread(mCurrentThreadId);
                // Stored recipients are given to the model as the received lists, alongside the
                // passed lists as the selected ones.
                mContactSelectedModel.setPhoneReceivedList(oldRecipientPhoneList);
                mContactSelectedModel.setGroupContactBusinessReceivedList(oldGroupContactList);

                boolean isSameRecipients = true;
                // Recipients count as unchanged only when both the phone lists and the group
                // contact lists match; either mismatch sets contactAddedToConversation.
                isSameRecipients =
                        isSameRecipients(oldRecipientPhoneList, mPhoneRecipients)
                                && isSameGroup(oldGroupContactList, mContactGroupRecipients);
                contactAddedToConversation = !isSameRecipients;
                if (isSameRecipients) {
                    // Non-group threads with unchanged recipients hide add and leave; only a
                    // one-to-many thread also gets a title.
                    if (threadType != ThreadItem.THREAD_TYPE_GROUP) {
                        mAddExitContainer.setVisibility(View.GONE);
                        mGroupSwitchView.showSwitcherButton(false);
                        if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_MANY) {
                            mGroupSwitchView.setConversationTitle(getContext().getString(
                                    R.string.one_to_many_conversation_title));
                        }
                    }
                    else {
                        mGroupSwitchView.setConversationTitle(getContext().getString(R.string.group_conversation_title));
                        // Only an active group offers add and leave; an inactive one hides them
                        // along with the switcher.
                        if (threadItem.isActiveGroup()) {
                            mAddExitContainer.setVisibility(View.VISIBLE);
                            mGroupSwitchView.showSwitcher(true);
                            // A group without group contact ids shows leave; otherwise leave shows
                            // only when the user's number is missing from the thread's group
                            // contacts.
                            boolean conversationContainsGroupContacts =
                                    !StringUtil.isEmpty(threadItem.getGroupContactIds());
                            if (!conversationContainsGroupContacts) mExitGroup.setVisibility(View.VISIBLE);
                            else {
                                // The user's number comes from the stored user name and is matched
                                // by international number.
                                String myself = SmartMsPreference.getInstance(mContext).getString("user_name", "");
                                PhoneItem me =
                                        PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(myself);
                                boolean existInGroupBusiness =
                                        ContactUtil.userExistInListContactGroup(oldGroupContactList,
                                                me.getInternationalNumber());
                                if (!existInGroupBusiness) mExitGroup.setVisibility(View.VISIBLE);

                                else mExitGroup.setVisibility(View.GONE);
                            }
                        }
                        else {
                            mAddExitContainer.setVisibility(View.GONE);
                            mGroupSwitchView.showSwitcher(false);
                        }
                    }
                }
                else {
                    // Changed recipients show add and the switcher whatever the thread's state,
                    // and only group and one-to-many threads get a title.
                    mAddContact.setVisibility(View.VISIBLE);
                    mGroupSwitchView.showSwitcher(true);
                    if (threadType == ThreadItem.THREAD_TYPE_GROUP) mGroupSwitchView.setConversationTitle(getContext().getString(
                            R.string.group_conversation_title));
                    else
                        if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_MANY) mGroupSwitchView.setConversationTitle(getContext().getString(
                                R.string.one_to_many_conversation_title));
                }
                // Built only once the thread is found, from a model carrying both selected and
                // received lists.
                mRecipientsListAdapter = new ConfigRecipientViewAdapter(mContext, mContactSelectedModel,
                        mContactChangedListener);
            }
            else {
                // if threadItem is null
                return;
            }
            break;
        }
        }
        // Runs on every path that does not return early, including the dismissed empty case.
        mRecipientsList.setAdapter(mRecipientsListAdapter);
        mRecipientsList.setOnItemLongClickListener(RecipientEditListViewListenerUtil.getOnItemLongClickListener(mContext,
                mPhoneRecipients, mContactGroupRecipients, mLongClickVoipListener));
    }

    /**
     * Null and empty lists count as equal. Otherwise sizes and international numbers are compared,
     * so [A, B] and [C, D] count as different.
     */
    private boolean isSameRecipients ( ArrayList<PhoneItem> oldRecipientPhoneList, ArrayList<PhoneItem> phoneRecipients )
    {

        if (oldRecipientPhoneList != null && oldRecipientPhoneList.size() == 0) oldRecipientPhoneList = null;
        if (phoneRecipients != null && phoneRecipients.size() == 0) phoneRecipients = null;
        if (oldRecipientPhoneList != null || phoneRecipients != null) {
            // Here at least one side is non-null; if exactly one is, the lists differ.
            if ((oldRecipientPhoneList == null && phoneRecipients != null)
                    || (oldRecipientPhoneList != null && phoneRecipients == null)) return false;
            else
                if (oldRecipientPhoneList.size() != phoneRecipients.size()) return false;
            // Membership is checked one way only, by international number; with equal sizes,
            // duplicates can pass, so new [A, A] against old [A, B] counts as the same.
            for (PhoneItem phone : phoneRecipients) {
                if (!RecipientUtil.isPhoneExistInPhoneList(oldRecipientPhoneList, phone.getInternationalNumber())) return false;
            }
        }
        return true;
    }

    /**
     * Same rule as isSameRecipients, applied to group contacts and compared by contact.
     */
    private boolean isSameGroup ( ArrayList<ContactItem> oldGroupContactList, ArrayList<ContactItem> groupRecipients )
    {

        if (oldGroupContactList != null && oldGroupContactList.size() == 0) oldGroupContactList = null;
        if (groupRecipients != null && groupRecipients.size() == 0) groupRecipients = null;
        if (oldGroupContactList != null || groupRecipients != null) {
            if ((oldGroupContactList == null && groupRecipients != null)
                    || (oldGroupContactList != null && groupRecipients == null)) return false;
            else
                if (oldGroupContactList.size() != groupRecipients.size()) return false;
            // Each new group contact must be found in the old list through ContactUtil; with the
            // same one-way check, duplicates behave as in isSameRecipients.
            for (ContactItem group : groupRecipients) {
                if (!ContactUtil.isContactExistInContactList(oldGroupContactList, group, false)) return false;
            }
        }
        return true;
    }

    public Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> getRecipientFromList ()
    {

        // Null until initializeRecipientView has built an adapter; getPairRecipientsGroups returns
        // the same pair.
        return mRecipientsListAdapter == null ? null : mRecipientsListAdapter.getAllRecipients();
    }

    public ContactSelectedModelResult getExistingAndAddedRecipient ()
    {

        // Null until an adapter exists.
        return mRecipientsListAdapter == null ? null : mRecipientsListAdapter.getContactSelectedModelResult();
    }

    public boolean isAllPhoneListMgm ()
    {

        // False with no adapter; any group contact makes it true, otherwise RecipientUtil.isAllMgm
        // decides from the phone list.
        boolean isAllPhoneListMgm = false;
        Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> pair = getPairRecipientsGroups();
        if (pair != null) {
            if (pair.second != null && pair.second.size() > 0) isAllPhoneListMgm = true;
            else {
                isAllPhoneListMgm = RecipientUtil.isAllMgm(pair.first);
            }
        }
        return isAllPhoneListMgm;
    }

    public Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> getPairRecipientsGroups ()
    {

        return mRecipientsListAdapter == null ? null : mRecipientsListAdapter.getAllRecipients();
    }

    public boolean isGroupModeSelected ()
    {

        // Reflects the switcher's last state, including switchToGroupConversation calls made
        // during initialization.
        return mGroupSwitchView.isGroupMode();
    }

    public interface IContactChanged
    {

        void onContactRefresh ();
    }

    public interface OnClickLeaveGroupListener
    {

        void onClickLeaveGroupListener ();
    }

    public void setLeaveGroupListener ( OnClickLeaveGroupListener leaveGroupListener )
    {

        this.mLeaveGroupListener = leaveGroupListener;
    }

    @Override
    public void onClick ( View view )
    {

        switch (view.getId()) {
        case R.id.exit_conversation:
            // Leaving is handed entirely to the listener; nothing happens without one.
            if (mLeaveGroupListener != null) mLeaveGroupListener.onClickLeaveGroupListener();
            break;

        case R.id.recipient_detail_add:
            // The Activity cast needs an Activity context. Without an adapter, selection starts
            // with no current recipients; otherwise it gets the adapter's group contacts and
            // phones.
            if (mRecipientsListAdapter == null) {
                MessageResolver.sendContactsToSelectAnother((Activity) mContext, mCurrentThreadId, null, null);
            }
            else {
                Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>> pairRecipientsContacts = mRecipientsListAdapter.getAllRecipients();
                MessageResolver.sendContactsToSelectAnother((Activity) mContext, mCurrentThreadId, pairRecipientsContacts.second,
                        pairRecipientsContacts.first);
            }
            break;

        default:
            break;
        }
    }

    /**
     * True only after an existing-thread initialization found changed recipients, unless a caller
     * set it.
     */
    public boolean isContactAddedToConversation ()
    {

        return contactAddedToConversation;
    }

    public void setContactAddedToConversation ( boolean contactAddedToConversation )
    {

        this.contactAddedToConversation = contactAddedToConversation;
    }

    @Override
    protected void onMeasure ( int widthMeasureSpec, int heightMeasureSpec )
    {

        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnLeftEditGoupName ( GoupNameListener goupNameListener )
    {

        this.mGoupNameListener = goupNameListener;
    }

    /**
     * Notified on every popup dismissal, before the action bar toggle.
     */
    public static interface GoupNameListener
    {

        public void onLeftEditGoupName ();
    }

    public void setLongClickVoipListener ( RecipientEditListViewListenerUtil.OnClickVoipListener longClickVoipListener )
    {

        this.mLongClickVoipListener = longClickVoipListener;
    }

}
