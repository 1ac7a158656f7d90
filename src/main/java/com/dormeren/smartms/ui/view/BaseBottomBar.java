package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dormeren.smartms.util.CommonUtil;

public abstract class BaseBottomBar extends RelativeLayout {

    public BaseBottomBar(Context context) {
        this(context, null);
    }

    public BaseBottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView and getMenuView run inside this constructor, before subclass field initializers.
     * Subclasses must not rely on their own fields there. A null menu view leaves nothing to hide.
     */
    public BaseBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        View menu = getMenuView();
        if (menu != null) { // menu view is supplied by the child class
            // hide footer options menu button if Android version doesn't supported this feature
            if (CommonUtil.isLowVersion(context)) {
                menu.setVisibility(GONE);
            }
            // hide footer options menu button if device has permanent menu
            if (CommonUtil.hasPermanentMenuKey(context)) {
                menu.setVisibility(GONE);
            }
        }
    }

    protected abstract View getMenuView();

    protected abstract void initView(Context context);
}
