package com.dormeren.smartms.data.item;

/**
 * Entry of a popup menu: icon and text resources.
 */
public class MenuInfo {

    private final int mIconId;
    private final int mTextId;

    public MenuInfo(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getTextId() {
        return mTextId;
    }
}
