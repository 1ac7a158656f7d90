/*
 * Bottom bar for the settings screens: it inflates its own layout into itself and, having no menu
 * button, hands the base class a detached View as its menu view.
 */
package com.dormeren.smartms.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.BaseBottomBar;

public class SettingBottomBar extends BaseBottomBar {

    public SettingBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SettingBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingBottomBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context c) {
        View.inflate(c, R.layout.bottom_bar_setting, this);
    }

    @Override
    protected View getMenuView() {
        // A new View is built on each call and is never added to this layout.
        return new View(getContext());
    }

}
