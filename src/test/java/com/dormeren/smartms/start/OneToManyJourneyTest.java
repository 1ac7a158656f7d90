/*
 * As ALICE, starts a conversation with BRUNO and CHLOE, switches the recipient panel from group to
 * one-to-many and sends a text. No group-name dialog may appear. The text must be in BRUNO's inbox
 * marked GroupMessage "false" and be the single entry in CHLOE's queue.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** After two people are picked, the panel's one-to-many switch sends to each of them, unnamed. */
@RunWith(SipSandboxTestRunner.class)
public class OneToManyJourneyTest {

    private static final String BRUNO = ConversationJourneyTest.BRUNO;
    private static final String CHLOE = ConversationJourneyTest.CHLOE;

    @Test
    public void oneToManyTextReachesBrunoAndChloe() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            MessageActivity conversation = ConversationJourneyTest.newMessageToBrunoAndChloe(app, main);
            // two people make a group conversation unless the panel's one-to-many switch is chosen
            View panel = ConversationJourneyTest.panel(app);
            // With two recipients the group switch starts selected, so the one-to-many click is
            // what changes the conversation's kind.
            assertTrue(panel.findViewById(R.id.group_switch_to_group).isSelected());
            panel.findViewById(R.id.group_switch_to_1toMany).performClick();
            ConversationJourneyTest.send(conversation, "Hello both");
            // A null latest dialog shows the send went out without the name prompt a group
            // conversation would raise.
            assertNull("no group name is asked", ShadowAlertDialog.getLatestAlertDialog());
            UserJourney.waitFor(app, "Bruno's inbox", () -> server.inbox(BRUNO).size() == 1);
            assertTrue(server.inbox(BRUNO).get(0).contains("Hello both"));
            assertTrue(server.inbox(BRUNO).get(0).contains("\"GroupMessage\":\"false\""));
            assertEquals(1, server.queued(CHLOE).size());
            assertTrue(server.queued(CHLOE).get(0).contains("Hello both"));
        });
    }
}
