/*
 * Turns authentication error codes into local reactions: it stores flags or clears the saved
 * password in preferences, shows non-cancelable system-alert dialogs or short toasts, and
 * broadcasts navigation actions through the shared ActionObservable. It also queues the
 * purge-attachments and purge-uploads requests through SipManager, each guarded by a preference
 * flag that only a successful response clears. On logout it wipes preferences but keeps the
 * companyId. One process-wide instance holds the context and observable passed to the first
 * getInstance call.
 */
package com.dormeren.smartms.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.SipMessageError;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.PurgeAttachementsRequest;
import com.dormeren.smartms.network.sip.request.outgoing.PurgeUploadsRequest;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;

public class LoginManager {
    private final static String TAG = Logger.getTagForClass(LoginManager.class);
    private final ActionObservable mActionObservable;
    /**
     * Used for preferences, resources, dialogs and startActivity; because it may not be an
     * Activity, activities are started with FLAG_ACTIVITY_NEW_TASK and dialogs use a system-alert
     * window type.
     */
    private Context mContext;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile LoginManager mInstance;


    private LoginManager(Context context, ActionObservable actionObservable) {
        this.mContext = context;
        this.mActionObservable = actionObservable;

    }

    /**
     * The arguments are used only on the first call; later calls ignore them and return the
     * existing instance, so the first caller fixes the context and observable for the whole
     * process.
     */
    public static LoginManager getInstance(Context context, ActionObservable actionObservable) {
        if (mInstance == null) {
            synchronized (LoginManager.class) {
                if (mInstance == null) {
                    mInstance = new LoginManager(context, actionObservable);
                }
            }
        }
        return mInstance;
    }

    /**
     * Each purge request is queued only while its flag, which defaults to true, is still set. A
     * failed or erroring response leaves the flag set, so a later call sends that request again.
     * Both requests share one IdemParser.
     */
    public void installationPurge() {
        final BaseParser<String, String> parser = new IdemParser();
        PurgeAttachementsRequest purgeAttachementsRequest = new PurgeAttachementsRequest(mContext);
        PurgeUploadsRequest purgeUploadsRequest = new PurgeUploadsRequest(mContext);

        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String response) {
                // The flag is read again at response time and written only if still true, so
                // repeated successes do not write it again.
                boolean mIsFirstPurgeAttachments = SmartMsPreference.getInstance(mContext).getBoolean("first_purge_attachments_request", true);
                if (mIsFirstPurgeAttachments) {
                    SmartMsPreference.getInstance(mContext).put("first_purge_attachments_request", false);
                }
                Logger.d(TAG, "PurgeAttachementsRequest succuss " + response);
            }

