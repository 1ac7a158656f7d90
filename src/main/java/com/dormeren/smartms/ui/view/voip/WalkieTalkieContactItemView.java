/*
 * Renders one row of a walkie-talkie contact list: a caller sets the phone and contact items, the
 * row type and the expanded flag, then calls updateView. updateView picks the label and opacity by
 * type, then sizes and fills the avatar. The inflated child views, and the container's default
 * size captured once at inflation, are kept across every updateView call, so a reused row is reset
 * before each redraw. Group rows show a member count and an expand indicator. Child rows get a
 * left indent and, for non-group contacts, a smaller avatar.
 */
package com.dormeren.smartms.ui.view.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.ViewUtil;

public class WalkieTalkieContactItemView extends RelativeLayout {

    /**
     * Row types read by updateView. Any other value, including 0 when setType is never called, is
     * drawn faded and leaves the name text unchanged.
     */
    public static final int PARTICIPANT = 1;
    public static final int INVITED = 2;
    public static final int GROUP = 3;

    private View mLeftSpaceView;
    private BezelImageView mBezelImageView;
    private RelativeLayout mBezelImageContainer;
    private TextView mContactNameTextView;
    private TextView mContactGroupCountTextView;
    private ImageView mGroupIndicator;
    private ContactItem mContactItem;
    private PhoneItem mPhoneItem;
    /**
     * Selection state for the group indicator; updateView only reads it for GROUP rows.
     */
    private boolean isExpanded;
    private int mType;
    /**
     * Width and height the inflated layout gives the avatar container. They are restored before
     * every icon redraw so the 45dp child size does not stay on a recycled row.
     */
    private int mDefaultImageWidth;
    private int mDefaultImageHeight;

    public WalkieTalkieContactItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public WalkieTalkieContactItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WalkieTalkieContactItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.item_walkie_talkie_contact, this);

        mLeftSpaceView = findViewById(R.id.item_walkie_talkie_contact_left_space);
        mBezelImageView = (BezelImageView) findViewById(R.id.contact_walkie_talkie_item_icon);
        mBezelImageContainer = (RelativeLayout) findViewById(R.id.item_walkie_talkie_contact_image_container);
        mContactNameTextView = (TextView) findViewById(R.id.contact_walkie_talkie_item_name);
        mContactGroupCountTextView = (TextView) findViewById(R.id.contact_walkie_talkie_group_count);
        mGroupIndicator = (ImageView) findViewById(R.id.contact_walkie_talkie_item_group_indicator);

        // Read right after inflation so the layout's own avatar size becomes the default.
        ViewGroup.LayoutParams defaultImageLayoutParams = mBezelImageContainer.getLayoutParams();
        mDefaultImageWidth = defaultImageLayoutParams.width;
        mDefaultImageHeight = defaultImageLayoutParams.height;
    }

    /**
     * Call after setType and setPhoneAndContactItem. The label prefers the contact name and falls
     * back to the phone's display number; it stays empty when both items are null. childrenCount
     * only matters for GROUP rows, where a value above zero shows the indicator.
     */
    public void updateView(boolean isChild, int childrenCount) {
        String contactName = "";
        // Hidden up front so that only a GROUP row with children ends up showing it.
        mGroupIndicator.setVisibility(GONE);
        switch (mType) {
            case PARTICIPANT:
                ViewUtil.setViewAlpha(this, 1.0f);
                if (mContactItem != null) {
                    contactName = mContactItem.getContactName();
                } else if (mPhoneItem != null) {
                    contactName = mPhoneItem.getDisplayNumber();
                }
                mContactNameTextView.setText(contactName);
                break;
            case INVITED:
                // Invited participants are shown faded
                ViewUtil.setViewAlpha(this, 0.3f);
                if (mContactItem != null) {
                    contactName = mContactItem.getContactName();
                } else if (mPhoneItem != null) {
                    contactName = mPhoneItem.getDisplayNumber();
                }
                mContactNameTextView.setText(contactName);
                break;
            case GROUP:
                ViewUtil.setViewAlpha(this, 1.0f);
                if (mContactItem != null) {
                    contactName = mContactItem.getGroupName();
                }
                mContactNameTextView.setText(contactName);

                if (childrenCount > 0) {
                    mGroupIndicator.setVisibility(VISIBLE);
                }
                mGroupIndicator.setSelected(isExpanded);
                break;
            default:
                ViewUtil.setViewAlpha(this, 0.3f);
                break;

        }

        // The left spacer indents child rows under their group.
        if (isChild) {
            mLeftSpaceView.setVisibility(VISIBLE);
        } else {
            mLeftSpaceView.setVisibility(GONE);
        }

        displayContactItemIcon(isChild);
    }

    /**
     * With no contact item the generic avatar is shown and the count hidden. A group gets one of
     * two group icons, chosen by whether the user's own international number is in it, plus a
     * member count. A single contact is loaded through the image loader with the generic avatar as
     * placeholder.
     */
    private void displayContactItemIcon(boolean isChild) {
        ViewGroup.LayoutParams defaultImageLayoutParams = mBezelImageContainer.getLayoutParams();
        defaultImageLayoutParams.width = mDefaultImageWidth;
        defaultImageLayoutParams.height = mDefaultImageHeight;
        mBezelImageContainer.setLayoutParams(defaultImageLayoutParams);
        // The size reset above runs before this branch, so only the non-group child case below can
        // shrink the avatar.
        if (mContactItem == null) {
            mBezelImageView.setImageResource(R.drawable.contact_generic_man_4);
            mContactGroupCountTextView.setVisibility(GONE);
        } else {
            if (mContactItem.isGroup()) {
                PhoneItem myPhoneItem = PhoneDataProvider.getInstance(getContext()).getMyPhone();
                boolean existInGroupBusiness =
                        ContactUtil.userExistInContactGroup(mContactItem, myPhoneItem.getInternationalNumber());
                if (existInGroupBusiness) {
                    mBezelImageView.setImageResource(R.drawable.icon_group_with_me);
                } else {
                    mBezelImageView
                            .setImageResource(R.drawable.contact_group);
                }
                mContactGroupCountTextView.setVisibility(VISIBLE);
                int count = mContactItem.getContactCount();
                // A hidden group with no counted members shows "?" rather than a number. For
                // example, count 0 and hidden gives "?", while count 0 and not hidden gives "0".
                if (count <= 0 && mContactItem.isHidden()) {
                    mContactGroupCountTextView.setText("?");
                } else {
                    mContactGroupCountTextView.setText(String.valueOf(count));
                }
            } else {
                if(isChild){
                    // Child rows use a smaller 45dp avatar
                    ViewGroup.LayoutParams imageLayoutParams = mBezelImageContainer.getLayoutParams();
                    // Converts 45dp to pixels for the current screen density, e.g. 90 px at a
                    // density of 2.0.
                    int size =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
                    imageLayoutParams.height = size;
                    imageLayoutParams.width = size;
                    mBezelImageContainer.setLayoutParams(imageLayoutParams);
                }
                mContactGroupCountTextView.setVisibility(GONE);
                SMImageLoader.getInstance().display(mBezelImageView,
                        mContactItem, R.drawable.contact_generic_man_4);
            }
        }
    }

    /**
     * Either item may be null; the label and the icon both prefer the contact item when it is set.
     */
    public void setPhoneAndContactItem(PhoneItem phoneItem, ContactItem contactItem) {
        mPhoneItem = phoneItem;
        mContactItem = contactItem;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
