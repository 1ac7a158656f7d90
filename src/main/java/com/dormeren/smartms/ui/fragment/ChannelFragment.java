/*
 * Lists VoIP channels in two tabs, recent and all, reloading them from VoipChannelDataProvider off
 * the main thread. initData gives each tab an adapter with no cursor and starts an
 * InitDataAsyncTask. The task returns a pair of cursors, filtered when a search term is set, and
 * onPostExecute hands them to the adapters and picks the tab and empty-list text to show. Reloads
 * come from onResume and from the search and insert actions in onChanged; each start cancels the
 * previous task, so only the newest result reaches the adapters. mIsUserInputSearchStatus tells
 * onSwitch to keep empty-list text hidden during a search.
 */
package com.dormeren.smartms.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.ui.activity.ChannelContactDetailsActivity;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.adapter.VoipChannelCursorAdapter;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.ui.view.channel.ChannelBottomBar;
import com.dormeren.smartms.ui.view.channel.ChannelItemView;
import com.dormeren.smartms.ui.view.contact.SwitchView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

public class ChannelFragment extends BaseFragment implements SwitchView.OnSwitchListener,
        ChannelBottomBar.ChannelBottomBarListener {

    private final static String TAG = Logger.getTagForClass(ChannelFragment.class);
    private CustomFontTextView mEmptyListInfoText;
    private ChannelBottomBar mBottomBar;
    private InitDataAsyncTask mInitDataTask;
    private SwitchView mSwitchView;
    private ListView mListView;
    /**
     * True while the user is typing a search; onSwitch then leaves the empty-list text hidden even
     * for an empty tab.
     */
    public boolean mIsUserInputSearchStatus = false;
    private String mSearchContent;

    private View mView;

    private VoipChannelCursorAdapter mRecentVoipChannelsAdapter;
    private VoipChannelCursorAdapter mAllVoipChannelsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = View.inflate(getActivity(), R.layout.fragment_channel, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base call has already run initView, initCustomFonts, initEvent and initData, so
        // mSwitchView is set and the first load has started by the time the left tab is selected
        // here.
        super.onActivityCreated(savedInstanceState);
        FontUtil.initializeCustomFonts(mActivity, getView());
        if (mSwitchView != null) {
            mSwitchView.switchToTab(SwitchView.SWITCH_LEFT);
        }
    }

    @Override
    public void initView() {
        mEmptyListInfoText = ((CustomFontTextView) mView.findViewById(R.id.fragment_channel_empty_list_text));
        mSwitchView = (SwitchView) mView.findViewById(R.id.fragment_channel_switch);
        mBottomBar = (ChannelBottomBar) mView.findViewById(R.id.fragment_channel_bottom_bar);
        mListView = (ListView) mView.findViewById(R.id.fragment_channel_list);
        // With the empty text as the list's empty view, the ListView shows it whenever the adapter
        // has no rows; onSwitch and onPostExecute also set its wording and visibility.
        mListView.setEmptyView(mEmptyListInfoText);
    }

    @Override
    public void initData() {
        initAdapter();
        mSwitchView.setLeftText(R.string.voip_channel_recent_channels);
        mSwitchView.setLeftTabNum("");
        mSwitchView.setRightText(R.string.voip_channel_all_channels);
        mSwitchView.setRightTabNum("");
        initDataTask("");
    }

    private void initDataTask(String searchContent) {
        if (mInitDataTask != null) {
            // A cancelled task ends in onCancelled, which closes its cursors, so a slower earlier
            // query cannot overwrite the newer result.
            mInitDataTask.cancel(true);
        }
        // The term is stored so that onResume and tag 42 reload with the same filter.
        mSearchContent = searchContent;
        // Start to initialize data asynchronously
        mInitDataTask = new InitDataAsyncTask();
        // The term goes in as the only parameter; doInBackground reads just the first one.
        mInitDataTask.execute(searchContent);
    }

    @Override
    public void initEvent() {
        mSwitchView.setOnSwitchListener(this);
        mBottomBar.setChannelBottomBarListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows are ChannelItemView instances, each carrying its item; a row without an
                // item does nothing on click.
                ChannelItemView channelItemView = (ChannelItemView) view;
                VoipChannelItem voipChannelItem = channelItemView.getVoipChannelItem();
                if (voipChannelItem != null) {
                    long channelSessionId = voipChannelItem.getChannelSessionId();
                    Intent intent = new Intent(ChannelFragment.this.getActivity(),
                            ChannelContactDetailsActivity.class);
                    // The session id is passed as a string under the GroupId key.
                    intent.putExtra("GroupId", String.valueOf(channelSessionId));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onChanged(int tag, Object value) {
        Logger.v(TAG, "onChanged = " + tag);
        switch (tag) {
            case Action.INSERT_CUG_COMPLETED:
                // New channel data is reloaded with the current term, so an active search stays
                // filtered.
                initDataTask(mSearchContent);
                break;
            case Action.CONTACTS_CANCEL_SEARCH:
                Logger.d(TAG, "Voip Channel Fragment => CONTACTS_CANCEL_SEARCH");
                mIsUserInputSearchStatus = false;
                // Both null and "" count as no term, so the reload below is unfiltered.
                mSearchContent = null;
                initDataTask("");
                break;
            case Action.CONTACTS_SEARCH_CONTENT:
                Logger.d(TAG, "Voip Channel Fragment => CONTACTS_SEARCH_CONTENT");
                // Search process, user inputs keyword
                mIsUserInputSearchStatus = true;
                if (value != null) {
                    String searchString = ((String[]) value)[0];
                    // Skips only an empty term when nothing was being searched: "" with
                    // mSearchContent null does nothing, while "" after "ab" reloads the unfiltered
                    // lists.
                    if (!("".equals(searchString) && StringUtil.isEmpty(mSearchContent))) {
                        searchData(searchString);
                    }
                }
                break;
        }
    }

    @Override
    public List<MenuInfo> createMenuInfos() {
        // Returning null means the base class never builds a popup for this fragment.
        return null;
    }

    @Override
    public PopupMenu.OnMenuItemClickListener menuItemClickOption() {
        return null;
    }

    @Override
    public void initCustomFonts() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onSwitch(int itemIndex) {
        switch (itemIndex) {

            case SwitchView.SWITCH_LEFT:
                // The adapters are null only before initData has run; the list is then emptied and
                // the text hidden.
                if (mRecentVoipChannelsAdapter != null) {
                    mListView.setAdapter(mRecentVoipChannelsAdapter);
                    //相关操作，切换之后处理ui
                    if (!mIsUserInputSearchStatus && mRecentVoipChannelsAdapter.getCount() == 0) {
                        mEmptyListInfoText
                                .setText(getString(R.string.voip_channel_recent_list_empty));
                        mEmptyListInfoText.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyListInfoText.setVisibility(View.GONE);
                    }
                } else {
                    mListView.setAdapter(null);
                    mEmptyListInfoText.setVisibility(View.GONE);
                }
                break;

            case SwitchView.SWITCH_RIGHT:
                if (mAllVoipChannelsAdapter != null) {
                    mListView.setAdapter(mAllVoipChannelsAdapter);
                    //相关操作，切换之后处理UI
                    if (!mIsUserInputSearchStatus && mAllVoipChannelsAdapter.getCount() == 0) {
                        // An empty all-channels tab also hides the switch, matching what
                        // onPostExecute does when no channel exists.
                        mSwitchView.setVisibility(View.GONE);
                        mEmptyListInfoText
                                .setText(getString(R.string.voip_channel_list_empty));
                        mEmptyListInfoText.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyListInfoText.setVisibility(View.GONE);
                    }
                } else {
                    mListView.setAdapter(null);
                    mEmptyListInfoText.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void initAdapter() {
        mRecentVoipChannelsAdapter = new VoipChannelCursorAdapter(mActivity, null, false);
        mAllVoipChannelsAdapter = new VoipChannelCursorAdapter(mActivity, null, false);
        // The list starts on the recent tab with an empty adapter until the first load arrives.
        mListView.setAdapter(mRecentVoipChannelsAdapter);
    }

    private void searchData(String content) {
        Logger.d(TAG, "search contact data");
        // A null term, or the term already loaded, starts no query; typing "ab" again keeps the
        // current result.
        if ((content != null) && !content.equals(mSearchContent)) {
            initDataTask(content);
        }
    }

    @Override
    public void onClickSearch(View v) {
        if (getActivity() instanceof MainActivity) {
            //打开搜索界面
            Logger.d(ChannelFragment.TAG,
                    "Voip Channel Fragment: on Click Search button");
            ((MainActivity) getActivity()).showContactSearchView(
                    getString(R.string.channel_search_hint));
        }
    }

    @Override
    public boolean onBackPressed() {
        mIsUserInputSearchStatus = true;
        mIsUserInputSearchStatus = false;
        // Returning true tells the activity the press was handled, and search status ends up
        // cleared.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads with the last term, replacing any unfinished earlier
        // load.
        initDataTask(mSearchContent);
    }

    private class InitDataAsyncTask extends AsyncTask<String, Void, Pair<Cursor, Cursor>> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask orders these, so the main
         * thread sees the value.
         */
        boolean isSearchChannelMode = false;

        @Override
        protected Pair<Cursor, Cursor> doInBackground(String... params) {
            Cursor recentVoipChannelsCursor = null;
            Cursor allVoipChannelsCursor = null;
            String searchContent = null;
            if (params != null && params.length > 0) {
                // An empty term selects the unfiltered queries below.
                searchContent = params[0];
            }
            // Null and empty terms both pick the unfiltered queries.
            if (StringUtil.isEmpty(searchContent)) {
                isSearchChannelMode = false;
                recentVoipChannelsCursor = VoipChannelDataProvider.getInstance(mActivity)
                        .getCursorOfRecentVoipChannels();
                allVoipChannelsCursor = VoipChannelDataProvider.getInstance(mActivity)
                        .getCursorOfAllVoipChannels();
            } else {
                isSearchChannelMode = true;
                recentVoipChannelsCursor = VoipChannelDataProvider.getInstance(mActivity)
                        .getCursorOfRecentVoipChannelsBySelection(searchContent);
                allVoipChannelsCursor = VoipChannelDataProvider.getInstance(mActivity)
                        .getCursorOfAllVoipChannelsBySelection(searchContent);
            }
            // first holds the recent cursor and second the all-channels cursor; onPostExecute
            // relies on this order.
            return new Pair<Cursor, Cursor>(recentVoipChannelsCursor, allVoipChannelsCursor);
        }

        @Override
        protected void onCancelled(Pair<Cursor, Cursor> result) {
            // A cancelled task's cursors never reach an adapter, so they are closed here.
            closeCursors(result);
        }

        private void closeCursors(Pair<Cursor, Cursor> result) {
            if (result == null) {
                return;
            }
            if (result.first != null) {
                result.first.close();
            }
            if (result.second != null) {
                result.second.close();
            }
        }

        @Override
        protected void onPostExecute(Pair<Cursor, Cursor> result) {
            super.onPostExecute(result);
            // The fragment may have been detached while the query ran; with no adapter to take
            // them, the cursors are closed.
            if (!isAdded()) {
                Logger.w( TAG,
                        "InitDataAsyncTask onPostExecute : the ChannelFragment is not yet attached to Activity");
                closeCursors(result);
                return;
            }
            // The counts stay 0 for a null pair or a null cursor, and the checks below treat that
            // as an empty list.
            int countRecentVoipChannelsCursor = 0;
            int countAllVoipChannelsCursor = 0;

            if (result != null) {
                if (mRecentVoipChannelsAdapter != null) {
                    // first goes to the recent adapter and second to the all-channels adapter.
                    mRecentVoipChannelsAdapter.changeCursor(result.first);
                    if (result.first != null) {
                        countRecentVoipChannelsCursor = result.first.getCount();
                    }
                    Logger.d(TAG, " count recentVoipChannelsCursor = " + countRecentVoipChannelsCursor);
                }
                if(mRecentVoipChannelsAdapter != null){
                    mAllVoipChannelsAdapter.changeCursor(result.second);
                    if (result.second != null) {
                        countAllVoipChannelsCursor = result.second.getCount();
                    }
                    Logger.d(TAG, " count allVoipChannelsCursor = " + countAllVoipChannelsCursor);
                }

            }

            // Outside a search the tabs follow the data: no channels at all hides the switch and
            // shows the empty message; channels but none recent, for example recent 0 and all 5,
            // moves to the all tab; otherwise the switch stays on its current tab. In search mode
            // the empty text is only hidden.
            if (!isSearchChannelMode && (mSwitchView!=null) && (mEmptyListInfoText!=null)) {
                if (countAllVoipChannelsCursor == 0) {
                    mSwitchView.setVisibility(View.GONE);
                    mEmptyListInfoText
                            .setText(getString(R.string.voip_channel_list_empty));
                    mEmptyListInfoText.setVisibility(View.VISIBLE);
                } else if (countRecentVoipChannelsCursor == 0) {
                    mSwitchView.setVisibility(View.VISIBLE);
                    mSwitchView.switchToTab(SwitchView.SWITCH_RIGHT);
                    mEmptyListInfoText.setVisibility(View.GONE);
                } else {
                    mSwitchView.setVisibility(View.VISIBLE);
                    mEmptyListInfoText.setVisibility(View.GONE);
                }

            } else if (isSearchChannelMode && mEmptyListInfoText!=null) {
                mEmptyListInfoText.setVisibility(View.GONE);
            }
            // Clearing the reference means the next initDataTask finds no finished task to cancel.
            mInitDataTask = null;
        }
    }
}
