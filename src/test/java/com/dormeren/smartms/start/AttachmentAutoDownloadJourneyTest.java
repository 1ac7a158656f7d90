/*
 * Runs one journey in the SIP sandbox as the signed-in user. It turns off the settings' Wi-Fi-only
 * option, then has the server send a GIF, a vCard, a calendar event and a PDF to the open
 * conversation. For each one it waits until the server no longer awaits that upload's download,
 * which happens without any tap, then checks what tapping the bubble starts. The sending and
 * opening steps come from AttachmentJourneyTest's helpers.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.gif;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.opened;
import static com.dormeren.smartms.start.AttachmentJourneyTest.send;
import static com.dormeren.smartms.start.AttachmentJourneyTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.CalendarDetailActivity;
import com.dormeren.smartms.ui.activity.GifViewerActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.activity.VCardContactDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * With the settings' "Wi-Fi only" turned off, attachments Bruno sends (GIF, vCard, calendar
 * event, file) download by themselves as they arrive in the open conversation (the server hears
 * AttachmentDownloaded), and each opens its viewer.
 */
@RunWith(SipSandboxTestRunner.class)
public class AttachmentAutoDownloadJourneyTest {

    @Test
    public void gifCardEventAndFileDownloadByThemselvesOnAnyNetworkAndOpenTheirViewers() throws Exception {
        // The lambda receives the application, the main screen and the server of a signed-in
        // session.
        UserJourney.asAlice((app, main, server) -> {
            // Settings, SMS and network: attachments retrieved on any network, not on Wi-Fi only
            UserJourney.waitFor(app, "the settings list", () -> main.findViewById(R.id.setting_list_network_sms) != null);
            // Robolectric records the intent this tap starts instead of launching it, so the
            // settings screen is built from getNextStartedActivity.
            main.findViewById(R.id.setting_list_network_sms).performClick();
            ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            // One tap toggles Wi-Fi only, so this relies on it starting as on.
            settings.get().findViewById(R.id.setting_network_only_wifi).performClick();
            // Takes the settings screen through its full lifecycle before the conversation opens.
            settings.pause().stop().destroy();

            // each arrives while the conversation shows, and opens its own viewer once downloaded
            String gif = send(server, "image", gif(), gif(), "MimeType", "image/gif");
            // Waits for a row in the chats list, taps the first row and builds the MessageActivity
            // from the intent that tap started.
            MessageActivity chat = openChatWithBruno(app, main);
            // No download control is tapped, so only the automatic download can empty the server's
            // pending list for this id.
            UserJourney.waitFor(app, "the GIF's download report", () -> server.awaitingDownload(gif).isEmpty());
            view(GifViewerActivity.class, opened(app, chat, R.id.attachment_gif_imageview));

            // The vCard goes without a thumbnail, and its Title field carries the contact's name.
            String card = send(server, "contact", ("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                    + "N:Martin;Chloe\r\nFN:Chloe Martin\r\nTEL;CELL:+33612345603\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8), null,
                    "MimeType", "text/x-vcard", "Title", "Chloe Martin");
            UserJourney.waitFor(app, "the card's download report", () -> server.awaitingDownload(card).isEmpty());
            view(VCardContactDetailsActivity.class, opened(app, chat, R.id.attachment_vcard_contact_name));

            String event = send(server, "event", ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                    + "BEGIN:VEVENT\r\nDTSTAMP:20270110T080000Z\r\nDTSTART:20270115T090000Z\r\nDTEND:20270115T100000Z\r\n"
                    + "SUMMARY:Team meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8), null,
                    "MimeType", "text/calendar", "Title", "Team meeting", "Date", "2027-01-15T09:00:00.000Z");
            UserJourney.waitFor(app, "the event's download report", () -> server.awaitingDownload(event).isEmpty());
            view(CalendarDetailActivity.class, opened(app, chat, R.id.attachment_calendar_title_receive));

            String file = send(server, "file", "%PDF-1.4 agenda".getBytes(StandardCharsets.UTF_8), null,
                    "MimeType", "application/pdf", "FileName", "agenda.pdf");
            UserJourney.waitFor(app, "the file's download report", () -> server.awaitingDownload(file).isEmpty());
            // The file opens no specific viewer class, so only the started intent's type is
            // checked.
            assertEquals("application/pdf", opened(app, chat, R.id.attachment_file_name).getType());
        });
    }
}
