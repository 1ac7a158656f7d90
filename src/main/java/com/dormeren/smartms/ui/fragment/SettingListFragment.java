/*
 * Shows the settings list screen and sends the user on from it. Each settings row opens
 * SettingActivity with a "fragment_key" extra that names its section. The availability button
 * opens a single-choice dialog and asks MainActivity to change the geolocation user availability.
 * The reset button asks for confirmation, then asks MainActivity to reset settings. Which rows are
 * visible comes from SmartMsPreference values, read in initView and optionsFragmentDisplay;
 * onChanged runs both again when certain Action keys arrive. mAvailabilityChoicePosition is shared
 * by initView, showAvailabilityDialog and the dialog listeners, so each of them reseeds or reads
 * the same selection.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.data.item.MenuInfo;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.service.SmartMSSettingsManager;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.PopupMenu;
import com.dormeren.smartms.ui.view.setting.NormalSettingItemView;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.util.List;

public class SettingListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = Logger.getTagForClass(SettingListFragment.class);

    private FragmentManager mFragmentManager;
    private NormalSettingItemView mAccountView, mSimSecurityView, mOptionsView, mSmsFallbackView, mStorageAndNetworkView, mNotificationAndAlertView,
            mPrivacyView, mAboutAndHelpView;
    private Button mResetSettingView, mAvailabilitySpinner;
    private LinearLayout mAvailabilityLayout;
    /**
     * Each constant is both a stored "GeolocationUserAvailability" value and the matching position
     * in the setting_availability_options array: 0 is available, 1 is busy.
     */
    private static final int USER_AVAILABILITY_AVAILABLE = 0;
    private static final int USER_AVAILABILITY_BUSY = 1;

    private AlertDialog mAvailabilityDialog;
    /**
     * Index into the availability options array. It is seeded from the preference, changed by
     * dialog item clicks and read on confirm. A stored value other than 0 or 1 matches no switch
     * case and leaves the previous index, which starts at 0 as an int field.
     */
    private int mAvailabilityChoicePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentManager = getFragmentManager();

        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);
        mAccountView = (NormalSettingItemView) view.findViewById(R.id.setting_list_account);
        mAvailabilitySpinner = (Button) view.findViewById(R.id.fragment_setting_list_availability_spinner);
        mAvailabilityLayout = (LinearLayout) view.findViewById(R.id.fragment_setting_list_availability_layout);
        mSimSecurityView = (NormalSettingItemView) view.findViewById(R.id.setting_list_sim_security);
        mOptionsView = (NormalSettingItemView) view.findViewById(R.id.setting_list_options);
        mSmsFallbackView = (NormalSettingItemView) view.findViewById(R.id.setting_list_network_sms);
        mStorageAndNetworkView = (NormalSettingItemView) view.findViewById(R.id.setting_list_storage);
        mNotificationAndAlertView = (NormalSettingItemView) view.findViewById(R.id.setting_list_notification_alert);
        mPrivacyView = (NormalSettingItemView) view.findViewById(R.id.setting_list_privacy);
        mAboutAndHelpView = (NormalSettingItemView) view.findViewById(R.id.setting_list_about_help);
        mResetSettingView = (Button) view.findViewById(R.id.setting_list_reset);

        mAccountView.setOnClickListener(this);
        mSimSecurityView.setOnClickListener(this);
        mOptionsView.setOnClickListener(this);
        mSmsFallbackView.setOnClickListener(this);
        mStorageAndNetworkView.setOnClickListener(this);
        mNotificationAndAlertView.setOnClickListener(this);
        mPrivacyView.setOnClickListener(this);
        mAboutAndHelpView.setOnClickListener(this);
        mResetSettingView.setOnClickListener(this);

        // The privacy row is hidden whatever the preferences say; nothing in this class makes it
        // visible again.
        mPrivacyView.setVisibility(View.GONE);

        // Runs after the views are bound, so mOptionsView is non-null here and the options row
        // starts with the right visibility.
        optionsFragmentDisplay();

        return view;
    }

    @Override
    public void onClick(View v) {
        // One Intent is built for every click, but only the section-row branches start it; the
        // availability and reset branches ignore it.
        final Intent intent = new Intent(getActivity(), SettingActivity.class);

        // Compares by identity with the bound fields, so the click is only recognised if it comes
        // from one of these exact view instances.
        if (v == mAccountView) {
            intent.putExtra("fragment_key", "account");
            startActivity(intent);

        } else if (v == mAvailabilitySpinner) {
            // This branch only fires once initEvent has registered this fragment on the
            // availability button; onCreateView does not.
            showAvailabilityDialog();

        } else if (v == mSimSecurityView) {
            intent.putExtra("fragment_key", "sim_security");
            startActivity(intent);

        } else if (v == mOptionsView) {
            intent.putExtra("fragment_key", "options");
            startActivity(intent);

        } else if (v == mSmsFallbackView) {
            intent.putExtra("fragment_key", "smsfalback");
            startActivity(intent);

        } else if (v == mStorageAndNetworkView) {
            intent.putExtra("fragment_key", "storage_network");
            startActivity(intent);

        } else if (v == mNotificationAndAlertView) {
            intent.putExtra("fragment_key", "notification_alert");
            startActivity(intent);

        } else if (v == mPrivacyView) {
            intent.putExtra("fragment_key", "privacy");
            startActivity(intent);


        } else if (v == mAboutAndHelpView) {
            intent.putExtra("fragment_key", "about_help");
            startActivity(intent);

        } else if (v == mResetSettingView) {
            confirmResetSettings();
        }
    }


    private void showAvailabilityDialog() {
        // only show a toast if no network connection
        if (!NetworkManager.getInstance(getActivity()).isConnected()) {
            Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG)
                    .show();
        } else {

            final String[] availabilityChoicesList = getActivity().getResources().getStringArray(
                    R.array.setting_availability_options);
            // get current choice saved into preference
            long geolocationUserAvailability = SmartMsPreference.getInstance(getActivity()).getLong("GeolocationUserAvailability",
                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);

            // Reseeds the selection from the stored value each time the dialog opens, so an
            // earlier cancelled pick does not carry over into the preselected item.
            switch ((int) geolocationUserAvailability) {
                case USER_AVAILABILITY_AVAILABLE:
                    mAvailabilityChoicePosition = 0;
                    break;
                case USER_AVAILABILITY_BUSY:
                    mAvailabilityChoicePosition = 1;
                    break;
            }
            String title = getActivity().getResources().getString(R.string.setting_availability_dialog_title);

            DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After detach, getActivity() would be null and the confirm path would fail,
                    // so a late click is logged and dropped.
                    if (!isAdded()) {
                        Logger.e(TAG, "onItemClickListener : fragment not yet attached to the activity");
                        return;
                    }
                    // Only records the pick; nothing is stored or sent until the positive button
                    // is pressed.
                    mAvailabilityChoicePosition = which;
                }
            };

            DialogInterface.OnClickListener onConfirmClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!isAdded()) {
                        Logger.e(TAG, "onConfirmClickListener : fragment not yet attached to the activity");
                        return;
                    }
                    switch (which) {
                        case DialogUtil.DIALOG_OK:

                            // Falls back to available if the position is neither 0 nor 1.
                            long newGeolocationUserAvailabilityValue = USER_AVAILABILITY_AVAILABLE;
                            switch (mAvailabilityChoicePosition) {
                                case 0:
                                    //available
                                    newGeolocationUserAvailabilityValue = USER_AVAILABILITY_AVAILABLE;
                                    break;
                                case 1:
                                    //busy
                                    newGeolocationUserAvailabilityValue = USER_AVAILABILITY_BUSY;
                                    break;
                            }

                            // Kept so the button text can be restored if the change is refused.
                            final String oldSpinnerText = mAvailabilitySpinner.getText().toString();
                            // The button shows the new choice at once, before the outcome of any
                            // request is known.
                            mAvailabilitySpinner.setText(availabilityChoicesList[mAvailabilityChoicePosition]);

                            // The stored value is read again here, not taken from the dialog's
                            // opening state. A request is sent only when the choice differs and
                            // subscriber data is not OFF. Example: stored 0, user picks Busy (1),
                            // status not OFF, so a request carrying 1 is sent. If the user picks
                            // the same option, nothing is sent. This class never writes the
                            // preference itself.
                            long oldGeolocationUserAvailability = SmartMsPreference.getInstance(getActivity()).getLong("GeolocationUserAvailability",
                                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);


                            long subscriberDataStatus = SmartMsPreference.getInstance(getActivity()).getLong("SubscriberDataStatus", 0);

                            if (newGeolocationUserAvailabilityValue != oldGeolocationUserAvailability && subscriberDataStatus !=
                                    CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
                                // Disabled and dimmed to half alpha while the request is pending,
                                // so a second change cannot start before the callback answers.
                                mAvailabilitySpinner.setEnabled(false);
                                ViewUtil.setViewAlpha(mAvailabilitySpinner, 0.5f);
                                ((MainActivity) getActivity()).requestSipToChangeGeolocationUserAvailability((int) newGeolocationUserAvailabilityValue,
                                        new GeolocManager.IAllowToGeolocalizeCallBack() {
                                            @Override
                                            public void handleAllowToGeolocalizeChange(boolean change) {
                                                // true keeps the new text; false puts back
                                                // oldSpinnerText. Either way the button is
                                                // re-enabled at full alpha. This callback does not
                                                // check isAdded.
                                                if (change) {
                                                    ViewUtil.setViewAlpha(mAvailabilitySpinner, 1.0f);
                                                    mAvailabilitySpinner.setEnabled(true);
                                                } else {
                                                    mAvailabilitySpinner.setText(oldSpinnerText);
                                                    ViewUtil.setViewAlpha(mAvailabilitySpinner, 1.0f);
                                                    mAvailabilitySpinner.setEnabled(true);
                                                }
                                            }
                                        });
                            }


                            break;
                        // The negative button and any other value are ignored here; the dialog
                        // helper decides whether the dialog closes.
                        default:
                            break;
                    }
                }
            };

            // Stored in a field so initView and onDestroyView can dismiss it later.
            // mAvailabilityChoicePosition is passed as the preselected item.
            mAvailabilityDialog = DialogUtil.getSelectionListDialog(getActivity(), title, availabilityChoicesList, mAvailabilityChoicePosition,
                    R.string.global_positive, R.string.global_negative, onItemClickListener, onConfirmClickListener);

            mAvailabilityDialog.show();
        }
    }


    /**
     * String resource used as this screen's title.
     */
    public int getTitleResourceId() {
        return R.string.global_setting;
    }

    /**
     * No menu entries are supplied; callers get null.
     */
    @Override
    public List<MenuInfo> createMenuInfos() {
        return null;
    }

    /**
     * No menu item listener is supplied; callers get null.
     */
    @Override
    public PopupMenu.OnMenuItemClickListener menuItemClickOption() {
        return null;
    }

    @Override
    public void initView() {
        // Hides the SIM security row when the no-SIM-installation flag is set; it defaults to
        // false, so the row shows.
        boolean noSimInstallation = SmartMsPreference.getInstance(getActivity()).getBoolean("no_sim_card_installation", false);
        if (noSimInstallation) {
            mSimSecurityView.setVisibility(View.GONE);
        } else {
            mSimSecurityView.setVisibility(View.VISIBLE);
        }

        long subscriberDataStatus = SmartMsPreference.getInstance(getActivity()).getLong("SubscriberDataStatus", 0);

        // When subscriber data is OFF, the whole availability block is hidden and any open
        // availability dialog is closed, so a choice can't be confirmed for a feature that no
        // longer shows.
        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
            if (mAvailabilityDialog != null && mAvailabilityDialog.isShowing()) {
                mAvailabilityDialog.dismiss();
            }
            mAvailabilityLayout.setVisibility(View.GONE);
        } else {

            // get current choice saved into preference
            long geolocationUserAvailability = SmartMsPreference.getInstance(getActivity()).getLong("GeolocationUserAvailability",
                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);

            // Same mapping as in showAvailabilityDialog; values other than 0 or 1 leave the
            // current index.
            switch ((int) geolocationUserAvailability) {
                case USER_AVAILABILITY_AVAILABLE:
                    mAvailabilityChoicePosition = 0;
                    break;
                case USER_AVAILABILITY_BUSY:
                    mAvailabilityChoicePosition = 1;
                    break;
            }
            final String[] availabilityChoicesList = getResources().getStringArray(
                    R.array.setting_availability_options);
            // The index is 0 or 1 (0 as the field default, else a switch case), so the options
            // array needs at least two entries.
            mAvailabilitySpinner.setText(availabilityChoicesList[mAvailabilityChoicePosition]);
            mAvailabilityLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initCustomFonts() {
    }

    @Override
    public void initEvent() {
        // The availability button is only registered here, not in onCreateView.
        mAvailabilitySpinner.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view is torn down; otherwise it would outlive its window.
        if (mAvailabilityDialog != null && mAvailabilityDialog.isShowing()) {
            mAvailabilityDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void confirmResetSettings() {
        // Same offline short-circuit as the availability dialog: no confirmation is shown without
        // a connection.
        if (!NetworkManager.getInstance(getActivity()).isConnected()) {
            Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG)
                    .show();
        } else {
            AlertDialog dialog = DialogUtil.getStandardDialog(getActivity(),
                    R.string.setting_network_reset_confirmation_title,
                    R.string.setting_network_reset_confirmation_content,
                    R.string.global_positive,
                    R.string.global_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only the positive button starts the reset; the negative one just
                                // closes the dialog.
                                case DialogUtil.DIALOG_OK:
                                    resetDefaultSettings();
                                    break;
                                case DialogUtil.DIALOG_CANCEL:
                                    dialog.dismiss();
                                    break;
                            }

                        }

                    });

            dialog.show();
        }

    }


    /**
     * Each callback returns early if the fragment is detached, since getActivity() may be null by
     * then. On success, initView reads the preferences again to refresh the rows. Failure and
     * error both show the same no-connection toast.
     */
    private void resetDefaultSettings() {
        ((MainActivity) getActivity()).requestSipToResetSettings(new SmartMSSettingsManager.ResetSettingsCallBack() {
            @Override
            public void onSuccess() {
                if (!isAdded()) {
                    return;
                }
                initView();
            }

            @Override
            public void onFail() {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError() {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onChanged(int key, Object value) {
        // The three Action keys fall through to one shared refresh; any other key is ignored.
        switch (key) {
            case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
            case Action.ALLOW_VOIP_FEATURE_CHANGE:
            case Action.CHANGE_GEOLOCATION:
                if (!isAdded()) {
                    Logger.w(TAG, "onChanged : the SettingListFragment is not yet attached to Activity");
                    return;
                }
                // Options visibility is recomputed first, then the SIM row and availability block
                // are updated from the same preferences.
                optionsFragmentDisplay();
                initView();
                break;
            default:
                break;
        }
    }


    private void optionsFragmentDisplay() {
        boolean allowOrganisationLockChange = SmartMsPreference.getInstance(getActivity()).getBoolean("AllowOrganizationLockChange", false);

        boolean allowWalkieTalkie = SmartMsPreference.getInstance(getActivity()).getBoolean("AllowWalkieTalkie", false);

        boolean canDesactivateGeolocation = SmartMsPreference.getInstance(getActivity()).getBoolean("CanDeactivateGeolocation", false);


        long subscriberDataStatus = SmartMsPreference.getInstance(getActivity()).getLong("SubscriberDataStatus", 0);


        // The options row shows if either feature flag is set, or if geolocation may be
        // deactivated while subscriber data is not OFF. Example: both flags false, status not OFF,
        // CanDeactivateGeolocation true, so the row is visible. With status OFF, the same values
        // hide it.
        if (allowOrganisationLockChange || allowWalkieTalkie || (subscriberDataStatus != CUGParameter.SubscriberDataStatusEnum.OFF.getValue() && canDesactivateGeolocation)) {
            // mOptionsView is null until onCreateView binds it, so the check lets this method run
            // before the view exists.
            if (mOptionsView != null) {
                mOptionsView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mOptionsView != null) {
                mOptionsView.setVisibility(View.GONE);
            }
        }
    }


}
