/*
 * Keeps a persisted record of phone numbers whose contact picture still has to be downloaded,
 * stored in a preference string as a JSON object that maps each number to the picture timestamp it
 * is waiting for. loadTOTRPicture registers a number before it queues the HTTP download. The
 * success callback saves the new timestamp on the contact and unregisters the number, while
 * failure and error only log, so the entry stays stored. retryDownloadPicturesIfNeeded walks the
 * stored map, resolves each number to a contact and calls loadTOTRPicture again. One shared
 * instance is reached through getInstance.
 */
package com.dormeren.smartms.data.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.request.DefaultHttpTransaction;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ContactPictureDownloadManager {

    private static final String TAG = Logger.getTagForClass(ContactPictureDownloadManager.class);
    /**
     * Volatile so that threads passing the unsynchronized null check see a fully constructed
     * instance.
     */
    private static volatile ContactPictureDownloadManager mInstance;
    private final Context mContext;

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static ContactPictureDownloadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ContactPictureDownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new ContactPictureDownloadManager(context);
                }
            }
        }
        return mInstance;
    }

    private ContactPictureDownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when the number was not stored before; an existing entry gets the new
     * timestamp. For example, with {"123":5.0} stored, registering "123" with 9 stores {"123":9.0}
     * and returns false.
     */
    public boolean registerPhoneNumber(String number, long highPictureTimeStamp) {
        boolean timeStampIsNew = false;

        if (!StringUtil.isEmpty(number)) {
            String jsonResult = SmartMsPreference.getInstance(mContext)
                    .getString("contacts_need_to_download_picture", "");
            Map<String, Double> map = new HashMap<String, Double>();
            Gson gson = new Gson();
            if (!StringUtil.isEmpty(jsonResult)) {
                // Gson reads untyped JSON numbers as Double, which is why the map values are
                // Double.
                map = gson.fromJson(jsonResult, Map.class);
            }
            Double oldValue = map.put(number, new Double(highPictureTimeStamp));
            jsonResult = gson.toJson(map);

            SmartMsPreference.getInstance(mContext).putString("contacts_need_to_download_picture", jsonResult);
            Logger.d(TAG, "registerPhoneNumber : jsonResult = " + jsonResult);
            timeStampIsNew = oldValue == null;
        }
        return timeStampIsNew;
    }

    /**
     * Returns true only if the number was present. An empty preference returns false without
     * writing anything back.
     */
    public boolean unregisterPhoneNumber(String number) {
        boolean timeStampIsRemoved = false;
        if (!StringUtil.isEmpty(number)) {

            Logger.d(TAG, "unregisterPhoneNumber : number = " + number);
            String jsonResult = SmartMsPreference.getInstance(mContext)
                    .getString("contacts_need_to_download_picture", "");

            if (StringUtil.isEmpty(jsonResult)){
                Logger.d(TAG, "unregisterPhoneNumber : contactsJson is empty");
                return timeStampIsRemoved;
            }
            Gson gson = new Gson();
            Map<String, Double> map = gson.fromJson(jsonResult, Map.class);
            Double result = map.remove(number);
            Logger.d(TAG, "unregisterPhoneNumber : remove number " + number + " from map : result = " + result);
            jsonResult = gson.toJson(map);
            SmartMsPreference.getInstance(mContext).putString("contacts_need_to_download_picture", jsonResult);
            Logger.d(TAG, "unregisterPhoneNumber : jsonResult = " + jsonResult);
            timeStampIsRemoved = result != null;

        }
        return timeStampIsRemoved;
    }

    /**
     * Does nothing when the preference is empty or unset.
     */
    public void retryDownloadPicturesIfNeeded() {
        String jsonResult = SmartMsPreference.getInstance(mContext)
                .getString("contacts_need_to_download_picture", "");
        Logger.d(TAG, "retryDownloadPicturesIfNeeded : contactsJson = " + jsonResult);
        if (StringUtil.isEmpty(jsonResult)) {
            return;
        }
        Gson gson = new Gson();
        Map<String, Double> map = gson.fromJson(jsonResult, Map.class);
        Logger.d(TAG, "retryDownloadPicturesIfNeeded : map size = " + map.size());
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            String number = entry.getKey();
            // The stored Double is narrowed back to the long timestamp that was registered.
            long timeStamp = entry.getValue().longValue();
            Logger.d(TAG, "retryDownloadPicturesIfNeeded : (number = " + number + ", timestamp = " + timeStamp + ")");
            PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(number);
            // Numbers with no phone item or no matching contact are skipped and stay stored for a
            // later retry.
            if (phoneItem != null){
                ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(phoneItem.getSystemContactId());
                if (contactItem != null) {
                    // The contact's current picture timestamp decides whether loadTOTRPicture
                    // downloads again; no listener is given on retries.
                    loadTOTRPicture(contactItem, contactItem.getPictureTimeStamp(), timeStamp, number, null);
                }
            }
        }
    }

    /**
     * Expects getMyPhone to return a phone, because its international number is read without a
     * null check.
     */
    public void loadTOTRPicture(final ContactItem contactItem, final long currentPictureTimeStamp, final long newTimeStamp,
                                final String number, final ClosedUserGroupSyncTask.OnCUGListener onCUGListene) {
        // Plus signs are stripped so that "+33612" and "33612" compare equal against the user's
        // own number.
        String cleardNumber = number.replace("+", "");
        PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
        final String myNumber = myPhone.getInternationalNumber().replace("+", "");
        final boolean isMyPhone = myNumber.equals(cleardNumber);
        // Downloads only when the new timestamp is non-zero and newer. For example, current 100
        // and new 200 downloads, current 200 and new 100 does nothing, and new 0 only notifies the
        // listener.
        if (newTimeStamp > currentPictureTimeStamp && newTimeStamp != 0) {
            // Registered before the request is queued, so a download that never succeeds stays in
            // the map for retryDownloadPicturesIfNeeded.
            registerPhoneNumber(number, newTimeStamp);

            BaseAttachment pictureAttachment = new ImageAttachment();
            // The number without its plus sign serves as the attachment id for the download.
            pictureAttachment.setAttachmentId(cleardNumber);

            // Each download gets a fresh random request id.
            String requestId = UUID.randomUUID().toString();
            // 2 = HTTP method, 1 = request type for the attachment download
            HttpManager.getInstance(mContext).addRequest(requestId, null, pictureAttachment, BaseAttachment.TRANSFER_TYPE_CONTACT_DOWNLOAD,
                        BaseAttachment.IMAGE_TYPE_PICTURE, null, new DefaultHttpTransaction.HttpDefaultTransactionListener() {
                    @Override
                    public void onSuccessed() {
                        // Picture downloaded successfully
                        ContactDataProvider.getInstance(mContext).updateContactPictureTimeStamp(contactItem, newTimeStamp);
                        // Removed only after the timestamp is saved, so the contact no longer
                        // counts as needing this picture.
                        unregisterPhoneNumber(number);
                        if (onCUGListene != null) {
                            onCUGListene.onCompanyInformationChanged(isMyPhone);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // The number stays registered, so a later retry can fetch the picture.
                        Logger.w(TAG, "Contact picture download failed");
                    }

                    @Override
                    public void onError() {
                        Logger.w(TAG, "Error occurred on Contact picture download");
                    }
                });
        } else {
            // A non-zero timestamp that is not newer produces neither a download nor a callback.
            if (newTimeStamp == 0 && onCUGListene != null) {
                onCUGListene.onCompanyInformationChanged(isMyPhone);
            }
        }
    }
}
