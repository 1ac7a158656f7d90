/*
 * Inflates a setting row that holds one text view and fills it from the "content" XML attribute.
 * Every constructor chains down to the four-argument one, which runs initView.
 */
package com.dormeren.smartms.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

/**
 * Custom view used as button in setting and contain only a text to display
 * 
 */
public class NormalSettingItemView extends LinearLayout {

    private CustomFontTextView mCtvContent;

    /**
     * End of the constructor chain; defStyle and styled are not passed on, so the view is built
     * from context and attrs only.
     */
    public NormalSettingItemView(Context context, AttributeSet attrs, int defStyle, int styled) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NormalSettingItemView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, 0, 0);
    }

    /**
     * With null attrs the "content" attribute is absent, so getString yields null and the row
     * shows no text.
     */
    public NormalSettingItemView(Context context) {
        this(context, null);

    }

    public NormalSettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attrs) {
        View view = View.inflate(context, R.layout.setting_item_normal, this);
        mCtvContent = (CustomFontTextView) view.findViewById(R.id.setting_item_normal_content);
        // The string is read before recycle, because the TypedArray must not be touched once it
        // has been recycled.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.NormalSettingItemView);
        String content = attributeArray.getString(R.styleable.NormalSettingItemView_content);
        attributeArray.recycle();
        mCtvContent.setText(content);
    }

}
