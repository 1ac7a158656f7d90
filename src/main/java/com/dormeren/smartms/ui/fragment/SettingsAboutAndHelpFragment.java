/*
 * Shows the about and help screen with terms of use, privacy policy and help items. Each item
 * opens PrivacyPolicyAndTermsOfUseActivity with an "extra_key" naming the content to show, and
 * every launch also carries "extra_type" set to "from_setting".
 */
package com.dormeren.smartms.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.activity.PrivacyPolicyAndTermsOfUseActivity;
import com.dormeren.smartms.ui.view.setting.NormalSettingItemView;

public class SettingsAboutAndHelpFragment extends SettingFragment implements View.OnClickListener{
    
    private TextView mAppVersionTextView;
    
    private NormalSettingItemView mTermsOfUseView, mPrivacyPolicyView, mHelpView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_setting_about_help, null);
        mTermsOfUseView = (NormalSettingItemView) view.findViewById(R.id.setting_terms_of_use);
        mPrivacyPolicyView = (NormalSettingItemView) view.findViewById(R.id.setting_privacy_policy);
        mHelpView = (NormalSettingItemView) view.findViewById(R.id.setting_help);
        mTermsOfUseView.setOnClickListener(this);
        mPrivacyPolicyView.setOnClickListener(this);
        mHelpView.setOnClickListener(this);
        
        return view;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.setting_about_help;
    }

    /**
     * Builds one intent for all three items and varies only "extra_key"; a click from any other
     * view id still starts the activity, but without that extra.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), PrivacyPolicyAndTermsOfUseActivity.class);
        switch (v.getId()) {
        case R.id.setting_terms_of_use:
            intent.putExtra("extra_key", "terms_of_use");            
            break;
        case R.id.setting_privacy_policy:
            intent.putExtra("extra_key", "privacy_policy");
            break;
        case R.id.setting_help:
            intent.putExtra("extra_key", "HELP");
            break;
        default:
            break;
        }
        // Added on every path, so the opened activity can always tell it was launched from the
        // settings screen.
        intent.putExtra("extra_type", "from_setting");
        startActivity(intent);
    }

    
}
