/*
 * Shows how many messages were sent and received, total storage, and sent and received attachment
 * sizes since the last statistics reset, and lets the user turn auto-deletion on or off and pick
 * its interval. onCreateView binds the views, loads preferences in initData and starts an
 * AsyncTask: its onPreExecute reads the reset and install dates on the UI thread, doInBackground
 * gathers counts and sizes, and onPostExecute fills the text views. The reset button stores the
 * current time and starts a fresh task. The toggle and the options dialog write the auto-deletion
 * preferences, and confirming an interval asks the host SettingActivity to delete messages.
 * onDestroy cancels any task still running.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.customfont.CustomFontButton;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.util.Date;

public class SettingStorageAndNetworkFragment extends SettingFragment implements View.OnClickListener {
    private static final String TAG = Logger.getTagForClass(SettingStorageAndNetworkFragment.class);

    // Storage elements
    private TextView mSentIMNumber;
    private TextView mReceivedIMNumber;
    private TextView mTotalStorage;
    private TextView mStorageSentAttachmentSize;
    private TextView mStorageReceivedAttachmentSize;
    private SwToggleButton mSettingStorageEnableAutoDeletion;
    private CustomFontButton mSettingStorageAutoDeletionOptions;
    /**
     * Mirrors the stored auto-deletion preference and decides whether the options button is shown
     * and enabled.
     */
    private boolean enableAutoDeletion;
    private String[] mAutoDeletionOptions;
    /**
     * Index into mAutoDeletionOptions for the committed interval; it defaults to 2 and is reset to
     * 2 whenever auto-deletion is switched off.
     */
    private int mCurrentAutoDeletionOptionsPosition;
    /**
     * Holds the row chosen in the open dialog, and only becomes
     * mCurrentAutoDeletionOptionsPosition when the user confirms.
     */
    private int mTempAutoDeletionOptionsPosition;
    private AlertDialog mAutoDeletionOptionsDialog;

    /* Reset statistics elements */
    private Button mSettingStatisticsReset;
    private CustomFontTextView mLastResetStatisticDate;
    /**
     * Epoch milliseconds of the last statistics reset, or 0 when none is stored, in which case the
     * install date is shown instead.
     */
    private long mResetStatisticsDate;
    private long mFirstInstallationDate;

    /* memory selection */
    private ImageButton mStorageEnableSdCardMemory;
    private ImageButton mStorageEnableInternalMemory;
    private LinearLayout mStorageEnableSdCardMemoryContainer;

    private SmartMsPreference mBasePreferences;

    /**
     * Kept so that a statistics reset and onDestroy can cancel the task that is running.
     */
    private AsyncTask<Void, Void, Void> mStorageInfoTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_setting_storage_network, null);
        mSentIMNumber = (TextView) view.findViewById(R.id.setting_storage_sent_IM_number);
        mReceivedIMNumber = (TextView) view.findViewById(R.id.setting_storage_received_IM_number);
        mTotalStorage = (TextView) view.findViewById(R.id.setting_storage_total);
        mStorageSentAttachmentSize = (TextView) view.findViewById(R.id.setting_storage_sent_attachment_size);
        mStorageReceivedAttachmentSize = (TextView) view.findViewById(R.id.setting_storage_attachment_received_size);
        mSettingStorageEnableAutoDeletion = (SwToggleButton) view.findViewById(R.id.setting_storage_auto_deletion_button);
        mSettingStorageAutoDeletionOptions = (CustomFontButton) view.findViewById(R.id.setting_storage_auto_deletion_options);
        mSettingStatisticsReset = (Button) view.findViewById(R.id.setting_storage_reset_statistics);
        mLastResetStatisticDate = (CustomFontTextView) view.findViewById(R.id.setting_storage_last_reset_statistic_date_tv);
        // Must be set before initData, which reads every stored setting through it.
        mBasePreferences = SmartMsPreference.getInstance(getActivity());
        // initData has to run before initView, because initView indexes mAutoDeletionOptions with
        // the stored position; that position must be a valid index into the string array.
        initData();
        initStorageInfoTask();
        initView();
        initEvent();
        return view;
    }

    /**
     * When auto-deletion is off, the options button is made semi-transparent, disabled and
     * INVISIBLE, so it keeps its layout space; its label is set in both cases so it is correct
     * once shown.
     */
    protected void initView() {
        if(enableAutoDeletion){
            ViewUtil.setViewAlpha(mSettingStorageAutoDeletionOptions, 1.0f);
            mSettingStorageAutoDeletionOptions.setEnabled(true);
            mSettingStorageAutoDeletionOptions.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.setViewAlpha(mSettingStorageAutoDeletionOptions, 0.5f);
            mSettingStorageAutoDeletionOptions.setEnabled(false);
            mSettingStorageAutoDeletionOptions.setVisibility(View.INVISIBLE);
        }
        setToggleChecked(mSettingStorageEnableAutoDeletion, enableAutoDeletion);
        mSettingStorageAutoDeletionOptions.setText(mAutoDeletionOptions[mCurrentAutoDeletionOptionsPosition]);
    }

    /**
     * Checked state and thumb side move together: on places the content right with 20px right
     * padding, off places it left with 17px left padding.
     */
    private void setToggleChecked(SwToggleButton mToggleButton, boolean state) {
        if(state){
            mToggleButton.setChecked(true);
            mToggleButton.setGravity(Gravity.RIGHT);
            mToggleButton.setPadding(0, 0, 20, 0);
        }else{
            mToggleButton.setChecked(false);
            mToggleButton.setGravity(Gravity.LEFT);
            mToggleButton.setPadding(17, 0, 0, 0);
        }
    }

    /**
     * Missing preferences give auto-deletion off and option position 2, the third entry of the
     * options array.
     */
    private void initData() {
        enableAutoDeletion = mBasePreferences.getBoolean("setting_storage_enable_auto_deletion", false);
        mCurrentAutoDeletionOptionsPosition = mBasePreferences.getInt("setting_storage_auto_deletion_option_position", 2);
        mAutoDeletionOptions = getActivity().getResources().getStringArray(R.array.setting_storage_auto_deletion_options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.setting_storage;
    }

    /**
     * Counts and sizes are filtered by mResetStatisticsDate, which onPreExecute reads on the UI
     * thread before doInBackground uses it, so a reset that stores a new date and starts a new
     * task counts from that date.
     */
    private void initStorageInfoTask() {
        mStorageInfoTask = new AsyncTask<Void, Void, Void>() {
            private int mTotalIMSent;
            private int mTotalIMReceived;
            private double mRecivedAttachmentSize;
            private double mSentAttachmentSize;
            private double mSdSize;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mResetStatisticsDate = mBasePreferences.getLong("setting_reset_statistics_date", 0);
                mFirstInstallationDate = mBasePreferences.getLong("setting_first_installation_date", 0);
            }

            @Override
            protected Void doInBackground(Void... params) {
                MessageDataProvider messageProvider = MessageDataProvider.getInstance(getActivity());
                // The boolean picks direction (true sent, false received), and the reset date is
                // passed as the threshold for both.
                mTotalIMSent = messageProvider.getIMCount(true, mResetStatisticsDate);
                mTotalIMReceived = messageProvider.getIMCount(false, mResetStatisticsDate);
                mSdSize = FileUtil.getSmartMSSize(getActivity());
                AttachmentDataProvider attachmentProvider = AttachmentDataProvider.getInstance(getActivity());
                // Byte totals are divided twice by 1024 to get megabytes, e.g. 5242880 bytes gives
                // 5.0 and is shown as "5.00".
                mRecivedAttachmentSize = attachmentProvider.getAttachmentSize(false, mResetStatisticsDate) / 1024.0 / 1024.0;
                mSentAttachmentSize = attachmentProvider.getAttachmentSize(true, mResetStatisticsDate) / 1024.0 / 1024.0;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // A stored reset date is shown inside the reset-date label string; otherwise the
                // install date is shown as a bare formatted date.
                if (mResetStatisticsDate != 0) {
                    mLastResetStatisticDate.setVisibility(View.VISIBLE);
                    String resetStatisticsDate = DateUtil.getMgmDayStyle(SettingStorageAndNetworkFragment.this.getActivity(), new Date(mResetStatisticsDate));
                    mLastResetStatisticDate.setText(getString(R.string.setting_storage_last_statistics_reset_date, resetStatisticsDate));
                } else {
                    mLastResetStatisticDate.setVisibility(View.VISIBLE);
                    String firstInstallationDate = DateUtil.getMgmDayStyle(SettingStorageAndNetworkFragment.this.getActivity(), new Date(mFirstInstallationDate));
                    mLastResetStatisticDate.setText(firstInstallationDate);
                }
                mSentIMNumber.setText(Integer.toString(mTotalIMSent));
                mReceivedIMNumber.setText(Integer.toString(mTotalIMReceived));
                // "%.2f" rounds to two decimals using the default locale, e.g. 3.14159 becomes
                // "3.14"; the result fills the global_storage_unit string.
                mTotalStorage.setText(SettingStorageAndNetworkFragment.this.getActivity().getResources().getString(
                        R.string.global_storage_unit, String.format("%.2f", mSdSize)));
                mStorageReceivedAttachmentSize.setText(SettingStorageAndNetworkFragment.this.getActivity().getResources().getString(
                        R.string.global_storage_unit, String.format("%.2f", mRecivedAttachmentSize)));
                mStorageSentAttachmentSize.setText(SettingStorageAndNetworkFragment.this.getActivity().getResources().getString(
                        R.string.global_storage_unit, String.format("%.2f", mSentAttachmentSize)));
            }
        }.execute();
    }

    /**
     * Both buttons share this fragment's onClick, while the toggle gets its own listener that
     * applies the change at once.
     */
    public void initEvent() {
        mSettingStorageAutoDeletionOptions.setOnClickListener(this);
        mSettingStatisticsReset.setOnClickListener(this);
        mSettingStorageEnableAutoDeletion.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {

            @Override
            public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
                enableAutoDeletion = isChecked;
                // Same show or hide rule as initView, so the button follows the toggle without
                // rebuilding the view.
                if (enableAutoDeletion) {
                    ViewUtil.setViewAlpha(mSettingStorageAutoDeletionOptions, 1.0f);
                    mSettingStorageAutoDeletionOptions.setEnabled(true);
                    mSettingStorageAutoDeletionOptions.setVisibility(View.VISIBLE);
                } else {
                    ViewUtil.setViewAlpha(mSettingStorageAutoDeletionOptions, 0.5f);
                    mSettingStorageAutoDeletionOptions.setEnabled(false);
                    mSettingStorageAutoDeletionOptions.setVisibility(View.INVISIBLE);
                }

                SmartMsPreference.getInstance(getActivity()).putBoolean("setting_storage_enable_auto_deletion", enableAutoDeletion);
                // Switching off also returns the interval to the default position 2 and clears the
                // stored deletion date, so enabling again starts from the default label.
                if(enableAutoDeletion == false){
                    // set default 3 months
                    SmartMsPreference.getInstance(getActivity()).putInt("setting_storage_auto_deletion_option_position", 2);
                    SmartMsPreference.getInstance(getActivity()).putLong("setting_storage_auto_deletion_date", 0);
                    mCurrentAutoDeletionOptionsPosition = 2;
                }
                // Called after the preferences are written, so the application refresh sees the
                // new values.
                SmartMsApplication.getInstance().refreshApplicationStatus();
                // Changing the text
                mSettingStorageAutoDeletionOptions.setText(mAutoDeletionOptions[mCurrentAutoDeletionOptionsPosition]);
                mBasePreferences.putBoolean("setting_storage_enable_auto_deletion", enableAutoDeletion);
                // Reports back through the toggle's callback after every preference has been
                // written.
                toggleCallBack.onResponse(true);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancelling with false lets a running background query finish but keeps its result
            // from reaching onPostExecute; the new timestamp is stored first so the fresh task's
            // onPreExecute picks it up.
            case R.id.setting_storage_reset_statistics:
                if (mStorageInfoTask != null) {
                    mStorageInfoTask.cancel(false);
                }
                long currentTime = System.currentTimeMillis();
                mBasePreferences.putLong("setting_reset_statistics_date", currentTime);
                initStorageInfoTask();
                break;
            case R.id.setting_storage_auto_deletion_options:
                showAutoDeletionOptionsDialog();
                break;
        }
    }

    /**
     * Opens a single-choice list preselected on the current option; picking a row only updates the
     * temporary position, and the confirm button commits it.
     */
    private void showAutoDeletionOptionsDialog() {
        String dialogTitle = getActivity().getResources().getString(R.string.setting_storage_message_auto_deletion_dialog_title);
        // Start from the current option so confirming without a new selection keeps it
        mTempAutoDeletionOptionsPosition = mCurrentAutoDeletionOptionsPosition;
        DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog callbacks can come after the fragment has been detached, when
                // getActivity() would be null, so they log and do nothing.
                if (!isAdded()) {
                    Logger.e(TAG, "onItemClickListener : fragment not yet attached to the activity");
                    return;
                }
                mTempAutoDeletionOptionsPosition = which;
            }
        };
        DialogInterface.OnClickListener onConfirmClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isAdded()) {
                    Logger.e(TAG, "onConfirmClickListener : fragment not yet attached to the activity");
                    return;
                }
                // Only DIALOG_OK acts; any other button leaves the temporary choice uncommitted,
                // and the next dialog starts again from the current position.
                switch (which) {
                    case DialogUtil.DIALOG_OK:
                        // E.g. position 2 maps to 3 months, which is passed to
                        // DateUtil.getTimestampByMonth to get the stored deletion date.
                        int interval = getNumberOfMonth(mTempAutoDeletionOptionsPosition);
                        long autoDeletionDate = DateUtil.getTimestampByMonth(interval);
                        mCurrentAutoDeletionOptionsPosition = mTempAutoDeletionOptionsPosition;
                        mBasePreferences.putLong("setting_storage_auto_deletion_date", autoDeletionDate);
                        mBasePreferences.putInt("setting_storage_auto_deletion_option_position", mCurrentAutoDeletionOptionsPosition);
                        // Changing the text
                        mSettingStorageAutoDeletionOptions.setText(mAutoDeletionOptions[mCurrentAutoDeletionOptionsPosition]);
                        Logger.d(TAG, "autoDeletionDate : " + autoDeletionDate);
                        ((SettingActivity)getActivity()).deleteMessages();
                        break;
                }
            }
        };

        mAutoDeletionOptionsDialog = DialogUtil.getSelectionListDialog(getActivity(), dialogTitle, mAutoDeletionOptions, mCurrentAutoDeletionOptionsPosition,
                R.string.global_positive, R.string.global_negative,
                onItemClickListener, onConfirmClickListener);

        mAutoDeletionOptionsDialog.show();
    }

    /**
     * Maps list position p from 0 to 5 to p + 1 months, e.g. 4 gives 5; any other position falls
     * back to 1 month.
     */
    private int getNumberOfMonth(int position) {
        int interval = 1;
        switch (position) {
            case 0:
                interval = 1;
                break;
            case 1:
                interval = 2;
                break;
            case 2:
                interval = 3;
                break;
            case 3:
                interval = 4;
                break;
            case 4:
                interval = 5;
                break;
            case 5:
                interval = 6;
                break;
        }
        return interval;
    }

    @Override
    public void onDestroy() {
        if (mStorageInfoTask != null) {
            // Cancelling with true may interrupt the background thread, and a cancelled AsyncTask
            // never calls onPostExecute, so the views of a destroyed fragment are not touched.
            mStorageInfoTask.cancel(true);
        }
        super.onDestroy();
    }
}
