/*
 * Builds a settings screen with four switches: attachment auto-retrieval, Wi-Fi-only retrieval,
 * SMS fallback, and keeping Wi-Fi on while the device sleeps. onCreateView binds the views and
 * then calls initData, initView and initEvent in that order. The stored ints are loaded into
 * fields, the switches are drawn from those fields, and then listeners are attached. Each listener
 * updates its field and writes it back to SmartMsPreference, and the fields are the state the
 * listeners share. One stored int, "automatic_download", encodes both the auto-retrieval switch
 * and the Wi-Fi-only switch.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

public class SettingSmsFallbackFragment extends SettingFragment {

    /**
     * Knob views whose checked state mirrors the int fields below; setToggleChecked sets them
     * together with their alignment.
     */
    private SwToggleButton mAttachementAutoRetrieval;
    private SwToggleButton mNetworkAttachementOnlyWifi;
    private SwToggleButton mSettingNetworkEnableSmsFallbackYes;
    private SwToggleButton mSettingWifiSleepPolicyToggle;

    private LinearLayout mOnlyWifiContainer;
    private LinearLayout mSettingNetworkSmsIntegrationLayout;
    
    /**
     * Hold the preference codes defined in NetworkSettingsHelper rather than booleans.
     * displaySmsMessage is only read and logged.
     */
    private int autoDownLoad, enableSmsFallback, displaySmsMessage;
    private int mEnableWifiSleepPolicy;
    
    private final static String TAG = Logger.getTagForClass(SettingSmsFallbackFragment.class);

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container argument is not used.
        View view = View.inflate(getActivity(), R.layout.fragment_setting_sms_fallback, null);
        mAttachementAutoRetrieval = (SwToggleButton) view.findViewById(R.id.setting_network_attachement_auto_retrieval);
        mNetworkAttachementOnlyWifi = (SwToggleButton) view.findViewById(R.id.setting_network_only_wifi);
        mSettingNetworkEnableSmsFallbackYes = (SwToggleButton) view.findViewById(R.id.setting_network_enable_sms_fallback_yes);
        mOnlyWifiContainer = (LinearLayout) view.findViewById(R.id.setting_network_only_wifi_container);
        mSettingNetworkSmsIntegrationLayout = (LinearLayout) view.findViewById(R.id.setting_network_sms_integration_layout);
        mSettingWifiSleepPolicyToggle = (SwToggleButton) view.findViewById(R.id.setting_wifi_sleep_policy_toggle);
        
        // initView compares the fields that initData fills, and the listeners in initEvent act on
        // those same fields, so this order has to be kept.
        initData();
        initView();
        initEvent();
        return view;
    }
 

    protected void initData() {
        // When no value is stored, the defaults are Wi-Fi-only download, fallback off, display
        // code 0 and Wi-Fi sleep policy off.
        autoDownLoad = SmartMsPreference.getInstance(getActivity()).getInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI);
        enableSmsFallback = SmartMsPreference.getInstance(getActivity()).getInt("network_enable_sms_fallback", NetworkSettingsHelper.SMS_FALLBACK_NO);
        displaySmsMessage = SmartMsPreference.getInstance(getActivity()).getInt("display_sms_message", 0);
        mEnableWifiSleepPolicy = SmartMsPreference.getInstance(getActivity()).getInt("keep_wifi_on_during_device_sleep", NetworkSettingsHelper.KEEP_WIFI_NO);
    }

    protected void initView() {
        // Maps the single download code onto two switches: NO gives both off with the Wi-Fi-only
        // row dimmed to half alpha and disabled, YES gives retrieval on and Wi-Fi-only off,
        // ONLY_WIFI gives both on. Any other code, such as AUTOMATIC_DOWNLOAD_MAX_SIZE, matches no
        // branch, and the switches keep their layout defaults.
        if (autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_NO) {
            setToggleChecked(mAttachementAutoRetrieval, false);
            setToggleChecked(mNetworkAttachementOnlyWifi, false);
            ViewUtil.setViewAlpha(mOnlyWifiContainer, .5f);
            mOnlyWifiContainer.setEnabled(false);
            mNetworkAttachementOnlyWifi.setEnabled(false);
        } else if (autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES) {
            setToggleChecked(mAttachementAutoRetrieval, true);
            setToggleChecked(mNetworkAttachementOnlyWifi, false);
            ViewUtil.setViewAlpha(mOnlyWifiContainer, 1f);
            mOnlyWifiContainer.setEnabled(true);
        } else if (autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI) {
            setToggleChecked(mAttachementAutoRetrieval, true);
            setToggleChecked(mNetworkAttachementOnlyWifi, true);
            ViewUtil.setViewAlpha(mOnlyWifiContainer, 1f);
            mOnlyWifiContainer.setEnabled(true);
        }

        if (enableSmsFallback == NetworkSettingsHelper.SMS_FALLBACK_YES) {
            // Enable SMS Fallback
            setToggleChecked(mSettingNetworkEnableSmsFallbackYes, true);
        } else if (enableSmsFallback == NetworkSettingsHelper.SMS_FALLBACK_NO) {
            // Disable SMS Fallback
            setToggleChecked(mSettingNetworkEnableSmsFallbackYes, false);
        }
        // set Visibility sms integration Layout
        boolean noSimInstallation = SmartMsPreference.getInstance(getActivity()).getBoolean("no_sim_card_installation", false);
        // The flag is read straight from preferences here and is not cached in a field. It hides
        // the whole SMS integration section when it is true.
        if (noSimInstallation) {
            mSettingNetworkSmsIntegrationLayout.setVisibility(View.GONE);
        } else {
            mSettingNetworkSmsIntegrationLayout.setVisibility(View.VISIBLE);
        }
        // A code that is neither KEEP_WIFI_YES nor KEEP_WIFI_NO leaves this switch in its layout
        // state.
        if (mEnableWifiSleepPolicy == NetworkSettingsHelper.KEEP_WIFI_YES) {
            setToggleChecked(mSettingWifiSleepPolicyToggle, true);
        } else if(mEnableWifiSleepPolicy == NetworkSettingsHelper.KEEP_WIFI_NO){  
            setToggleChecked(mSettingWifiSleepPolicyToggle, false);
        }
    }

    protected void initEvent() {
        // Turning retrieval on stores YES rather than ONLY_WIFI, which matches the Wi-Fi-only
        // switch being left unchecked. Turning it off also unchecks and locks the Wi-Fi-only
        // switch.
        mAttachementAutoRetrieval.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {

            @Override
            public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
                if (isChecked) {
                    autoDownLoad = NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES;
                    SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES);
                    ViewUtil.setViewAlpha(mOnlyWifiContainer, 1f);
                    mOnlyWifiContainer.setEnabled(true);
                } else {
                    autoDownLoad = NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_NO;
                    SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_NO);
                    ViewUtil.setViewAlpha(mOnlyWifiContainer, .5f);
                    mOnlyWifiContainer.setEnabled(false);
                    mNetworkAttachementOnlyWifi.setEnabled(false);
                    setToggleChecked(mNetworkAttachementOnlyWifi, false);
                    SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", autoDownLoad);
                }
                // The final enabled state of the Wi-Fi-only switch follows isChecked whichever
                // branch ran.
                mNetworkAttachementOnlyWifi.setEnabled(isChecked);
                toggleCallBack.onResponse(true);
            }
        });

        mNetworkAttachementOnlyWifi.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {

            @Override
            public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
                // The isChecked argument is not consulted; the stored code is flipped instead.
                // Example: ONLY_WIFI becomes YES, and a second tap turns YES back into ONLY_WIFI.
                // MAX_SIZE also becomes YES. When the code is NO, nothing is written, but the
                // callback still answers true.
                if (autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI || autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_MAX_SIZE) {
                    autoDownLoad = NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES;
                    SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES);
                } else if (autoDownLoad == NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_YES) {
                    autoDownLoad = NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI;
                    SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI);
                } 
                toggleCallBack.onResponse(true);
            }
        });

        // This switch is also driven by the field and not by isChecked. NO becomes YES, and any
        // other value, including an unknown one, becomes NO.
        mSettingNetworkEnableSmsFallbackYes.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {

            @Override
            public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
                // update enableSmsFallback value
                if (enableSmsFallback == NetworkSettingsHelper.SMS_FALLBACK_NO) {
                    enableSmsFallback = NetworkSettingsHelper.SMS_FALLBACK_YES;
                } else {
                    enableSmsFallback = NetworkSettingsHelper.SMS_FALLBACK_NO;
                }
                SmartMsPreference.getInstance(getActivity()).putInt("network_enable_sms_fallback", enableSmsFallback);
                toggleCallBack.onResponse(true);
            }
        });
        // Each change also registers or unregisters the screen on/off receiver on the host, so the
        // hosting activity must be a SettingActivity or the cast throws ClassCastException.
        mSettingWifiSleepPolicyToggle.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {
            
            @Override
            public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
                // Flips between the two codes: NO becomes YES and registers the receiver, while
                // any other value becomes NO and unregisters it.
                if(mEnableWifiSleepPolicy ==NetworkSettingsHelper.KEEP_WIFI_NO) {
                    // enable 
                    mEnableWifiSleepPolicy =NetworkSettingsHelper.KEEP_WIFI_YES;
                    ((SettingActivity)getActivity()).handleRegisterScreenOnOffReceiver();
                }else {
                    // disable
                    mEnableWifiSleepPolicy = NetworkSettingsHelper.KEEP_WIFI_NO;
                    ((SettingActivity)getActivity()).handleUnregisterScreenOnOffReceiver();
                }
                // The new code is saved only after the receiver call, so a failing cast leaves the
                // stored value unchanged.
                SmartMsPreference.getInstance(getActivity()).putInt("keep_wifi_on_during_device_sleep", mEnableWifiSleepPolicy);
                toggleCallBack.onResponse(true);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getTitleResourceId() {
        // The title resource is supplied to SettingFragment, which decides how it is shown.
        return R.string.setting_network_sms;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes the current download code once more as the fragment is destroyed, so the last
        // in-memory value is what stays stored.
        SmartMsPreference.getInstance(getActivity()).putInt("automatic_download", autoDownLoad);
        // Only logging; the fallback and display values are not written back here.
        Logger.d(TAG, "SETTING_ENABLE_SMS_FALLBACK : " + enableSmsFallback);
        Logger.d(TAG, "SETTING_DISPLAY_SMS_MESSAGE : " + displaySmsMessage);
    }
    /**
     * Sets the checked state and moves the toggle's content to the matching edge. Checked aligns
     * it right with padding on the right, and unchecked aligns it left with padding on the left.
     * setPadding takes values in pixels.
     */
    private void setToggleChecked(SwToggleButton mToggleButton ,boolean flag) {
        if (flag) {
            mToggleButton.setChecked(true);
            mToggleButton.setGravity(Gravity.RIGHT);
            // (int left, int top, int right, int bottom)
            mToggleButton.setPadding(0,0, 20, 0);
        } else {
            mToggleButton.setChecked(false);
            mToggleButton.setGravity(Gravity.LEFT);
            // (int left, int top, int right, int bottom)
            mToggleButton.setPadding(17,0, 0,0);
        }
    }
}
