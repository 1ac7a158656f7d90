package com.dormeren.smartms.network;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.DataTestSupport;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.sip.SipConnection;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.start.AppStart;
import com.dormeren.smartms.ui.observer.ActionObserver;

import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The stand-in server on loopback (started for each test) and the app's SIP client bound to a subscriber. */
final class NetworkTestSupport {

    static final String ALICE = "33612345601";
    static final String BRUNO = "33612345602";
    static final String CHLOE = "33612345603";
    static final String CHLOE_PASSWORD = "chloe2024";

    private static StubServer server;
    private static FileChannel lock;

    private NetworkTestSupport() {
    }

    static synchronized StubServer server() throws Exception {
        if (server == null) {
            // Its ports are the app's: test runs on this machine take turns (the lock is held while it runs)
            lock = AppStart.serverTurn();
            server = new StubServer(StubServer.DEFAULT_DATA, StubServer.DEFAULT_RESOURCES, "127.0.0.1");
            server.start();
        }
        return server;
    }

    /** Stops the server and the app's SIP client, so that other tests and test runs can have their ports. */
    static synchronized void stopServer() throws Exception {
        resetClients();
        if (server != null) {
            server.stop();
            server = null;
            lock.close();
        }
    }

    /** Settings of a signed-in subscriber; fresh SipManager and HttpManager (the app has one of each per process). */
    static Context signIn(String msisdn, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        prefs.putString("current_fqdn", "127.0.0.1");
        prefs.putString("user_name", "+" + msisdn);
        prefs.putString("user_pwd", password);
        prefs.putString("gcm_reg_id", "test-notification-token");
        SmartMsApplication.getInstance().refreshApplicationStatus();
        resetClients();
        return context;
    }

    /** The app's SIP connection closed; its SipManager and HttpManager forgotten. */
    private static void resetClients() throws Exception {
        Field instance = SipManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        SipManager old = (SipManager) instance.get(null);
        if (old != null) {
            connection(old).disconnect();
        }
        DataTestSupport.drop(SipManager.class, HttpManager.class);
    }

    /** An outgoing message to `recipient`, stored with its thread as the app stores what it sends. */
    static MgmMessage storeMessage(Context context, PhoneItem recipient, String body, BaseAttachment attachment) {
        ThreadItem thread = new ThreadItem();
        thread._setThreadType(0);
        thread._setRecipientIds(recipient.getId());
        ThreadDataProvider.getInstance(context).addThread(thread);
        MgmMessage message = new MgmMessage();
        message._setUuid(UUID.randomUUID().toString());
        message._setThreadId(thread.getId());
        message._setBody(body);
        message._setBoxType(4);
        message._setMessageType(2);
        message._setLocalDate(String.valueOf(System.currentTimeMillis()));
        message._setAttachment(attachment);
        MessageDataProvider.getInstance(context).addMessage(message);
        if (attachment != null) {
            attachment.setAttachmentId(message.getAttachmentId());
        }
        return message;
    }

    static SipConnection connection(SipManager manager) throws Exception {
        Field connection = SipManager.class.getDeclaredField("mSipConnection");
        connection.setAccessible(true);
        return (SipConnection) connection.get(manager);
    }

    /** The tags SipManager tells its observers, with their argument. */
    static final class Events implements ActionObserver {
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        Events(Context context) {
            SipManager.getInstance(context).registerObserver(this);
        }

        @Override
        public void onChanged(int requestCode, Object argument) {
            queue.add(new Object[] { requestCode, argument });
        }

        /** The first event among `tags` to come within 20 s (others are skipped): {tag, argument}. */
        Object[] await(int... tags) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Object[] event = queue.poll(50, TimeUnit.MILLISECONDS);
                for (int tag : tags) {
                    if (event != null && tag == (Integer) event[0]) {
                        return event;
                    }
                }
            }
            throw new AssertionError("no event " + Arrays.toString(tags));
        }
    }
}
