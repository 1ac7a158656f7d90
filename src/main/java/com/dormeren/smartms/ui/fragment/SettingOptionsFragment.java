/*
 * Runs the options settings screen with three rows: public visibility, walkie talkie autoresponse
 * and geolocation. onCreateView finds the views, loads the preference store and attaches a change
 * listener to each toggle, and onResume then shows or hides each row and sets its toggle from
 * stored preferences, or leaves the screen through the activity when no row is allowed. Every
 * listener must answer the toggle's callback with true or false. A public visibility change passes
 * through switchView, which debounces taps, keeps the callback and asks the activity to send the
 * change. The result comes back through one of the three onChangeVisibility methods, which answer
 * the stored callback and allow the next request.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.service.SmartMSSettingsManager;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SettingOptionsFragment extends SettingFragment implements View.OnClickListener,
        SmartMSSettingsManager.IchangeVisibilityCallBack {

    private static final String TAG = Logger.getTagForClass(SettingOptionsFragment.class);

    /**
     * Minimum gap accepted between two switchView calls; a call less than 500 ms after the
     * previous one is answered false without sending anything.
     */
    private static final long MIN_DELAY_MS = 500;

    private LinearLayout mPublicVisibilityContainer;
    private SwToggleButton mPublicVisibilityToggleBtn;
    private View mPublicVisibilitySeparatorView;

    private LinearLayout mWalkieTalkieAutoresponseContainer;
    private SwToggleButton mWalkieTalkieAutoresponseToggleBtn;
    private View mWalkieTalkieAutoresponseView;

    private LinearLayout mGeolocationContainer;
    private SwToggleButton mGeolocationToggleBtn;

    private SmartMsPreference preference;

    /**
     * True while no public visibility request is pending. switchView clears it before sending, and
     * each of the three result callbacks sets it back, so until a result arrives every further
     * switch is rejected.
     */
    private AtomicBoolean processClick = new AtomicBoolean(true);
    /**
     * Time of the last switchView call that got past the pending check. It starts at 0, so the
     * first call always passes the debounce.
     */
    private AtomicLong mLastClickTime = new AtomicLong(0);

    /**
     * Set only by refreshOptionsFragmentView, from OrganizationLockLocal, to decide the public
     * visibility toggle state.
     */
    private boolean mCurrentPublicVisibilityLock;
    /**
     * State requested by the pending switchView call, compared with the visibility reported in
     * onChangeVisibilitySuccess.
     */
    private boolean mCheckedPublicVisibility;
    /**
     * Mirrors the stored autoresponse preference so that the listener writes only when the value
     * actually changes; refreshOptionsFragmentView resyncs it.
     */
    private boolean mIsCurrentWalkieTalkieAutoresponse = false;

    /**
     * Callback of the pending public visibility request, kept until one of the result methods
     * answers it and sets it back to null.
     */
    private SwToggleButton.ToggleCallBack mPublicVisibilityToggleCallBack = null;

    /**
     * Clicks are not handled here; each toggle reports through the change listener attached in
     * initEvent.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_settings_options, null);

        // Order matters: initView sets the view fields that initEvent attaches listeners to, and
        // initData sets preference, which refreshOptionsFragmentView reads in onResume.
        initView(view);
        initData();
        initEvent();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the preferences on every resume, so rows and toggle states follow values
        // changed while the screen was in the background.
        refreshOptionsFragmentView();
    }

    /**
     * Init the views once the fragment is created
     *
     * @param view the root view of the fragment
     */
    public void initView(View view) {
        // A null view leaves every view field unset.
        if (view != null) {

            /*
             * Public Visibility Views
             */
            mPublicVisibilityContainer = (LinearLayout) view
                    .findViewById(R.id.setting_public_visibility_container);
            mPublicVisibilityToggleBtn = (SwToggleButton) view
                    .findViewById(R.id.setting_public_visibility_toggle_btn);

            /*
             * Public Visibility Separator View
             */
            mPublicVisibilitySeparatorView = view.findViewById(R.id.setting_public_visibility_separator_view);

            /*
             * Walkie Talkie Auto Response Views
             */
            mWalkieTalkieAutoresponseContainer = (LinearLayout) view
                    .findViewById(R.id.setting_walkie_talkie_autoresponse_container);
            mWalkieTalkieAutoresponseToggleBtn = (SwToggleButton) view
                    .findViewById(R.id.setting_walkie_talkie_autoresponse_toggle_btn);

            /*
             * Walkie Talkie Auto Response Separator View
             */
            mWalkieTalkieAutoresponseView = view.findViewById(R.id.setting_walkie_talkie_autoresponse_separator_view);

            /*
             * Geolocation Views
             */
            mGeolocationContainer = (LinearLayout) view.findViewById((R.id.setting_geolocation_container));
            mGeolocationToggleBtn = (SwToggleButton) view
                    .findViewById(R.id.setting_geolocation_toggle_btn);

        }
    }

    /**
     * Init the basic data corresponding to the fragment
     */
    public void initData() {

        // Must be set before onResume, because refreshOptionsFragmentView and the listeners read
        // this field directly.
        preference = SmartMsPreference.getInstance(getActivity());

    }

    /**
     * Adding listeners to the Views
     */
    public void initEvent() {
        // Enable or disable the organizationLock
        mPublicVisibilityToggleBtn.setOnCheckedChangeListener(mOnCheckedChangePublicVisibilityListener);

        // Enable or disable the Walkie Talkie Autoresponder
        mWalkieTalkieAutoresponseToggleBtn
                .setOnCheckedChangeListener(mOnCheckedChangeWalkieTalkieAutoresponseListener);

        // Enable or disable the Geolocation
        mGeolocationToggleBtn
                .setOnCheckedChangeListener(mOnCheckedChangeGelocationListener);

    }

    /**
     * Stores the autoresponse choice locally with no network request, and writes the preference
     * only when the requested state differs from the mirror flag.
     */
    private SwToggleButton.OnToggleChangeStateListener mOnCheckedChangeWalkieTalkieAutoresponseListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {

            if (isChecked) {

                if (!mIsCurrentWalkieTalkieAutoresponse) {
                    preference
                            .putBoolean("setting_walkie_talkie_autoresponse", true);

                    mIsCurrentWalkieTalkieAutoresponse = true;
                }
            } else {

                if (mIsCurrentWalkieTalkieAutoresponse) {

                    preference
                            .putBoolean("setting_walkie_talkie_autoresponse", false);
                    mIsCurrentWalkieTalkieAutoresponse = false;
                }
            }

            // The toggle is answered with true in every case, after any write.
            toggleCallBack.onResponse(true);
        }
    };

    /**
     * A checked toggle means the local organization lock is off, matching how
     * refreshOptionsFragmentView sets it.
     */
    private SwToggleButton.OnToggleChangeStateListener mOnCheckedChangePublicVisibilityListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
            // When there is no connection, a toast is shown and the toggle is answered false
            // before any preference is read.
            if (!NetworkManager.getInstance(getActivity()).isConnected()) {
                Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG)
                        .show();
                toggleCallBack.onResponse(false);
                return;
            }

            // The server is only asked when the requested state differs from the local lock
            if (isChecked) {

                // Example: checked with OrganizationLockLocal false means the toggle already
                // matches the lock, so it is answered true with no request; with the lock true,
                // switchView sends the change.
                boolean lock =
                        preference.getBoolean("OrganizationLockLocal",
                                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);

                if (lock == false) {
                    toggleCallBack.onResponse(true);
                } else {
                    switchView(isChecked, toggleCallBack);
                }

            } else {

                // Example: unchecked with the lock already true needs no request; with the lock
                // false, switchView sends the change.
                boolean lock =
                        preference.getBoolean("OrganizationLockLocal",
                                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);

                if (lock == true) {
                    toggleCallBack.onResponse(true);
                } else {
                    switchView(isChecked, toggleCallBack);
                }
            }

        }
    };

    /**
     * Turning geolocation on or off asks the hosting activity to request the change, and the
     * toggle is answered only from the asynchronous result.
     */
    private SwToggleButton.OnToggleChangeStateListener mOnCheckedChangeGelocationListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isChecked, final SwToggleButton.ToggleCallBack toggleCallBack) {

            if (!NetworkManager.getInstance(getActivity()).isConnected()) {
                Toast.makeText(getActivity(), R.string.network_dialog_no_connect, Toast.LENGTH_LONG)
                        .show();
                toggleCallBack.onResponse(false);
                return;
            }

            if (isChecked) {
                boolean isSystemLocationEnabled =
                        CommonUtil.isLocationEnabled((SettingActivity) getActivity());
                // With system location services off, no request is made; a dialog offers the
                // system location settings and the toggle is rejected.
                if (!isSystemLocationEnabled) {
                    redirectToSystemLocationServiceDialog();
                    toggleCallBack.onResponse(false);
                } else {
                    ((SettingActivity) getActivity()).requestSipToChangeGeolocationActivated(
                            true,
                            new GeolocManager.IAllowToGeolocalizeCallBack() {

                                @Override
                                public void handleAllowToGeolocalizeChange(boolean success) {
                                    Logger.d(TAG, "onChecked YES : success = " + success);

                                    // On success the toggle is accepted and GeolocationActivated
                                    // is stored through the application context, so the write does
                                    // not depend on the fragment still being attached.
                                    if (success) {
                                        toggleCallBack.onResponse(true);
                                        SmartMsPreference.getInstance(SmartMsApplication.getContext())
                                                .putBoolean("GeolocationActivated",
                                                        true);
                                        // The result can arrive after the fragment has been
                                        // detached, when getActivity returns null; the activity is
                                        // only told that a location could be sent while it is
                                        // still attached.
                                        if (getActivity() != null) {
                                            ((SettingActivity) getActivity()).handleLocationCouldBeSent();
                                        }
                                    } else {
                                        toggleCallBack.onResponse(false);
                                    }
                                }
                            });
                }
            } else {

                ((SettingActivity) getActivity()).requestSipToChangeGeolocationActivated(
                        false,
                        new GeolocManager.IAllowToGeolocalizeCallBack() {

                            @Override
                            public void handleAllowToGeolocalizeChange(boolean success) {

                                Logger.d(TAG, "onChecked NO : success = " + success);

                                // Turning geolocation off skips the system location check; the
                                // stored flag changes only when the request reports success.
                                if (success) {
                                    toggleCallBack.onResponse(true);
                                    SmartMsPreference.getInstance(SmartMsApplication.getContext())
                                            .putBoolean("GeolocationActivated", false);

                                    // Same guard as the on path, because the result may arrive
                                    // after detachment.
                                    if (getActivity() != null) {
                                        ((SettingActivity) getActivity()).handleLocationCouldBeSent();
                                    }
                                } else {
                                    toggleCallBack.onResponse(false);
                                }

                            }
                        });
            }

        }
    };

    /**
     * Refresh the SettingsOptionsFragment view:
     * <ul>
     * <li>The Public Visibility layout is visible only if the organization lock change is allowed; its
     * toggle button is checked when the local organization lock is off.</li>
     * <li>The Walkie Talkie layout is visible only if walkie talkie is allowed; its toggle button
     * reflects the stored autoresponse setting.</li>
     * <li>The geolocation layout is visible only if the Subscriber DataStatus is not off and the
     * geolocation can be deactivated; its toggle button reflects the stored GeolocationActivated value.</li>
     * </ul>
     * If none of these options is available, the screen is left.
     */
    public void refreshOptionsFragmentView() {

        // Example: both allow flags false, CanDeactivateGeolocation true and SubscriberDataStatus
        // not OFF keeps the screen with only the geolocation row; if CanDeactivateGeolocation is
        // also false, the activity's onBackClick is called.
        boolean allowOrganisationLockChange = preference.getBoolean("AllowOrganizationLockChange", false);
        boolean allowWalkieTalkie = preference.getBoolean("AllowWalkieTalkie", false);
        boolean canDesactivateGeolocation = SmartMsPreference.getInstance(getActivity())
                .getBoolean("CanDeactivateGeolocation", false);
        long subscriberDataStatus = SmartMsPreference.getInstance(getActivity())
                .getLong("SubscriberDataStatus", 0L);


        // These options are only accessible when organization lock change, walkie talkie or geolocation deactivation is allowed
        if ((allowOrganisationLockChange || allowWalkieTalkie) || ((subscriberDataStatus != CUGParameter.SubscriberDataStatusEnum.OFF
                .getValue()) && canDesactivateGeolocation)) {

            // Init Public Visibility layout and the toggle button inside it
            if (!allowOrganisationLockChange) {
                // The separator is hidden together with its row so that no stray divider remains.
                mPublicVisibilityContainer.setVisibility(View.GONE);
                mPublicVisibilitySeparatorView.setVisibility(View.GONE);
            } else {
                mPublicVisibilityContainer.setVisibility(View.VISIBLE);
                mPublicVisibilitySeparatorView.setVisibility(View.VISIBLE);
                // The toggle is inverted against the stored lock: no lock shows as checked,
                // meaning public visibility is on.
                mCurrentPublicVisibilityLock = preference.getBoolean("OrganizationLockLocal",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
                if (!mCurrentPublicVisibilityLock) {
                    mPublicVisibilityToggleBtn.setChecked(true);
                } else {
                    mPublicVisibilityToggleBtn.setChecked(false);
                }
            }

            //  Init Walkie Talkie layout and toggle button inside it
            if (!allowWalkieTalkie) {
                mWalkieTalkieAutoresponseContainer.setVisibility(View.GONE);
                mWalkieTalkieAutoresponseView.setVisibility(View.GONE);
            } else {
                mWalkieTalkieAutoresponseContainer.setVisibility(View.VISIBLE);
                mWalkieTalkieAutoresponseView.setVisibility(View.VISIBLE);
                // Defaults to true, so autoresponse appears on until a value is stored; this also
                // resyncs the flag the listener compares against.
                mIsCurrentWalkieTalkieAutoresponse = preference.getBoolean("setting_walkie_talkie_autoresponse",
                        true);
                if (mIsCurrentWalkieTalkieAutoresponse) {
                    mWalkieTalkieAutoresponseToggleBtn.setChecked(true);
                } else {
                    mWalkieTalkieAutoresponseToggleBtn.setChecked(false);
                }
            }

            //  Init Geolocation Layout and toggle button inside it
            if (subscriberDataStatus != CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {

                // The geolocation row needs both a data status other than OFF and permission to
                // deactivate geolocation.
                if (canDesactivateGeolocation) {
                    boolean isGeolocationActivated = SmartMsPreference.getInstance(getActivity())
                            .getBoolean("GeolocationActivated",
                                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_ACTIVATED);

                    mGeolocationContainer.setVisibility(View.VISIBLE);

                    if (isGeolocationActivated) {
                        mGeolocationToggleBtn.setChecked(true);
                    } else {
                        mGeolocationToggleBtn.setChecked(false);
                    }
                } else {
                    mGeolocationContainer.setVisibility(View.GONE);
                }

            } else {
                // With the data status OFF, the geolocation row is hidden whatever
                // CanDeactivateGeolocation holds.
                mGeolocationContainer.setVisibility(View.GONE);
            }
        } else {
            ((SettingActivity) getActivity()).onBackClick();
        }

    }

    /**
     * Sends a public visibility change while keeping only one request in flight. Every rejected
     * call answers its callback with false, so the toggle never waits for a result that will not
     * come.
     */
    private void switchView(boolean checked, SwToggleButton.ToggleCallBack toggleCallBack) {

        // A request is already pending, so this tap is dropped without touching the debounce time.
        if (!processClick.get()) {

            Logger.d(TAG, "switchView : processClick = false");
            if (toggleCallBack != null) {
                toggleCallBack.onResponse(false);
            }

            return;
        }
        // Example: calls at 1000, 1300 and 1700 ms; 1300 is rejected (300 < 500) and so is 1700
        // (400 since 1300), because the time is updated even for rejected calls, so taps kept
        // within 500 ms of one another are all rejected.
        long clickTime = mLastClickTime.get();
        long now = System.currentTimeMillis();


        mLastClickTime.set(now);

        if (now - clickTime < MIN_DELAY_MS) {
            // Too fast: Debounce
            Logger.d(TAG, "switchView : clickTime < 500ms");
            if (toggleCallBack != null) {
                toggleCallBack.onResponse(false);
            }
            return;
        }

        // Cleared before sending so that a second tap cannot start another request until a result
        // method sets it back.
        processClick.set(false);

        Logger.d(TAG, "switchView : checked = " + checked);

        // The callback and the requested state are kept for the result methods, and this fragment
        // is passed to the activity as the receiver of the result.
        mPublicVisibilityToggleCallBack = toggleCallBack;
        mCheckedPublicVisibility = checked;

        ((SettingActivity) getActivity()).sendChangeVisibilty(
                mCheckedPublicVisibility, this);
    }

    /**
     * Expects a request started by switchView. The toggle is accepted only when the reported
     * visibility equals the requested one; for example, requesting true and receiving false
     * answers false.
     */
    @Override
    public void onChangeVisibilitySuccess(boolean publicVisibility) {
        if (publicVisibility == mCheckedPublicVisibility) {
            mPublicVisibilityToggleCallBack.onResponse(true);
        } else {
            mPublicVisibilityToggleCallBack.onResponse(false);
        }
        mPublicVisibilityToggleCallBack = null;
        Logger.d(TAG, "onSuccessed : enable true");
        // Re-enables switchView once the pending callback has been answered.
        processClick.set(true);
    }

    /**
     * A failed request rejects the toggle and allows the next request.
     */
    @Override
    public void onChangeVisibilityFail() {
        mPublicVisibilityToggleCallBack.onResponse(false);
        mPublicVisibilityToggleCallBack = null;
        Logger.d(TAG, "onFailed : enable true");
        processClick.set(true);
    }

    /**
     * An error is handled the same way as a failure: the toggle is rejected and processClick is
     * reset.
     */
    @Override
    public void onChangeVisibilityError() {

        mPublicVisibilityToggleCallBack.onResponse(false);
        mPublicVisibilityToggleCallBack = null;
        Logger.d(TAG, "onError : enable true");
        processClick.set(true);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.setting_options;
    }

    /**
     * Offers the system location settings: the OK button opens them, and any other button only
     * closes the dialog.
     */
    public void redirectToSystemLocationServiceDialog() {
        // Built from the hosting activity.
        AlertDialog dialog =
                DialogUtil.getStandardDialog(getActivity(),
                        R.string.title_alert_geolocation, R.string.content_alert_geolocation,
                        R.string.settings_alert_geolocation, R.string.not_now_alert_geolocation,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A fragment can start an activity only while it is attached, so a
                                // detached fragment logs an error and returns without dismissing
                                // the dialog.
                                if (!isAdded()) {
                                    Logger.e(TAG, "redirectToSystemLocationServiceDialog : fragment not yet attached to the activity");
                                    return;
                                }

                                dialog.dismiss();

                                switch (which) {

                                    case DialogUtil.DIALOG_OK:

                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                        break;

                                    default:
                                        break;
                                }

                            }
                        });


        // A dialog built from the activity uses the activity window token and is shown as an
        // application window.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        // Shown after the window type is set, because the type has to be in place before the
        // dialog window is added.
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Only logs the destruction; no pending visibility request or callback is cleared here.
        super.onDestroy();

        Logger.d(TAG, "onDestroy");
    }
}
