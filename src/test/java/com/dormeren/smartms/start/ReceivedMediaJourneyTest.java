/*
 * Plays out two receptions in one conversation. Each send puts a message from Bruno on the server
 * and returns a string that later keys awaitingDownload. The bubble is found with last by view
 * class and id, and its download control is clicked. The test then waits until the server holds
 * nothing awaiting download for that string. The sound is played in its bubble; the clip is opened
 * and the type of the opened intent is checked.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.jpeg;
import static com.dormeren.smartms.start.AttachmentJourneyTest.last;
import static com.dormeren.smartms.start.AttachmentJourneyTest.mp4;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.opened;
import static com.dormeren.smartms.start.AttachmentJourneyTest.playToTheEnd;
import static com.dormeren.smartms.start.AttachmentJourneyTest.send;
import static com.dormeren.smartms.start.AttachmentJourneyTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageReceiveView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A WAV and a clip Bruno sends show in Alice's conversation and download by their
 * controls; the WAV then plays in its bubble and the clip opens in the phone's video player.
 */
@RunWith(SipSandboxTestRunner.class)
public class ReceivedMediaJourneyTest {

    @Test
    public void receivedSoundPlaysInItsBubbleAndClipOpensTheVideoPlayer() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            String sound = send(server, "audio", wav(), null, "MimeType", "audio/x-wav", "STitle", "Hello", "SArtist", "Bruno");
            MessageActivity chat = openChatWithBruno(app, main);
            // The title comes from the STitle header sent above, so the label must read exactly
            // Hello.
            TextView title = last(app, chat, MessageReceiveView.class, R.id.attachment_audio_title).findViewById(R.id.attachment_audio_title);
            assertEquals("Hello", title.getText().toString());
            last(app, chat, MessageReceiveView.class, R.id.attachment_audio_download).findViewById(R.id.attachment_audio_download).performClick();
            // The wait ends once awaitingDownload for the sound's string is empty, so playing
            // starts only after the server has a download report.
            UserJourney.waitFor(app, "the sound's download report", () -> server.awaitingDownload(sound).isEmpty());
            playToTheEnd(app, last(app, chat, MessageReceiveView.class, R.id.audio_player_play));

            // The clip goes out with a JPEG as its second argument, and the bubble's preview must
            // already be a bitmap before its download is clicked.
            String clip = send(server, "video", mp4(320, 240, 2000), jpeg(64), "MimeType", "video/mp4");
            View bubble = last(app, chat, MessageReceiveView.class, R.id.attachment_video_download);
            ImageView thumbnail = bubble.findViewById(R.id.attachment_video_preview_imageview);
            assertTrue("the clip's thumbnail", thumbnail.getDrawable() instanceof BitmapDrawable);
            bubble.findViewById(R.id.attachment_video_download).performClick();
            UserJourney.waitFor(app, "the clip's download report", () -> server.awaitingDownload(clip).isEmpty());
            assertEquals("video/*", opened(app, chat, R.id.attachment_video_preview_imageview).getType());
        });
    }
}
