/*
 * Inserts a clip row into the media store, writes MP4 bytes to it, and answers the video item's
 * gallery intent with its Uri. The chat must show a preview with a delete control and a bitmap
 * frame, and must upload exactly those bytes. It must also send a multipart message and show the
 * frame again in the sent bubble. A second test answers the gallery with an intent carrying no
 * data and expects the corrupt-file toast. assertFrame checks a frame by its 4:3 shape rather than
 * a fixed size, so any scaling passes.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.last;
import static com.dormeren.smartms.start.AttachmentJourneyTest.mp4;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageSendView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * Alice picks a clip from the phone's gallery (a row of its media store) in the
 * conversation with Bruno: it is previewed with its frame, sent (uploaded, its message at Bruno
 * with the frame's thumbnail) and shown in the sent bubble.
 */
@RunWith(SipSandboxTestRunner.class)
public class SentVideoJourneyTest {

    @Test
    public void pickedClipIsPreviewedSentAndShown() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "A clip?");
            MessageActivity chat = openChatWithBruno(app, main);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            row.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
            row.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            Uri clip = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            byte[] bytes = mp4(320, 240, 2000);
            // The bytes are written through openOutputStream on the inserted Uri, and the same
            // array is kept for the byte-for-byte upload check.
            try (OutputStream out = app.getContentResolver().openOutputStream(clip)) {
                out.write(bytes);
            }
            // no camera here: the gallery opens straight away
            Intent gallery = attach(app, chat, R.id.footer_attachement_item_video);
            shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(clip));
            // The frame is checked only after the preview's delete control exists, the sign this
            // journey takes for the preview being built.
            UserJourney.waitFor(app, "the clip's preview", () -> chat.findViewById(R.id.attachment_video_preview_delete) != null);
            assertFrame(chat.findViewById(R.id.attachment_video_preview_imageview));
            JsonObject sent = sendToBruno(app, chat, server, "the clip");
            JsonObject headers = sent.getAsJsonObject("headers");
            assertEquals("video", headers.get("MediaType").getAsString());
            assertArrayEquals(bytes, server.upload(headers.get("AttachmentId").getAsString()));
            // the frame's thumbnail travels in the message beside its JSON part
            assertTrue(sent.get("contentType").getAsString(), sent.get("contentType").getAsString().startsWith("multipart/mixed"));
            // last finds the newest sent bubble holding a preview image view, and its frame must
            // have the same shape as the preview's.
            View bubble = last(app, chat, MessageSendView.class, R.id.attachment_video_preview_imageview);
            assertFrame(bubble.findViewById(R.id.attachment_video_preview_imageview));
        });
    }

    @Test
    public void galleryAnswerWithoutAClipReportsTheLoadingError() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "A clip?");
            MessageActivity chat = openChatWithBruno(app, main);
            Intent gallery = attach(app, chat, R.id.footer_attachement_item_video);
            // An empty Intent gives the chat RESULT_OK with no data Uri, the case that must end in
            // the corrupt-file toast rather than a preview.
            shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent());
            UserJourney.waitFor(app, "the loading error", () -> chat.getString(R.string.attachment_error_file_corrupt)
                    .equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    /** The image view shows the clip's 320x240 frame (scaled), not its own play icon. */
    private static void assertFrame(ImageView view) {
        // The drawable's text is the failure message, so a play icon or any other non-bitmap
        // drawable is named when this fails.
        assertTrue(String.valueOf(view.getDrawable()), view.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 0.75 is 240 / 320, the frame's aspect, so a 160-pixel-wide bitmap must be round(120.0) =
        // 120 high; the message gives the actual size.
        assertEquals(frame.getWidth() + "x" + frame.getHeight(), Math.round(frame.getWidth() * 0.75f), frame.getHeight());
    }
}
