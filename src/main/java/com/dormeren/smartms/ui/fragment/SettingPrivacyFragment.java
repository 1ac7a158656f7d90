/*
 * Shows a yes/no choice for blocking unknown contacts as two image buttons, with the selected one
 * marked by a different image. The stored value is read once when the view is created, clicks
 * change only the in-memory flag and the images, and the choice is written back to preferences in
 * onDestroy.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.util.Logger;

public class SettingPrivacyFragment extends SettingFragment implements View.OnClickListener {

    private static final String TAG = Logger.getTagForClass(SettingPrivacyFragment.class);

    private ImageButton mPrivacyBlockUnknownContactsYes;
    private ImageButton mPrivacyBlockUnknownContactsNo;

    private SmartMsPreference mBasePreferences;
    /**
     * In-memory choice; it differs from the stored value until onDestroy writes it.
     */
    private boolean blockUnknownContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_setting_privacy, null);
        mPrivacyBlockUnknownContactsYes = (ImageButton) view
                .findViewById(R.id.setting_privacy_block_contacts_yes);
        mPrivacyBlockUnknownContactsNo = (ImageButton) view
                .findViewById(R.id.setting_privacy_block_contacts_no);

        // initData must run first, because initView draws the buttons from the flag it loads.
        initData();
        initView();
        initEvent();

        return view;
    }

    private void initData() {

        mBasePreferences = SmartMsPreference.getInstance(getActivity());
        blockUnknownContacts = mBasePreferences.getBoolean(
                "privacy_block_unknown_contacts", false);

    }

    /**
     * Exactly one of the two buttons gets the selected image, so they behave like a radio pair.
     */
    private void initView() {
        if (blockUnknownContacts) {
            mPrivacyBlockUnknownContactsYes
                    .setImageResource(R.drawable.contact_selected);
            mPrivacyBlockUnknownContactsNo
                    .setImageResource(R.drawable.contact_unselected);
        } else {
            mPrivacyBlockUnknownContactsYes
                    .setImageResource(R.drawable.contact_unselected);
            mPrivacyBlockUnknownContactsNo
                    .setImageResource(R.drawable.contact_selected);
        }
    }

    private void initEvent() {
        mPrivacyBlockUnknownContactsYes.setOnClickListener(this);
        mPrivacyBlockUnknownContactsNo.setOnClickListener(this);
    }

    /**
     * Example: tapping the yes button sets the flag to true and redraws, giving yes the selected
     * image and no the unselected one; tapping an already selected button just redraws the same
     * state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_privacy_block_contacts_yes:
                blockUnknownContacts = true;
                initView();
                break;
            case R.id.setting_privacy_block_contacts_no:
                blockUnknownContacts = false;
                initView();
                break;

            default:
                break;
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.setting_privacy;
    }

    @Override
    public void onDestroy() {
        // The choice is stored only here, so a selection reaches preferences only when the
        // fragment is destroyed.
        mBasePreferences.put("privacy_block_unknown_contacts",
                blockUnknownContacts);
        Logger.d(TAG, "SETTING_PRIVACY_BLOCK_UNKNOWN_CONTACTS = " + blockUnknownContacts);
        super.onDestroy();
    }
}
