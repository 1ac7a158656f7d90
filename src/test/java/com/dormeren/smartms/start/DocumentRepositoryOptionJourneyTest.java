/*
 * Two journeys in Bruno's chat, both using AttachmentJourneyTest's helpers to open the chat and
 * tap the file attachment. The first reads item 1 of the attachment dialog and expects the
 * document repository label there. Picking that item must start an activity for result with
 * request code 10, which is then shown as AlfrescoLoginActivity. The second registers a file
 * browser, picks item 0, and expects request code 8. It answers with RESULT_OK and an empty
 * intent, then waits for the corrupt-file toast.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.AlfrescoLoginActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The conversation's file attachment offers the document repository beside the other
 * file pickers, and choosing it opens the repository's login (request 10).
 */
@RunWith(SipSandboxTestRunner.class)
public class DocumentRepositoryOptionJourneyTest {

    @Test
    public void fileAttachmentOffersTheDocumentRepository() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "The agenda, please");
            MessageActivity chat = openChatWithBruno(app, main);
            attach(app, chat, R.id.message_bottom_item_file);
            AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
            // Compares the adapter's item text at index 1, so the repository has to be the second
            // choice.
            assertEquals(chat.getString(R.string.dialog_send_attachment_alfresco),
                    choice.getListView().getAdapter().getItem(1).toString());
            // Picking this item must start the login for a result rather than a plain start, or
            // the next line finds nothing.
            shadowOf(choice).clickOnItem(1);
            ShadowActivity.IntentForResult login = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(10, login.requestCode);
            view(AlfrescoLoginActivity.class, login.intent);
        });
    }

    @Test
    public void fileBrowserAnswerWithoutAFileReportsTheLoadingError() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "The agenda, please");
            MessageActivity chat = openChatWithBruno(app, main);
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "files.example";
            browser.activityInfo.name = "files.example.Browser";
            // Makes the package manager resolve GET_CONTENT for any type to this one activity.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), browser);
            attach(app, chat, R.id.message_bottom_item_file);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult files = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(8, files.requestCode);
            // RESULT_OK but an intent with no data, so the app gets a success with no file in it.
            shadowOf(chat).receiveResult(files.intent, Activity.RESULT_OK, new Intent());
            // The toast may only appear after later work, so the check is polled instead of
            // asserted once.
            UserJourney.waitFor(app, "the loading error", () -> chat.getString(R.string.attachment_error_file_corrupt)
                    .equals(ShadowToast.getTextOfLatestToast()));
        });
    }
}
