/*
 * Shows the privacy policy in a settings screen by reading an HTML asset into one string and
 * rendering it as styled text. Before inflating, onCreateView hands the app preferences to
 * LanguageUtil, so any language it applies is in place when the layout is loaded.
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
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.util.LanguageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrivacyPolicyFragment extends SettingFragment {

    private TextView mContent;
    private static final String PRIVACY_POLICY_HTML_FILE = "PrivacyPolicy.txt";

    public PrivacyPolicyFragment() {
    }

    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SmartMsPreference mBasePreferences = SmartMsPreference.getInstance(getActivity());

        LanguageUtil.configLanguage(getResources(), mBasePreferences);

        View view = View.inflate(getActivity(), R.layout.fragment_privacy_policy_and_terms_of_use, null);

        mContent = (TextView) view.findViewById(R.id.login_privacy_terms_of_use_content);

        // Html.fromHtml renders tags such as links and bold. The asset is read synchronously on
        // this thread before the view is returned.
        Spanned span = Html.fromHtml(getHTMLTextFromFile());

        mContent.setText(span);

        return view;
    }

    public int getTitleResourceId() {
        return R.string.privacy_policy_title;
    }


    /**
     * This method read the privacy policy html file
     * and return the html content as string
     * @return the html content to be displayed
     */
    private String getHTMLTextFromFile(){
        // Lines are joined with no separator, so text split over two lines runs together, and
        // spacing and breaks must come from the markup. A missing asset or a read error returns
        // whatever was read, which may be an empty string.
        String HtmlText = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(PRIVACY_POLICY_HTML_FILE)));

            String mLine = reader.readLine();
            while (mLine != null) {
                HtmlText += mLine;
                mLine = reader.readLine();
            }
        } catch (IOException e) {
            // ignored, the text read so far is returned
        } finally {
            // Closing in finally releases the asset stream whether or not reading failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return HtmlText;
    }
}
