/*
 * Lists the phones found by the dialer search, each paired with its contact, and returns the
 * tapped phone's international number to the caller. The result list and the search text are read
 * from intent extras. Each phone's contact is looked up to build pairs, which go to an adapter
 * along with the search text. A tap puts the number into the launching intent under
 * "extra_dialer_phone_number", sets RESULT_OK with that intent and finishes. Back from the top bar
 * leaves with no result.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.ui.adapter.DialerSearchResultAdapter;
import com.dormeren.smartms.ui.dialer.DialerSearchResultItemView;
import com.dormeren.smartms.ui.view.BaseSearchView;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DialerSearchResultActivity extends BaseActivity implements BaseSearchView.SearchListener {

    private static final String TAG = Logger.getTagForClass(DialerSearchResultActivity.class);
    /**
     * Reused as the result intent, so the returned data also carries the extras it was started
     * with.
     */
    private Intent mIntent;
    private List<PhoneItem> mResultList;
    private List<Pair<PhoneItem, ContactItem>> mResultPairList;
    private ListView mResultListView;
    private String mSearchContent;
    private BaseSearchView mTopBar;
    private DialerSearchResultAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer_search_result);
        initResolver();
        initView();
        initData();
        initEvent();
    }

    private void initResolver() {
        mIntent = getIntent();
        if (mIntent != null) {
            mResultList = mIntent.getParcelableArrayListExtra("extra_dialer_search_result_list");
            mSearchContent = mIntent.getStringExtra("extra_dialer_search_content");
        }
    }

    private void initView() {
        mResultListView = (ListView) findViewById(R.id.activity_dialer_search_result_list_view);
        mTopBar = (BaseSearchView) findViewById(R.id.activity_dialer_search_result_top_view);
        // With the input hidden, the top bar serves only as a back control.
        mTopBar.hideSearchInputView();
    }

    private void initData() {
        prepareList();
        // initResolver and prepareList must have run first, since the adapter gets the pairs and
        // the search text they produce.
        mAdapter = new DialerSearchResultAdapter(DialerSearchResultActivity.this, R.layout.item_dialer_search_result, mResultPairList);
        mAdapter.setSearchContent(mSearchContent);
        mResultListView.setAdapter(mAdapter);
    }

    private void prepareList() {
        for (PhoneItem phoneItem : mResultList) {
            if (phoneItem != null) {
                ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(phoneItem.getSystemContactId());
                // Phones with no matching contact are dropped, so the list can be shorter than the
                // one passed in.
                if (contactItem != null) {
                    Pair<PhoneItem, ContactItem> phoneContactPair = new Pair<PhoneItem, ContactItem>(phoneItem,
                            contactItem);
                    // Created on the first pair; if no pair is built, the adapter receives null.
                    if (mResultPairList == null) {
                        mResultPairList = new ArrayList<Pair<PhoneItem, ContactItem>>();
                    }
                    mResultPairList.add(phoneContactPair);
                }
            }
        }
    }

    private void initEvent() {
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The phone comes from the tapped row view, not from the position, so rows must be
                // DialerSearchResultItemView.
                DialerSearchResultItemView dialerSearchResultItemView = (DialerSearchResultItemView) view;
                Pair<PhoneItem, ContactItem> phoneItemPair = dialerSearchResultItemView
                        .getPhoneAndContactItem();
                String internationalNumber = phoneItemPair.first.getInternationalNumber();
                mIntent.putExtra("extra_dialer_phone_number", internationalNumber);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });

        mTopBar.setSearchListener(this);
    }

    /**
     * Empty, as the list is fixed by the extras.
     */
    @Override
    public void onTextSearchChanged(String newtext) {
    }

    @Override
    public void onSearchBackPressed() {
        onBackPressed();
    }

}