            @Override
            public void onFailed(String failure) {
                Logger.d(TAG, "PurgeAttachementsRequest failed: " + failure);
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.d(TAG, "PurgeAttachementsRequest error: " + error);
            }
        };


        ResultCallBack<String, String> accessNetCallBackUploadsRequest = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String response) {
                boolean mIsFirstPurgeUploads = SmartMsPreference.getInstance(mContext).getBoolean("first_purge_uploads_request", true);
                if (mIsFirstPurgeUploads) {
                    SmartMsPreference.getInstance(mContext).put("first_purge_uploads_request", false);
                }
                Logger.d(TAG, "PurgeUploadsRequest succuss " + response);
            }

            @Override
            public void onFailed(String failure) {
                Logger.d(TAG, "PurgeUploadsRequest failed: " + failure);
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.d(TAG, "PurgeUploadsRequest error: " + error);
            }
        };
        // The flags are read after the callbacks are built, and these reads decide what is sent.
        // With both flags already false, nothing is queued. The uploads request is added before
        // the attachments request.
        boolean mIsFirstPurgeAttachments = SmartMsPreference.getInstance(mContext).getBoolean("first_purge_attachments_request", true);
        boolean mIsFirstPurgeUploads = SmartMsPreference.getInstance(mContext).getBoolean("first_purge_uploads_request", true);
        if (mIsFirstPurgeUploads) {
            SipManager.getInstance(mContext).addRequest(new RequestHolder<>(purgeUploadsRequest, accessNetCallBackUploadsRequest, parser));
        }
        if (mIsFirstPurgeAttachments) {
            SipManager.getInstance(mContext).addRequest(new RequestHolder<>(purgeAttachementsRequest, accessNetCallBack, parser));
        }
    }

    /**
     * The data must be a String error code, since it is cast without a check. Nothing happens, not
     * even a flag write, unless the app is in front. Null, unknown codes and EMAIL_NOT_FOUND match
     * no action.
     */
    public void handleAuthenticationFail(Object data) {
        if (CommonUtil.isApplicationFront(mContext)) {
            String error = (String) data;
            if ("BAD_DEVICEID".equals(error)) {
                // The flag is stored before SipManager handles the bad device id and before the
                // confirmation dialog appears.
                SmartMsPreference.getInstance(mContext).putBoolean("bad_device_error", true);
                SipManager.getInstance(mContext).handleBadDeviceId();
                handleBadDeviceIdError();
            } else if ("UPDATE_CLIENT".equals(error)) {
                SmartMsPreference.getInstance(mContext).putBoolean("need_version_update", true);
                handleUpdateClientDialog();
            } else if ("AUTH_BAD_PASSWORD".equals(error)) {
                // Branches that end the session share this order: clear the stored password,
                // refresh application status, broadcast RETURN_TO_LOGIN, then show the error
                // dialog.
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                handleBadPasswordDialog();
            } else if ("ACCOUNT_NOT_EXIST".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                handleAccountNotExistDialog();
            } else if ("MSG_INVALID".equals(error)) {
                Resources resources = mContext.getResources();
                // Toast-only codes change no stored state and do not navigate. The message text
                // comes from the resource id mapped to the code.
                Toast.makeText(mContext, resources.getString(SipMessageError.ErrorkeyMap.get("MSG_INVALID")), Toast.LENGTH_SHORT).show();
            } else if ("INTERNAL_SERVER_ERROR".equals(error)) {
                Resources resources = mContext.getResources();
                Toast.makeText(mContext, resources.getString(SipMessageError.ErrorkeyMap.get("INTERNAL_SERVER_ERROR")), Toast.LENGTH_SHORT).show();
            } else if ("INCOMING_SIP_MESSAGES_LIMIT_REACHED".equals(error)) {
                Resources resources = mContext.getResources();
                Toast.makeText(mContext, resources.getString(SipMessageError.ErrorkeyMap.get("INCOMING_SIP_MESSAGES_LIMIT_REACHED")), Toast.LENGTH_SHORT).show();
            } else if ("FAILED_AUTHENTICATION_LIMIT_REACHED".equals(error)) {
                // Unlike the subscriber and organization codes below, this one keeps the password
                // and the current screen and only shows the error.
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("FAILED_AUTHENTICATION_LIMIT_REACHED"));
            } else if ("SUBSCRIBER_INFO_MISSING".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("SUBSCRIBER_INFO_MISSING"));
            } else if ("SUBSCRIBER_BLOCKED".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("SUBSCRIBER_BLOCKED"));
            } else if ("SUBSCRIBER_DISABLED".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("SUBSCRIBER_DISABLED"));
            } else if ("ORGANIZATION_BLOCKED".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("ORGANIZATION_BLOCKED"));
            } else if ("ORGANIZATION_EXPIRED".equals(error)) {
                SmartMsPreference.getInstance(mContext).putString("user_pwd", "");
                SmartMsApplication.getInstance().refreshApplicationStatus();
                closeApplications(false);
                showDefaultErrorDialog(SipMessageError.ErrorkeyMap.get("ORGANIZATION_EXPIRED"));
            } else if ("EMAIL_NOT_FOUND".equals(error)) {

            }
        }
    }

    /**
     * Public, so it repeats the in-front check for callers other than handleAuthenticationFail. OK
     * opens the store URL when one is returned; exit closes every activity.
     */
    public void handleUpdateClientDialog() {

        if (CommonUtil.isApplicationFront(mContext)) {
            AlertDialog dialog = DialogUtil.getStandardDialog(mContext, R.string.update_dialog_title, R.string.update_dialog_content,
                    R.string.global_positive, R.string.global_exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogUtil.DIALOG_OK:
                                    String UPDATE_SITE = CommonUtil.getPlayStoreApplicationUrl(mContext);
                                    // If no store URL is available, OK leaves the dialog without
                                    // opening anything.
                                    if (!TextUtils.isEmpty(UPDATE_SITE)) {
                                        Uri uri = Uri.parse(UPDATE_SITE);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // Needed because starting an activity from a non-Activity
                                        // context requires a new task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                    }
                                    break;
                                case DialogUtil.DIALOG_CANCEL:
                                    closeApplications(true);
                                    break;
                            }

                        }
                    });
            // Non-cancelable, so the back key cannot dismiss it and the user must pick a button.
            dialog.setCancelable(false);
            // The system-alert type lets the dialog show without an activity window behind it.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }


    }

    /**
     * True broadcasts CLOSE_ALL_ACTIVITY and false broadcasts RETURN_TO_LOGIN. What each does is
     * up to the observers.
     */
    private void closeApplications(boolean isAllClose) {
        if (isAllClose) {
            mActionObservable.notifyChanged(Action.CLOSE_ALL_ACTIVITY, null);
        } else {
            mActionObservable.notifyChanged(Action.RETURN_TO_LOGIN, null);
        }
    }


    /**
     * The click listener does nothing, since the password was cleared and navigation sent before
     * the dialog was shown.
     */
    private void handleBadPasswordDialog() {
        int contentId = SipMessageError.ErrorkeyMap.get("AUTH_BAD_PASSWORD");
        AlertDialog dialog = DialogUtil.getStandardDialog(mContext, R.string.dialog_error_title, contentId,
                R.string.global_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.setCancelable(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }


    /**
     * When this check finds the app not in front, only need_auth_confirmation is stored and no
     * dialog is shown. Called from handleAuthenticationFail, that happens only if the app left the
     * front between the two checks.
     */
    private void handleBadDeviceIdError() {
        if (!CommonUtil.isApplicationFront(mContext)) {
            SmartMsPreference.getInstance(mContext).putBoolean("need_auth_confirmation", true);
        } else {
            AlertDialog dialog = DialogUtil.getStandardDialog(mContext, R.string.global_confirm_title, R.string.confirm_authentication_content,
                    R.string.global_positive, R.string.global_exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // OK stores do_auth_confirmation, wakes SipManager and dismisses
                                // the dialog. Exit stores need_auth_confirmation and closes all
                                // activities.
                                case DialogUtil.DIALOG_OK:
                                    SmartMsPreference.getInstance(mContext).putBoolean("do_auth_confirmation", true);
                                    SipManager.getInstance(mContext).wakeup();
                                    dialog.dismiss();
                                    break;
                                case DialogUtil.DIALOG_CANCEL:
                                    SmartMsPreference.getInstance(mContext).putBoolean("need_auth_confirmation", true);
                                    closeApplications(true);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
            dialog.setCancelable(false);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * Same dialog setup as handleBadPasswordDialog, with the ACCOUNT_NOT_EXIST text.
     */
    private void handleAccountNotExistDialog() {
        int contentId = SipMessageError.ErrorkeyMap.get("ACCOUNT_NOT_EXIST");
        AlertDialog dialog = DialogUtil.getStandardDialog(mContext, R.string.dialog_error_title, contentId,
                R.string.global_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.setCancelable(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * Shared by the codes that have no dialog of their own. The contentId is a string resource id
     * from ErrorkeyMap.
     */
    private void showDefaultErrorDialog(int contentId) {
        AlertDialog dialog = DialogUtil.getStandardDialog(mContext, R.string.dialog_error_title, contentId,
                R.string.global_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.setCancelable(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    /**
     * The companyId is read before clearAll and written back afterward, so it is the only
     * preference to survive. For example, a stored companyId stays, while user_pwd and both
     * first-purge flags are removed; with the flags gone, installationPurge defaults to true and
     * sends both purge requests again. The status refresh then runs and the app returns to login.
     */
    public void logout() {
        String oldCompanyId = SmartMsPreference.getInstance(mContext).getString("companyId", "");
        SmartMsPreference.getInstance(mContext).clearAll();
        SmartMsPreference.getInstance(mContext).put("companyId", oldCompanyId);
        SmartMsApplication.getInstance().refreshApplicationStatus();
        closeApplications(false);
    }
}
