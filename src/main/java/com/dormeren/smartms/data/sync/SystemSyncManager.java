/*
 * Coordinates background synchronization of local contacts, pushed closed-user-group (CUG)
 * payloads, old-message deletion and the upload of unsynced phones to the server. Each kind of
 * work is wrapped in a Runnable and queued on a TaskRunner, which delays and coalesces requests
 * and runs them one at a time on a single worker thread shared by every runner. A ContentObserver
 * on the system raw contacts re-queues the contact sync whenever the address book changes, but
 * only between registerContentObserver and unregisterContentObserver. Outcomes are reported as
 * Action codes posted to DataSyncHandler, which relays them to the ActionObservers registered
 * through registerObserver.
 */
package com.dormeren.smartms.data.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Pair;

import com.google.gson.Gson;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.data.helper.ClosedUserGroupParseHelper;
import com.dormeren.smartms.data.helper.OrganisationSettingsHelper;
import com.dormeren.smartms.data.item.ClosedUserGroupModel;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.CUGDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.dormeren.smartms.data.sync.task.ContactSyncTask;
import com.dormeren.smartms.data.sync.task.LaunchSyncTask;
import com.dormeren.smartms.data.sync.task.StorageSettingTask;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ContactSyncRequest;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemSyncManager {

    private static final String TAG = Logger
            .getTagForClass(SystemSyncManager.class);

    /**
     * The context passed by the first getInstance caller is kept for the lifetime of the
     * singleton; contexts passed by later callers are ignored.
     */
    private Context mContext;

    private ContactSyncTask mContactsEngine;
    private StorageSettingTask mMessagesSyncEngine;
    private ClosedUserGroupSyncTask mCugTask;

    // Singleton instance
    private static volatile SystemSyncManager mDataSyncEngine;

    private Thread FisrtSyncTask;

    /**
     * Contact sync waits 10 s after a request and at least 10 min after the previous run ended.
     * Because addTask replaces the pending Runnable, several requests made during the wait
     * collapse into one run; for example, a change 3 min after a run ends still waits until the 10
     * min mark.
     */
    private TaskRunner syncContactsRunner = new TaskRunner(
            ContactSyncTask.class.getName(), 10 * 1000, 10 * 60 * 1000);

    /**
     * CUG payloads are replayed about 1 s after a request with no cool-down, so a request arriving
     * during a run is served as soon as that run finishes.
     */
    private TaskRunner syncCugRunner = new TaskRunner("syncCug", 1 * 1000, 0);

    /**
     * All three runners submit to TaskRunner's one static executor, so contact sync, CUG replay
     * and message deletion never execute at the same time.
     */
    private TaskRunner syncAllMessagesRunner = new TaskRunner(
            StorageSettingTask.class.getName(), 1 * 1000, 0);
    // Observers for contact change: local
    private SysContactsObserver mSysContactsObserver;
    // ContentResolver for local contact checking
    private ContentResolver mContentResolver;

    // Observer for notify activity to update
    private ActionObservable mActionObservable = new ActionObservable();

    // Forwards sync events to the registered action observers
    private final DataSyncHandler mHandler = new DataSyncHandler(this);

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first calls getInstance; observers are notified on that thread, not on the sync worker.
     * The WeakReference lets queued messages be dropped if the manager is gone.
     */
    private static class DataSyncHandler extends Handler {
        private WeakReference<SystemSyncManager> mSelf;

        public DataSyncHandler(SystemSyncManager caller) {
            mSelf = new WeakReference<SystemSyncManager>(caller);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SystemSyncManager self = mSelf.get();
            if (self != null) {
                int what = msg.what;
                Object obj = msg.obj;
                // obj is null for empty messages and a boxed Boolean for the visibility and
                // company-information actions.
                self.mActionObservable.notifyChanged(what, obj);
            }
        }
    }

    /**
     * The ContentObserver gets a null Handler, so onChange runs on the thread delivering the
     * notification; that is acceptable because onChange only queues work.
     */
    private SystemSyncManager(Context context) {
        mContext = context;
        this.mContactsEngine = new ContactSyncTask();
        this.mMessagesSyncEngine = new StorageSettingTask();
        this.mCugTask = new ClosedUserGroupSyncTask();
        mContentResolver = mContext.getContentResolver();
        mSysContactsObserver = new SysContactsObserver(null);
    }

    /**
     * notifyForDescendants is true, so a change to any individual raw contact URI under
     * CONTENT_URI also triggers a resync.
     */
    public void registerContentObserver() {
        // register local contacts change observer
        mContentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI,
                true, mSysContactsObserver);
    }

    public void unregisterContentObserver() {
        mContentResolver.unregisterContentObserver(mSysContactsObserver);
    }

    /**
     * To get instance for the class {@link SystemSyncManager}
     *
     * @param context the caller's context
     */
    public static SystemSyncManager getInstance(Context context) {
        // Double-checked locking: the volatile field makes the fully constructed instance visible
        // to threads that skip the synchronized block.
        if (mDataSyncEngine == null) {
            synchronized (SystemSyncManager.class) {
                if (mDataSyncEngine == null) {
                    mDataSyncEngine = new SystemSyncManager(context);
                }
            }
        }

        return mDataSyncEngine;
    }

    /**
     * Queues a single deletion run; the runner never reschedules it, so each pass requires another
     * call.
     */
    public void deleteMessagePeriodically() {
        Logger.i(TAG, "First provisioning copy data");
        syncAllMessagesRunner.addTask(getDeleteMessageTask());
    }

    public void syncData(boolean isCUG) {
        Logger.i(TAG, "First provisioning copy data");
        syncContactsData(isCUG);
    }

    /**
     * The CUG path only replays stored CUG payloads. The full local sync is queued only when a
     * non-empty SIM country ISO has been stored; otherwise nothing is queued and no completion
     * action is sent.
     */
    private void syncContactsData(boolean isCUG) {
        if (isCUG)
            syncCugRunner.addTask(getCUGSyncContactTask());
        else {
            String simCountryIso = SmartMsPreference.getInstance(mContext).getString(
                    "local_country_iso", "");
            if (!StringUtil.isEmpty(simCountryIso)) {
                syncContactsRunner.addTask(getSyncContactTask());
            }
        }
    }

    /**
     * Order matters: duplicate group contacts are removed before system data is imported, and
     * stored CUG payloads are applied only after the local contacts are synced. If any step
     * throws, TaskRunner catches the exception and NATIVE_CONTACTS_SYNC_COMPLETED is never sent.
     */
    private Runnable getSyncContactTask() {
        Runnable syncContactTask = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "Local Contact DB update");
                long lStartTime = System.currentTimeMillis();

                checkDuplicateGroupContact();
                // First sync (no local contact yet): import the phone's SMS conversations first.
                new LaunchSyncTask().copySystemData(mContext);
                mContactsEngine.syncSystemData(mContext);

                long lEndTime = System.currentTimeMillis();
                // Integer division truncates, so a run of 2500 ms is logged as 2 seconds.
                long elapsed = (lEndTime - lStartTime) / 1000;

                Logger.v(TAG, "Local Contact DB update cost time : " + elapsed + " seconds");

                // Applying CUG payloads here means the non-CUG path also consumes any CUG rows
                // still pending.
                getSyncClosedUserGroup();

                // local contact sync done
                mHandler.sendEmptyMessage(Action.NATIVE_CONTACTS_SYNC_COMPLETED);
            }
        };
        return syncContactTask;
    }

    /**
     * Same completion action as the full contact sync, so observers cannot tell which path ran.
     */
    private Runnable getCUGSyncContactTask() {
        Runnable syncContactTask = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "CUG Contact DB update");
                long lStartTime = System.currentTimeMillis();

                getSyncClosedUserGroup();

                long lEndTime = System.currentTimeMillis();
                long elapsed = (lEndTime - lStartTime) / 1000;

                Logger.v(TAG, "CUG Contact DB update cost time : " + elapsed + " seconds");

                // local contact sync done
                mHandler.sendEmptyMessage(Action.NATIVE_CONTACTS_SYNC_COMPLETED);
            }
        };
        return syncContactTask;
    }

    /**
     * Reports NATIVE_MESSAGES_SYNC_COMPLETED only if removeMessageBeforeDate returns without
     * throwing.
     */
    private Runnable getDeleteMessageTask() {
        Runnable deleteMessageTask = new Runnable() {
            @Override
            public void run() {
                Logger.v(TAG, "Local Message DB update (delete messages)");
                long lStartTime = System.currentTimeMillis();

                mMessagesSyncEngine.removeMessageBeforeDate(mContext);

                long lEndTime = System.currentTimeMillis();
                long elapsed = (lEndTime - lStartTime) / 1000;

                Logger.v(TAG, "Local Message DB delete cost time : " + elapsed
                        + " seconds");

                // local message sync done
                mHandler.sendEmptyMessage(Action.NATIVE_MESSAGES_SYNC_COMPLETED);
            }

        };
        return deleteMessageTask;
    }

    /**
     * The duplicate list is fetched and deleted only when the provider reports duplicated groups,
     * which avoids an empty bulk delete.
     */
    private void checkDuplicateGroupContact() {
        if (ContactDataProvider.getInstance(mContext).checkDuplicatedGroups()) {
            List<ContactItem> contactItemList = ContactDataProvider.getInstance(mContext)
                    .getDuplicateGroupContacts();
            // delete duplicate enterprise contacts
            BulkTransactionHelper.deleteContactBulkMode(mContext, contactItemList);
        }
    }

    private final class SysContactsObserver extends ContentObserver {
        public SysContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Logger.i(TAG, "Handle System contacts change");

            // Goes through the static singleton rather than the outer instance; both refer to the
            // same object. A burst of address-book changes collapses into one contact sync through
            // the runner.
            mDataSyncEngine.syncContactsData(false);
        }
    }

    /**
     * Processes each stored CUG row, a pair of row id and JSON body, in list order. Organisation
     * settings are applied first, then the contact model is parsed from the same map and synced. A
     * row is deleted when its settings complete or its contacts are inserted; a defense-mechanism
     * result wipes every row and ends the loop.
     */
    private void getSyncClosedUserGroup() {
        ArrayList<Pair<Long, String>> listPairCUG = CUGDataProvider.getInstance(mContext).getAllCUG();
        // With no stored CUG the method returns quietly, and callers still send their completion
        // action.
        if (listPairCUG == null || listPairCUG.size() == 0) return;

        for (int i = 0; i < listPairCUG.size(); i++) {
            final Pair<Long, String> pairCUG = listPairCUG.get(i);
            if (pairCUG == null)
                continue;

            Gson cugGson = new Gson();
            // Gson maps JSON numbers to Double and nested objects to maps here. A malformed body
            // throws and aborts the remaining rows; the exception is caught by TaskRunner.
            Map<String, Object> bodyMap = cugGson.fromJson(pairCUG.second, Map.class);
            OrganisationSettingsHelper.addOrUpdateOrganisationSettings(bodyMap, mContext, new OrganisationSettingsHelper.OnOrganisationSettingsListener() {

                @Override
                public void onAllowOrganizationLockChange(boolean allowVisibilityChange) {
                    Message msg = Message.obtain();
                    msg.what = Action.ALLOW_CHANGE_PUBLIC_VISIBILITY;
                    // Boxed to Boolean so DataSyncHandler can pass it on as the observer payload.
                    msg.obj = allowVisibilityChange;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onAllowVoipFeatureChange() {
                    Message msg = Message.obtain();
                    msg.what = Action.ALLOW_VOIP_FEATURE_CHANGE;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onCallOutFeatureChange() {
                    Message msg = Message.obtain();
                    msg.what = Action.ALLOW_CALL_OUT;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onOrganisationSettingsComplete() {
                    // pairCUG is final so both listeners can delete this exact row by its id.
                    CUGDataProvider.getInstance(mContext).deleteCug(pairCUG.first);
                }

                @Override
                public void onGeolocationStatusChange(OrganisationSettingsHelper.GeolocationStatusChangeParams geolocationStatusChangeParams) {
                    Logger.d(TAG, "onGeolocationStatusChange : cugContainCanDesactivateGeolocationKey = "+geolocationStatusChangeParams.cugContainCanDesactivateGeolocationKey
                    +" - canDesactivateGeolocationChange = "+geolocationStatusChangeParams.canDesactivateGeolocationChange
                            +" - cugContainGeolocationActivatedKey = "+geolocationStatusChangeParams.cugContainGeolocationActivatedKey
                            +" - geolocationActivatedChange = "+geolocationStatusChangeParams.geolocationActivatedChange
                            +" - cugContainGeolocationDeviceStatusKey = "+geolocationStatusChangeParams.cugContainGeolocationDeviceStatusKey
                            +" - geolocationDeviceStatusChange = "+geolocationStatusChangeParams.geolocationDeviceStatusChange
                            +" - subscriberDataStatusChange = "+geolocationStatusChangeParams.subscriberDataStatusChange
                            +" - oldSubscriberDataStatusValue = "+geolocationStatusChangeParams.oldSubscriberDataStatusValue
                            +" - subscriberDataUpdateIntervalChange = "+geolocationStatusChangeParams.subscriberDataUpdateIntervalChange
                            +" - geolocationAccuracyChange = "+geolocationStatusChangeParams.geolocationAccuracyChange);
                    handleGeolocationStatusChange(geolocationStatusChangeParams);
                }

                @Override
                public void onGeolocationUserAvailabilityChanged() {
                    Message refreshMsg = Message.obtain();
                    refreshMsg.what = Action.GEOLOCATION_USER_AVAILABILTY_CHANGE;
                    mHandler.sendMessage(refreshMsg);
                }
            });

            // A stored FromTimestamp of 0, which is also the default when it is absent, selects a
            // full CUG synchronization instead of an incremental one.
            long lastTimestamp = SmartMsPreference.getInstance(mContext).getLong(
                    "FromTimestamp", 0);

            ClosedUserGroupModel closedUserGroupModel = ClosedUserGroupParseHelper
                    .getClosedUserGroupModel(bodyMap, mContext);

            mCugTask.setFullCugSynchronization(lastTimestamp == 0);

            boolean isDefenseMechanismLaunched = mCugTask.syncPushedContact(SmartMsApplication.getContext(), closedUserGroupModel, new ClosedUserGroupSyncTask.OnCUGListener() {
                @Override
                public void onInsertCUGComplete() {
                    CUGDataProvider.getInstance(mContext).deleteCug(pairCUG.first);
                    mHandler.sendEmptyMessage(Action.INSERT_CUG_COMPLETED);
                }

                @Override
                public void onDefenseMechanism() {
                    // Clears all stored CUG rows, including those not yet reached in this loop;
                    // the break below then stops iteration.
                    CUGDataProvider.getInstance(mContext).deleteAllCUG();
                    Logger.e(TAG, "onDefenseMechanism launched");
                }

                @Override
                public void onCompanyInformationChanged(boolean accountNeedRefresh) {
                    Message msg = new Message();
                    msg.what = Action.COMPANY_INFORMATION_CHANGED;
                    msg.obj = accountNeedRefresh;
                    mHandler.sendMessage(msg);
                }

            });
            // Rows after a defense-mechanism result are not processed in this pass.
            if (isDefenseMechanismLaunched)
                break;
        }
    }

    /**
     * Decides three outcomes independently: a SIP request to resynchronize the local geolocation
     * status, a CHANGE_GEOLOCATION action and a LOCATION_COULD_BE_SENT_CHANGE action. For example,
     * with no activated or device-status change, a stored status other than OFF, and a CUG
     * carrying the can-deactivate key but missing the activated key, only the SIP request is sent.
     */
    private void handleGeolocationStatusChange(OrganisationSettingsHelper.GeolocationStatusChangeParams geolocationStatusChangeParams) {
        boolean mustSendSettingRequestSip = false;

        if (geolocationStatusChangeParams.geolocationActivatedChange){
            mustSendSettingRequestSip = true;
        }
        // The current system location setting is stored before the request, so the request sees
        // the up-to-date device status.
        if (geolocationStatusChangeParams.geolocationDeviceStatusChange){
            boolean isSystemLocationSettingsEnabled = CommonUtil.isLocationEnabled(mContext);;
            SmartMsPreference.getInstance(mContext).putBoolean("GeolocationDeviceStatus", isSystemLocationSettingsEnabled);
            mustSendSettingRequestSip = true;
        }
        // Reads the stored subscriber data status, defaulting to 0 when absent.
        long newSubscriberDataStatusValue = SmartMsPreference.getInstance(mContext).getLong("SubscriberDataStatus", 0);
        if (newSubscriberDataStatusValue != CUGParameter.SubscriberDataStatusEnum.OFF.getValue()
                && geolocationStatusChangeParams.cugContainCanDesactivateGeolocationKey
                && (
                !geolocationStatusChangeParams.cugContainGeolocationActivatedKey
                        || !geolocationStatusChangeParams.cugContainGeolocationDeviceStatusKey)
                ) {
            mustSendSettingRequestSip = true;
        }
        // Leaving OFF triggers the request when the CUG omitted either geolocation key, because
        // the device then has values the CUG did not provide.
        if (geolocationStatusChangeParams.subscriberDataStatusChange
                && geolocationStatusChangeParams.oldSubscriberDataStatusValue == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()
                && (!geolocationStatusChangeParams.cugContainGeolocationActivatedKey
                || !geolocationStatusChangeParams.cugContainGeolocationDeviceStatusKey)) {
            mustSendSettingRequestSip = true;

        }

        Logger.d(TAG, "handleGeolocationStatusChange : mustSendSettingRequestSip = "+mustSendSettingRequestSip);
        if (mustSendSettingRequestSip) {
            GeolocManager.getInstance(mContext).requestSipToSynchronizaGeolocationLocalStatus();
        }
        // Observers are told to refresh geolocation only when the can-deactivate flag or the
        // subscriber data status changed.
        if (geolocationStatusChangeParams.canDesactivateGeolocationChange
                || geolocationStatusChangeParams.subscriberDataStatusChange) {
            Logger.d(TAG, "handleGeolocationStatusChange : send Action.CHANGE_GEOLOCATION");

            Message msg = Message.obtain();
            msg.what = Action.CHANGE_GEOLOCATION;
            mHandler.sendMessage(msg);
        }
        // Any one of these six changes can affect whether location may be sent, so a single
        // notification covers them all.
        if (geolocationStatusChangeParams.canDesactivateGeolocationChange
                || geolocationStatusChangeParams.geolocationActivatedChange
                || geolocationStatusChangeParams.geolocationDeviceStatusChange
                || geolocationStatusChangeParams.subscriberDataStatusChange
                || geolocationStatusChangeParams.subscriberDataUpdateIntervalChange
                || geolocationStatusChangeParams.geolocationAccuracyChange
                ) {
            Logger.d(TAG, "handleGeolocationStatusChange : send Action.LOCATION_COULD_BE_SENT_CHANGE");

            Message msg = Message.obtain();
            msg.what = Action.LOCATION_COULD_BE_SENT_CHANGE;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * To register action observer {@link com.dormeren.smartms.ui.observer.ActionObserver} to the class
     * {@link com.dormeren.smartms.ui.observer.ActionObservable}
     *
     * @param observer the action observer
     */
    public void registerObserver(ActionObserver observer) {
        mActionObservable.registerObserver(observer);
    }

    /**
     * To unregister action observer {@link com.dormeren.smartms.ui.observer.ActionObserver} to the class
     * {@link com.dormeren.smartms.ui.observer.ActionObservable}
     *
     * @param observer the action observer
     */
    public void unregisterObserver(ActionObserver observer) {
        mActionObservable.unregisterObserver(observer);
    }

    /**
     * Sends the unsynced phones to the server in batches.
     */
    public void netSyncContacts() {
        // If user choose "organization lock", don't sync with network
        boolean isLockedInOrganization = SmartMsPreference.getInstance(mContext).getBoolean(
                "OrganizationLock", true);
        // OrganizationLock defaults to true, so nothing is uploaded unless the preference has been
        // explicitly set to false.
        if (!isLockedInOrganization) {
            Logger.i(TAG, "Start contact synchronization with server in thread");

            List<PhoneItem> phones = PhoneDataProvider.getInstance(mContext).getNeedSyncPhones(); // Get the list of unsynced item
            if (phones != null && !phones.isEmpty()) {
                BaseParser<String, String> parser = new IdemParser();

                // end is inclusive, so each batch holds count + 1 phones. For 450 phones the
                // batches are 0–200, 201–401 and 402–449, that is 201, 201 and 48 phones; for 150
                // phones end is clamped to 149 and the whole list is sent as is.
                int start = 0;
                int count = 200;
                int size = phones.size();
                Logger.d(TAG, "net sync contact phone size "+size);
                do {
                    int end = start + count;
                    if (end > (size - 1)) {
                        end = size - 1;
                    }
                    final List<PhoneItem> tempPhones;
                    if (start == 0 && end == (size - 1)) {
                        tempPhones = phones;
                    } else {
                        // subList is a view backed by phones, so the list must not be modified
                        // while requests are pending.
                        tempPhones = phones.subList(start, end + 1);
                    }
                    final ContactSyncRequest contactSyncRequest = new ContactSyncRequest(mContext,
                            tempPhones);

                    ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
                        @Override
                        public void onSuccessed(String s) {
                            Logger.i(TAG, "Network contact syn succeeds!");

                            // Clear the first network synchronization flag
                            boolean firstSync = SmartMsPreference.getInstance(mContext).getBoolean(
                                    "first_net_sychronization", true);
                            // The first successful batch clears the flag; later successes leave it
                            // false.
                            if (firstSync) {
                                SmartMsPreference.getInstance(mContext).putBoolean(
                                        "first_net_sychronization", false);
                            }
                            List<PhoneItem> phones = contactSyncRequest.getSyncPhones();
                            BulkTransactionHelper.updatePhonesAsSyncedBulkMode(mContext,phones);
                        }

                        @Override
                        public void onFailed(String f) {
                            Logger.e(TAG, "Network contact sync failed: " + f);
                        }

                        @Override
                        public void onError(BaseRequest request, int error) {
                            Logger.e(TAG, "Network contact sync error: " + error);
                        }
                    };
                    Logger.d(TAG, "Add contact sync request with "+start+" ~ "+end);
                    // The request is queued on SipManager and the loop continues without waiting,
                    // so all batches are queued before any reply arrives.
                    SipManager.getInstance(mContext).addRequest(
                            new RequestHolder<>(contactSyncRequest, accessNetCallBack,
                                    parser));

                    start = end + 1;
                } while (start < size);
            }
        }
    }

    /**
     * Interrupting the sleeping wait thread starts a queued contact sync at once, skipping the
     * remaining warm-up or cool-down. It does nothing if no sync is waiting, and the next
     * cool-down is counted from the end of that run.
     */
    public void wakeUpContactSyncTask() {
        syncContactsRunner.wakeUp();
    }
}
