/*
 * Runs two picks through the same audio item: each time attach starts the picker and returns its
 * intent, which receiveResult answers with a file from the public music folder. A text file must
 * end in the corrupt-file toast, and a WAV in a preview with a delete control. Sending the WAV
 * must upload exactly its bytes, and the sent bubble's player then plays it through.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.last;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.playToTheEnd;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageSendView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Alice picks a sound with the attachment popup's audio item in the conversation with
 * Bruno: a file that is not audio is refused, a WAV is previewed and sent (uploaded, its message at
 * Bruno), and its sent bubble's player plays it to completion.
 */
@RunWith(SipSandboxTestRunner.class)
public class SentAudioJourneyTest {

    @Test
    public void pickedWavIsSentAndPlaysInItsBubble() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "A song?");
            MessageActivity chat = openChatWithBruno(app, main);
            File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            // The folder may not exist in the test's storage; creating it lets the writes below
            // succeed, and the result of mkdirs when it already exists is ignored.
            music.mkdirs();
            File notes = new File(music, "notes.txt");
            Files.write(notes.toPath(), "not a sound".getBytes(StandardCharsets.UTF_8));
            shadowOf(chat).receiveResult(attach(app, chat, R.id.footer_attachement_item_audio), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(notes)));
            String damaged = app.getString(R.string.attachment_error_file_corrupt);
            // Only the latest toast is compared, so the wait passes once the refusal is the most
            // recent toast.
            UserJourney.waitFor(app, "the refusal", () -> damaged.equals(ShadowToast.getTextOfLatestToast()));

            File wav = new File(music, "hello.wav");
            Files.write(wav.toPath(), wav());
            shadowOf(chat).receiveResult(attach(app, chat, R.id.footer_attachement_item_audio), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(wav)));
            // The wait ends when a view with the audio delete id exists in the chat, the sign this
            // journey takes for the preview being shown.
            UserJourney.waitFor(app, "the sound's preview", () -> chat.findViewById(R.id.attachment_audio_delete) != null);
            JsonObject headers = sendToBruno(app, chat, server, "the sound").getAsJsonObject("headers");
            assertEquals("audio", headers.get("MediaType").getAsString());
            // The upload must match the file byte for byte, so any re-encoding or truncation of
            // the sound fails here.
            assertArrayEquals(Files.readAllBytes(wav.toPath()), server.upload(headers.get("AttachmentId").getAsString()));

            // the bubble's player, once the upload is done: 1 s to play, then back at its start
            View bubble = last(app, chat, MessageSendView.class, R.id.audio_player_play);
            TextView left = bubble.findViewById(R.id.audio_player_left_time);
            // Read before playing, so the whole length shows; playToTheEnd then drives the player
            // through it.
            assertEquals("00:01", left.getText().toString());
            playToTheEnd(app, bubble);
        });
    }
}
