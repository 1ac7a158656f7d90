/*
 * A row that shows one phone number next to a button that marks it hidden. Tapping the button
 * hides the button and dims the number to 30% opacity; tapping the number restores full opacity
 * and the button. isPhoneNumberHidden reports which of the two was chosen last, and both clicks go
 * through one onClick that switches on the view id.
 */
package com.dormeren.smartms.ui.view.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ViewUtil;

public class PhoneItemView extends RelativeLayout implements View.OnClickListener {

    private ImageButton mHidePhoneNumberImageButton;
    private CustomFontTextView mPhoneNumberTextView;
    private boolean isPhoneNumberHidden = false;
    /**
     * Copied into the text view once, during construction.
     */
    private String mPhoneNumber;

    public PhoneItemView(Context context, AttributeSet attrs, int defStyle, String phoneNumber) {
        super(context, attrs, defStyle);
        mPhoneNumber = phoneNumber;
        initView(context);
    }

    /**
     * Used when inflated from XML; no number is supplied, so the text view starts empty.
     */
    public PhoneItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, null);
    }

    public PhoneItemView(Context context, String phoneNumber) {
        this(context, null, 0, phoneNumber);
    }

    private void initView(Context context) {

        // Inflating with this as root attaches the layout and returns this view, so
        // parent.findViewById searches the new children.
        View parent = inflate(context, R.layout.item_vcard_mobile_number, this);
        mPhoneNumberTextView = (CustomFontTextView) parent.findViewById(R.id.vcard_contact_mobile_number);
        mHidePhoneNumberImageButton = (ImageButton) parent.findViewById(R.id.vcard_contact_hide_mobile_number);


        initData();
        initEvent();
    }

    private void initData() {
        mPhoneNumberTextView.setText(mPhoneNumber);
    }

    private void initEvent() {
        mPhoneNumberTextView.setOnClickListener(this);
        mHidePhoneNumberImageButton.setOnClickListener(this);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Changes only the stored value; the text view keeps what initData set during construction.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View src) {

        switch (src.getId()) {

            case R.id.vcard_contact_mobile_number:
                ViewUtil.setViewAlpha(mPhoneNumberTextView, 1.0f);
                mHidePhoneNumberImageButton.setVisibility(VISIBLE);
                isPhoneNumberHidden = false;
                break;

            case R.id.vcard_contact_hide_mobile_number:
                // INVISIBLE, unlike GONE, keeps the button's space so the number does not shift,
                // and the number itself stays tappable to undo.
                mHidePhoneNumberImageButton.setVisibility(INVISIBLE);
                ViewUtil.setViewAlpha(mPhoneNumberTextView, 0.3f);
                isPhoneNumberHidden = true;
                break;

            default:

                break;
        }

    }

    public boolean isPhoneNumberHidden() {
        return isPhoneNumberHidden;
    }

    public void hidePhoneItemNumberView() {
        // Hides the button only; opacity and isPhoneNumberHidden are left as they were.
        this.mHidePhoneNumberImageButton.setVisibility(INVISIBLE);
    }
}
