/*
 * A TextView that keeps a font name from its layout attributes and exposes it through
 * CustomFontViewInterface. The one- and two-argument constructors chain to the three-argument one,
 * passing null attributes and a default style of 0, so every instance runs init and then getSize.
 * getSize reads the text-size preference and the base pixel size, but then hands the value to
 * setSMSTextFont, which leaves the size that comes from the layout unchanged.
 */
package com.dormeren.smartms.ui.view.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.Logger;

/**
 * The class to add a custom font on a textView
 * 
 */
public class CustomFontTextView extends TextView implements CustomFontViewInterface {

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static final String TAG = Logger.getTagForClass(CustomFontTextView.class);

    /**
     * Pixel size field like the one in the other custom-font views; nothing in this class assigns
     * it.
     */
    private long mSize;

    private long mOriginalSize;

    private Context mContext;

    private String mLastFontSize;

    private String mCurrentSize;

    private SmartMsPreference mPreferences;

    /**
     * Font name from the customFont attribute, returned by getCustomFont.
     */
    protected String mCustomFont;

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(attrs);
        // Runs after init on every construction path, because the shorter constructors both end up
        // here.
        getSize();
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        mCustomFont = a.getString(R.styleable.CustomFontTextView_customFont);
        a.recycle();
    }

    private void getSize() {
        mPreferences = SmartMsPreference.getInstance(mContext);

        String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);

        // With no stored value, the middle entry of message_text_size_list is the default.
        mLastFontSize = mPreferences.getString("costom_text_size",
                fontSizeArray[fontSizeArray.length / 2]);
        mOriginalSize = mContext.getResources().getDimensionPixelSize(R.dimen.setting_font_medium);
        // The value read above goes only to setSMSTextFont, so the preference has no effect on
        // this view's text size.
        setSMSTextFont(mLastFontSize);
    }

    private void setSMSTextFont(String value) {
        // The text size is not changed for plain text views
    }

    @Override
    public void setCustomFont(String font) {
        this.mCustomFont = font;
    }

    @Override
    public String getCustomFont() {
        return mCustomFont;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only forwards to TextView; the preference is not read again on focus.
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
