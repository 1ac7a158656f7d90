/*
 * Displays the terms of use by reading HTML from the "TermsOfUse.txt" asset, converting it with
 * Html.fromHtml, and setting the result as the text of one TextView, with the settings title taken
 * from terms_of_use_title.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsOfUseFragment extends SettingFragment {
    
    private static final String TERMS_OF_USE_HTML_FILE = "TermsOfUse.txt";
    
    private TextView mContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_privacy_policy_and_terms_of_use, null);
        mContent = (TextView) view.findViewById(R.id.login_privacy_terms_of_use_content);
        Spanned span = Html.fromHtml(getHTMLTextFromFile());
        mContent.setText(span);
        return view;
    }    

    @Override
    public int getTitleResourceId() {
        return R.string.terms_of_use_title;
    }
    
    /**
     * Lines are joined with no separator, so line breaks in the asset add nothing and all
     * formatting must come from HTML tags. If opening or reading fails, the text read so far is
     * returned, which may be an empty string and gives an empty view. The reader is closed in
     * finally, and any error while closing is ignored.
     */
    private String getHTMLTextFromFile() {
        BufferedReader reader = null;
        String HtmlText = "";
        try {
            reader = new BufferedReader(
                    new InputStreamReader(getActivity().getAssets().open(TERMS_OF_USE_HTML_FILE)));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                HtmlText += mLine;
            }

        } catch (IOException e) {
            // asset missing or unreadable: keep what was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return HtmlText;
    }
}
