/*
 * Checks push handling with Robolectric. First, a GCM receive intent delivered to
 * SwGcmListenerService must post a GetNewMessagesRequest flagged as coming from GCM to SipManager
 * and count one received notification. Second, releasing a held GCM intent must let its wakelock
 * go. For the first check, SipManager's handler looper is paused through reflection, so the posted
 * ADD_REQUEST message stays queued and can be read. The test polls that queue, then clears the
 * message and unpauses the looper in finally.
 */
package com.dormeren.smartms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwGcmListenerServicePushTest {

    @Test
    public void pushQueuesGetNewMessagesRequestFromGcm() throws Exception {
        // The stored credentials and the refreshed status make the app count as signed in when the
        // push arrives.
        Context context = RuntimeEnvironment.getApplication();
        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        prefs.putString("user_name", "33611111111");
        prefs.putString("user_pwd", "secret");
        SmartMsApplication.getInstance().refreshApplicationStatus();

        // SipManager's own thread is held, so the request it is handed stays in its queue to be read.
        Field handlerField = SipManager.class.getDeclaredField("mMyHandler");
        // The field is private, so reflection must open it before reading SipManager's handler.
        handlerField.setAccessible(true);
        Handler sipHandler = (Handler) handlerField.get(SipManager.getInstance(context));
        // While the looper is paused, messages posted to it stay queued and are not handled.
        shadowOf(sipHandler.getLooper()).pause();
        try {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("from", "100000000001").putExtra("message", "new message");
            // startCommand(0, 1) delivers the push intent with flags 0 and start id 1, as the
            // system would.
            Robolectric.buildService(SwGcmListenerService.class, push).create().startCommand(0, 1);

            GetNewMessagesRequest request = null;
            // The queue is polled every 20 ms for up to 10 s, so a request posted after
            // startCommand returns is still seen; if it is still null at the deadline,
            // assertNotNull fails.
            long deadline = System.currentTimeMillis() + 10000;
            while (request == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                request = findAddedGetNewMessages(sipHandler);
            }
            assertNotNull("no GetNewMessages request handed to SipManager", request);
            assertTrue(request.getIsFromGCM());
            // One push must count exactly once; the default of 0 makes an unwritten key fail.
            assertEquals(1, prefs.getInt("notifications_received_count", 0));
        } finally {
            // Removing the ADD_REQUEST messages before unpausing drops the held request instead of
            // letting SipManager process it.
            sipHandler.removeMessages(SipManager.Event.ADD_REQUEST.ordinal());
            shadowOf(sipHandler.getLooper()).unPause();
        }
    }

    @Test
    public void releasedPushIntentReleasesItsWakelock() {
        Context context = RuntimeEnvironment.getApplication();
        Intent held = new Intent(context, SwGcmListenerService.class);
        // startWakefulService acquires a wakelock tied to this intent, which releaseGCMIntent
        // should then let go.
        WakefulBroadcastReceiver.startWakefulService(context, held);
        MessagesWaitingManager.getInstance(context).setGCMIntent(held);

        // Nothing waits in SipManager's queues, so the push's wakelock is let go.
        MessagesWaitingManager.getInstance(context).releaseGCMIntent();

        // The latest wakelock is the one startWakefulService acquired.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Looks through the held messages of SipManager's thread for an ADD_REQUEST of GetNewMessages. */
    private static GetNewMessagesRequest findAddedGetNewMessages(Handler sipHandler) {
        // Walks the MessageQueue's private linked list from its head through each message's next
        // field and returns the first matching request, or null.
        Message message = ReflectionHelpers.getField(sipHandler.getLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.what == SipManager.Event.ADD_REQUEST.ordinal()
                    && ((RequestHolder<?, ?>) message.obj).getRequest() instanceof GetNewMessagesRequest) {
                return (GetNewMessagesRequest) ((RequestHolder<?, ?>) message.obj).getRequest();
            }
        }
        return null;
    }
}
