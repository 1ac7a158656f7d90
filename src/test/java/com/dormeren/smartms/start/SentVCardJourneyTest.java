/*
 * Chains three screens by their results: attach returns the intent for VCardSearchActivity, and a
 * click on the first list item starts VCardContactDetailsActivity. The details screen's action
 * button sets a result that goes back to the search screen. The search screen's result then goes
 * to the chat. The uploaded file must begin with BEGIN:VCARD, and its byte count must match
 * AttachmentSize.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.activity.VCardContactDetailsActivity;
import com.dormeren.smartms.ui.activity.VCardSearchActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * Alice picks a contact's card in the conversation with Bruno and sends it: the card is
 * uploaded and the message reaches Bruno with the size of that upload.
 */
@RunWith(SipSandboxTestRunner.class)
public class SentVCardJourneyTest {

    @Test
    public void sentVCardReachesBrunoWithTheSizeOfItsUpload() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "Hello Alice");
            MessageActivity chat = openChatWithBruno(app, main);
            Intent pick = attach(app, chat, R.id.message_bottom_item_contact);
            ActivityController<VCardSearchActivity> searching = Robolectric.buildActivity(VCardSearchActivity.class, pick).setup();
            VCardSearchActivity search = searching.get();
            ListView contacts = search.findViewById(R.id.vcard_contact_list_mgm);
            // The search screen has two lists; the second is used whenever the first is not on
            // screen.
            if (!contacts.isShown()) {
                contacts = search.findViewById(R.id.vcard_contact_list_all);
            }
            // contacts is reassigned above, so the lambda and the calls below use this unchanging
            // copy, as Java lambdas need effectively final locals.
            ListView list = contacts;
            UserJourney.waitFor(app, "the contacts to pick", () -> list.getCount() > 0);
            // performItemClick gets the adapter's view for position 0 and that row's id, the same
            // arguments a real tap on the first contact passes.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
            Intent detailsIntent = shadowOf(app).getNextStartedActivity();
            ActivityController<VCardContactDetailsActivity> details = Robolectric.buildActivity(VCardContactDetailsActivity.class, detailsIntent).setup();
            Activity card = details.get();
            card.findViewById(R.id.vcard_contact_action_btn).performClick();
            // The card's result reaches the search screen before the search screen's own result is
            // read below, so that read follows whatever the search screen did with the card.
            shadowOf(search).receiveResult(detailsIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
            details.pause().stop().destroy();
            shadowOf(chat).receiveResult(pick, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            searching.pause().stop().destroy();
            JsonObject headers = sendToBruno(app, chat, server, "the card").getAsJsonObject("headers");
            assertEquals("contact", headers.get("MediaType").getAsString());
            byte[] vcf = server.upload(headers.get("AttachmentId").getAsString());
            // Decoding as UTF-8 for both the message and the check makes a failure print the
            // uploaded text.
            assertTrue(new String(vcf, StandardCharsets.UTF_8), new String(vcf, StandardCharsets.UTF_8).startsWith("BEGIN:VCARD"));
            assertEquals(String.valueOf(vcf.length), headers.get("AttachmentSize").getAsString());
        });
    }
}
