/*
 * Runs VoIP sessions end to end through VoipStackManager. Tests cover an outgoing call, an
 * incoming call that is answered, an incoming call that is declined, the walkie-talkie floor, and
 * a group channel across a network loss. Each test starts from fresh manager singletons and a
 * stored account, and records every action the manager reports. Calls are started by first
 * recording the session with VoipHelperTask, then calling voipCall. Each test then polls the
 * manager's call status until it changes.
 */
package com.dormeren.smartms.voip;

import static com.dormeren.smartms.screens.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.DataTestSupport;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.request.outgoing.VoipSessionRefusedRequest;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.network.voip.WTRetryManager;
import com.dormeren.smartms.service.SipVoipManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.activity.CallActivity;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.util.RecipientUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * VoIP sessions driven through VoipStackManager against the native stand-in (stubs/voip): events
 * come back from the library's own thread and are handled on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipSessionTest {

    private Context context;
    private PhoneItem me;
    private PhoneItem peer;
    private VoipStackManager manager;
    /**
     * Every action the manager reports to the observer registered in setUp. Both the add and the
     * contains calls in waitFor take the list's lock.
     */
    private final List<Integer> actions = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Drops the two manager singletons, so the getInstance calls below and in the tests build
        // new ones for this test.
        DataTestSupport.drop(VoipStackManager.class, SipVoipManager.class);
        SmartMsPreference.getInstance(context).putString("user_name", "+33611111111");
        SmartMsPreference.getInstance(context).putString("user_pwd", "secret");
        // The account name and password are written before refreshApplicationStatus and getMyPhone
        // run.
        SmartMsApplication.getInstance().refreshApplicationStatus();
        me = PhoneDataProvider.getInstance(context).getMyPhone();
        // Creates the peer's phone if no phone has that number yet.
        peer = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+33622222222");
        manager = VoipStackManager.getInstance(context);
        manager.registerObserver((action, data) -> actions.add(action));
    }

    private Configuration configuration(String sessionType) {
        Configuration conf = new Configuration();
        conf.sessionType = sessionType;
        conf.sessionMedia = "audio";
        conf.remoteIp = "127.0.0.1";
        // The peer's number, joined by RecipientUtil with "," as the separator.
        conf.swTo = RecipientUtil.getPhoneNumberWithFQDNSeparated(context, Collections.singletonList(peer), ",");
        return conf;
    }

    private VoipParticipantList invitedPeer() {
        VoipParticipantList participants = new VoipParticipantList();
        participants.setCallerPhoneItem(me);
        // An ArrayList that holds only the peer, as the invited participant.
        participants.setVoipInvitedParticipant(new ArrayList<>(Collections.singletonList(peer)));
        return participants;
    }

    /** Starts an outgoing session the way TOTRMainService.startVoip does and waits until a peer joined. */
    private String callPeer(String sessionType) throws InterruptedException {
        Configuration conf = configuration(sessionType);
        // Records the session first and keeps the local id it returns. That id later finds the
        // session again in the call log.
        conf.localId = new VoipHelperTask(context, null, conf).execute(1);
        assertNotNull("session not recorded", conf.localId);
        // The stack is set to INIT for an outgoing session before voipCall, in the same order as
        // the service.
        manager.changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_OUTGOING);
        manager.voipCall(conf, invitedPeer(), VoipStackManager.SESSION_OUTGOING, null);
        waitFor("in call", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL);
        return conf.localId;
    }

    @Test
    public void outgoingLiveCallIsStoredInCallLogWhenHungUp() throws Exception {
        String localId = callPeer("live");
        // Read while the call is up, so it can be compared with the stored session after hangup.
        String sessionId = manager.getCurrentSessionId();
        assertFalse(sessionId == null || sessionId.isEmpty());

        manager.stopVoip(9, Stack.STOP_HANGUP);
        waitFor("call ended", () -> manager.getCallStatus() == VoipStackManager.STATUS_IDLE);

        // Looked up by the local id from callPeer. The stored item must carry the session id seen
        // during the call, a success end status, and both times.
        VoipSessionItem call = VoipSessionDataProvider.getInstance(context).getVoipSessionByLocalId(localId);
        assertEquals(sessionId, call.getSessionId());
        assertEquals(VoipSessionItem.END_CALL_STATUS_SUCCESS, call.getEndCallStatus());
        assertNotNull(call.getStartCallTime());
        assertNotNull(call.getEndCallTime());
        assertTrue(actions.contains(166));
    }

    @Test
    public void incomingInvitationIsCheckedAliveThenAnswered() throws Exception {
        // The service is built but not created; the test only uses it to reach SipVoipManager.
        TOTRMainService service = Robolectric.buildService(TOTRMainService.class).get();
        SipVoipManager sipVoipManager = SipVoipManager.getInstance(service, new ActionObservable());
        Configuration invitation = configuration("live");
        invitation.sessionId = "session-from-server";
        VoipParticipantList participants = new VoipParticipantList();
        participants.setCallerPhoneItem(peer);
        participants.setVoipAttendingParticipant(new ArrayList<>(Collections.singletonList(peer)));
        // The same reception time goes to the incoming configuration, to VoipHelperTask and to
        // voipCall, so all three refer to one reception.
        String receptionTime = String.valueOf(System.currentTimeMillis());

        sipVoipManager.handleInCommingCall(new VoipSessionConfiguration(invitation, participants, receptionTime));
        Intent[] ringing = new Intent[1];
        // A one-element array lets the lambda keep the started activity's intent for the
        // assertions below.
        waitFor("call screen", () -> (ringing[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), ringing[0].getComponent().getClassName());
        // While the call screen rings, the stack stays at INIT; only the answer below takes it in
        // call.
        assertEquals(VoipStackManager.STATUS_INIT, manager.getCallStatus());

        // The user answers: what TOTRMainService.startVoip(11) does with the incoming configuration.
        VoipSessionConfiguration incoming = sipVoipManager.getCurrentVoipSessionConfiguration(11);
        Configuration conf = incoming.getSessionConfigaration();
        conf.localId = new VoipHelperTask(context, receptionTime, conf).execute(0);
        manager.voipCall(conf, incoming.getVoipParticipantList(), VoipStackManager.SESSION_INCOMING, receptionTime);
        waitFor("in call", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL);
        // The session id from the invitation is kept through the answer.
        assertEquals("session-from-server", manager.getCurrentSessionId());
        assertTrue(actions.contains(168));
    }

    @Test
    public void declinedInvitationIsRefusedToTheVoipService() throws Exception {
        // Unlike the test above, this one creates the service before using it.
        TOTRMainService service = Robolectric.buildService(TOTRMainService.class).create().get();
        Configuration invitation = configuration("live");
        invitation.sessionId = "session-declined";
        VoipParticipantList participants = new VoipParticipantList();
        participants.setCallerPhoneItem(peer);

        service.cancelReceivedCallWithReasonDeclined(new VoipSessionConfiguration(invitation, participants,
                String.valueOf(System.currentTimeMillis())));

        // The refusal is found in SipManager's private request queue, read by reflection.
        java.lang.reflect.Field queueField = SipManager.class.getDeclaredField("mRequestQueue");
        queueField.setAccessible(true);
        VoipSessionRefusedRequest[] refusal = new VoipSessionRefusedRequest[1];
        waitFor("refusal queued", () -> {
            try {
                // Copies the queue's values before looping over them. If the copy fails with
                // ConcurrentModificationException, the loop tries again on the next poll. If more
                // than one refusal is queued, the last one found is kept.
                for (Object holder : new ArrayList<Object>(((Map<?, ?>) queueField.get(SipManager.getInstance(context))).values())) {
                    if (((RequestHolder<?, ?>) holder).getRequest() instanceof VoipSessionRefusedRequest) {
                        refusal[0] = (VoipSessionRefusedRequest) ((RequestHolder<?, ?>) holder).getRequest();
                    }
                }
            } catch (ReflectiveOperationException | java.util.ConcurrentModificationException e) {
                // read again
            }
            return refusal[0] != null;
        });
        // Builds the request's header and body before they are read.
        refusal[0].initData();
        // The refusal goes to the VoIP service address, not to the peer in swTo.
        assertEquals("swsmartms-voip@127.0.0.1", refusal[0].getHeader().get("SWTo"));
        JSONObject body = new JSONObject((String) refusal[0].getBody());
        assertEquals("session-declined", body.getString("SessionId"));
        assertEquals("DECLINED", body.getString("Reason"));
    }

    @Test
    public void walkieTalkieTakesAndReleasesTheFloor() throws Exception {
        callPeer("PoC");

        assertTrue(manager.requestMediaBurst());
        assertTrue(manager.isPocTalking());
        // Cleared so that action 169 can only come from the release below.
        actions.clear();
        assertTrue(manager.releaseMediaBurst());
        waitFor("floor idle", () -> actions.contains(169));
        assertFalse(manager.isPocTalking());
        // Once the floor is free, releasing it again returns false.
        assertFalse("the floor is already free", manager.releaseMediaBurst());
    }

    @Test
    public void channelLosesAndRegainsTheNetwork() throws Exception {
        Configuration conf = new Configuration();
        // The channel uses the group id as both its session id and its target.
        conf.sessionId = "group:42";
        conf.swTo = "group:42";
        conf.localId = "42";
        conf.sessionType = "PoC";
        conf.sessionMedia = "audio";
        manager.startChannel(conf, invitedPeer(), null);
        waitFor("channel active", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the active network before reporting the disconnect, so the manager finds no
        // network when it reacts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.onNetworkStatusChangedListener(WTRetryManager.NOTIFY_NETWORK_DISCONNECTED);
        waitFor("reconnecting", () -> manager.isReconnecting());
        assertTrue(actions.contains(191));

        // A connected Wi-Fi network is set before the connectivity broadcast is sent. The test
        // then waits for reconnection to end, and checks that the session is still a channel and
        // in call.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("reconnected", () -> !manager.isReconnecting());
        assertTrue(manager.isChannelSession());
        assertEquals(VoipStackManager.STATUS_INCALL, manager.getCallStatus());
    }
}
