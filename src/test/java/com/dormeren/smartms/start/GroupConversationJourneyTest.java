/*
 * Opens the Support team group from the contacts and names the new conversation, because focusing
 * its text field first asks for a group name. It then sends two texts. The test checks that
 * Bruno's inbox holds both in order, that Chloe has exactly two queued on the server, and that
 * both sent bubbles show delivered.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Texts to the "Support team" business group, addressed as group:101, reach its members. */
@RunWith(SipSandboxTestRunner.class)
public class GroupConversationJourneyTest {

    private static final String BRUNO = ConversationJourneyTest.BRUNO;
    private static final String CHLOE = ConversationJourneyTest.CHLOE;

    @Test
    public void textsToTheSupportTeamReachItsMembers() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            MessageActivity conversation = ConversationJourneyTest.openFromContacts(app, main, "Support team");
            ConversationJourneyTest.nameGroup(conversation, "Support team");
            ConversationJourneyTest.send(conversation, "Hello team");
            ConversationJourneyTest.send(conversation, "Meeting at 3");
            UserJourney.waitFor(app, "Bruno's inbox", () -> server.inbox(BRUNO).size() == 2);
            assertTrue(server.inbox(BRUNO).get(0).contains("Hello team"));
            assertTrue(server.inbox(BRUNO).get(1).contains("Meeting at 3"));
            // Checked once, without polling, after Bruno's inbox already holds both texts; Chloe's
            // are read from the server's queue, not her inbox.
            assertEquals(2, server.queued(CHLOE).size());
            UserJourney.waitFor(app, "two delivered bubbles", () -> ConversationJourneyTest.delivered(conversation) == 2);
        });
    }
}
