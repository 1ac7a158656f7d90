package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.lastReceived;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.send;
import static com.dormeren.smartms.start.SentLocationJourneyTest.assertMap;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Bruno shares a location (no file, its latitude and longitude): it shows in Alice's
 * conversation with the map picture of that place, downloaded from the static map service.
 */
@RunWith(SipSandboxTestRunner.class)
public class ReceivedLocationJourneyTest {

    @Test
    public void receivedLocationShowsItsMap() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            send(server, "location", null, null, "LocationLat", "48.8584", "LocationLon", "2.2945");
            MessageActivity chat = openChatWithBruno(app, main);
            assertMap(app, lastReceived(app, chat).findViewById(R.id.attachment_location_image));
        });
    }
}
