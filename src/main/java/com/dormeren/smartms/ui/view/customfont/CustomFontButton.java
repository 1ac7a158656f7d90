/*
 * Keeps a font name for a Button: every constructor chains to the three-argument one, which reads
 * customFont from the layout attributes, and the interface getter and setter only read and store
 * that name, as this class never sets a typeface itself.
 */
package com.dormeren.smartms.ui.view.customfont;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.dormeren.smartms.R;

/**
 * A Button whose font (attribute customFont) FontUtil applies.
 */
public class CustomFontButton extends Button implements CustomFontViewInterface {

    protected String mCustomFont;

    public CustomFontButton(Context context) {
        this(context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        // Falls back to the platform button style so the look matches a plain Button.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontButton);
        mCustomFont = a.getString(R.styleable.CustomFontButton_customFont);
        a.recycle();
    }

    @Override
    public void setCustomFont(String font) {
        this.mCustomFont = font;
    }

    @Override
    public String getCustomFont() {
        return mCustomFont;
    }
}
