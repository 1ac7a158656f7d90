/*
 * Runs one process-wide VoIP stack through each call. Before starting the Stack it fills a
 * Configuration with the local address, the server address, the subscriber number and the
 * password. It then reacts to the started, stopped, event and alive messages that the Stack posts
 * back through Handlers. Shared fields hold the session identifiers, the call status, the
 * participant lists and the push-to-talk floor state. Stack events update these fields, write
 * times and status to the session or channel records, and notify registered observers with an
 * Action code. A call starts in voipCall or startChannel, moves through the started handler and
 * participant events, and ends in stopVoip, which waits for the stopped handler or a two-second
 * fallback before postStoppedVoipTask resets everything to idle.
 */
package com.dormeren.smartms.network.voip;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.google.gson.Gson;
import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.helper.VoipParticipantParseHelper;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.DataConnectivitySwitchManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.JsonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;
import com.dormeren.smartms.util.timer.VoipCallTimer;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages calls with VoIP protocol
 *
 */
public class VoipStackManager implements WTRetryManager.INetworkChanged {

    private static final String TAG = Logger.getTagForClass(VoipStackManager.class);

    /**
     * Values held in callStatus. changeStackStatus treats STATUS_INIT as the invitation stage and
     * STATUS_IDLE as the end of a call; CALLING and INCALL are only recorded. The stopped handler
     * and the disconnection sound both branch on these values.
     */
    public static final int STATUS_INIT = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CALLING = 1;
    public static final int STATUS_INCALL = 2;

    /**
     * Direction values for mCurrentSessionIncomingOutgoingStatus. On an incoming session the
     * started handler goes in-call at once, while an outgoing one first needs a session id. The
     * direction also decides whether stopVoip stops the outgoing ringtone or cancels the answer
     * timer.
     */
    public static final int SESSION_INCOMING = 0;
    public static final int SESSION_OUTGOING = 1;

    /**
     * Every sendVoipStatus call goes through this observable to the observers added with
     * registerObserver.
     */
    private final ActionObservable mActionObservable = new ActionObservable();

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile VoipStackManager mInstance = null;
    private final Context mContext;
    private Stack mVoipStack;
    private StackEventHandler mEventHandler;

    private VoipCallTimer mCallTimerManager;
    private WTRetryManager mWtRetryManager;

    /**
     * Starts as the configuration's sessionId, is overwritten by the id the started handler
     * receives, and is cleared to null by the full teardown in postStoppedVoipTask.
     */
    private String mCurrentSessionId;
    private String mSessionGroupId;

    /**
     * Key used to look up the session record or channel record for time and status updates. A
     * ParticipantInvited event can replace it, and the full teardown clears it, so any record
     * update must happen before that reset.
     */
    private String mLocalId;
    /**
     * Comma-joined recipient string taken from the configuration; each ParticipantInvited event
     * with added users appends ",<added>" to it.
     */
    private String mSwTo;
    /**
     * incoming or outgoing status of the current session
     */
    private int mCurrentSessionIncomingOutgoingStatus;

    /**
     * type of the current session (e.g. PoC or live)
     */
    private String mCurrentSessionType;

    /**
     * Current value out of STATUS_INIT, IDLE, CALLING and INCALL; changeStackStatus is the only
     * method that writes it.
     */
    private int callStatus = STATUS_IDLE;
    private boolean mIsMute;

    private String mReceptionTime = null;

    /* begin POC parameters */
    private boolean iAmTalking = false;
    /**
     * Attending participants keyed by their international number, which includes the "+" prefix.
     * retrievePocFloorOwnerPhoneItem builds a key in the same form to resolve the floor owner to a
     * contact.
     */
    private HashMap<String, PhoneItem> mConversationParticipantList = new HashMap<>();
    /**
     * Raw "FloorOwner" value from the stack JSON, or null when the floor is free or is held by
     * this device; the text before "@" is read as a phone number.
     */
    private String pocFloorOwner = null;
    /**
     * True while someone, this device included, is believed to hold the push-to-talk floor.
     */
    private boolean pocTalking = false;
    /* end POC parameters */

    private VoipParticipantList mVoipParticipantList;
    /**
     * The first tone plays when an outgoing live call starts; the second replaces it after a
     * ParticipantReached event while the call is still ringing.
     */
    private final int FIRST_OUTGOING_RINGTONE_ID = R.raw.call_in_progress;
    private final int SECOND_OUTGOING_RINGTONE_ID = R.raw.call_ringing;

    /**
     * Reassigned from every AudioUtil start or stop call, so it always holds the player those
     * helpers returned last.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set while stopVoip waits for the stack's stopped event; it makes repeated stopVoip calls
     * return at once and is cleared in postStoppedVoipTask.
     */
    private boolean isStopping = false;
    /**
     * Holds the two-second stop fallback. It is non-null only between a stopVoip that waits and
     * either the stopped event or the end of the timeout.
     */
    private Handler mStackStoppedHandler = null;
    /**
     * One-shot listener: postStoppedVoipTask calls it once after a full teardown and then drops
     * it.
     */
    private StoppedVoipSessionCallback mStoppedVoipSessionCallback;

    /**
     * True after startChannel and false after voipCall or a full teardown. Reconnect handling and
     * the channel rules in handleParticipant depend on it.
     */
    private boolean channelSession;
    /**
     * Set when a channel reports disconnected-and-reconnecting; cleared by the next started
     * message or by a full teardown.
     */
    private boolean reconnecting;

    /**
     * Static stack settings (log level, user agent, global map) are applied before the Stack
     * instance is created. The event handlers are wired before the retry manager, which gets this
     * instance as its network listener.
     */
    private VoipStackManager(Context context) {
        mContext = context;

        loadVoipStackParams();
        mVoipStack = new Stack();

        mCallTimerManager = VoipCallTimer.getInstance(mContext);

        initializeHandler();

        mWtRetryManager = new WTRetryManager(mContext, this);
    }

    /**
     * Used by the stop fallback to replace a Stack that never reported stopped. The new instance
     * has no event handler until voipCall, startChannel or isSessionAlive sets one.
     */
    private void reloadStack() {
        loadVoipStackParams();
        mVoipStack = new Stack();
    }

