/*
 * Calls Bruno from his chat thread and checks that the mute button and the VoIP engine agree. A
 * text from Bruno creates his thread. Long-pressing the thread opens an options dialog, and its
 * App call item starts CallActivity, which the test then builds from the started intent. Once the
 * button is enabled and the manager reports a call in progress, the test taps mute and waits one
 * second of wall-clock time. It then checks both the engine's private mVoipStack and the button's
 * selected state, so that any refresh still running at the tap has come through.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.CallActivity;
import com.dormeren.smartms.voip.Stack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** In an app call, the mute button shows what the engine does. */
@RunWith(SipSandboxTestRunner.class)
public class CallMuteJourneyTest {

    /**
     * Reuses the shared number so this sender matches the contact the other journeys use.
     */
    private static final String BRUNO = ConversationJourneyTest.BRUNO;

    @Test
    public void muteStaysSelectedWhileTheCallIsMuted() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "call me");
            ListView threads = main.findViewById(R.id.thread_listview);
            UserJourney.waitFor(app, "Bruno's thread", () -> threads.getChildCount() > 0);

            // long-press Bruno's thread, then App call
            View row = threads.getChildAt(0);
            threads.getOnItemLongClickListener().onItemLongClick(threads, row, 0, threads.getItemIdAtPosition(0));
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence[] items = shadowOf(options).getItems();
            // Finds the item by its text rather than by its position; if the label is missing,
            // indexOf gives -1.
            shadowOf(options).clickOnItem(Arrays.asList(items).indexOf(main.getString(R.string.contact_voip_call)));
            // peek leaves the intent in place, so the next line can still take it.
            UserJourney.waitFor(app, "the call screen", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent call = shadowOf(app).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
            // Robolectric starts no activity by itself; setup runs the screen from the intent the
            // app asked for.
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
            View mute = screen.findViewById(R.id.mute_btn);
            // Both conditions are needed: an enabled button alone does not mean the call is up.
            UserJourney.waitFor(app, "the call in progress", () -> mute.isEnabled()
                    && VoipStackManager.getInstance(app).getCallStatus() == VoipStackManager.STATUS_INCALL);

            mute.performClick();
            // what the app was refreshing when the user tapped comes through
            long settled = System.currentTimeMillis() + 1000;
            UserJourney.waitFor(app, "the screen to settle", () -> System.currentTimeMillis() > settled);
            // Reads the manager's private field by name, because the engine's own mute state is
            // what this test checks.
            Stack engine = ReflectionHelpers.getField(VoipStackManager.getInstance(app), "mVoipStack");
            assertTrue("the engine is muted", engine.isMuted());
            assertTrue("the mute button shows it", mute.isSelected());
        });
    }
}
