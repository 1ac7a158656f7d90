package com.dormeren.smartms.ui.view.customfont;

/**
 * The class to add a custom font on a TextView / AutoCompleteTextView
 * 
 */
public interface CustomFontViewInterface {

    /**
     * The implementing views here only store and return this value.
     */
    public void setCustomFont(String customFont);

    public String getCustomFont();

}
