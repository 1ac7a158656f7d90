/*
 * Drives a group conversation as ALICE: start one with BRUNO and CHLOE, name it, send a first
 * text, then leave through the recipient panel and confirm. The server is then checked for a
 * GroupQuit service message to each member, and the screen for the left state. Each step waits on
 * the server-side effect of the one before, so the order of calls matters.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.screens.ScreenSupport;
import com.dormeren.smartms.ui.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Leaving a group conversation from its recipient panel tells the other members (GroupQuit). */
@RunWith(SipSandboxTestRunner.class)
public class LeaveGroupJourneyTest {

    private static final String BRUNO = ConversationJourneyTest.BRUNO;
    private static final String CHLOE = ConversationJourneyTest.CHLOE;

    @Test
    public void leavingAGroupConversationTellsItsMembers() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            MessageActivity conversation = ConversationJourneyTest.newMessageToBrunoAndChloe(app, main);
            ConversationJourneyTest.nameGroup(conversation, "Weekend");
            ConversationJourneyTest.send(conversation, "Hiking on Saturday?");
            // The first text must reach BRUNO before leaving, so the quit message is his second
            // entry, index 1, as checked below.
            UserJourney.waitFor(app, "Bruno's inbox", () -> server.inbox(BRUNO).size() == 1);
            conversation.findViewById(R.id.message_recipient_type_description).performClick();
            View leave = ConversationJourneyTest.panel(app).findViewById(R.id.exit_conversation);
            assertTrue(leave.isShown());
            leave.performClick();
            // Leaving asks for confirmation; the positive button of the latest dialog gives it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            UserJourney.waitFor(app, "Bruno told", () -> server.inbox(BRUNO).size() == 2);
            assertTrue(server.inbox(BRUNO).get(1).contains("\"ServiceMessageType\":\"GroupQuit\""));
            // CHLOE's messages are read from the server's queue, not an inbox; her entry at index
            // 1 is the quit notice after the first text.
            assertTrue(server.queued(CHLOE).get(1).contains("\"ServiceMessageType\":\"GroupQuit\""));
            // the conversation is shown as left: no compose box, the service line
            assertFalse(conversation.findViewById(R.id.message_content_edit_text).isShown());
            // The left line can appear only after the quit's round trip, so the layout is redone
            // on each poll before the shown texts are searched.
            UserJourney.waitFor(app, "the left line", () -> {
                ConversationJourneyTest.layOut(conversation);
                return ScreenSupport.shownTexts(conversation.getWindow().getDecorView())
                        .contains(conversation.getString(R.string.leave_group_me));
            });
        });
    }
}
