/*
 * Base for voice-over-IP call screens: subclasses supply the layout, view setup, event wiring and
 * UI updates, while this class routes call events into them. At creation it reads the launch
 * intent's "data_call" value, fetches the current session configuration from VoipStackManager or
 * the bound service, and pushes it through refreshView; later events arrive through onChanged or a
 * local broadcast. refreshView runs RefreshCallViewTask, whose background step filters each action
 * into an (action, data) pair and whose main-thread step handles ringtone and notification side
 * effects before passing the pair to the subclass's updateUI. comeFrom, set from the intent, is
 * shared state that gates the ringtone and feeds the notification and service lookups. Pausing
 * posts an ongoing-call notification, and starting cancels it.
 */
package com.dormeren.smartms.ui.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.KeyEvent;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.NotificationConstant;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.notification.voip.holder.ActiveSessionVoipNoticationHolder;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.service.receiver.SwHeadSetReceiver;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ProximitySensorManager;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Also acts as the headset button handler: onCreate installs this instance through the static
 * SwHeadSetReceiver.setCallHandler.
 */
public abstract class BaseVoipActivity extends BaseActivity
        implements SwHeadSetReceiver.SWHeadSetCallHandler {
    private static final String TAG = Logger.getTagForClass(BaseVoipActivity.class);
    
    /**
     * Intent action for local broadcasts handled by mBaseVoipLocalBroadcastReceiver; senders must
     * put the int action code under BASE_VOIP_ACTION_EXTRA_LOCAL_BROADCAST.
     */
    public static final String BASE_VOIP_INTENT_FILTER_LOCAL_BROADCAST = "BASE_VOIP_INTENT_FILTER_LOCAL_BROADCAST";

    /**
     * Extra key for the int action code; a broadcast without it reads as 0, which matches no case
     * and is ignored.
     */
    public static final String BASE_VOIP_ACTION_EXTRA_LOCAL_BROADCAST = "BASE_VOIP_ACTION_EXTRA_LOCAL_BROADCAST";

    /**
     * Replaced by the value AudioUtil returns on every ringtone start and stop, so callers must
     * not keep their own reference to an older player.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Set in initResolver from the "data_call" extra: 11, 12 and 13 are copied, 14 takes
     * "data_notification_voip_session_in_out" (default 12). It stays 0 when the intent has no
     * extras or another value. A value of 12 suppresses ringtone start and stop and enables the
     * first-joined mapping in RefreshCallViewTask.
     */
    protected int comeFrom;
    /**
     * Points to the most recently started refresh task; onPostExecute clears it, except on the
     * early return for action 11 when the activity is finishing.
     */
    private RefreshCallViewTask mRefreshCallViewTask;
    
    protected AudioManager mAudioManager;
    /**
     * Not assigned here; every use below is null-checked, so a subclass that never sets it just
     * gets no wake-lock handling.
     */
    protected ProximitySensorManager mProximitySensorManager;

    // Remote control button-related APIs, looked up by reflection
    protected ComponentName mRemoteControlResponder;
    /**
     * Resolved once per class load by the static initializer; a null handle makes
     * registerRemoteControl or unregisterRemoteControl do nothing.
     */
    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;

    static {
        // Runs once when the class is loaded, before any instance exists, so both reflective
        // handles are ready by onCreate.
        initializeRemoteControlRegistrationMethods();
    }

    /**
     * Set in onNewIntent for values 11 and 13 just before this instance hands its intent to a new
     * activity and finishes, so the onPause that follows does not post the ongoing-call
     * notification.
     */
    private boolean shouldHideCallNotification = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initView so the subclass can find its views;
        // initEvent then wires events to those views.
        setContentView(getContentLayout());
        CommonUtil.setActivityNotSleep(this);
        initView();
        initEvent();
        // mService is filled in asynchronously by the binding; RefreshCallViewTask waits 500 ms
        // once if it is still null when the first refresh runs.
        bindService(null);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Component for the headset receiver, used by media-button registration in onStart and by
        // the reflective unregister in onDestroy; it must exist before onStart runs.
        mRemoteControlResponder = new ComponentName(getPackageName(), SwHeadSetReceiver.class.getName());
        // Runs after the audio manager and receiver component are set, because the refresh it
        // starts can lead to ringtone playback on the main thread.
        initResolver();
        
        // HeadSet handler for Voip
        SwHeadSetReceiver.setCallHandler(this);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(mBaseVoipLocalBroadcastReceiver,
                new IntentFilter(BASE_VOIP_INTENT_FILTER_LOCAL_BROADCAST));
        // Gives the VoipCallHandler singleton a reference to this screen; initResolver and
        // onNewIntent also reach the service through that singleton.
        VoipCallHandler.getInstance(this).setBaseVoipActivity(this);
    }

    private BroadcastReceiver mBaseVoipLocalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is missing, which falls to the default branch and does
            // nothing.
            int action = intent.getIntExtra(BASE_VOIP_ACTION_EXTRA_LOCAL_BROADCAST, 0);
            switch (action) {
                case Action.VOIP_SESSION_ANSWERED_FROM_OTHER_DEVICE:
                    // stop media player -> if answer from other device
                    Logger.d("VOIP_ACTION|" + TAG, "BASE_VOIP_INTENT_FILTER_LOCAL_BROADCAST with action VOIP_SESSION_ANSWERED_FROM_OTHER_DEVICE = " +  action + " -> stop media player and close activity");
                    // The ringtone is stopped before finish so sound does not continue once the
                    // call was taken elsewhere; the proximity wake lock is then released, since
                    // finish alone does not release it.
                    stopMediaPlayerRingtone();
                    finish();
                    if (mProximitySensorManager != null) {
                        mProximitySensorManager.releaseWakeLock();
                    }
                    
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Looks up both methods on AudioManager by reflection. The null checks make repeated calls
     * harmless. A missing method raises NoSuchMethodException and leaves that handle null; if the
     * register lookup fails, the unregister lookup is not attempted either.
     */
    private static void initializeRemoteControlRegistrationMethods() {
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                        new Class[] {
                            ComponentName.class
                        });
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
                        new Class[] {
                            ComponentName.class
                        });
            }
        } catch (NoSuchMethodException e) {
            // Methods not available: leave them unset.
        }
    }

    /**
     * Invokes the reflected unregister method on mAudioManager with the headset component.
     * Failures inside the call are unwrapped: runtime exceptions and errors are rethrown
     * unchanged, and a checked cause is wrapped in a RuntimeException. An access failure is only
     * printed to standard error.
     */
    private void unregisterRemoteControl() {
        try {
            if (mUnregisterMediaButtonEventReceiver != null) {
                mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
            }
        } catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
    }

    /**
     * Same unwrapping as unregisterRemoteControl, but an access failure is written through Logger
     * instead of standard error.
     */
    protected void registerRemoteControl() {
        try {
            if (mRegisterMediaButtonEventReceiver != null) {
                mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mRemoteControlResponder);
            }
        } catch (InvocationTargetException ite) {
            // Unpack original exception when possible
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                // Unexpected checked exception; wrap and re-throw
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
            Logger.e(TAG, "unexpected " + ie);
        }
    }

    /**
     * Reads the launch intent once. It sets comeFrom, builds the session configuration and starts
     * the first view refresh. Nothing happens when the intent has no extras.
     */
    private void initResolver() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            // getInt returns 0 for a missing key; 0 or any other unlisted value leaves comeFrom
            // unchanged.
            int dataCall = bundle.getInt("data_call");
            switch (dataCall) {
            case 11:
                comeFrom = 11;
                break;
            case 12:
                comeFrom = 12;
                break;
            case 13:
                comeFrom = 13;
                break;
            case 14: 
                // For value 14, the direction comes from a second extra. Example: an intent with
                // data_call 14 and no direction extra gives comeFrom 12, so no ringtone is played.
                comeFrom = bundle.getInt("data_notification_voip_session_in_out", 12);
                break;
            }
            
            VoipSessionConfiguration voipSessionConfiguration = null;
            // While the stack is calling or in a call, the configuration is built live from the
            // stack's participants, configuration and reception time. Otherwise the service's
            // stored configuration for comeFrom is used, and that stays null if the service is not
            // bound yet.
            int callStatus = VoipStackManager.getInstance(getApplicationContext()).getCallStatus();
            if (callStatus == VoipStackManager.STATUS_CALLING 
                    || callStatus == VoipStackManager.STATUS_INCALL) {
                VoipParticipantList voipParticipantList = VoipStackManager.getInstance(getApplicationContext()).getVoipParticipantList();
                Configuration configuration = VoipStackManager.getInstance(getApplicationContext()).getCurrentConfiguration();
                String receptionTime = VoipStackManager.getInstance(getApplicationContext()).getReceptionTime();
                voipSessionConfiguration = new VoipSessionConfiguration(configuration, voipParticipantList, receptionTime);
            } else {
                TOTRMainService service = VoipCallHandler.getInstance(this).getService();
                if (service != null) {
                    voipSessionConfiguration = service.getCurrentVoipConfiguration(comeFrom);
                }
            }
            
            // Runs even with a null configuration; the background task drops a null payload for
            // action 12 but passes it through for 11, 13 and 14.
            refreshView(dataCall, voipSessionConfiguration);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initEvent also runs in onCreate, so on the first start it runs twice; subclass
        // implementations must tolerate repeated calls.
        initEvent();
        // Removes the ongoing-call notification that onPause posted, since the call screen is
        // visible again.
        cancelActiveVoipNotification();
        // Registers the headset receiver component directly on AudioManager each time the screen
        // starts.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    private void cancelActiveVoipNotification() {
        VoipNotificationManager.getInstance(getApplicationContext()).cancelActiveSessionNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Value 0 from a missing key, or any value other than 11, 13 or 14, is ignored.
            int dataCall = bundle.getInt("data_call");
            switch (dataCall) {
                case 11:
                case 13:
                    // For 11 and 13, the flag stops this instance's onPause from posting a
                    // notification. The ringtone is stopped, and the same intent is relaunched as
                    // a new activity with a slide transition while this one finishes.
                    shouldHideCallNotification = true;
                    stopMediaPlayerRingtone();
                    startActivity(intent);
                    finish();
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
                case 14:
                    // For 14, the configuration is rebuilt the same way as in initResolver, but
                    // comeFrom is not re-read from the new intent, so the direction from the
                    // original launch is kept.
                    VoipSessionConfiguration voipSessionConfiguration = null;
                    int callStatus = VoipStackManager.getInstance(getApplicationContext()).getCallStatus();
                    if (callStatus == VoipStackManager.STATUS_CALLING 
                            || callStatus == VoipStackManager.STATUS_INCALL) {
                        VoipParticipantList voipParticipantList = VoipStackManager.getInstance(getApplicationContext()).getVoipParticipantList();
                        Configuration configuration = VoipStackManager.getInstance(getApplicationContext()).getCurrentConfiguration();
                        String receptionTime = VoipStackManager.getInstance(getApplicationContext()).getReceptionTime();
                        voipSessionConfiguration = new VoipSessionConfiguration(configuration, voipParticipantList, receptionTime);
                    } else {
                        TOTRMainService service = VoipCallHandler.getInstance(this).getService();
                        if (service != null) {
                            voipSessionConfiguration = service.getCurrentVoipConfiguration(comeFrom);
                        }
                    }

                    refreshView(dataCall, voipSessionConfiguration);
                    break;
            }
        }
    }

    /**
     * Posts the ongoing-call notification only when the service is bound, the hide flag is off and
     * the stack is not idle; otherwise it only logs a warning.
     */
    protected void showNotification() {
        if (mService != null && !shouldHideCallNotification) {
            int voipStackStatus = VoipStackManager.getInstance(this).getCallStatus();
            if (voipStackStatus != VoipStackManager.STATUS_IDLE) {
                ActiveSessionVoipNoticationHolder voipNoticationHolder = null;
                String notificationId = "";
                switch (voipStackStatus) {
                    case VoipStackManager.STATUS_CALLING:
                    case VoipStackManager.STATUS_INCALL:
                        Configuration configuration = VoipStackManager.getInstance(this).getCurrentConfiguration();
                        VoipParticipantList voipParticipantList = VoipStackManager.getInstance(this).getVoipParticipantList();
                        String recipientTime = VoipStackManager.getInstance(this).getReceptionTime();
                        VoipSessionConfiguration currentVoipSession = new VoipSessionConfiguration(configuration, voipParticipantList, recipientTime);
                        
                        // The notification id is the configuration's localId, falling back to
                        // sessionId when localId is empty; showNotification receives it inside the
                        // holder.
                        notificationId = configuration.localId;
                        if (StringUtil.isEmpty(notificationId)) {
                            notificationId = configuration.sessionId;
                        }
                        voipNoticationHolder = new ActiveSessionVoipNoticationHolder(notificationId, comeFrom, currentVoipSession, voipStackStatus);
                        VoipNotificationManager.getInstance(getApplicationContext()).showNotification(voipNoticationHolder);
                        break;
                    default:
                        // Covers every non-idle status other than calling and in-call, such as
                        // STATUS_INIT. Here the configuration comes from the service for the
                        // current comeFrom instead of from the live stack.
                        currentVoipSession = mService.getCurrentVoipConfiguration(comeFrom);
                        configuration = currentVoipSession.getSessionConfigaration();
                        
                        notificationId = configuration.localId;
                        if (StringUtil.isEmpty(notificationId)) {
                            notificationId = configuration.sessionId;
                        }
                        voipNoticationHolder = new ActiveSessionVoipNoticationHolder(notificationId, comeFrom, currentVoipSession, voipStackStatus);
                        VoipNotificationManager.getInstance(getApplicationContext()).showNotification(voipNoticationHolder);
                        break;
                }
                Logger.d("VOIP_NOTIFICATION|" + TAG, "Show voip call notification : OK! ");
                // Once the call has moved into a notification, the ringtone is stopped, subject to
                // the comeFrom 12 rule in stopMediaPlayerRingtone.
                stopMediaPlayerRingtone();
            }
        } else {
            Logger.w("VOIP_NOTIFICATION|" + TAG, "showNotification : can not show voip call notification, "
                    + "because mService = " + mService + " - shouldHideCallNotification = " +  shouldHideCallNotification);
        }
    }

    @Override
    protected void onPause() {
        // The notification is posted before super.onPause, so leaving an active call screen leaves
        // a visible entry; onStart cancels it when the screen returns.
        showNotification();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate and onStart: the local receiver is removed, the media-button
        // receiver is unregistered through reflection, and the subclass clears its idle-action
        // handler.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBaseVoipLocalBroadcastReceiver);
        unregisterRemoteControl();
        cancelHandlerActionIdle();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and Home does nothing here; the method returns false for every
        // key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onChanged(int tag, Object data) {
        // Observer callback. Four actions are handled directly on the calling thread; every other
        // tag goes through refreshView and reaches updateUI on the main thread.
        Logger.d("VOIP_ACTION|", "onChanged: " + " update ui with action " + Action.VOIP_ACTIONS.get(tag) + " => " + tag);

        switch (tag) {
            // Closing releases the proximity wake lock as well, matching the broadcast handler's
            // answered-elsewhere path.
            case Action.CLOSE_VOIP_ACTIVITY: {
                finish();
                if (mProximitySensorManager != null) {
                    mProximitySensorManager.releaseWakeLock();
                }
                break;
            }

            case Action.STOP_RING_TONES: {
                stopMediaPlayerRingtone();
                break;
            }

            // Opens VoipSearchActivity in existing-conversation mode. It passes everyone already
            // in the session and the contacts of the conversation tied to the session's group, so
            // the picker can exclude or preselect them.
            case Action.INVITE_TO_WALKIE_TALKIE_SESSION: {
                Intent intent = new Intent(this, VoipSearchActivity.class);
                
                //Read data who is in session
                Set<PhoneItem> phoneItemSet = new HashSet<PhoneItem>();
                VoipParticipantList voipParticipantList = VoipStackManager.getInstance(SmartMsApplication.getContext()).getVoipParticipantList();
                if (voipParticipantList.getVoipAttendingParticipant() != null && voipParticipantList.getVoipAttendingParticipant().size() != 0) {
                    // Attending and invited participants are merged through a HashSet, so
                    // duplicates collapse according to PhoneItem's equals and hashCode; the set's
                    // iteration order is what the list gets.
                    phoneItemSet.addAll(voipParticipantList.getVoipAttendingParticipant());
                }
                if (voipParticipantList.getVoipInvitedParticipant() != null && voipParticipantList.getVoipInvitedParticipant().size() != 0) {
                    phoneItemSet.addAll(voipParticipantList.getVoipInvitedParticipant());
                }
                ArrayList<PhoneItem> phoneItemList = new ArrayList<PhoneItem>(phoneItemSet);
                ArrayList<ContactItem> contactItemList = new ArrayList<ContactItem>();
                String sessionGroupId = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionGroupId();
                // With no group id, or no thread for it, an empty contact list is sent rather than
                // null.
                if (!StringUtil.isEmpty(sessionGroupId)) {
                    ThreadItem threadItem = ThreadDataProvider.getInstance(SmartMsApplication.getContext()).getThreadByGroupId(sessionGroupId);
                    if (threadItem != null) {
                        contactItemList = ThreadDataProvider.getInstance(SmartMsApplication.getContext()).getContactsItemInThread(threadItem.getId());
                    }
                }
                
                intent.putParcelableArrayListExtra("data_voip_participant_list", phoneItemList);
                intent.putParcelableArrayListExtra("data_voip_group_in_thread_list", contactItemList);
                intent.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION);
                // The result comes back under WalkieTalkieActivity.VOIP_CONTACT_REQUEST_CODE to
                // whichever subclass handles onActivityResult.
                startActivityForResult(intent, WalkieTalkieActivity.VOIP_CONTACT_REQUEST_CODE);
                break;
            }

            case Action.GO_TO_CONVERSATION_ACTION: {
                // Finds the stored session by the current configuration's localId. The
                // conversation is opened and this screen finished only when a stored session
                // exists; otherwise the action does nothing.
                Configuration configuration = VoipStackManager.getInstance(this).getCurrentConfiguration();
                String localId = configuration.localId;
                VoipSessionDataProvider voipSessionDataProvider = VoipSessionDataProvider.getInstance(this);
                VoipSessionItem voipSessionItem = voipSessionDataProvider.getVoipSessionByLocalId(localId);
                
                if (voipSessionItem != null) {
                    String threadId = voipSessionItem.getThreadId();
                    IntentUtil.startConversation(this, null, null, threadId);
                    finish();
                }
                break;
            }

            default: {
                refreshView(tag, data);
            }
                break;
        }
    }

    /**
     * true asks for the proximity wake lock through setProximityWakeLock(true, true); false
     * releases it. Both are skipped when no manager was set.
     */
    public void enableProximitySensor(boolean on) {
        if (mProximitySensorManager != null) {
            if (on) {
                //start earpiece
                mProximitySensorManager.setProximityWakeLock(true, true);
            } else {
                //stop earpiece
                mProximitySensorManager.releaseWakeLock();
            }
        }
    }

    /**
     * A new task is created on every call because an AsyncTask instance can run only once; the
     * field keeps just the latest one.
     */
    private void refreshView(int action, Object data) {
        Logger.d("VOIP_Walkie_Talkie|", "refreshview => action " + action + " tag ");
        mRefreshCallViewTask = new RefreshCallViewTask();
        mRefreshCallViewTask.execute(action, data);
    }

    /**
     * Takes params[0] as an Integer action code and params[1] as its payload. doInBackground
     * returns a pair to deliver, or null to drop the event; onPostExecute applies side effects and
     * calls updateUI with a possibly rewritten action.
     */
    private class RefreshCallViewTask extends AsyncTask<Object, Void, Pair<Integer, Object>> {
        
        @Override
        protected Pair<Integer, Object> doInBackground(Object... params) {
            // A task cancelled before it ran yields null, so onPostExecute would skip updateUI.
            if (isCancelled()) {
                Logger.i("VOIP_ACTION|" + TAG, "CANCEL RefreshCallViewTask");
                return null;
            }
            
            // Waits a single 500 ms for the service binding when it is not ready yet; mService is
            // not checked again afterwards.
            if (mService == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            int action = (Integer) params[0];
            Object data = params[1];
            
            Pair<Integer, Object> pair = null;

            // Unknown action codes leave pair null, so they never reach updateUI.
            switch (action) {
                case 11: {
                    pair = new Pair<Integer, Object>(11, data);
                    break;
                }

                case 12: {
                    // For 12, a null configuration is dropped.
                    if (data != null) {
                        VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) data;
                        pair = new Pair<Integer, Object>(12, voipSessionConfiguration);
                    }
                    break;
                }
                case 13: {
                    pair = new Pair<Integer, Object>(13, data);
                    break;
                }
                case 14: {
                    pair = new Pair<Integer, Object>(14, data);
                    break;
                }
                case Action.VOIP_CALL_STATUS_IDLE: {
                    pair = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_IDLE, data);
                    break;
                }

                case Action.VOIP_CALL_STATUS_CALLING: {
                    // The calling status is delivered with an empty string instead of the incoming
                    // payload.
                    pair = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_CALLING, "");
                    break;
                }

                case Action.VOIP_CALL_STATUS_INCALL: {
                    pair = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_INCALL, data);
                    break;
                }

                case Action.VOIP_NEW_PUSH_TO_TALK_STATUS: {
                    PhoneItem phoneItemSpeaking = null;
                    if (data != null) {
                        phoneItemSpeaking = (PhoneItem) data;
                    }
                    
                    // A speaker change is forwarded only while the stack reports STATUS_INCALL,
                    // and a null payload is passed through as a null speaker.
                    if (VoipStackManager.getInstance(mService).getCallStatus() == VoipStackManager.STATUS_INCALL) {
                        pair = new Pair<Integer, Object>(Action.VOIP_NEW_PUSH_TO_TALK_STATUS, phoneItemSpeaking);
                    }
                    break;
                }
                case Action.VOIP_PUSH_TO_TALK_FAIL: {
                    pair = new Pair<Integer, Object>(Action.VOIP_PUSH_TO_TALK_FAIL, data);
                    break;
                }
                case Action.VOIP_INCOMMING_PARTCIPANT_LIST: {
                    if (data != null) {
                        VoipParticipantList list = ((VoipParticipantList) data);
                        pair = new Pair<Integer, Object>(Action.VOIP_INCOMMING_PARTCIPANT_LIST, data);
                        Logger.d("VOIP_Walkie_Talkie|" + TAG, "VOIP_INCOMMING_PARTCIPANT_LIST = " + pair.toString());
                    }
                    break;
                }
                case Action.VOIP_PARTICIPANT_JOINED: {
                    if (data != null) {
                        PhoneItem phoneItem = (PhoneItem) data;
                        if (phoneItem != null) {
                            // The participant count is read from the stack at the time the task
                            // runs. Example: comeFrom 12 and count 1 gives
                            // VOIP_CALL_STATUS_FIRST_JOINED, and the break leaves the switch with
                            // that pair. A count of 2, or any other comeFrom, gives
                            // VOIP_PARTICIPANT_JOINED.
                            int countInSessionParticipant = VoipStackManager.getInstance(getApplicationContext()).getCountParticipant();
                            if (countInSessionParticipant == 1 && comeFrom == 12) {
                                pair = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_FIRST_JOINED, data);
                                break;
                            }
                            pair = new Pair<Integer, Object>(Action.VOIP_PARTICIPANT_JOINED, data);
                        }
                    }
                    break;
                }
                case Action.VOIP_PARTCIPANT_LEFT: {
                    if (data != null) {
                        PhoneItem phoneItem = (PhoneItem) data;
                        if (phoneItem != null) {
                            pair = new Pair<Integer, Object>(Action.VOIP_PARTCIPANT_LEFT, data);
                        }
                    }
                    break;
                }
                case Action.VOIP_PARTICIPANT_REFUSED: {
                    // The payload is expected to be a Pair of PhoneItem and String; only the
                    // PhoneItem is checked, and the whole pair is forwarded.
                    Pair<PhoneItem, String> pairUpdatePhoneItem = (Pair<PhoneItem, String>) data;
                    PhoneItem phoneItem = pairUpdatePhoneItem.first;
                    if (phoneItem != null) {
                        pair = new Pair<Integer, Object>(Action.VOIP_PARTICIPANT_REFUSED, data);
                    }
                    break;
                }
                case Action.VOIP_CALL_VIEW_IDLE:
                    Logger.d("VOIP_ACTION|", "VOIP_CALL_VIEW_IDLE");
                    pair = new Pair<Integer, Object>(Action.VOIP_CALL_VIEW_IDLE, data);
                    break;
                case Action.MUTE_ACTION:
                    Logger.d("VOIP_ACTION|", "MUTE_ACTION");
                    pair = new Pair<Integer, Object>(Action.MUTE_ACTION, data);
                    break;
                case Action.VOIP_PARTICIPANT_INVITED:
                    if (data != null) {
                        // The payload is expected to be a Pair of a String and the invited list;
                        // it is forwarded only when that list has at least one entry.
                        Pair<String, List<PhoneItem>> swToAndInvitedPhoneItemListPair = (Pair<String, List<PhoneItem>>) data;
                        List<PhoneItem> invitedPhoneItemList = swToAndInvitedPhoneItemListPair.second;
                        if (invitedPhoneItemList != null && invitedPhoneItemList.size() > 0) {
                            pair = new Pair<Integer, Object>(Action.VOIP_PARTICIPANT_INVITED, data);
                            Logger.d("VOIP_Walkie_Talkie|" + TAG, "VOIP_PARTICIPANT_INVITED = " + invitedPhoneItemList);
                        }
                    }
                    
                    break;
                case Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED:
                    pair = new Pair<Integer, Object>(Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED, data);
                    break;
                case Action.VOIP_START_CALL:
                    pair = new Pair<Integer, Object>(Action.VOIP_START_CALL, data);
                    break;
                case Action.WALKIE_TALKIE_SHOW_CONTACT_DETAIL_ACTION:
                    pair = new Pair<Integer, Object>(Action.WALKIE_TALKIE_SHOW_CONTACT_DETAIL_ACTION, data);
                    break;
                case Action.VOIP_CHANNEL_AUTORECONNECT:
                    pair = new Pair<Integer, Object>(Action.VOIP_CHANNEL_AUTORECONNECT, data);
                    break;
                case Action.VOIP_ENDING_CALL:
                    pair = new Pair<Integer, Object>(Action.VOIP_ENDING_CALL, data);
                    break;
            }
            return pair;
        }

        @Override
        protected void onPostExecute(Pair<Integer, Object> result) {
            super.onPostExecute(result);
            // A null result skips every side effect and updateUI, but the task reference is still
            // cleared.
            if (result != null) {
                int action = result.first;
                Object second = result.second;

                switch (action) {
                    case 11: {
                        // Returns before updateUI and before mRefreshCallViewTask is cleared, so a
                        // finishing screen neither rings nor updates.
                        if (isFinishing()) {
                            Logger.w(TAG, "ENTRANCE_TYPE_INCOMMING but activity is finishing or destroyed : do not start media player ringtone !");
                            // Consider activity is finishing or destroyed !
                            return;
                        }
                        // On WalkieTalkieActivity the ringtone plays only when the autoresponse
                        // preference is false; the preference defaults to true, so there is no
                        // ring unless the user turned it off.
                        if (BaseVoipActivity.this instanceof WalkieTalkieActivity) {
                            boolean isAutoresponseEnable = SmartMsPreference.getInstance(BaseVoipActivity.this).getBoolean("setting_walkie_talkie_autoresponse", true);
                            if (!isAutoresponseEnable) {
                                startMediaPlayerRingtone();
                            }
                        } else {
                            startMediaPlayerRingtone();
                        }
                        break;
                    }

                    // For 14, the active-session notification and the clicked call notification
                    // are cancelled. The action is then rewritten from the live stack status, and
                    // the payload is refreshed so updateUI sees the current state instead of the
                    // one captured at launch.
                    case 14: {
                        int callStatus = VoipStackManager.getInstance(getApplicationContext()).getCallStatus();
                        cancelActiveVoipNotification();
                        Logger.d("VOIP_NOTIFICATION|" + TAG, "ENTRANCE_TYPE_NOTIFICATION_VOIP with statusCall = " + callStatus + " - with inOutStatus = "  +comeFrom);
                        if (second != null) {
                            VoipSessionConfiguration voipSessionConifuration = (VoipSessionConfiguration)second;
                            if (voipSessionConifuration != null) {
                                String localId = voipSessionConifuration.getSessionConfigaration().localId;
                                if (!StringUtil.isEmpty(localId)) {
                                    Logger.d("VOIP_NOTIFICATION|" + TAG, "must cancel notification who is clicked !!");
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The call notification is cancelled by localId tag plus the
                                    // NOTIFICATION_VOIP_CALL id; an empty localId skips this.
                                    notificationManager.cancel(localId, NotificationConstant.NotificationKey.NOTIFICATION_VOIP_CALL);
                                }
                            }
                        }
                        
                        // Status mapping: INIT becomes comeFrom; IDLE becomes
                        // VOIP_CALL_STATUS_IDLE, refreshes contacts and stops the ringtone;
                        // CALLING and INCALL map to their actions, and INCALL also stops the
                        // ringtone; any other status keeps 14. Example: tapping the notification
                        // during an active call delivers VOIP_CALL_STATUS_INCALL.
                        switch (callStatus) {
                            case VoipStackManager.STATUS_INIT:
                                action = comeFrom;
                                break;
                            case VoipStackManager.STATUS_IDLE:
                                action = Action.VOIP_CALL_STATUS_IDLE;
                                updateContactData();
                                stopMediaPlayerRingtone();
                                break;
                            case VoipStackManager.STATUS_CALLING:
                                action = Action.VOIP_CALL_STATUS_CALLING;
                                break;
                            case VoipStackManager.STATUS_INCALL:
                                action = Action.VOIP_CALL_STATUS_INCALL;
                                stopMediaPlayerRingtone();
                                break;
                            default:
                        }
                        if (callStatus == VoipStackManager.STATUS_CALLING 
                             || callStatus == VoipStackManager.STATUS_INCALL) {
                            VoipParticipantList voipParticipantList = VoipStackManager.getInstance(getApplicationContext()).getVoipParticipantList();
                            Configuration configuration = VoipStackManager.getInstance(getApplicationContext()).getCurrentConfiguration();
                            String receptionTime = VoipStackManager.getInstance(getApplicationContext()).getReceptionTime();
                            second = new VoipSessionConfiguration(configuration, voipParticipantList, receptionTime);
                        } else {
                            // Without a bound service, the payload carried by the task is kept.
                            if (mService != null) {
                                second = mService.getCurrentVoipConfiguration(comeFrom);
                            }
                        }
                        break;
                    }

                    // These three states mean ringing should end, so the ringtone is stopped
                    // before the subclass redraws.
                    case Action.VOIP_CALL_STATUS_IDLE:{
                        stopMediaPlayerRingtone();
                        break;
                    }
                    case Action.VOIP_CALL_STATUS_INCALL: {
                        stopMediaPlayerRingtone();
                        break;
                    }
                    case Action.VOIP_CALL_STATUS_FIRST_JOINED: {
                        stopMediaPlayerRingtone();
                        break;
                    }
                }
                // The subclass receives the possibly rewritten action and payload on the main
                // thread.
                updateUI(action, second);
            }
            mRefreshCallViewTask = null;
        }
    }

    protected void startMediaPlayerRingtone() {
        // When comeFrom is 12, neither start nor stop touches the player, so these two must stay
        // gated by the same condition or a started ringtone could not be stopped here.
        if (comeFrom != 12) {
            mediaPlayer = AudioUtil.startMediaPlayerRingtone(mediaPlayer, R.raw.ringtone, this, true);
        }
    }

    protected void stopMediaPlayerRingtone() {
        if (comeFrom != 12) {
            mediaPlayer = AudioUtil.stopMediaPlayerRingtone(mediaPlayer, this, true);
        }
    }
    
    /**
     * Called on the main thread when a notification-launched screen finds the stack idle.
     */
    public abstract void updateContactData();

    /**
     * Called from onDestroy before super.onDestroy.
     */
    public abstract void cancelHandlerActionIdle();

    /**
     * Receives every refresh that survives the background filter, on the main thread after the
     * ringtone side effects.
     */
    public abstract void updateUI(int action, Object data);

    /**
     * Called once in onCreate after initView and again in every onStart.
     */
    public abstract void initEvent();

    /**
     * Passed to setContentView at the start of onCreate.
     */
    public abstract int getContentLayout();

    /**
     * Called once in onCreate right after the layout is set.
     */
    public abstract void initView();
}
