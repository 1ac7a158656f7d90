/*
 * An EditText that keeps a font name from its layout attributes and exposes it through
 * CustomFontViewInterface. The two constructors that receive attributes read the customFont
 * attribute. The context-only constructor skips attribute reading, so its font name stays null.
 * Focus changes are passed straight to EditText without extra handling.
 */
package com.dormeren.smartms.ui.view.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;

public class CustomFontEditText extends EditText implements CustomFontViewInterface {

    private Context mContext;

    private SmartMsPreference mPreferences;

    private String mLastFontSize;

    private String mCurrentSize;

    private long mSize;

    private long mOriginalSize;

    /**
     * Font name from the customFont attribute, returned by getCustomFont; null when no attributes
     * were given.
     */
    protected String mCustomFont;

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        // Reads the font name only; neither this constructor nor the two-argument one changes the
        // text size.
        init(attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    public CustomFontEditText(Context context) {
        super(context);
        // No AttributeSet is available, so init is not called and mCustomFont keeps its default of
        // null.
        this.mContext = context;
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        mCustomFont = a.getString(R.styleable.CustomFontTextView_customFont);
        // Recycling hands the TypedArray back to the system, so the string is read before this
        // call.
        a.recycle();
    }

    private void getSize() {
        mPreferences = SmartMsPreference.getInstance(mContext);

        String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);

        mLastFontSize = mPreferences.getString("costom_text_size",
                fontSizeArray[fontSizeArray.length / 2]);
        mOriginalSize = mContext.getResources().getDimensionPixelSize(R.dimen.setting_font_medium);
        setTextSize(mLastFontSize);
    }

    private void setTextSize(String value) {

        String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);

        if (fontSizeArray != null) {
            for (int i = 0; i < fontSizeArray.length; i++) {
                if (value.equals(fontSizeArray[i])) {
                    // Entry 1 is the base size; each step away from it changes the size by 20%
                    mSize = (long) (mOriginalSize + mOriginalSize * 0.2 * (i - 1));
                }
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
        this.mLastFontSize = value;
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
        // Only forwards to EditText; no preference is read again here.
        super.onWindowFocusChanged(hasWindowFocus);
    }

}
