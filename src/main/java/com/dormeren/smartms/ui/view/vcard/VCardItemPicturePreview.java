/*
 * Compound view that shows a vCard contact's picture and display name, with an icon that lets the
 * user mark the picture as hidden. Pressing the icon dims the picture to 0.3 alpha, hides the icon
 * and sets the hidden flag. Tapping the picture restores full alpha and shows the icon again.
 * Callers read isHidden to decide whether the picture should be included.
 */
package com.dormeren.smartms.ui.view.vcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.ViewUtil;

public class VCardItemPicturePreview extends LinearLayout implements View.OnClickListener {

    private ImageView mPictureImageView;
    private TextView mVcardNameTextView;
    private ImageView mVCardHideContentImageButton;
	private boolean mIsHidden;
	
    public VCardItemPicturePreview(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }
	
	public VCardItemPicturePreview(Context context) {
		this(context, null);
	}
	
	/**
	 * initView must run before initEvent, because the listeners attach to the views it finds.
	 * defStyle is not forwarded.
	 */
	public VCardItemPicturePreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView();
        initEvent();
    }

    private void initEvent() {
        mVCardHideContentImageButton.setOnClickListener(this);
        mPictureImageView.setOnClickListener(this);
    }

	private void initView() {
		inflate(getContext(), R.layout.vcard_picture_preview, this);
		mPictureImageView = (ImageView) findViewById(R.id.vcard_picture_contact_image);
		mVcardNameTextView = (TextView) findViewById(R.id.vcard_picture_contact_name);
        mVCardHideContentImageButton = (ImageView) findViewById(R.id.vcard_picture_contact_hide_image_icon);
    }
	
	/**
	 * An empty name keeps whatever text the layout already holds.
	 */
	public void setVCardDisplayName(String displayName){
        if (!StringUtil.isEmpty(displayName)) {
            mVcardNameTextView.setText(displayName);
        }
	}
	
	/**
	 * Loading is delegated to the shared image loader, which is given a generic contact drawable
	 * as the fallback image.
	 */
	public void setPictureBitmap(ContactItem contact){
        SMImageLoader.getInstance().display(mPictureImageView, contact, R.drawable.contact_generic_man_4);
	}

    /**
     * A null bitmap falls back to the default user avatar, so the view never stays empty.
     */
    public void setPictureBitmap(Bitmap bitmap){
        if (bitmap != null) {
            mPictureImageView.setImageBitmap(bitmap);
        } else {
            mPictureImageView.setImageResource(R.drawable.icon_avatar_default_detail_user);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vcard_picture_contact_image:
                ViewUtil.setViewAlpha(mPictureImageView, 1);
                mVCardHideContentImageButton.setVisibility(View.VISIBLE);
                mIsHidden = false;
                break;
            case R.id.vcard_picture_contact_hide_image_icon:
                mVCardHideContentImageButton.setVisibility(View.INVISIBLE);
                ViewUtil.setViewAlpha(mPictureImageView, 0.3f);
                mIsHidden = true;
                break;
        }
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    /**
     * Only the icon is hidden and the flag set. The picture keeps its alpha and its click
     * listener, so tapping it still restores full alpha, shows the icon and clears the flag.
     */
    public void setHiddenMode(){
        mVCardHideContentImageButton.setVisibility(View.INVISIBLE);
        mIsHidden = true;
    }
}
