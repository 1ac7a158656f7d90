/*
 * Builds the help screen of the settings: it shows the app's version name and code, a link to
 * online help and a button that opens an email to a support address. The help link and the support
 * address both come from preferences, each with a built-in default. All views are found and filled
 * in onCreateView, and onClick relies on the listener set there.
 */
package com.dormeren.smartms.ui.fragment;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

public class HelpFragment extends SettingFragment implements View.OnClickListener {
    private static final String TAG = Logger.getTagForClass(HelpFragment.class);
    private TextView mAppVersionTextView;
    private Button mContactUsButton;
    private TextView mOnlineHelpLink;

    public HelpFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container passed in.
        View view = View.inflate(getActivity(), R.layout.settings_about, null);

        mAppVersionTextView = (TextView) view.findViewById(R.id.settings_about_app_version);
        mOnlineHelpLink = (TextView) view.findViewById(R.id.setting_help_site_link);
        mContactUsButton = (Button) view.findViewById(R.id.setting_help_contact_us_button);
        mContactUsButton.setOnClickListener(this);

        String version = CommonUtil.getVersion(getActivity());
        int intVersion = CommonUtil.getVersionCode(getActivity());

        // The brackets travel inside the two arguments. For example, version "2.1" and code 45
        // become "2.1 (" and "45)", so a format that prints them side by side reads "2.1 (45)".
        mAppVersionTextView.setText(getString(R.string.app_version, version + " (", String.valueOf(intVersion) + ")"));

        // The address is put into an HTML string resource and rendered as a span.
        // LinkMovementMethod is what makes its anchor respond to taps.
        String helpLink = SmartMsPreference.getInstance(getActivity()).getString("online_help_link", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ONLINE_HELP_LINK);
        Spanned span = Html.fromHtml(getResources().getString(
                R.string.setting_link_help, helpLink));
        mOnlineHelpLink.setText(span);
        mOnlineHelpLink.setMovementMethod(LinkMovementMethod.getInstance());

        boolean onlineHelpShouldBeVisible = getResources().getBoolean(R.bool.should_display_online_help_option);
        // INVISIBLE hides the link but keeps its space in the layout.
        int value = onlineHelpShouldBeVisible ? View.VISIBLE : View.INVISIBLE;
        mOnlineHelpLink.setVisibility(value);

        return view;
    }

    public int getTitleResourceId() {
        return R.string.setting_help;
    }

    @Override
    public void onClick(View v) {
        try {
            String supprotMail = SmartMsPreference.getInstance(getActivity()).getString(
                    "support_mail", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SUPPORT_MAIL);
            IntentUtil.sendEmail(getActivity(), supprotMail);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }
    }
}
