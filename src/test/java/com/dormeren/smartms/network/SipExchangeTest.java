/*
 * Drives the app's SIP client end to end against a local SIP server that exists before each test
 * and is stopped after it. Each test signs a user in through NetworkTestSupport, queues requests
 * on the SipManager singleton, and blocks in Events.await until the expected event codes arrive.
 * It then checks the result in app storage or in what the server recorded, such as a sent SMS or a
 * subscriber's inbox. Several tests change a preference, then call wakeup or resetSipConnection or
 * send RECONNECT, to show how queued or failed work resumes.
 */
package com.dormeren.smartms.network;

import static com.dormeren.smartms.network.NetworkTestSupport.ALICE;
import static com.dormeren.smartms.network.NetworkTestSupport.BRUNO;
import static com.dormeren.smartms.network.NetworkTestSupport.CHLOE;
import static com.dormeren.smartms.network.NetworkTestSupport.CHLOE_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ContactSyncRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.NewAccountRequest;
import com.dormeren.smartms.util.CommonUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's SIP client against the stand-in server on loopback. */
@RunWith(SipSandboxTestRunner.class)
public class SipExchangeTest {

    @After
    public void stopServer() throws Exception {
        NetworkTestSupport.stopServer();
    }

    /**
     * Calls server() before each test body so the server exists before any request is queued.
     */
    @Before
    public void startServer() throws Exception {
        NetworkTestSupport.server();
    }

    /**
     * Queues a request with a ResultCallBack that overrides nothing and an IdemParser. These tests
     * therefore read outcomes from Events and from the server, not from the callback.
     */
    private static void send(Context context, BaseRequest request) {
        SipManager.getInstance(context).addRequest(
                new RequestHolder<String, String>(request, new ResultCallBack<String, String>(), new IdemParser()));
    }

    /**
     * Every new-messages fetch in this class goes through here, so each one carries
     * setIsFromGCM(true).
     */
    private static GetNewMessagesRequest getNewMessages(Context context) {
        GetNewMessagesRequest request = new GetNewMessagesRequest(context);
        request.setIsFromGCM(true);
        return request;
    }

    @Test
    public void accountCreatedByFirstConnectionThenOnlyItsPasswordAuthenticates() throws Exception {
        Context context = NetworkTestSupport.signIn(ALICE, "");
        // A fixed ANDROID_ID is written before the account request below asks CommonUtil for the
        // device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "alice-device");
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);

        send(context, new NewAccountRequest(context, CommonUtil.getDeviceId(context), false));
        events.await(55);
        // The server's first SMS to ALICE must match SMS_PASSWORD_REGEX. The password is taken
        // from the regex's last capture group, so that group has to hold it.
        Matcher sms = Pattern.compile(BaseConstant.SMS_PASSWORD_REGEX).matcher(NetworkTestSupport.server().sms(ALICE).get(0));
        assertTrue(sms.find());
        String password = sms.group(sms.groupCount());

        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        // The stored password is the issued one plus a trailing x, so it differs by one character.
        // The application status is refreshed before the next request goes out.
        prefs.putString("user_pwd", password + "x");
        SmartMsApplication.getInstance().refreshApplicationStatus();
        send(context, getNewMessages(context));
        // Element 1 of what await returns for codes 54 and 200 must read AUTH_BAD_PASSWORD, so the
        // one-character change has to be refused.
        assertEquals("AUTH_BAD_PASSWORD", events.await(54, 200)[1]);

