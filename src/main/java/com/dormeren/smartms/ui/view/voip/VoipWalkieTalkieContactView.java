/*
 * Shows one square contact-photo tile for the walkie-talkie participant strip. Its size is fixed
 * at construction to a fifth of the screen width. setPhoneItem chooses the photo from the phone's
 * linked contact, and setSelected marks the tile with a border and background. A tile that never
 * gets setPhoneItem keeps the image its layout defines, and the container uses such tiles as blank
 * padding.
 */
package com.dormeren.smartms.ui.view.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.CircleImageView;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.StringUtil;

@SuppressLint("NewApi")
public class VoipWalkieTalkieContactView extends LinearLayout {

    /**
     * Outer layout of the inflated tile; initView forces it to a square size.
     */
    private LinearLayout mContainer;

    private CircleImageView mContactCircleImageView;

    public VoipWalkieTalkieContactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public VoipWalkieTalkieContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoipWalkieTalkieContactView(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_voip_walkie_talkie_contact_joined, this);
        mContainer = (LinearLayout) findViewById(R.id.view_voip_contact_joined_container);
        mContactCircleImageView = (CircleImageView) findViewById(R.id.view_voip_contact_joined_image);
        Pair<Integer, Integer> screenSize = CommonUtil.getScreenDimension(context);
        // The first value of the screen-dimension pair is divided by 5 and used for both sides.
        // For example, 1080 gives a 216×216 tile, the same step the container uses for scrolling.
        int width = screenSize.first / 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        mContainer.setLayoutParams(params);
    }

    /**
     * Shows a visual feedback that the contact is selected: adds a border and a background to the photo.
     */
    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so this view's own selected flag never changes; only
        // the photo shows the state.
        mContactCircleImageView.setSelected(selected);
        if (selected) {
            mContactCircleImageView.setBackgroundResource(R.drawable.voip_photo_container_bg);
            // The border is 5 when selected and 0 otherwise, and the background switches between
            // the highlight drawable and transparent.
            mContactCircleImageView.setBorderWidth(5);
        } else {
            mContactCircleImageView.setBackgroundColor(Color.TRANSPARENT);
            mContactCircleImageView.setBorderWidth(0);
        }
    }

    public void setPhoneItem(PhoneItem phoneItem) {
        // The no-body placeholder is set first, so a null phoneItem leaves it showing; the
        // container relies on this for an empty channel.
        mContactCircleImageView.setImageResource(R.drawable.contact_picture_area_no_body_active);
        if (phoneItem != null) {
            String systemId = phoneItem.getSystemContactId();
            // With a system contact id, the image loader shows that contact's photo with the
            // walkie-talkie default as fallback. Without an id, the default is set directly.
            if (!StringUtil.isEmpty(systemId)) {
                ContactItem contactItem =
                        ContactDataProvider.getInstance(getContext()).getContactBySystemContactId(systemId);
                SMImageLoader.getInstance().display(mContactCircleImageView, contactItem,
                        R.drawable.walkie_talkie_default_contact_photo);
            } else {
                mContactCircleImageView.setImageResource(R.drawable.walkie_talkie_default_contact_photo);
            }
        }
    }
}
