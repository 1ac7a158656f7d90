/*
 * Shows one dialer search match: the contact's name, the phone's international number and the
 * contact's picture, with the search text underlined in the number. setPhoneAndContactItemPair
 * stores the phone and contact items and fills the views. getPhoneAndContactItem returns the two
 * items in a new pair. The views are filled only when both items are non-null. A pair with a null
 * side leaves the previous text showing.
 */
package com.dormeren.smartms.ui.dialer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ViewUtil;

public class DialerSearchResultItemView extends LinearLayout {
    private PhoneItem mPhoneItem;
    private ContactItem mContactItem;
    private CustomFontTextView mContactName;
    private CustomFontTextView mContactPhoneNumber;
    private BezelImageView mContactIcon;

    /**
     * defStyle is ignored; this constructor passes only context and attrs to the two-argument
     * constructor.
     */
    public DialerSearchResultItemView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public DialerSearchResultItemView(Context context) {
        this(context, null);
    }

    public DialerSearchResultItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        // Both items are still null at construction, so this call fills nothing until a pair is
        // set.
        initData();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.item_dialer_search_result, this);
        mContactName = (CustomFontTextView) findViewById(R.id.item_dialer_search_result_contact_name);
        mContactPhoneNumber = (CustomFontTextView) findViewById(R.id.item_dialer_search_result_contact_phone_number);
        mContactIcon = (BezelImageView) findViewById(R.id.item_dialer_search_result_contact_icon);
    }

    private void initData() {
        // If either item is null, the name, number and icon keep whatever they last showed.
        if (mContactItem != null && mPhoneItem != null) {
            String contactName = mContactItem.getContactName();
            mContactName.setText(contactName);

            String contactPhoneNumber = mPhoneItem.getInternationalNumber();
            mContactPhoneNumber.setText(contactPhoneNumber);

            // Loads the contact's picture through the shared image loader, with
            // contact_generic_man_4 given as the default drawable.
            SMImageLoader.getInstance().display(mContactIcon, mContactItem, R.drawable.contact_generic_man_4);
        }
    }

    public Pair<PhoneItem, ContactItem> getPhoneAndContactItem() {
        return new Pair<>(mPhoneItem, mContactItem);
    }

    /**
     * The pair itself must not be null: first is the phone and second the contact, in the same
     * order the getter returns them.
     */
    public void setPhoneAndContactItemPair(Pair<PhoneItem, ContactItem> phoneAndContactPair) {
        mPhoneItem = phoneAndContactPair.first;
        mContactItem = phoneAndContactPair.second;
        initData();
    }

    public void setSearchContent(String searchContent) {
        // Only the number view is underlined, not the name. The match is made against the text
        // currently shown there.
        ViewUtil.underlineText(mContactPhoneNumber, searchContent);
    }
}