        prefs.putString("user_pwd", password);
        // With the issued password back, wakeup alone, with no new request queued, must lead to
        // event 200.
        SipManager.getInstance(context).wakeup();
        events.await(200);
    }

    @Test
    public void requestWaitingForTheNotificationTokenGoesOutOnceThereIsOne() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        prefs.putString("gcm_reg_id", "");
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);
        // Counts onError calls of the single request queued while the stored notification token is
        // empty.
        final AtomicInteger errors = new AtomicInteger();
        SipManager.getInstance(context).addRequest(new RequestHolder<String, String>(getNewMessages(context),
                new ResultCallBack<String, String>() {
                    @Override
                    public void onError(BaseRequest request, int errorCode) {
                        errors.incrementAndGet();
                    }
                }, new IdemParser()));
        // Polls for up to 10 s and idles the main Looper on each pass. Tasks posted to the main
        // thread then run, and a callback delivered there can reach the counter.
        long deadline = System.currentTimeMillis() + 10000;
        while (errors.get() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one onError is required. Once a token is stored, wakeup without a new request
        // must still lead to event 200.
        assertEquals(1, errors.get());

        prefs.putString("gcm_reg_id", "test-notification-token");
        SipManager.getInstance(context).wakeup();
        events.await(200);
    }

    @Test
    public void contactListIsAnsweredByContactListResponse() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        PhoneItem bruno = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+" + BRUNO);
        // Bruno starts with mgm type 0. After the sync answer (event 51), his stored phone must
        // have type 1 and FQDN 127.0.0.1.
        assertEquals(0, bruno.getMgmType());
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);

        send(context, new ContactSyncRequest(context, Collections.singletonList(bruno)));

        events.await(51);
        PhoneItem updated = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+" + BRUNO);
        assertEquals(1, updated.getMgmType());
        assertEquals("127.0.0.1", updated.getFqdn());
    }

    @Test
    public void requestAfterAResetGoesOutThoughTheOneInFlightNeverCompleted() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        PhoneItem other = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+33612345699");
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);
        send(context, getNewMessages(context));
        // resetSipConnection runs while the new-messages request is still out. The contact sync
        // queued after it must still reach event 51, so the unfinished request cannot hold back
        // the queue.
        SipManager.getInstance(context).resetSipConnection();

        send(context, new ContactSyncRequest(context, Collections.singletonList(other)));
        events.await(51);
    }

    @Test
    public void messageReachesSecondSubscriberAndItsDeliveryReportComesBack() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        PhoneItem bruno = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+" + BRUNO);
        MgmMessage message = NetworkTestSupport.storeMessage(context, bruno, "Hello Bruno", null);
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);

        send(context, new MessageRequest(context, message, Collections.singletonList(bruno), null));

        // Element 1 of event 52's result is a Pair whose second value is the sent BaseMessage.
        // Below, it is compared with what the server stored in BRUNO's inbox.
        Pair<?, ?> report = (Pair<?, ?>) events.await(52)[1];
        JsonObject received = new JsonParser().parse(NetworkTestSupport.server().inbox(BRUNO).get(0)).getAsJsonObject();
        JsonObject headers = received.getAsJsonObject("headers");
        assertEquals(CHLOE + "@127.0.0.1", headers.get("swfrom").getAsString());
        assertEquals(message.getUuid(), headers.get("MessageClientId").getAsString());
        assertTrue(headers.has("messagereceptiontime"));
        // The body field is itself a JSON string, so it is parsed a second time to read Content.
        assertEquals("Hello Bruno", new JsonParser().parse(received.get("body").getAsString())
                .getAsJsonObject().get("Content").getAsString());
        BaseMessage sent = (BaseMessage) report.second;
        assertEquals(message.getUuid(), sent.getUuid());
        assertEquals(0, MessageDeliveryDataProvider.getInstance(context).getDelivery(sent.getId(), "+" + BRUNO).getDelivery());
    }

    @Test
    public void messageFromSecondSubscriberIsStoredAndReportedDelivered() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);
        send(context, getNewMessages(context));
        events.await(200);

        // The server pushes a text from BRUNO only after Chloe's connection is up (event 200). The
        // client id it returns is then used to look the stored message up by UUID.
        String clientId = NetworkTestSupport.server().sendText(BRUNO, CHLOE, "Hi Chloe");

        events.await(53);
        assertEquals("Hi Chloe", ((MgmMessage) MessageDataProvider.getInstance(context).getMessageByUUID(clientId)).getBody());
        long deadline = System.currentTimeMillis() + 10000;
        String report = null;
        while (report == null && System.currentTimeMillis() < deadline) {
            for (String m : NetworkTestSupport.server().inbox(BRUNO)) {
                // Keeps the last inbox entry that names both DeliveryReport and the client id. If
                // none arrives within 10 s, report stays null and the parse below throws instead
                // of asserting.
                report = m.contains("DeliveryReport") && m.contains(clientId) ? m : report;
            }
            Thread.sleep(50);
        }
        JsonObject body = new JsonParser().parse(new JsonParser().parse(report).getAsJsonObject().get("body").getAsString())
                .getAsJsonObject();
        assertTrue(body.get("Delivered").getAsBoolean());
        assertEquals(CHLOE + "@127.0.0.1", body.get("Recipient").getAsString());
    }

    @Test
    public void serverClosingTheConnectionIsReportedAndReconnectAuthenticatesAgain() throws Exception {
        Context context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        NetworkTestSupport.Events events = new NetworkTestSupport.Events(context);
        send(context, getNewMessages(context));
        // The first connection must be established before the server drops it.
        events.await(200);

        // Twice: a failed connect also moves to the fallback port and its stack
        for (int i = 0; i < 2; i++) {
            NetworkTestSupport.server().disconnect(CHLOE);
            events.await(64);

            SipManager.getInstance(context).sendEvent(SipManager.Event.RECONNECT, null);
            events.await(200);
            // Checked after each round, so the reconnect must leave a live stack both the first
            // time and the second.
            assertTrue("a live stack after the reconnect",
                    NetworkTestSupport.connection(SipManager.getInstance(context)).isAlive());
        }
    }
}