    /**
     * Double-checked lock: only the first call's context is kept, and contexts passed later are
     * ignored.
     */
    public static VoipStackManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoipStackManager.class) {
                if (mInstance == null)
                    mInstance = new VoipStackManager(context);
            }
        }
        return mInstance;
    }

    /**
     * put participant list in a Hash Map with getInternationalNumber like Key
     * to allow retrieve participant name while mediaBurst
     */
    private void populateParticipantConversationList(ArrayList<PhoneItem> attendingList) {
        // Builds a new map instead of clearing the old one, so a map returned earlier by
        // getConversationParticipantList keeps its entries. For duplicate numbers the last item
        // wins, and an empty list leaves an empty map.
        mConversationParticipantList = new HashMap<>();
        if (attendingList.size() > 0) {
            for (PhoneItem phoneItem : attendingList) {
                mConversationParticipantList.put(phoneItem.getInternationalNumber(), phoneItem);
            }
        }
    }

    /**
     * Changes the status of the VoIP stack
     *
     * @param status
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void changeStackStatus(int status, int inOut) {

        // IDLE clears the displayed message id and tells the connectivity switch that the call
        // ended. INIT resets mute, records inOut as the session direction and reports an
        // invitation. For all other statuses inOut is ignored.
        if (status == STATUS_IDLE) {
            VoipCallHandler.getInstance(mContext).setDisplayMessageUUID(null);
            DataConnectivitySwitchManager.getInstance(mContext).onCallEnded();
        } else if (status == STATUS_INIT) {
            initMute();
            mCurrentSessionIncomingOutgoingStatus = inOut;
            DataConnectivitySwitchManager.getInstance(mContext).onCallInvitatinReceived();
        }

        callStatus = status;

        Logger.d("VOIP_STACK|", "status stack voip changed to = " + status);
    }

    /**
     * Wires the four Handlers the Stack posts to: generic events, started, stopped and alive. Each
     * reads its values from named keys in the message Bundle.
     */
    private void initializeHandler() {
        // voip event handler manager
        mEventHandler = new StackEventHandler();
        mEventHandler.setEventHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String eventName = b.getString("EVENT_NAME");
                String content = b.getString("EVENT_CONTENT");
                Logger.d("VOIP_STACK|" + TAG, "Receive EVENT Handler  " + eventName
                        + "  With CONTENT =  " + content);
                // Only channel sessions react to a reconnect notice; for ordinary calls the event
                // is dropped.
                if (eventName.equals("SW_SIP_EVENT_DISCONNECTED_AND_RECONNECTING")) {
                    // only channel sessions try to reconnect
                    if (channelSession) {
                        mWtRetryManager.tryToReconnet();
                        handleReconnecting();
                    }
                } else {
                    // Every other event goes to participant handling first. During a PoC session
                    // it then also goes to floor handling, so a "ParticipantList" event updates
                    // both the lists and the floor owner.
                    handleParticipant(eventName, content);
                    if ("PoC".equals(mCurrentSessionType)) {
                        handleMediaburstEvent(eventName, content);
                    }
                }
            }
        });
        mEventHandler.setStartedHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A started message ends any reconnection phase, including a channel that came
                // back after DISCONNECTED_AND_RECONNECTING.
                reconnecting = false;

                Bundle b = msg.getData();
                String eventName = b.getString("START_STATUS");
                // The session id reported by the stack replaces the one copied from the
                // configuration.
                mCurrentSessionId = b.getString("START_STATUS_CONTENT");
                Logger.d("VOIP_STACK|" + TAG, "STARTED from STACK (Voip Connected) with STATUS = " + eventName + "  and SessionID = " + mCurrentSessionId);

                // Incoming calls are connected as soon as the stack starts: status INCALL, start
                // time written, timer started, observers told.
                if (mCurrentSessionIncomingOutgoingStatus == SESSION_INCOMING) {
                    changeStackStatus(STATUS_INCALL, SESSION_INCOMING);
                    updateCallStartTime();
                    mCallTimerManager.start();
                    sendVoipStatus(Action.VOIP_CALL_STATUS_INCALL, null);
                } else {
                    // For outgoing sessions nothing happens without a session id; an empty one is
                    // only logged.
                    if (!StringUtil.isEmpty(mCurrentSessionId)) {

                        Logger.d("VOIP_Call|" + TAG, "VOIP_CALL_OUTGOING_SESSIONID_RECEIVED");
                        // A channel is in-call as soon as it starts: its record is marked active
                        // with a start date, and its local id is saved as the last active channel.
                        // An ordinary outgoing call only stores the session id here and goes
                        // in-call on the first ParticipantJoined.
                        if (channelSession && !StringUtil.isEmpty(mLocalId)) {
                            VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(mContext).getVoipChannelBySessionId(mLocalId);
                            if (null != voipChannelItem) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("last_activation_start_date", String.valueOf(System.currentTimeMillis()));
                                contentValues.put("active_channel", VoipChannelItem.CHANNEL_ACTIVE);

                                VoipChannelDataProvider.getInstance(mContext).updateVoipChannel(voipChannelItem, contentValues);
                                SmartMsPreference.getInstance(mContext).putString("setting_last_active_channel_session_id", mLocalId);
                            }

                            changeStackStatus(STATUS_INCALL, SESSION_OUTGOING);
                            updateCallStartTime();
                            mCallTimerManager.start();
                        } else {
                            VoipSessionItem currentVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(mLocalId);
                            if (currentVoipSessionItem != null) {
                                ContentValues values = new ContentValues();
                                values.put("session_id", mCurrentSessionId);
                                VoipSessionDataProvider.getInstance(mContext).updateVoipSession(currentVoipSessionItem, values);
                            }
                        }

                        // If the status is already IDLE, the call was ended before the stack
                        // reported started. The stack is then cancelled and the ringtone stopped
                        // instead of announcing the session id.
                        if (callStatus == STATUS_IDLE) {
                            mVoipStack.stop(Stack.STOP_CANCEL);
                            if (mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING) {
                                stopMediaPlayerOutgoingRingtone(mCurrentSessionType);
                            }
                        } else {
                            sendVoipStatus(Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED, mCurrentSessionId);
                        }
                    } else
                        Logger.w("VOIP_Call|" + TAG, "VOIP_CALL_OUTGOING_SESSIONID_NOT_RECEIVED");
                }
            }
        });
        mEventHandler.setStoppedHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String eventName = b.getString("STOP_STATUS");
                String content = b.getString("STOP_STATUS_CONTENT");
                Logger.d("VOIP_STACK|" + TAG, "STOPPED Stack RECEIVED with STATUS = " + eventName + "  and CONTENT = " + content);

                // Ignored when the status is already IDLE or INIT. For example, once the stop
                // fallback has run the full teardown, a late stopped event does nothing.
                if (callStatus != STATUS_IDLE && callStatus != STATUS_INIT) {
                    // The reason starts as success. SW_SIP_STOP_STATUS_DISCONNECT gives
                    // NO_NETWORK. Otherwise the content, or its parsed error value when it is
                    // JSON, is looked up in CLIENT_STACK_REASON_MAP, and a key that is not in the
                    // map keeps success.
                    int clientReason = VoipSessionItem.END_CALL_STATUS_SUCCESS;

                    if (!StringUtil.isEmpty(eventName)
                            && eventName.equals("SW_SIP_STOP_STATUS_DISCONNECT")) {
                        clientReason = VoipSessionItem.NO_NETWORK;
                    } else if (!StringUtil.isEmpty(content)) {
                        Integer clientReasonInteger;
                        if (!JsonUtil.isJSONValid(content)) {
                            clientReasonInteger = VoipEventParams.VoipStopClientReason.CLIENT_STACK_REASON_MAP
                                    .get(content);
                        } else {
                            clientReasonInteger = VoipEventParams.VoipStopClientReason.CLIENT_STACK_REASON_MAP
                                    .get(JsonUtil.parseErrorObject(content));
                        }
                        if (clientReasonInteger != null) {
                            clientReason = clientReasonInteger;
                        }
                    }
                    /*
                     * stopped event received: cancel the pending stop timeout
                     */
                    if (mStackStoppedHandler != null) {
                        // Cancelling the pending fallback here keeps postStoppedVoipTask from
                        // running a second time for the same stop.
                        mStackStoppedHandler.removeCallbacksAndMessages(null);
                        mStackStoppedHandler = null;
                    }
                    postStoppedVoipTask(clientReason);
                }
            }
        });
        // Forwards each alive reply to the listener given to the most recent isSessionAlive call,
        // if there is one.
        mEventHandler.setAliveHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String status = b.getString("ALIVE_STATUS");
                String content = b.getString("ALIVE_STATUS_CONTENT");
                Logger.d("VOIP_STACK|" + TAG, "ALIVE Stack RECEIVED with STATUS = " + status + "  and CONTENT = " + content);
                Logger.e("VOIP_STACK|" + TAG, "IsAlive received with STATUS = " + status);
                if (mAliveListener != null) {
                    mAliveListener.onAliveResponse(status, content);
                }
            }
        });
    }

    private AliveListener mAliveListener;

    /**
     * Checks whether the session is reachable before establishing a call
     *
     * @param configuration
     * @param aliveListener
     * @return
     */
    public boolean isSessionAlive(Configuration configuration, AliveListener aliveListener) {
        Logger.d("VOIP_STACK|" + TAG, "isSessionAlive");
        mAliveListener = aliveListener;
        mVoipStack.setEventHandler(mEventHandler);

        configuration.to = "swsmartms-voip";
        configuration.toIsAlive = "swsmartms-voip-isalive";

        // Can be an empty string when no non-loopback IPv4 address is found.
        configuration.localIp = getLocalIpAddress();
        configuration.localPort = 8080;

        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
        // The "+" is stripped from the own number, for example "+15550001111" becomes
        // "15550001111".
        String mPhoneNumber = phoneItem.getInternationalNumber().replace("+", "");
        configuration.subscriberMsisdn = mPhoneNumber;
        configuration.subscriberPassword = SmartMsPreference.getInstance(mContext).getString("user_pwd", "");
        String remoteIp;
        // A remoteIp already set on the configuration takes precedence over the stored server FQDN
        // preference.
        if (!StringUtil.isEmpty(configuration.remoteIp)) {
            remoteIp = configuration.remoteIp;
        } else {
            remoteIp = SmartMsPreference.getInstance(SmartMsApplication.getContext())
                    .getString("service_configuration_voip_server_fqdn",
                            SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
        }
        configuration.remoteIp = remoteIp;
        configuration.remotePort = 5228;

        configuration.synchronizeWithOtherDevices = SmartMsPreference.getInstance(mContext).getBoolean("SynchronizeWithOtherDevices", false);

        return mVoipStack.isSessionAlive(configuration);
    }

    public interface AliveListener {

        void onAliveResponse(String status, String content);
    }

    /**
     * Establishes an outgoing/incoming call
     * @param configuration
     * @param voipParticipantList
     * @param currentSessionIncomingOutgoingStatus
     * @param receptionTime
     */
    public void voipCall(Configuration configuration, VoipParticipantList voipParticipantList, int currentSessionIncomingOutgoingStatus, String receptionTime) {
        changeStackStatus(STATUS_CALLING, mCurrentSessionIncomingOutgoingStatus);

        // For an incoming call, VoipCallHandler gets VOIP_STOP_SESSION_ANSWER_TIME, the same
        // message stopVoip sends when an incoming session ends.
        if (currentSessionIncomingOutgoingStatus == SESSION_INCOMING) {
            VoipCallHandler voipCallHandler = VoipCallHandler.getInstance(mContext);
            if (voipCallHandler != null) {
                Message msg = new Message();
                msg.what = VoipCallHandler.VOIP_STOP_SESSION_ANSWER_TIME;
                voipCallHandler.sendMessage(msg);
            }
        }

        channelSession = false;
        mReceptionTime = receptionTime;
        mVoipParticipantList = voipParticipantList;

        // voipParticipantList must be non-null; its attending participants seed the conversation
        // map.
        populateParticipantConversationList(mVoipParticipantList.getVoipAttendingParticipant());
        mCurrentSessionIncomingOutgoingStatus = currentSessionIncomingOutgoingStatus;
        mCurrentSessionType = configuration.sessionType;

        mVoipStack.setEventHandler(mEventHandler);

        mCurrentSessionId = configuration.sessionId;
        mLocalId = configuration.localId;
        mSwTo = configuration.swTo;
        mSessionGroupId = configuration.sessionGroupId;

        configuration.to = "swsmartms-voip";
        configuration.toIsAlive = "swsmartms-voip-isalive";

        configuration.localIp = getLocalIpAddress();
        configuration.localPort = 8080;
        String remoteIp;
        if (!StringUtil.isEmpty(configuration.remoteIp)) {
            remoteIp = configuration.remoteIp;
        } else {
            remoteIp = SmartMsPreference.getInstance(SmartMsApplication.getContext())
                    .getString("service_configuration_voip_server_fqdn",
                            SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
        }
        configuration.remoteIp = remoteIp;

        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
        String mPhoneNumber = phoneItem.getInternationalNumber().replace("+", "");
        configuration.subscriberMsisdn = mPhoneNumber;
        configuration.subscriberPassword = SmartMsPreference.getInstance(mContext).getString("user_pwd", "");

        configuration.remotePort = 5228;

        Logger.d(TAG, "voip Connecting to " + configuration.to + "@" + configuration.remoteIp + ":" + configuration.remotePort
                + " as " + configuration.subscriberMsisdn + " to " + configuration.swTo + " mode " + mCurrentSessionId);

        configuration.synchronizeWithOtherDevices = SmartMsPreference.getInstance(mContext).getBoolean("SynchronizeWithOtherDevices", false);

        // The floor state is reset after start so that the new session starts with no floor owner.
        mVoipStack.start(configuration);

        pocTalking = false;
        pocFloorOwner = null;
        sendVoipStatus(Action.VOIP_CALL_STATUS_CALLING, null);

        AudioUtil.initModeInCommunication(mContext);
        boolean speakerOn;
        // PoC sessions use the speaker unless a headset is plugged in; other session types keep
        // the speaker off.
        if ("PoC".equals(mCurrentSessionType)) // walkie-talkie tries to set speaker on
            speakerOn = !VoipCallHandler.getInstance(mContext).isHeadsetPlugged();
        else
            // voip disable speaker
            speakerOn = false;
        AudioUtil.setSpeaker(speakerOn, mContext);

        // startMediaPlayerOutgoingRingtone only plays for "live" sessions, so other outgoing types
        // stay silent here.
        if (mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING)
            startMediaPlayerOutgoingRingtone(FIRST_OUTGOING_RINGTONE_ID, mCurrentSessionType);
    }

    /**
     * Establishes a new VoIP session
     * @param configuration
     * @param voipParticipantList
     * @param receptionTime
     */
    public void startChannel(Configuration configuration, VoipParticipantList voipParticipantList, String receptionTime) {
        channelSession = true;
        mReceptionTime = receptionTime;
        mVoipParticipantList = voipParticipantList;

        populateParticipantConversationList(mVoipParticipantList.getVoipAttendingParticipant());

        mCurrentSessionIncomingOutgoingStatus = SESSION_OUTGOING;
        mCurrentSessionType = configuration.sessionType;

        mVoipStack.setEventHandler(mEventHandler);

        mCurrentSessionId = configuration.sessionId;
        mLocalId = configuration.localId;
        mSwTo = configuration.swTo;
        mSessionGroupId = configuration.sessionGroupId;

        configuration.to = "swsmartms-voip";
        configuration.toIsAlive = "swsmartms-voip-isalive";

        configuration.localIp = getLocalIpAddress();
        configuration.localPort = 8080;

        // With autoReconnect on, a lost connection arrives as DISCONNECTED_AND_RECONNECTING, which
        // the event handler sends to the retry manager and handleReconnecting.
        configuration.autoReconnect = true;

        String remoteIp;
        if (!StringUtil.isEmpty(configuration.remoteIp)) {
            remoteIp = configuration.remoteIp;
        } else {
            remoteIp = SmartMsPreference.getInstance(SmartMsApplication.getContext())
                    .getString("service_configuration_voip_server_fqdn",
                            SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
        }
        configuration.remoteIp = remoteIp;

        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
        String mPhoneNumber = phoneItem.getInternationalNumber().replace("+", "");
        configuration.subscriberMsisdn = mPhoneNumber;
        configuration.subscriberPassword = SmartMsPreference.getInstance(mContext).getString("user_pwd", "");

        configuration.remotePort = 5228;

        Logger.d(TAG, "voip Connecting to " + configuration.to + "@" + configuration.remoteIp + ":" + configuration.remotePort
                + " as " + configuration.subscriberMsisdn + " to " + configuration.swTo + " mode " + mCurrentSessionId);

        configuration.synchronizeWithOtherDevices = SmartMsPreference.getInstance(mContext).getBoolean("SynchronizeWithOtherDevices", false);

        mVoipStack.start(configuration);

        pocTalking = false;
        pocFloorOwner = null;

        changeStackStatus(STATUS_CALLING, mCurrentSessionIncomingOutgoingStatus);
        sendVoipStatus(Action.VOIP_CALL_STATUS_CALLING, null);

        AudioUtil.initModeInCommunication(mContext);
        boolean isHeadsetPlugged = VoipCallHandler.getInstance(mContext).isHeadsetPlugged();
        if (isHeadsetPlugged)
            AudioUtil.setSpeaker(false, mContext);
        else
            AudioUtil.setSpeaker(true, mContext);
    }

    /**
     * Load stack parameters
     */
    private void loadVoipStackParams() {

        //set sip stack log level
        String sipStackLogLevel = mContext.getResources().getString(R.string.sip_stack_log_level);
        if (!StringUtil.isEmpty(sipStackLogLevel)) {
            if (sipStackLogLevel.equals("DEBUG")) {
                Stack.setLogLevel(Stack.LOG_LEVEL_DBG);
            } else {
                Stack.setLogLevel(Stack.LOG_LEVEL_IFO);
            }
        } else {
            Stack.setLogLevel(Stack.LOG_LEVEL_IFO);
        }

        // build the user agent prefix
        String versionName = CommonUtil.getVersion(mContext);
        // The user agent reads "<app name> ANDROID <versionName> r<versionCode>", for example "App
        // ANDROID 1.2.3 r45" for version 1.2.3 with code 45.
        int versionCode = CommonUtil.getVersionCode(mContext);
        StringBuffer userAgentSb = new StringBuffer();
        userAgentSb.append(mContext.getString(R.string.app_name));
        userAgentSb.append(" ");
        userAgentSb.append("ANDROID");
        userAgentSb.append(" ");
        userAgentSb.append(versionName);
        userAgentSb.append(" ");
        userAgentSb.append("r");
        userAgentSb.append(versionCode);
        String userAgent = userAgentSb.toString();
        Stack.setUserAgentPrefix(userAgent);


        //set global configuration in stack
        setGlobalConfiguration();
    }

    /**
     * Passes the stored client configuration map to the Stack's static setting;
     * loadVoipStackParams also calls it every time.
     */
    public void setGlobalConfiguration() {
        Map<String, String> clientConfigurationMap = SmartMsPreference.getInstance(mContext).getClientConfigurationMap();
        Stack.setGlobalConfiguration(clientConfigurationMap);
    }

    /**
     * Stops a current VoIP session
     * @param clientReason
     * @param voipReason
     */
    public void stopVoip(int clientReason, int voipReason) {
    	// While an earlier stop is still waiting, further calls return at once, so the fallback is
    	// never set twice.
    	if (isStopping) {
            return;
        }
        Logger.d("VOIP_STACK|" + TAG, "stopVoip >>>> stack status=" + callStatus + " - stack running=" + mVoipStack.isRunning() + " - clientReason " + clientReason );

        // Outgoing sessions stop the ringtone; incoming ones stop the answer timer in
        // VoipCallHandler.
        if (mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING) {
            stopMediaPlayerOutgoingRingtone(mCurrentSessionType);
        } else if (mCurrentSessionIncomingOutgoingStatus == SESSION_INCOMING) {
            VoipCallHandler voipCallHandler = VoipCallHandler.getInstance(mContext);
            if (voipCallHandler != null) {
                Message msg = new Message();
                msg.what = VoipCallHandler.VOIP_STOP_SESSION_ANSWER_TIME;
                voipCallHandler.sendMessage(msg);
            }
        }

        // set audio setting to normal
        AudioUtil.setNormalMode(SmartMsApplication.getContext());

        if (mVoipStack != null) {
            if (mVoipStack.isRunning()) {
                // With this reason, postStoppedVoipTask only clears isStopping and leaves
                // callStatus unchanged. A stopped event the stack posts afterwards therefore still
                // passes the stopped handler's status check and runs a full teardown.
                if (clientReason == VoipSessionItem.NO_ACTION_IDLE_TO_SEND) {
                    Logger.d("VOIP_STACK|" + TAG, "postStoppedVoipTask with clientReason = VoipSessionItem.NO_ACTION_IDLE_TO_SEND");
                    mVoipStack.stop(voipReason);
                    postStoppedVoipTask(clientReason);
                } else {
                    // Sets isStopping and tells observers with VOIP_ENDING_CALL before the stack
                    // is asked to stop.
                    changeIsStoppingValue(true);
                    // stop
                    Logger.d("VOIP_STACK|", "swVoipLib1.3.1 : STOP Voip Stack INVOKED"
                            + " with VoipReason = " + voipReason);
                    mVoipStack.stop(voipReason);

                    // set a 2 seconds timer to execute the code below if stack
                    // stayed too long to send out event for stopped
                    mStackStoppedHandler = new Handler();
                    Runnable postDelayedStopping = new Runnable() {
                        @Override
                        public void run() {
                            // The timer only acts if the stop is still pending. It finishes the
                            // teardown itself, detaches the handler from the unresponsive Stack
                            // and builds a new Stack instance.
                            if (isStopping()) {
                                Logger.d("VOIP_STACK|",
                                        "STOPPED stack too long delay!");
                                postStoppedVoipTask(clientReason);
                                // clear Stack eventHandler
                                clearEventHandler();
                                reloadStack();
                            }
                            mStackStoppedHandler = null;
                        }
                    };
                    mStackStoppedHandler.postDelayed(postDelayedStopping, 2000L);
                }
            } else {
                // When the stack is not running, no stopped event will arrive, so teardown runs at
                // once.
                Logger.d("VOIP_STACK|", "stopVoip : stack is not running");
                postStoppedVoipTask(clientReason);
            }
        } else {
            postStoppedVoipTask(clientReason);
        }
    }

    /**
     * Stops a current VoIP session
     * @param clientReason
     */
    private void postStoppedVoipTask(int clientReason) {
    	if (!isStopping && mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING){
        	stopMediaPlayerOutgoingRingtone(mCurrentSessionType);
        }
        changeIsStoppingValue(false);
        if (clientReason == VoipSessionItem.NO_ACTION_IDLE_TO_SEND) {
            Logger.d("VOIP_STACK|" + TAG, "postStoppedVoipTask with clientReason = VoipSessionItem.NO_ACTION_IDLE_TO_SEND");
        } else {
            Logger.d("VOIP_STACK|" + TAG, "postStoppedVoipTask");
            // The end status and end time are written before mLocalId is cleared below, because
            // both look up the record by mLocalId.
            updateEndCallStatus(clientReason);
            updateCallEndTime();

            iAmTalking = false;
            reconnecting = false;
            channelSession = false;
            mCurrentSessionId = null;
            mSessionGroupId = null;
            mLocalId = null;
            mConversationParticipantList = new HashMap<>();
            initMute();
            mWtRetryManager.unregisterNetworkReceiver();

            /*
             * no disconnection sound when the stack is idle
             */
            if (callStatus != STATUS_IDLE) {
            	// Unanswered, declined, busy and no-network endings play the disconnection bip. A
            	// successful end plays it only if the call was past INIT, and other reasons are
            	// silent.
            	switch (clientReason) {

                    case VoipSessionItem.UNANSWERING:
                    case VoipSessionItem.DECLINED:
                    case VoipSessionItem.BUSY:
                    case VoipSessionItem.NO_NETWORK:
                        AudioUtil.playSoundNotification(mContext, R.raw.bip_disconnection);
                    break;
                    case VoipSessionItem.END_CALL_STATUS_SUCCESS:
                        if (callStatus != STATUS_INIT) {
                            AudioUtil.playSoundNotification(mContext, R.raw.bip_disconnection);
                        }
                    break;
                    default:
                    break;
                }
            }

            VoipNotificationManager.getInstance(mContext).cancelActiveSessionNotification();

            // Observers get VOIP_CALL_STATUS_IDLE with the integer clientReason as data.
            changeStackStatus(STATUS_IDLE, mCurrentSessionIncomingOutgoingStatus);
            mCallTimerManager.stop();
            sendVoipStatus(Action.VOIP_CALL_STATUS_IDLE, clientReason);

            if (mStoppedVoipSessionCallback != null) {
                mStoppedVoipSessionCallback.onVoipSessionStopped();
                mStoppedVoipSessionCallback = null;
            }
        }
    }
    
    /**
     * Only the change to true is announced; clearing the flag sends no Action.
     */
    private void changeIsStoppingValue(boolean isStoppingValue){
    	if (isStoppingValue){
    		sendVoipStatus(Action.VOIP_ENDING_CALL, null);
    	}
    	isStopping = isStoppingValue;
    }
    
    public boolean isStopping() {
        return isStopping;
    }

    /**
     * Stop a session when we receive that it is not alive
     */
    public void stopVoipStackNotAlive() {
        stopVoip(VoipSessionItem.NO_ACTION_IDLE_TO_SEND, Stack.STOP_DISCONNECTION);
    }

    /**
     * Updates the PoC floor state from one stack event and then sends VOIP_NEW_PUSH_TO_TALK_STATUS
     * with the owner's PhoneItem, or null. Events with other names return without notifying.
     */
    private void handleMediaburstEvent(String eventName, String content) {
        Logger.d("VOIP_Walkie_Talkie|" + TAG, "handleMediaburstEvent => eventName = " + eventName + ", content= " + content);
        if (eventName.equals("MediaBurstRevoke")) {
            iAmTalking = false;
            pocTalking = false;
            pocFloorOwner = null;
        } else if (eventName.equals("MediaBurstTaken")) {
            // insure that there is no more floor taken
            if (iAmTalking)
                releaseMediaBurst();
            checkFloorOwner(content);
            iAmTalking = false;
            pocTalking = true;
        } else if (eventName.equals("MediaBurstIdle")) {
            iAmTalking = false;
            pocTalking = false;
            pocFloorOwner = null;
        } else if (eventName.equals("ParticipantList")) {
            checkFloorOwner(content);
            // insure that we are not marked as talking
            iAmTalking = false;
            if (pocFloorOwner == null)
                pocTalking = false;
            else
                pocTalking = true;
        } else {
            return;
        }
        PhoneItem phoneItem = retrievePocFloorOwnerPhoneItem();
        sendVoipStatus(Action.VOIP_NEW_PUSH_TO_TALK_STATUS, phoneItem);
    }

    /**
     * Resolves the floor owner to a participant. For "15550001111@host", the text before "@"
     * becomes "15550001111". PhoneNumberUtil then converts it, "+" is added if missing, and the
     * result is looked up in the conversation map. It returns null when there is no owner or the
     * number is not in the map.
     */
    public PhoneItem retrievePocFloorOwnerPhoneItem() {
        PhoneItem phoneItem = null;
        if (!StringUtil.isEmpty(pocFloorOwner)) {
            String number = pocFloorOwner.split("@")[0];
            number = PhoneNumberUtil.getInternationalNumber(mContext, number);
            if (!number.contains("+")) {
                StringBuffer sb = new StringBuffer();
                sb.append("+");
                sb.append(number);
                number = sb.toString();
            }
            phoneItem = mConversationParticipantList.get(number);
        }
        return phoneItem;
    }

    /**
     * When the JSON is invalid or has no "FloorOwner", the exception is swallowed and the previous
     * owner is kept.
     */
    private void checkFloorOwner(String json) {
        if (json != null) {
            try {
                pocFloorOwner = new JSONObject(json).getString("FloorOwner");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Determine the reason of walkie and talkie request failure
     * @param failReasonJsonFormat
     *            format is: {"error":"BURST_DENIED_FLOOR_BUSY"}
     */
    private int retrievePocFailReason(String failReasonJsonFormat) {
        int pocFailReason = VoipEventParams.VoipPocFloorFailReason.VOIP_POC_DEFAULT_ERROR;
        if (!StringUtil.isEmpty(failReasonJsonFormat)) {
            try {
                String errorReason = new JSONObject(failReasonJsonFormat).getString("error");
                if ("BURST_DENIED_FLOOR_BUSY".equals(errorReason)) {
                    pocTalking = true;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_DENIED_FLOOR_BUSY;
                } else if ("BURST_DENIED_ALONE".equals(errorReason)) {
                    pocTalking = false;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_DENIED_ALONE;
                } else if ("BURST_DENIED_NO_BURST_CREDIT".equals(errorReason)) {
                    pocTalking = false;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_DENIED_NO_BURST_CREDIT;
                } else if ("BURST_DENIED_INTERNAL_ERROR".equals(errorReason)) {
                    pocTalking = false;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_DENIED_INTERNAL_ERROR;
                } else if ("BURST_INVALID_RELEASE_UNAUTHORIZED".equals(errorReason)) {
                    pocTalking = true;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_INVALID_RELEASE_UNAUTHORIZED;
                } else if ("BURST_FLOOR_ALREADY_IDLE".equals(errorReason)) {
                    pocTalking = false;
                    pocFailReason = VoipEventParams.VoipPocFloorFailReason.BURST_FLOOR_ALREADY_IDLE;
                }
            } catch (JSONException e) {
            }
        }
        return pocFailReason;
    }

    public void registerObserver(ActionObserver observer) {
        mActionObservable.registerObserver(observer);
    }

    public void unregisterObserver(ActionObserver observer) {
        mActionObservable.unregisterObserver(observer);
    }

    private void sendVoipStatus(int action, Object data) {
        mActionObservable.notifyChanged(action, data);
    }

    public boolean isPocTalking() {
        return pocTalking;
    }

    public String getPocFloorOwner() {
        return pocFloorOwner;
    }

    private boolean isVoipStackRunning() {
        boolean voipStackIsRunning = false;
        if (mVoipStack != null) {
            voipStackIsRunning = mVoipStack.isRunning();
        } else {
            Logger.d("VOIP_STACK|" + TAG, "Voip stack is null");
        }
        return voipStackIsRunning;
    }

    /**
     * When the request succeeds, this device is the talker; the owner stays null because only
     * other participants are stored as owners.
     */
    public boolean requestMediaBurst() {
        boolean requestSuccess = mVoipStack.requestMediaBurst();
        if (requestSuccess) {
            iAmTalking = true;
            pocTalking = true;
            pocFloorOwner = null;
        }
        Logger.d("VOIP_STACK|" + TAG, "requestMediaBurst = " + requestSuccess);
        return requestSuccess;
    }

    /**
     * When the release succeeds, talking is cleared; pocFloorOwner is not changed here.
     */
    public boolean releaseMediaBurst() {
        boolean releaseSuccess = mVoipStack.releaseMediaBurst();
        if (releaseSuccess) {
            iAmTalking = false;
            pocTalking = false;
        }
        Logger.d("VOIP_STACK|" + TAG, "releaseMediaBurst = " + releaseSuccess);
        return releaseSuccess;
    }

    /**
     * mIsMute stores the stack's result. When no stack is running, mute is reported as false.
     */
    public boolean mute() {
        if (mVoipStack != null && mVoipStack.isRunning()) {
            mIsMute = mVoipStack.mute();
        } else {
            mIsMute = false;
        }
        return mIsMute;
    }

    public boolean unMute() {
        if (mVoipStack != null && mVoipStack.isRunning()) {
            // mIsMute stores the inverse of the unmute result, and the method returns true when
            // audio is unmuted. For example, unmute() returning true gives mIsMute false and a
            // return value of true.
            mIsMute = !mVoipStack.unmute();
        } else {
            mIsMute = false;
        }
        return !mIsMute;
    }

    public boolean isMute() {
        return mIsMute;
    }

    public void initMute() {
        mIsMute = false;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface order. It returns "" when there is
     * none or when enumeration throws.
     */
    private String getLocalIpAddress() {
        String localIp = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String hostAddress = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                        if (isIPv4) {
                            localIp = hostAddress;
                            return localIp;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Exception caught =" + ex.getMessage());
        }
        return localIp;
    }

    /**
     * On a channel reconnect, all attending participants move to the invited list, the attending
     * list and conversation map become empty, and the floor is reset. VOIP_CHANNEL_AUTORECONNECT
     * is sent even when nobody was attending.
     */
    private void handleReconnecting() {
        pocTalking = false;
        pocFloorOwner = null;
        reconnecting = true;

        ArrayList<PhoneItem> attendingList = mVoipParticipantList.getVoipAttendingParticipant();
        ArrayList<PhoneItem> invitedList = mVoipParticipantList.getVoipInvitedParticipant();
        if (attendingList.size() > 0) {
            for (PhoneItem phoneItem : attendingList) {
                invitedList = VoipParticipantList.getUpdatedList(invitedList, phoneItem, VoipParticipantList.ADD);
            }
            attendingList.clear();

            mVoipParticipantList.setVoipAttendingParticipant(attendingList);
            mVoipParticipantList.setVoipInvitedParticipant(invitedList);

            populateParticipantConversationList(attendingList);
        }

        sendVoipStatus(Action.VOIP_CHANNEL_AUTORECONNECT, mVoipParticipantList);
    }

    /**
     * Updates the participant lists from one stack event, keyed by event name. Events with other
     * names are ignored. JSON content is parsed into a Map with Gson and handed to
     * VoipParticipantParseHelper.
     */
    private void handleParticipant(String eventName, String content) {
        if (eventName.equals("ParticipantList")) {

            Logger.d("VOIP_STACK|" + TAG, "PARTICIPANT_LIST_KEY content : " + content);
            Gson voipGson = new Gson();
            Map<String, Object> voipMap = voipGson.fromJson(content, Map.class);

            // The caller is read before the list is replaced and set again on the new list, so it
            // survives every refresh.
            PhoneItem caller = mVoipParticipantList.getCallerPhoneItem();
            // get participant list object form json format
            VoipParticipantList participantList = VoipParticipantParseHelper.getVoipParticipantList(voipMap, mContext, true, caller);
            if (participantList != null) {
                Logger.d(TAG + ":EVENT_NAME", participantList.toString());
                populateParticipantConversationList(participantList.getVoipAttendingParticipant());
                mVoipParticipantList = participantList;
                mVoipParticipantList.setCallerPhoneItem(caller);

                if (!channelSession) {
                    // An ordinary call with nobody attending or invited is ended as a success.
                    if (participantList.getVoipAttendingParticipant().size() == 0 && participantList.getVoipInvitedParticipant().size() == 0) {
                        stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                    } else {
                        sendVoipStatus(Action.VOIP_INCOMMING_PARTCIPANT_LIST, participantList);
                    }
                } else {
                    // For a channel, the invited list is rebuilt as the group's members minus the
                    // attending ones minus this device. This relies on PhoneItem equality in the
                    // HashSet.
                    ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactByGroupId(mLocalId);
                    if (contactItem != null) {
                        // get phone number in group
                        List<PhoneItem> listPhoneItem = ContactDataProvider.getInstance(mContext).getPhoneNumbersInGroup(contactItem, false);
                        // remove attending number from invitation list
                        Set<PhoneItem> setInvitedPhoneItem = new HashSet<>();
                        if (listPhoneItem != null) {
                            setInvitedPhoneItem.addAll(listPhoneItem);
                        }
                        if (participantList.getVoipAttendingParticipant() != null)
                            setInvitedPhoneItem.removeAll(participantList
                                    .getVoipAttendingParticipant());
                        // remove my number from invitation list
                        PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
                        if (myPhoneItem != null) {
                            setInvitedPhoneItem.remove(myPhoneItem);
                        }
                        // get list
                        ArrayList<PhoneItem> invitedList = new ArrayList<>(setInvitedPhoneItem);
                        mVoipParticipantList.setVoipInvitedParticipant(invitedList);
                        participantList.setVoipInvitedParticipant(invitedList);
                    }
                    sendVoipStatus(Action.VOIP_INCOMMING_PARTCIPANT_LIST, participantList);
                    // Any channel refresh with at least one attendee marks the call in-call and
                    // writes a new start time again.
                    if (participantList.getVoipAttendingParticipant().size() > 0) {
                        changeStackStatus(STATUS_INCALL, SESSION_OUTGOING);
                        updateCallStartTime();
                        mCallTimerManager.start();
                        sendVoipStatus(Action.VOIP_CALL_STATUS_INCALL, null);
                    }
                }
            } else {
                Logger.w(TAG + ":EVENT_NAME", "an error occured while parsing participant List");
            }
        } else if (eventName.equals("ParticipantLeft")) {

            // get participant list object form json format
            Gson voipGson = new Gson();
            Map<String, Object> voipMap = voipGson.fromJson(content, Map.class);
            // get participant
            PhoneItem participantLeft = VoipParticipantParseHelper.getParticipantLeft(voipMap, mContext);
            if (participantLeft != null) {
                // update list of participant attending
                Logger.d(TAG + ":EVENT_NAME", participantLeft.toString());
                ArrayList<PhoneItem> attendingList = mVoipParticipantList.getVoipAttendingParticipant();
                // The leaver is removed from the attending list and the conversation map. An
                // ordinary call ends when both lists are empty, while a channel puts the leaver
                // back into the invited list.
                attendingList = VoipParticipantList.getUpdatedList(attendingList, participantLeft, VoipParticipantList.REMOVE);
                mConversationParticipantList.remove(participantLeft.getInternationalNumber());
                // set the updated participant list
                mVoipParticipantList.setVoipAttendingParticipant(attendingList);

                if (!channelSession) { // if this is a normal voip call
                    if (mVoipParticipantList.getVoipAttendingParticipant().size() == 0 && mVoipParticipantList.getVoipInvitedParticipant().size() == 0) {
                        stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                    } else {
                        sendVoipStatus(Action.VOIP_PARTCIPANT_LEFT, participantLeft);
                    }
                } else { // if this is a voip session
                    // update the invited list
                    ArrayList<PhoneItem> invitedList = mVoipParticipantList.getVoipInvitedParticipant();
                    invitedList = VoipParticipantList.getUpdatedList(invitedList, participantLeft, VoipParticipantList.ADD);
                    // update the voip participant list with the new invited
                    // list
                    mVoipParticipantList.setVoipInvitedParticipant(invitedList);
                    // send the notification to update the list of participants
                    sendVoipStatus(Action.VOIP_PARTCIPANT_LEFT, participantLeft);

                }

                // With nobody left attending, a floor marked busy but with no remote owner means
                // this device holds it, so it is released.
                if (mVoipParticipantList.getVoipAttendingParticipant().size() == 0 && pocTalking) {
                    if (StringUtil.isEmpty(pocFloorOwner)) {
                        releaseMediaBurst();
                    }
                }
            } else {
                Logger.w(TAG + ":EVENT_NAME", "an error occured while parsing participant left ");
            }
        } else if (eventName.equals("ParticipantJoined")) {

            // get participant list object form json format
            Gson voipGson = new Gson();
            Map<String, Object> voipMap = voipGson.fromJson(content, Map.class);
            // get participant
            PhoneItem participantJoined = VoipParticipantParseHelper.getParticipantJoined(voipMap, mContext);
            if (participantJoined != null) {
                Logger.d(TAG + ":EVENT_NAME", participantJoined.toString());
                // The first joiner ends the ringing phase: the ringtone stops, status becomes
                // INCALL, and the start time and timer begin.
                if (callStatus != STATUS_INCALL) {
                    stopMediaPlayerOutgoingRingtone(mCurrentSessionType);

                    changeStackStatus(STATUS_INCALL, mCurrentSessionIncomingOutgoingStatus);
                    updateCallStartTime();
                    mCallTimerManager.start();
                }

                // update the attending list
                ArrayList<PhoneItem> attendingList = mVoipParticipantList.getVoipAttendingParticipant();
                // The joiner moves from the invited list to the attending list and into the
                // conversation map.
                attendingList = VoipParticipantList.getUpdatedList(attendingList, participantJoined, VoipParticipantList.ADD);
                // update the voip participant list with the new attending list
                mVoipParticipantList.setVoipAttendingParticipant(attendingList);

                // update the invited list
                ArrayList<PhoneItem> invitedList = mVoipParticipantList.getVoipInvitedParticipant();
                invitedList = VoipParticipantList.getUpdatedList(invitedList, participantJoined, VoipParticipantList.REMOVE);
                // update the voip participant list with the new invited list
                mVoipParticipantList.setVoipInvitedParticipant(invitedList);

                // add the joined participant in the conversation list
                mConversationParticipantList.put(participantJoined.getInternationalNumber(), participantJoined);
                sendVoipStatus(Action.VOIP_PARTICIPANT_JOINED, participantJoined);
            } else {
                Logger.w(TAG + ":EVENT_NAME", "an error occured while parsing participant joined");
            }
        } else if (eventName.equals("ParticipantRefused")) {

            // get participant list object form json format
            Gson voipGson = new Gson();
            Map<String, Object> voipMap = voipGson.fromJson(content, Map.class);
            // a pair of phone number and refuse reason
            Pair<PhoneItem, String> participantRefusedPair = VoipParticipantParseHelper.getParticipantRefused(voipMap, mContext);
            // get participant
            PhoneItem participantRefused = participantRefusedPair.first;
            if (participantRefused != null) {
                Logger.d(TAG + ":EVENT_NAME", participantRefused.toString());
                // update the invited list
                ArrayList<PhoneItem> invitedList = mVoipParticipantList.getVoipInvitedParticipant();
                invitedList = VoipParticipantList.getUpdatedList(invitedList, participantRefused, VoipParticipantList.REMOVE);
                // update the voip participant list with the new invited list
                mVoipParticipantList.setVoipInvitedParticipant(invitedList);
                // remove the refused participant from the conversation list
                mConversationParticipantList.remove(participantRefused.getInternationalNumber());

                // get the reason of refuse
                String reason = participantRefusedPair.second;
                // The refusal reason is mapped through CLIENT_STACK_REASON_MAP; the mapped value
                // may be null when the reason is unknown.
                Integer clientReasonInteger = VoipEventParams.VoipStopClientReason.CLIENT_STACK_REASON_MAP.get(reason);
                if (mVoipParticipantList.getVoipAttendingParticipant().size() == 0 && mVoipParticipantList.getVoipInvitedParticipant().size() == 0) {
                    int clientReason = VoipSessionItem.END_CALL_STATUS_SUCCESS;
                    if (clientReasonInteger != null) {
                        clientReason = clientReasonInteger;
                    }
                    // When nobody remains, an outgoing call that is still ringing is cancelled;
                    // otherwise the stack is disconnected. Both use the mapped reason, or success
                    // if there is none.
                    if (mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING && callStatus == STATUS_CALLING) {
                        stopVoip(clientReason, Stack.STOP_CANCEL);
                    } else {
                        stopVoip(clientReason, Stack.STOP_DISCONNECTION);
                    }
                } else {
                    sendVoipStatus(Action.VOIP_PARTICIPANT_REFUSED, new Pair<>(participantRefused, clientReasonInteger));
                }
            } else {
                Logger.w(TAG + ":EVENT_NAME", "an error occured while parsing participant refused");
            }
        } else if (eventName.equals("ParticipantInvited")) {

            // get participant list object form json format
            Gson voipGson = new Gson();
            Map<String, Object> voipMap = voipGson.fromJson(content, Map.class);
            // get participant
            List<PhoneItem> participantInvitedPhoneList = VoipParticipantParseHelper.getParticipantInvited(voipMap, mContext);
            String sessionGroupId = VoipParticipantParseHelper.getSessionGroupId(voipMap, mContext);

            if (participantInvitedPhoneList == null) {
                participantInvitedPhoneList = new ArrayList<>();
            }
            Logger.d(TAG + ":EVENT_NAME", participantInvitedPhoneList.toString());

            // Users added to the group are appended to the recipient string before VoipHelperTask
            // computes a new local id. An empty result keeps the previous local id and group id.
            String addedSwTo = VoipRecipientUtil.swToFromGroupUserList(mContext, voipMap,
                    "GroupAddedUsers", null);
            if (!StringUtil.isEmpty(addedSwTo)) {
                mSwTo = mSwTo + "," + addedSwTo;
            }

            String newLocalId = new VoipHelperTask(mContext, mLocalId, sessionGroupId, mSwTo).execute(VoipMessage.INIVITE);

            if (StringUtil.isEmpty(newLocalId)) {
                Logger.d(TAG + ":EVENT_NAME", "newLocalId is null");
            } else {
                mLocalId = newLocalId;
                mSessionGroupId = sessionGroupId;
            }

            for (PhoneItem participantInvited : participantInvitedPhoneList) {
                // update the invited list
                ArrayList<PhoneItem> invitedList = mVoipParticipantList.getVoipInvitedParticipant();
                invitedList = VoipParticipantList.getUpdatedList(invitedList, participantInvited, VoipParticipantList.ADD);
                // update the voip participant list with the new invited list
                mVoipParticipantList.setVoipInvitedParticipant(invitedList);
            }
            sendVoipStatus(Action.VOIP_PARTICIPANT_INVITED, new Pair<>(addedSwTo, participantInvitedPhoneList));
        } else if (eventName.equals("ParticipantReached")) {

            // ParticipantReached switches the tone only while an outgoing call is still ringing.
            if (mCurrentSessionIncomingOutgoingStatus == SESSION_OUTGOING && callStatus == STATUS_CALLING) {
                Logger.d("VOIP_STACK|" + TAG, "PARTICIPANT_REACHED_KEY & SESSION_OUTGOING & STATUS_CALLING -> change outgoing ringtone");
                startMediaPlayerOutgoingRingtone(SECOND_OUTGOING_RINGTONE_ID, mCurrentSessionType);
            }
        }
    }

    /**
     * Add a new participant to the call
     * @param numbersAtFqdns
     * @param newSessionGroupId
     * @return
     */
    public boolean inviteNewParticipants(String numbersAtFqdns, String newSessionGroupId) {
        boolean inviteNewParticipants;
        if (mVoipStack != null) {
            mSessionGroupId = newSessionGroupId;
            inviteNewParticipants = mVoipStack.inviteNewParticipants(numbersAtFqdns, newSessionGroupId);
        } else {
            inviteNewParticipants = false;
        }
        return inviteNewParticipants;
    }

    /**
     * Combines the manager's identifiers with the media, swOut and type that the current Stack
     * reports.
     */
    public Configuration getCurrentConfiguration() {
        Configuration configuration = new Configuration();
        configuration.localId = mLocalId;
        configuration.sessionMedia = mVoipStack.getMedia();
        configuration.sessionId = mCurrentSessionId;
        configuration.sessionGroupId = mSessionGroupId;
        configuration.swOut = mVoipStack.getSwOut();
        configuration.swTo = mSwTo;
        configuration.sessionType = mVoipStack.getType();

        return configuration;
    }

    /**
     * Reads the id from the Stack rather than from mCurrentSessionId.
     */
    public String getCurrentSessionId() {
        Logger.d(TAG, "getCurrentSessionId : from stack");
        return mVoipStack.getSessionId();
    }

    /**
     * The group id from the Stack is only logged; the returned value is the manager's own field.
     */
    public String getCurrentSessionGroupId() {
        Logger.d("VOIP_STACK|" + TAG,
                "getCurrentSessionGroupId : from stack = " + mVoipStack.getGroupId()
                + " - mSessionGroupId = " + mSessionGroupId);

        return mSessionGroupId;
    }

    public VoipParticipantList getVoipParticipantList() {
        return mVoipParticipantList;
    }

    /**
     * Counts entries in the conversation map, which is keyed by number.
     */
    public int getCountParticipant() {
        return mConversationParticipantList.size();
    }

    /**
     * Writes the current time as start_call_time on the session record found by mLocalId; nothing
     * is written if there is no such record.
     */
    private void updateCallStartTime() {
        String currentLocalSessionId = mLocalId;
        VoipSessionItem currentVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(currentLocalSessionId);
        String startTime = String.valueOf(System.currentTimeMillis());
        if (currentVoipSessionItem != null) {
            ContentValues values = new ContentValues();
            values.put("start_call_time", startTime);
            VoipSessionDataProvider.getInstance(mContext).updateVoipSession(currentVoipSessionItem,
                    values);
        }
    }

    /**
     * An end time is written only when a start time exists and is not "0", so a call that never
     * connected keeps no end time.
     */
    private void updateCallEndTime() {
        String currentLocalSessionId = mLocalId;
        VoipSessionItem currentVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(currentLocalSessionId);
        String endTime = String.valueOf(System.currentTimeMillis());
        if (currentVoipSessionItem != null) {
            String startCallTime = currentVoipSessionItem.getStartCallTime();
            if (!StringUtil.isEmpty(startCallTime) && !startCallTime.equals("0")) {
                ContentValues values = new ContentValues();
                values.put("end_call_time", endTime);
                VoipSessionDataProvider.getInstance(mContext).updateVoipSession(currentVoipSessionItem, values);
            }
        }
    }

    /**
     * The parameter is the client reason and hides the callStatus field. A channel is marked
     * inactive with an end date, and the last-active preference is cleared. A session record gets
     * a status only if it still has the default one, so the first ending reason written is kept.
     */
    private void updateEndCallStatus(int callStatus) {
        if (channelSession && !StringUtil.isEmpty(mLocalId)) {
            VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(mContext).getVoipChannelBySessionId(mLocalId);
            if (null != voipChannelItem) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("last_activation_end_date", String.valueOf(System.currentTimeMillis()));
                contentValues.put("active_channel", VoipChannelItem.CHANNEL_INACTIVE);

                VoipChannelDataProvider.getInstance(mContext).updateVoipChannel(voipChannelItem, contentValues);
                SmartMsPreference.getInstance(mContext).putString("setting_last_active_channel_session_id", "");
            }
        } else {
            String currentLocalSessionId = mLocalId;
            VoipSessionItem currentVoipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(currentLocalSessionId);
            if (currentVoipSessionItem != null && currentVoipSessionItem.getEndCallStatus() == VoipSessionItem.DEFAULT_END_CALL_STATUS) {
                ContentValues values = new ContentValues();
                values.put("end_call_status", callStatus);
                VoipSessionDataProvider.getInstance(mContext).updateVoipSession(currentVoipSessionItem, values);
            }
        }
    }

    public String getReceptionTime() {
        return mReceptionTime;
    }

    /**
     * Returns the live map; it is replaced, not cleared, when the participants are repopulated.
     */
    public HashMap<String, PhoneItem> getConversationParticipantList() {
        return mConversationParticipantList;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public int getCurrentSessionIncomingOutgoingStatus() {
        return mCurrentSessionIncomingOutgoingStatus;
    }

    public void setStoppedVoipSessionCallbackListener(
            StoppedVoipSessionCallback stoppedVoipSessionCallbackListener) {
        mStoppedVoipSessionCallback = stoppedVoipSessionCallbackListener;
    }

    public interface StoppedVoipSessionCallback {
        void onVoipSessionStopped();
    }

    /**
     * @param localId
     */
    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    /**
     * @param sessionGroupId
     */
    public void setSessionGroupId(String sessionGroupId) {
        mSessionGroupId = sessionGroupId;
    }

    /**
     * clear Stack's EventHandler
     *
     * @return
     */
    public boolean clearEventHandler() {
        return mVoipStack != null ? mVoipStack.clearEventHandler() : false;
    }

    /**
     * The check uses the field mCurrentSessionType, not the parameter; only "live" sessions play a
     * tone.
     */
    protected void startMediaPlayerOutgoingRingtone(int outgoingRigtoneId, String currentSessionType) {
        if ("live".equals(mCurrentSessionType)) {
            mediaPlayer = AudioUtil.startMediaPlayerRingtone(mediaPlayer, outgoingRigtoneId, mContext, true);
        }
    }

    /**
     * Unlike the start method, this checks the parameter's session type.
     */
    protected void stopMediaPlayerOutgoingRingtone(String currentSessionType) {
        if ("live".equals(currentSessionType)) {
            mediaPlayer = AudioUtil.stopMediaPlayerRingtone(mediaPlayer, mContext, false);
        }
    }

    public boolean isChannelSession() {
        return channelSession;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    /**
     * Rebuilds the participant lists from the group behind mLocalId. The list returned by
     * getPhoneNumbersInGroup must accept removals. Each attendee still found in the group stays
     * attending, and what remains, minus this device, becomes invited. For example, group
     * {A,B,C,me} with attending {A,D} gives attending {A} and invited {B,C}.
     */
    public void handleChangeParticipantList() {
        ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactByGroupId(mLocalId);
        if (contactItem != null) {
            // get phone number in group
            List<PhoneItem> phoneItemInGroup = ContactDataProvider.getInstance(mContext).getPhoneNumbersInGroup(contactItem, false);

            VoipParticipantList newVoipParticipantList = new VoipParticipantList();
            newVoipParticipantList.setCallerPhoneItem(mVoipParticipantList.getCallerPhoneItem());

            ArrayList<PhoneItem> attendingPhoneList = mVoipParticipantList.getVoipAttendingParticipant();

            ArrayList<PhoneItem> newAttendingPhoneList = new ArrayList<>();
            for (PhoneItem phoneItem : attendingPhoneList) {
                boolean removed = phoneItemInGroup.remove(phoneItem);
                // still in the group so still attending
                if (removed) {
                    newAttendingPhoneList.add(phoneItem);
                }
            }
            newVoipParticipantList.setVoipAttendingParticipant(newAttendingPhoneList);
            // remove my number from invitation list
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            if (myPhoneItem != null) {
                phoneItemInGroup.remove(myPhoneItem);
            }
            // set the invitations
            newVoipParticipantList.setVoipInvitedParticipant(new ArrayList<>(phoneItemInGroup));

            populateParticipantConversationList(newVoipParticipantList.getVoipAttendingParticipant());
            mVoipParticipantList = newVoipParticipantList;

            sendVoipStatus(Action.VOIP_INCOMMING_PARTCIPANT_LIST, mVoipParticipantList);
        }
    }

    /**
     * Returns 0 while the stack is not running.
     */
    public int getQosIndicator() {
        return mVoipStack.isRunning() ? mVoipStack.getQosIndicator() : 0;
    }

    /**
     * Relays retry-manager notices: connectivity changes go to the Stack, and the reconnect
     * request goes back to the retry manager with the current channel and reconnecting flags.
     */
    @Override
    public void onNetworkStatusChangedListener(int status) {
        Logger.d(TAG, "onNetworkStatusChangedListener : status = " + status);
        switch (status) {
            case WTRetryManager.NOTIFY_NETWORK_CONNECTED:
                mVoipStack.notifyNetworkStatus(true);
            break;
            case WTRetryManager.NOTIFY_NETWORK_DISCONNECTED:
                mVoipStack.notifyNetworkStatus(false);
            break;
            case WTRetryManager.HANDLE_RECONNECTING_TO_CHANNEL:
                mWtRetryManager.handleReconnecting(channelSession, reconnecting);
            break;
            default:
            break;
        }
    }
}
