/*
 * Runs the app's account-level settings actions and keeps local state in step with the server's
 * answers. Visibility changes, settings resets and profile-picture deletion are each built as a
 * request, bundled with a result callback and a parser, and queued on the SipManager singleton.
 * Profile-picture upload is queued on HttpManager instead. Each callback writes the outcome into
 * SmartMsPreference or the contact store, then hands it to the caller's optional callback. The
 * public-visibility and call-out prompts show a dialog while the app is in front and post a
 * notification otherwise; the visibility dialog's buttons lead back into sendChangeVisibility.
 */
package com.dormeren.smartms.service;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.notification.CallOutNotification;
import com.dormeren.smartms.data.notification.CallbackVisibilityNotification;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.request.DefaultHttpTransaction;
import com.dormeren.smartms.network.http.request.UploadContactPictureHttpTransaction;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.SettingsMessageParamsBuilder;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteProfilePictureMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SettingsMessageRequest;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class SmartMSSettingsManager {

    private final static String TAG = Logger.getTagForClass(SmartMSSettingsManager.class);

    /**
     * Static members
     */
    private final static String PENDING_CUG_RESPONSE = "PENDING_CUG_RESPONSE";
    /**
     * Key read from a failed settings response parsed as JSON; its value is compared with
     * PENDING_CUG_RESPONSE.
     */
    private final static String ERROR = "error";

    /**
     * The field is volatile so the unlocked first check in getInstance never sees a half-built
     * instance from another thread.
     */
    private static volatile SmartMSSettingsManager mInstance;

    /**
     * Receives the START_SYNC_CONTACT and CHOOSE_CHANGE_PUBLIC_VISIBILITY notifications sent by
     * this manager.
     */
    private ActionObservable mActionObservable;

    private SmartMsPreference mBasePreferences;

    private Context mContext;

    private SmartMSSettingsManager(Context context, ActionObservable actionObservable) {
        mContext = context;
        mActionObservable = actionObservable;
        mBasePreferences = SmartMsPreference.getInstance(mContext);
    }

    /**
     * Double-checked locking creates the instance once per process. Only the first caller's
     * context and observable are kept; arguments passed on later calls are ignored, even if they
     * differ.
     */
    public static SmartMSSettingsManager getInstance(Context context,
                                                     ActionObservable actionObservable) {
        if (mInstance == null) {
            synchronized (SmartMSSettingsManager.class) {
                if (mInstance == null) {
                    mInstance = new SmartMSSettingsManager(context, actionObservable);
                }
            }
        }
        return mInstance;
    }

    /**
     * The request carries the negation of publicVisibility, which is the same value stored as
     * OrganizationLock on success. For example, passing true sends false, then on success clears
     * both lock flags and starts a contact sync. The caller's callback gets exactly one of
     * success, fail or error for each response.
     */
    public void sendChangeVisibility(final boolean publicVisibility, final IchangeVisibilityCallBack callback) {
        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String response) {
                Logger.d(TAG, "SettingsMessageRequest succuss " + response);
                // Making the account public also triggers a contact sync; making it private only
                // sets the two lock flags.
                if (publicVisibility) {
                    mBasePreferences.put("OrganizationLockLocal", false);
                    mBasePreferences.put("OrganizationLock", false);
                    mActionObservable.notifyChanged(Action.START_SYNC_CONTACT, null);
                } else {
                    mBasePreferences.put("OrganizationLockLocal", true);
                    mBasePreferences.put("OrganizationLock", true);
                }
                if (callback != null) {
                    callback.onChangeVisibilitySuccess(publicVisibility);
                }
            }

            @Override
            public void onFailed(String response) {
                Logger.d(TAG, "SettingsMessageRequest failed: " + response);
                // An empty failure body skips parsing. A PENDING_CUG_RESPONSE error is only
                // logged, and the caller still gets the ordinary fail callback.
                if (!StringUtil.isEmpty(response)) {
                	Gson failedGson = new Gson();
                    Map<String, String> failedMap = failedGson.fromJson(response, Map.class);
                    if (failedMap != null && PENDING_CUG_RESPONSE.equals(failedMap.get(ERROR))) {
                        Logger.d(TAG, "The ClosedUserGroups response needs to be sent before changing the settings.");
                    }
                }
                if (callback != null) {
                    callback.onChangeVisibilityFail();
                }
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.d(TAG, "SettingsMessageRequest error: " + error);
                if (callback != null) {
                    callback.onChangeVisibilityError();
                }
            }
        };

        // The request, this callback and the parser travel together in one RequestHolder; the
        // callback is how the outcome reaches the code above.
        BaseParser<String, String> parser = new IdemParser();
        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setPublicVisibility(!publicVisibility);
        SettingsMessageRequest request = new SettingsMessageRequest(mContext, paramsBuilder.getParams());
        RequestHolder<String, String> requestHolder = new RequestHolder<>(request, accessNetCallBack, parser);
        SipManager sp = SipManager.getInstance(mContext);
        sp.addRequest(requestHolder);
    }

    /**
     * Asks the server to apply default visibility, geolocation and availability values. Local
     * defaults are written only inside onSuccessed, so a failed or errored reset leaves every
     * local setting as it was.
     */
    public void sendResetSettings(final ResetSettingsCallBack callback) {
        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String response) {
                Logger.d(TAG, "sendResetSettings succuss " + response);
                resetSettingsToDefaultValues();
                if (callback != null) {
                    callback.onSuccess();
                }

            }

            @Override
            public void onFailed(String response) {
                Logger.d(TAG, "sendResetSettings failed: " + response);
                if (callback != null) {
                    callback.onFail();
                }
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.d(TAG, "sendResetSettings error: " + error);
                if (callback != null) {
                    callback.onError();
                }
            }
        };

        // The device geolocation status is not reset: the currently stored value is sent
        // unchanged, or false if it was never stored.
        boolean geolocationDeviceStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getBoolean("GeolocationDeviceStatus",false);
        BaseParser<String, String> parser = new IdemParser();
        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setPublicVisibility(SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
        paramsBuilder.setGeolocationActivated(SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_ACTIVATED);
        paramsBuilder.setGeolocationDeviceStatus(geolocationDeviceStatus);
        paramsBuilder.setUserAvailability((int) SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);
        SettingsMessageRequest request = new SettingsMessageRequest(mContext, paramsBuilder.getParams());
        RequestHolder<String, String> requestHolder = new RequestHolder<>(request, accessNetCallBack, parser);
        SipManager sp = SipManager.getInstance(mContext);
        sp.addRequest(requestHolder);
    }

    /**
     * Overwrites the local preferences with their defaults after a confirmed server reset.
     * OrganizationLock (as opposed to OrganizationLockLocal) and GeolocationDeviceStatus are left
     * untouched.
     */
    private void resetSettingsToDefaultValues() {
        SmartMsPreference basePreferences = SmartMsPreference.getInstance(mContext);
        basePreferences.putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI);
        basePreferences.putInt("network_enable_sms_fallback", NetworkSettingsHelper.SMS_FALLBACK_NO);
        basePreferences.putInt("automatic_download", NetworkSettingsHelper.AUTOMATIC_DOWNLOAD_ONLY_WIFI);
        basePreferences.putBoolean("setting_storage_enable_auto_deletion", false);
        // A stored date of 0 goes together with auto-deletion being switched off on the line
        // above.
        basePreferences.putLong("setting_storage_auto_deletion_date", 0L);
        basePreferences.putBoolean("setting_notification_enable", true);
        basePreferences.putBoolean("setting_notification_vibration", true);
        basePreferences.putBoolean("setting_notification_enable_contact_notification", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
        basePreferences.putBoolean("setting_notification_contact_vibrate_notification", true);
        basePreferences.putBoolean("setting_notification_message_text_not_display", false);
        basePreferences.putBoolean("setting_walkie_talkie_autoresponse", true);
        basePreferences.putBoolean("sim_security_activated", false);
        basePreferences.putBoolean("OrganizationLockLocal", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_ORGANIZATION_LOCK_LOCAL);
        basePreferences.putBoolean("GeolocationActivated", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_ACTIVATED);
        basePreferences.putLong("GeolocationUserAvailability", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);
    }

    /**
     * Result sink for sendChangeVisibility, called once per request with the matching outcome.
     */
    public interface IchangeVisibilityCallBack {
        public final static int SUCCESS = 0;
        public final static int FAIL = 1;
        public final static int ERROR = 2;

        public void onChangeVisibilitySuccess(boolean publicVisibility);

        public void onChangeVisibilityFail();

        public void onChangeVisibilityError();
    }

    /**
     * Result sink for sendResetSettings; onSuccess runs only after the local defaults have been
     * written.
     */
    public interface ResetSettingsCallBack {
        public void onSuccess();

        public void onFail();

        public void onError();
    }

    /**
     * When the app is not in front, a notification is posted and no dialog appears. Otherwise
     * AllowChangeVisibility selects the message and button texts: true offers to turn visibility
     * on, false offers to turn it off.
     */
    public void showChangePublicVisibilityDialog(final boolean AllowChangeVisibility) {
        if (!CommonUtil.isApplicationFront(mContext)) {
            CallbackVisibilityNotification callbackVisibilityNotification = new CallbackVisibilityNotification(mContext, AllowChangeVisibility);
            callbackVisibilityNotification.showNotification();
        } else {
            Logger.d(TAG, "show call back visibility dialog ");
            final String title = mContext.getResources().getString(R.string.title_callback_visibility);
            String message = null;
            // Both branches below replace these -1 placeholders before the dialog is built.
            int positiveBtnResId = -1;
            int negativeBtnResId = -1;
            Logger.d(TAG, "showChangePublicVisibilityDialog AllowChangeVisibility : " + AllowChangeVisibility);
            if (AllowChangeVisibility) {
                message = mContext.getResources().getString(R.string.message_off_to_on_callback_visibility);
                positiveBtnResId = R.string.positive_off_to_on_callback_visibility;
                negativeBtnResId = R.string.negative_off_to_on_callback_visibility;
            } else {
                message = mContext.getResources().getString(R.string.message_on_to_off_callback_visibility);
                positiveBtnResId = R.string.positive_on_to_off_callback_visibility;
                negativeBtnResId = R.string.negative_on_to_off_callback_visibility;
                // In the disallow case, observers are told once before the dialog appears and
                // again by onClick after a button is pressed.
                mActionObservable.notifyChanged(Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY, null);
            }

            AlertDialog dialog = DialogUtil.getStandardDialog(mContext, title, message,
                    positiveBtnResId, negativeBtnResId, new DialogInterface.OnClickListener() {
                        // Every outcome raises the same action, so observers refresh whether or
                        // not the visibility change succeeded.
                        final IchangeVisibilityCallBack callback = new IchangeVisibilityCallBack() {
                            @Override
                            public void onChangeVisibilitySuccess(boolean publicVisibilitiy) {
                                mActionObservable.notifyChanged(Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY, null);
                            }

                            @Override
                            public void onChangeVisibilityFail() {
                                mActionObservable.notifyChanged(Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY, null);
                            }

                            @Override
                            public void onChangeVisibilityError() {
                                mActionObservable.notifyChanged(Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY, null);
                            }
                        };

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogUtil.DIALOG_OK:
                                    if (AllowChangeVisibility) {
                                        sendChangeVisibility(true, callback);
                                    }
                                    break;
                                case DialogUtil.DIALOG_CANCEL:
                                    if (AllowChangeVisibility) {
                                        sendChangeVisibility(false, callback);
                                    } else {
                                        // The store link is built from the package-name string
                                        // resource. FLAG_ACTIVITY_NEW_TASK is needed because
                                        // Android requires it when an activity is started from a
                                        // non-Activity context.
                                        final Uri uri = Uri.parse("market://details?id="
                                                + mContext.getResources().getString(
                                                R.string.bzoo_package_name));
                                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        // set FLAG_ACTIVITY_NEW_TASK

                                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        try {
                                            mContext.startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {
                                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(CommonUtil.getPlayStoreTOTRUrl(mContext))));
                                        }
                                    }
                                    break;
                            }
                            mActionObservable.notifyChanged(Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY, null);
                        }
                    });
            // Touching outside does not close the dialog, so the choice comes from a button. The
            // system-alert window type lets the dialog appear without an Activity window.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * Purely informational: it either posts a call-out notification or shows a dialog without any
     * action attached.
     */
    public void showChangeCallOutDialog(){
        if(!CommonUtil.isApplicationFront(mContext)){
            CallOutNotification callOutNotification = new CallOutNotification(mContext);
            callOutNotification.showNotification();
        }else{
            AlertDialog dialog = DialogUtil.getInformationDialog(mContext, R.string.call_out_activation_dialog_title, R.string
                    .call_out_activation_dialog_explanation_text);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * On success, finds the user's own contact through the system contact id of their phone. It
     * then clears the cached image and sets photo_uri to an empty string.
     */
    public void sendDeletePictureRequest(final ChangeProfilePictureCallback callback) {
        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String response) {
                Logger.d(TAG, "DeleteProfilePictureMessageRequest succuss " + response);

                PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
                ContactItem meItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(myPhone.getSystemContactId());

                // The cache is invalidated before the update because the old URI is read from
                // meItem while it still holds the previous value.
                SMImageLoader.getInstance().invalidateCache(meItem.getPhotoUri());
                ContentValues contentValues = new ContentValues();
                contentValues.put("photo_uri", "");
                ContactDataProvider.getInstance(mContext).updateContact(meItem, contentValues);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(String response) {
                Logger.d(TAG, "DeleteProfilePictureMessageRequest failed: " + response);
                if (callback != null) {
                    callback.onFail();
                }
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.d(TAG, "DeleteProfilePictureMessageRequest error: " + error);
                if (callback != null) {
                    callback.onError();
                }
            }
        };

        BaseParser<String, String> parser = new IdemParser();
        DeleteProfilePictureMessageRequest request = new DeleteProfilePictureMessageRequest(mContext);
        RequestHolder<String, String> requestHolder = new RequestHolder<>(request, accessNetCallBack, parser);
        SipManager sp = SipManager.getInstance(mContext);
        sp.addRequest(requestHolder);
    }

    /**
     * A random UUID is saved under upload_picture_transaction_uuid before the request is queued.
     * Every outcome resets that key to an empty string, so the key is non-empty only while this
     * upload has not reported back.
     */
    public void sendUploadProfilePictureRequest(final ChangeProfilePictureCallback callback, File profileImage) {
        DefaultHttpTransaction.HttpDefaultTransactionListener httpDefaultTransactionListener = new DefaultHttpTransaction.HttpDefaultTransactionListener() {
            @Override
            public void onSuccessed() {
                Logger.d(TAG, "sendUploadProfilePictureRequest succuss ");
                SmartMsPreference.getInstance(mContext).putString("upload_picture_transaction_uuid", "");

                updateLocalContactPicture();

                if (callback != null) {
                    callback.onSuccess();
                }

            }

            @Override
            public void onFailed() {
                SmartMsPreference.getInstance(mContext).putString("upload_picture_transaction_uuid", "");

                Logger.d(TAG, "sendUploadProfilePictureRequest failed: ");
                if (callback != null) {
                    callback.onFail();
                }
            }

            @Override
            public void onError() {
                SmartMsPreference.getInstance(mContext).putString("upload_picture_transaction_uuid", "");

                Logger.d(TAG, "sendUploadProfilePictureRequest error: ");
                if (callback != null) {
                    callback.onError();
                }
            }
        };

        String uuid = UUID.randomUUID().toString();
        SmartMsPreference.getInstance(mContext).put("upload_picture_transaction_uuid", uuid);

        // The same UUID is passed as the transaction id; the HTTP listener's callbacks carry no
        // response body.
        HttpManager.getInstance(mContext).addRequest(uuid, null, profileImage, UploadContactPictureHttpTransaction.UPLOAD_CONCACT_PICTURE, null, httpDefaultTransactionListener);

    }

    /**
     * The own picture is stored as the international number without '+', plus .jpg, in the hidden
     * attachments folder; for example +15550001111 becomes 15550001111.jpg. Any old file is
     * deleted, and temp_profile_picture.jpg from storage is copied in, so that temp file must
     * already hold the uploaded image. The cache is then cleared, photo_uri is pointed at the new
     * file, and the bitmap is fetched again.
     */
    private void updateLocalContactPicture() {
        PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
        String pictureName = myPhone.getInternationalNumber().replace("+", "");
        File oldFile = new File(FileUtil.getAttachmentsHideFromSystemFolderPath() + File.separator + pictureName + ".jpg");
        // A missing old file makes delete return false; this is only logged and the copy still
        // runs.
        boolean deleted = oldFile.delete();
        Logger.d(TAG, "uploadPicture: deleted= " + deleted);
        String tempPath = FileUtil.getStorageLocation() + File.separator + "temp_profile_picture.jpg";
        File tempImageFile = new File(tempPath);
        FileUtil.copyFile(tempImageFile, oldFile);
        ContactItem meItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(myPhone.getSystemContactId());

        SMImageLoader.getInstance().invalidateCache(meItem.getPhotoUri());
        ContentValues contentValues = new ContentValues();
        contentValues.put("photo_uri", oldFile.getAbsolutePath());
        ContactDataProvider.getInstance(mContext).updateContact(meItem, contentValues);

        SMImageLoader.getInstance().fetchSingleContactBitmap(mContext, meItem);
    }

    /**
     * Shared by the delete and upload paths; each request ends in exactly one of the three calls.
     */
    public interface ChangeProfilePictureCallback {

        public void onSuccess();

        public void onFail();

        public void onError();

    }

}
