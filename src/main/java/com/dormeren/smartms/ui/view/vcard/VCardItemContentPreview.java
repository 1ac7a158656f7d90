/*
 * Compound view that shows a vCard field's title and text content, with a button that lets the
 * user mark the content as hidden. Pressing the button dims the text to 0.3 alpha, hides the
 * button and sets the hidden flag. Tapping the text restores full alpha, shows the button again
 * and clears the flag. Callers read isHidden to learn the user's choice, and can lock the field
 * hidden with setHiddenMode.
 */
package com.dormeren.smartms.ui.view.vcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.ViewUtil;

public class VCardItemContentPreview extends LinearLayout implements
        View.OnClickListener {

    private boolean mIsHidden;

    private CustomFontTextView mVCardTitleTextView;
    private CustomFontTextView mVCardContentTextView;
    private ImageButton mVCardHideContentImageButton;

    public VCardItemContentPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VCardItemContentPreview(Context context) {
        this(context, null);
    }

    /**
     * initView must run before initEvent, because the listeners are attached to views that
     * initView finds. The defStyle argument is not passed to the superclass.
     */
    public VCardItemContentPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView();
        initEvent();
    }

    /**
     * Removing both listeners means the user can no longer un-hide the content. This call does not
     * change the text's alpha, unlike pressing the hide button.
     */
    public void setHiddenMode() {
        mVCardHideContentImageButton.setVisibility(View.INVISIBLE);
        mVCardContentTextView.setOnClickListener(null);
        mVCardHideContentImageButton.setOnClickListener(null);
        mIsHidden = true;
    }

    private void initEvent() {
        mVCardContentTextView.setOnClickListener(this);
        mVCardHideContentImageButton.setOnClickListener(this);
    }

    private void initView() {
        inflate(getContext(), R.layout.vcard_preview_item, this);

        mVCardTitleTextView = (CustomFontTextView) findViewById(R.id.contact_vcard_title);
        mVCardContentTextView = (CustomFontTextView) findViewById(R.id.contact_vcard_content);
        mVCardHideContentImageButton = (ImageButton) findViewById(R.id.contact_vcard_hide_content);
    }

    public void setVCardTitle(String vcardTitle) {
        mVCardTitleTextView.setText(vcardTitle);
    }

    /**
     * Empty content collapses the whole view with GONE and resets the hidden flag to false.
     * Non-empty content makes the view visible but leaves the flag unchanged.
     */
    public void setVCardContent(String vcardContent) {
        if (!StringUtil.isEmpty(vcardContent)) {
            mVCardContentTextView.setText(vcardContent);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            mIsHidden = false;
        }
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    /**
     * Both cases only act on views inflated in initView; clicks from other ids fall through
     * unchanged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_vcard_content:
                ViewUtil.setViewAlpha(mVCardContentTextView, 1);
                mVCardHideContentImageButton.setVisibility(View.VISIBLE);
                mIsHidden = false;
                break;
            case R.id.contact_vcard_hide_content:
                mVCardHideContentImageButton.setVisibility(View.INVISIBLE);
                ViewUtil.setViewAlpha(mVCardContentTextView, 0.3f);
                mIsHidden = true;
                break;
        }
    }
}
