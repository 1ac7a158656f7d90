/*
 * Builds the SIP MESSAGE that sends the device's phone contacts to the server for synchronisation.
 * The constructor keeps the phone list and reads whether this is the first network
 * synchronisation. fillBodyParam then sorts each phone by MGM type and device type into a flat
 * array of plain numbers and three maps from FQDN to numbers, one per client platform. Empty
 * groups are left out of the body, while the FirstSynchronisation entry is always present.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncRequest extends BaseRequest {

    private static final String TAG = Logger
            .getTagForClass(ContactSyncRequest.class);

    private static final String MESSAGE_TYPE = "MessageType";
    private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
    private static final String SERVICE = "SERVICE";
    private static final String FIRST_SYNCHRONISATION = "FirstSynchronisation";
    /**
     * These public values double as the JSON keys of the body sections: NOT for non-MGM numbers,
     * and ANDROID, IOS and WEBCHAT for MGM numbers grouped by FQDN.
     */
    public static final String NON_MGM_USER_FLAG = "NOT";
    public static final String ANDROID_MGM_USER_FLAG = "ANDROID";
    public static final String IOS_MGM_USER_FLAG = "IOS";
    public static final String WEBCHAT_MGM_USER_FLAG = "WEBCHAT";

    private static final String CONTACT_LIST = "ContactList";

    /**
     * Read once at construction from first_net_sychronization, defaulting to true when the
     * preference has never been written.
     */
    private boolean mIsFirstSync;
    private List<PhoneItem> mSyncPhones;

    public ContactSyncRequest(Context newContext, List<PhoneItem> newSyncPhones) {
        super(newContext);
        // A null or empty list is only logged; the request is still built, and its body then holds
        // just FirstSynchronisation.
        if (newSyncPhones == null || newSyncPhones.size() == 0) {
            Logger.e(TAG, "contacts sync request is empty");
        }
        mSyncPhones = newSyncPhones;
        SmartMsPreference preference = SmartMsPreference.getInstance(mContext);
        mIsFirstSync = preference.getBoolean("first_net_sychronization",
                true);
    }

    @Override
    public String getMethodName() {
        return "MESSAGE";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        headerMap.put(MESSAGE_TYPE, SERVICE);
        headerMap.put(SERVICE_MESSAGE_TYPE, CONTACT_LIST);
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        // array collects non-MGM numbers; each mgm object maps an FQDN key to a JSONArray of
        // numbers for one platform.
        JSONArray array = new JSONArray();
        JSONObject mgmAndroidObjects = new JSONObject();
        JSONObject mgmIOSObjects = new JSONObject();
        JSONObject mgmWebchatObjects = new JSONObject();
        if (mSyncPhones != null && mSyncPhones.size() > 0) {
            for (int i = 0; i < mSyncPhones.size(); i++) {
                PhoneItem item = mSyncPhones.get(i);
                int type = item.getMgmType();
                // 1: MGM user, grouped by device type and FQDN
                if (LocalDB.TablePhones.MGM_TYPE_MGM == type) {
                    // DEVICE_TYPE_UNKOWN falls through to the Android case, so MGM users with an
                    // unknown device are reported under ANDROID; device types not listed here are
                    // dropped from the body.
                    switch (item.getDeviceType()) {
                    case LocalDB.TablePhones.DEVICE_TYPE_UNKOWN:
                    case LocalDB.TablePhones.DEVICE_TYPE_ANDROID:
                        // Every plus sign is stripped, so +111 is sent as 111.
                        String androidNumber = item.getInternationalNumber()
                                .replace("+", "");
                        String androidFqdn = item.getFqdn();
                        try {
                            JSONArray mgmArray = null;
                            // Creates the FQDN's array on first use and appends to the existing
                            // one afterwards; the put below then stores that same array object
                            // under its key again.
                            if (!mgmAndroidObjects.has(androidFqdn)) {
                                mgmArray = new JSONArray();
                            } else {
                                mgmArray = mgmAndroidObjects
                                        .getJSONArray(androidFqdn);
                            }
                            mgmArray.put(androidNumber);
                            mgmAndroidObjects.put(androidFqdn, mgmArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocalDB.TablePhones.DEVICE_TYPE_IOS:
                        String iOSNumber = item.getInternationalNumber()
                                .replace("+", "");
                        String iOSFqdn = item.getFqdn();
                        try {
                            JSONArray mgmArray = null;
                            if (!mgmIOSObjects.has(iOSFqdn)) {
                                mgmArray = new JSONArray();
                            } else {
                                mgmArray = mgmIOSObjects.getJSONArray(iOSFqdn);
                            }
                            mgmArray.put(iOSNumber);
                            mgmIOSObjects.put(iOSFqdn, mgmArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LocalDB.TablePhones.DEVICE_TYPE_WEBCHAT:
                        String webchatNumber = item.getInternationalNumber()
                                .replace("+", "");
                        String webchatFqdn = item.getFqdn();
                        try {
                            JSONArray mgmArray = null;
                            if (!mgmWebchatObjects.has(webchatFqdn)) {
                                mgmArray = new JSONArray();
                            } else {
                                mgmArray = mgmWebchatObjects
                                        .getJSONArray(webchatFqdn);
                            }
                            mgmArray.put(webchatNumber);
                            mgmWebchatObjects.put(webchatFqdn, mgmArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                    }
                } else {
                    // Any MGM type other than MGM_TYPE_MGM lands in the flat NOT array, with no
                    // FQDN.
                    String number = item.getInternationalNumber().replace("+",
                            "");
                    array.put(number);
                }
            }
        }

        try {
            // Example: non-MGM +111, MGM Android +222 and MGM unknown-device +333 both on FQDN f1,
            // and MGM iOS +444 on f2, give
            // {"NOT":["111"],"ANDROID":{"f1":["222","333"]},"IOS":{"f2":["444"]},"FirstSynchronisation":"true"}
            // on a first sync; WEBCHAT is absent because it is empty.
            if (array.length() > 0) {
                bodyMap.put(NON_MGM_USER_FLAG, array);
            }
            if (mgmAndroidObjects.length() > 0) {
                bodyMap.put(ANDROID_MGM_USER_FLAG, mgmAndroidObjects);
            }
            if (mgmIOSObjects.length() > 0) {
                bodyMap.put(IOS_MGM_USER_FLAG, mgmIOSObjects);
            }
            if (mgmWebchatObjects.length() > 0) {
                bodyMap.put(WEBCHAT_MGM_USER_FLAG, mgmWebchatObjects);
            }
            // Sent as the string "true" or "false", not as a JSON boolean.
            bodyMap.put(FIRST_SYNCHRONISATION,
                    String.valueOf(mIsFirstSync));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }

    /**
     * Returns the same list given to the constructor, which may be null.
     */
    public List<PhoneItem> getSyncPhones() {
        return mSyncPhones;
    }
}
