package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.jpeg;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;

/**
 * Alice picks a picture from the phone's gallery in the conversation with Bruno and sends
 * it: the picture is uploaded and the message, with its thumbnail, reaches Bruno. (On the host's
 * default graphics the media store's thumbnail needs HostMediaThumbnails; without a thumbnail the
 * message never left the app.)
 */
@RunWith(SipSandboxTestRunner.class)
public class SentImageJourneyTest {

    @Test
    public void sentImageReachesBruno() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "A picture?");
            MessageActivity chat = openChatWithBruno(app, main);
            Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            try (OutputStream out = app.getContentResolver().openOutputStream(picture)) {
                out.write(jpeg(200));
            }
            // no camera here: the gallery opens straight away
            Intent gallery = attach(app, chat, R.id.footer_attachement_item_image);
            shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
            JsonObject picked = sendToBruno(app, chat, server, "the picture");
            JsonObject headers = picked.getAsJsonObject("headers");
            assertEquals("image", headers.get("MediaType").getAsString());
            assertEquals(String.valueOf(server.upload(headers.get("AttachmentId").getAsString()).length),
                    headers.get("AttachmentSize").getAsString());
            // the picture's thumbnail travels in the message beside its JSON part
            assertTrue(picked.get("contentType").getAsString(), picked.get("contentType").getAsString().startsWith("multipart/mixed"));
        });
    }
}
