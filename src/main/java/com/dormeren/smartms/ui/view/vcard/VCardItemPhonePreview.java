/*
 * Compound view that lists a vCard's phone numbers as PhoneItemView rows under a title. Rows are
 * appended from either PhoneItem objects or raw strings. getVisiblePhoneList then returns the
 * numbers of the rows the user has not hidden, and setHiddenMode asks every row to hide its
 * number.
 */
package com.dormeren.smartms.ui.view.vcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.ui.view.phone.PhoneItemView;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VCardItemPhonePreview extends LinearLayout{

	private TextView mVcardTitleTextView;
	private LinearLayout mContactMobileNumberLayout;

    public VCardItemPhonePreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VCardItemPhonePreview(Context context) {
        this(context, null);
    }

    public VCardItemPhonePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView();
    }

	private void initView() {
		inflate(getContext(), R.layout.vcard_phone_preview, this);
		mVcardTitleTextView = (TextView) findViewById(R.id.contact_vcard_mobile_text);
        mContactMobileNumberLayout = (LinearLayout) findViewById(R.id.vcard_contact_mobile_number_list);
    }

    /**
     * An empty title leaves the text set by the layout in place.
     */
    public void setVCardTitle(String title) {
        if (!StringUtil.isEmpty(title)) {
            mVcardTitleTextView.setText(title);
        }
    }

    /**
     * Rows are appended without removing existing ones, so calling this twice shows each number
     * twice. Null lists and null items are skipped, and each row shows the item's display number.
     */
    public void updatePhoneList(List<PhoneItem> phoneNumberList) {
        if (phoneNumberList != null) {
            for (PhoneItem phoneItem : phoneNumberList) {
                if (phoneItem!=null) {
                    PhoneItemView phoneItemView = new PhoneItemView(getContext(), phoneItem.getDisplayNumber());
                    mContactMobileNumberLayout.addView(phoneItemView);
                }
            }
        }
    }

    /**
     * Same as updatePhoneList, but for raw number strings. Empty strings are skipped as well as
     * null lists.
     */
    public void updatePhoneNumberList(List<String> phoneNumberList) {
        if (phoneNumberList != null) {
            for (String phoneNumber : phoneNumberList) {
                if (!StringUtil.isEmpty(phoneNumber)) {
                    PhoneItemView phoneItemView = new PhoneItemView(getContext(), phoneNumber);
                    mContactMobileNumberLayout.addView(phoneItemView);
                }
            }
        }
    }

    /**
     * Every child of the number layout is cast to PhoneItemView. The layout must therefore hold
     * only rows added by the update methods. The result keeps the rows' order, for example numbers
     * A, B, C with B hidden give [A, C].
     */
    public List<String> getVisiblePhoneList() {
        ArrayList<String> mobileNumberList = new ArrayList<String>();
        PhoneItemView phoneItemView;
        for (int i = 0; i < mContactMobileNumberLayout.getChildCount(); i++) {
            phoneItemView = (PhoneItemView) mContactMobileNumberLayout.getChildAt(i);
            if (!phoneItemView.isPhoneNumberHidden()){
                mobileNumberList.add(phoneItemView.getPhoneNumber());
            }
        }
        return mobileNumberList;
    }

    /**
     * Hides each row's number through the row itself. Rows added after this call are not affected.
     */
    public void setHiddenMode() {
        PhoneItemView phoneItemView;
        for (int i = 0; i < mContactMobileNumberLayout.getChildCount(); i++) {
            phoneItemView = (PhoneItemView) mContactMobileNumberLayout.getChildAt(i);
            phoneItemView.hidePhoneItemNumberView();
        }
    }
}
