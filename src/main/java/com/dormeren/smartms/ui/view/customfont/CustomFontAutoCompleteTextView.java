/*
 * An AutoCompleteTextView that keeps a font name from its layout attributes and sizes its text
 * from a stored text-size preference. Construction reads the customFont attribute, then reads the
 * "costom_text_size" preference and turns the matching entry of message_text_size_list into a
 * pixel size relative to setting_font_medium. Each time the window gains focus, the preference is
 * read again and the text is resized if it differs from the value read at construction. Filtering
 * runs for any input, a chosen suggestion leaves the typed text in place, and the always-visible
 * drop-down can be switched through reflection.
 */
package com.dormeren.smartms.ui.view.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.Logger;

import java.lang.reflect.Method;

/**
 * The class to add a custom font on a AutoCompleteTextView
 *
 */
public class CustomFontAutoCompleteTextView extends AutoCompleteTextView implements CustomFontViewInterface {

    private static final String TAG = Logger.getTagForClass(CustomFontAutoCompleteTextView.class);

    /**
     * Pixel size last passed to setTextSize; stays 0 until a preference value matches an array
     * entry.
     */
    private long mSize;

    /**
     * Pixel size of setting_font_medium, the base that every computed size scales from.
     */
    private long mOriginalSize;

    private Context mContext;

    /**
     * Preference value read at construction; only getSize assigns it, so focus checks always
     * compare against this first value.
     */
    private String mLastFontSize;

    private String mCurrentSize;

    private SmartMsPreference mPreferences;

    /**
     * Font name from the customFont attribute, held for getCustomFont; this class does not apply
     * it to the text itself.
     */
    protected String mCustomFont;

    /**
     * Passes null attributes, so init reads nothing and mCustomFont stays null.
     */
    public CustomFontAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public CustomFontAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
        // Must run in the constructor because it sets mPreferences and mLastFontSize, which
        // onWindowFocusChanged reads without null checks.
        getSize();
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
            mCustomFont = a.getString(R.styleable.CustomFontTextView_customFont);
            // The TypedArray goes back to the system pool here, so the font string is read before
            // this call.
            a.recycle();
        }
    }

    private void getSize() {
        mPreferences = SmartMsPreference.getInstance(mContext);
        String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);
        // With no stored value, the middle entry is the default, e.g. index 2 when the array has 5
        // entries.
        mLastFontSize = mPreferences.getString("costom_text_size",
                fontSizeArray[fontSizeArray.length / 2]);
        mOriginalSize = mContext.getResources().getDimensionPixelSize(R.dimen.setting_font_medium);
        setTextSize(mLastFontSize);
    }

    private void setTextSize(String value) {
        String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);
        if (fontSizeArray != null) {
            for (int i = 0; i < fontSizeArray.length; i++) {
                // Entries are matched by exact string equality; if nothing matches, mSize keeps
                // its previous value. With a 20 px base, index 0 gives 16 px and index 2 gives 24
                // px, and the cast drops any fraction, so 21 px at index 2 gives 25.2 and then 25.
                if (value.equals(fontSizeArray[i])) {
                    // Entry 1 is the base size; each step away from it changes the size by 20%
                    mSize = (long) (mOriginalSize + mOriginalSize * 0.2 * (i - 1));
                }
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mSize);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true makes the suggestion filter run for every text length, including empty
        // text.
        return true;
    }

    @Override
    public String getCustomFont() {
        return mCustomFont;
    }

    @Override
    public void setCustomFont(String font) {
        this.mCustomFont = font;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            String[] fontSizeArray = mContext.getResources().getStringArray(R.array.message_text_size_list);
            mCurrentSize = mPreferences.getString("costom_text_size",
                    fontSizeArray[fontSizeArray.length / 2]);
            // Resizes only when the preference changed since construction; losing focus skips the
            // check entirely.
            if (!mLastFontSize.equals(mCurrentSize)) {
                setTextSize(mCurrentSize);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Keep the typed text and only move the cursor to its end
        Editable editable = getText();
        // The cursor goes to the end so further typing appends to the existing text.
        Selection.setSelection(editable, editable.length());
    }

    public void setDropDownVisible(boolean alwaysVisible) {
        try {
            // The method is looked up by name at run time; any failure, such as the method not
            // being found, is caught, printed and logged, and the drop-down stays as it was.
            java.lang.reflect.Method method = this.getClass().getMethod("setDropDownAlwaysVisible", new Class[] {boolean.class});
            method.setAccessible(true);
            method.invoke(this, new Object[] {alwaysVisible});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.v(TAG, "call method setDropDownAlwaysVisible failed");
        }
    }
}
