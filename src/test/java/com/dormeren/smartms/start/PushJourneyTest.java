/*
 * Delivers pushes by broadcasting the RECEIVE intent to the app's package, and follows two of
 * them. A quota push must post the quota notification. Sending its content intent starts
 * NotificationActivity, which finishes at once and starts MainActivity, and handing that intent to
 * the running main screen shows the quota dialog. A "new message" push sent while the server has
 * dropped ALICE's connection must make the app fetch BRUNO's text, found by its id in the message
 * store.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** GCM pushes, delivered as the system does (a RECEIVE broadcast to the app's package), reach the app. */
@RunWith(SipSandboxTestRunner.class)
public class PushJourneyTest {

    private static final String BRUNO = ConversationJourneyTest.BRUNO;

    @Test
    public void quotaPushOpensTheQuotaDialogAndNewMessagesPushFetchesWhatTheServerHeld() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            push(app, new Intent().putExtra("type", "MM").putExtra("reason", "QUOTA_ATTACHMENT"));
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // The notification is posted asynchronously, so it is polled by its quota id with a
            // null tag.
            UserJourney.waitFor(app, "the quota notification",
                    () -> shadowOf(notifications).getNotification(null, NotificationKey.NOTIFICATION_ID_QUOTA) != null);

            // the user taps it: NotificationActivity hands its extras on to the main screen (singleTask)
            shadowOf(notifications).getNotification(null, NotificationKey.NOTIFICATION_ID_QUOTA).contentIntent.send();
            Intent tapped = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
            // NotificationActivity finishes as soon as it is set up; its effect is the
            // MainActivity intent it starts next.
            assertTrue(Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get().isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The main screen is already running, so the intent goes to its onNewIntent rather
            // than to a new instance.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(main.getString(R.string.quota_exceeded),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

            // the server drops Alice's connection and holds what Bruno sends meanwhile, until a push wakes the app
            server.disconnect(UserJourney.ALICE);
            // sendText returns the message's id, which the wait below looks up once the app has
            // fetched it.
            String id = server.sendText(BRUNO, UserJourney.ALICE, "are you there?");
            push(app, new Intent().putExtra("message", "new message"));
            UserJourney.waitFor(app, "the held message",
                    () -> MessageDataProvider.getInstance(app).getMessageByUUID(id) != null);
        });
    }

    /** Google's servers push to the device: a RECEIVE broadcast for the app's package, with the payload. */
    private static void push(Application app, Intent payload) {
        // The payload's extras are added after "from", so a payload with its own "from" would
        // replace it.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "100000000001").putExtras(payload);
        app.sendBroadcast(push);
    }
}
