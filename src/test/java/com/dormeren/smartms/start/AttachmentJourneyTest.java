package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageReceiveView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import stubserver.StubServer;

/**
 * Attachments in a conversation with Bruno opened from the chats list, after Alice's
 * sign-in. Here a received picture shows in its bubble, downloads by its control and opens; the
 * steps the other attachment journeys share are here too. Each journey has a class of its own, since
 * a test class runs in a JVM of its own (the app's singletons keep the first Context they see).
 */
@RunWith(SipSandboxTestRunner.class)
public class AttachmentJourneyTest {

    static final String BRUNO = ConversationJourneyTest.BRUNO;

    @Test
    public void receivedImageDownloadsByItsControlAndOpensInTheViewer() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            String id = send(server, "image", jpeg(64), jpeg(16), "MimeType", "image/jpeg");
            MessageActivity chat = openChatWithBruno(app, main);
            View bubble = lastReceived(app, chat);
            View control = bubble.findViewById(R.id.attachment_image_download);
            assertTrue("the attachment is shown", bubble.findViewById(R.id.attachment_image_imageview).isShown());
            control.performClick();
            UserJourney.waitFor(app, "the download report", () -> server.awaitingDownload(id).isEmpty());
            assertEquals("image/*", opened(app, chat, R.id.attachment_image_imageview).getType());
        });
    }

    /** Bruno sends Alice the file as an attachment of the media type, with the body's fields (name, value ...); the upload's id. */
    static String send(StubServer server, String media, byte[] data, byte[] thumbnail, String... fields) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            body.addProperty(fields[i], fields[i + 1]);
        }
        return server.sendAttachment(BRUNO, UserJourney.ALICE, media, body, data, thumbnail);
    }

    /** Alice taps Send once what she attached is ready (e.g. "the clip"); the message, once it reached Bruno. */
    static JsonObject sendToBruno(Application app, MessageActivity chat, StubServer server, String what) throws Exception {
        View send = chat.findViewById(R.id.message_content_send);
        UserJourney.waitFor(app, what + " ready to send", send::isEnabled);
        send.performClick();
        UserJourney.waitFor(app, what + " at Bruno", () -> receivedByBruno(server) != null);
        return receivedByBruno(server);
    }

    /** The first message Bruno received from Alice, or null. */
    static JsonObject receivedByBruno(StubServer server) {
        for (String message : server.inbox(BRUNO)) {
            JsonObject m = new JsonParser().parse(message).getAsJsonObject();
            if ("DISPLAY".equals(m.getAsJsonObject("headers").get("MessageType").getAsString())) {
                return m;
            }
        }
        return null;
    }

    /** The attachment picker's item (by id), tapped in the conversation's attachment popup: the screen it starts. */
    static Intent attach(Application app, MessageActivity chat, int item) throws Exception {
        chat.findViewById(R.id.message_attachment_button).performClick();
        UserJourney.waitFor(app, "the attachment popup", () -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing());
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Bruno's conversation, opened from the chats list once his message is listed. */
    static MessageActivity openChatWithBruno(Application app, MainActivity main) throws Exception {
        UserJourney.waitFor(app, "Bruno's conversation in the chats list", () -> main.findViewById(R.id.thread_listview) != null
                && ((ListView) main.findViewById(R.id.thread_listview)).getCount() > 0);
        ListView chats = main.findViewById(R.id.thread_listview);
        View row = chats.getAdapter().getView(0, null, chats);
        chats.performItemClick(row, 0, chats.getItemIdAtPosition(0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, open).setup().get();
    }

    /** The last received message's row as the conversation lays it out. */
    static View lastReceived(Application app, MessageActivity chat) throws Exception {
        ListView messages = chat.findViewById(R.id.message_list_message);
        UserJourney.waitFor(app, "the received message", () -> lastChild(messages) instanceof MessageReceiveView);
        return lastChild(messages);
    }

    /** The last message's row of the kind (MessageSendView, MessageReceiveView) as the conversation lays it out, once it shows the view (by id). */
    static View last(Application app, MessageActivity chat, Class<? extends View> kind, int view) throws Exception {
        ListView messages = chat.findViewById(R.id.message_list_message);
        UserJourney.waitFor(app, "the message's view", () -> kind.isInstance(lastChild(messages))
                && lastChild(messages).findViewById(view) != null && lastChild(messages).findViewById(view).isShown());
        return lastChild(messages);
    }

    /** What tapping the downloaded attachment's view (by id) in the last received bubble starts. */
    static Intent opened(Application app, MessageActivity chat, int view) throws Exception {
        ListView messages = chat.findViewById(R.id.message_list_message);
        // what the app started before (a screen of the sign-in) is not the attachment's
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        UserJourney.waitFor(app, "the attachment to open", () -> {
            // the bubble shows once the list has laid out the newest row
            View target = lastChild(messages) == null ? null : lastChild(messages).findViewById(view);
            if (target != null) {
                target.performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** The audio bubble's player, tapped, plays the sound, then at its end is back at its start. */
    static void playToTheEnd(Application app, View bubble) throws Exception {
        View player = ((ViewGroup) bubble.findViewById(R.id.attachment_audio_container)).getChildAt(0);
        ImageView play = bubble.findViewById(R.id.audio_player_play);
        play.performClick();
        UserJourney.waitFor(app, "the sound playing", () -> icon(play) == R.drawable.attachment_music_stop);
        UserJourney.waitFor(app, "the end of the sound", () -> icon(play) == R.drawable.attachment_music_play && !player.hasFocus());
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The viewer the intent names opens, then closes. */
    static void view(Class<? extends Activity> viewer, Intent intent) {
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(viewer, intent).setup().pause().stop().destroy();
    }

    private static View lastChild(ListView list) {
        // scrolled to the newest message, the rows of the list as the screen lays them out
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // each row holds the message's view
        return list.getChildCount() == 0 ? null : ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
    }

    static byte[] gif() throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    /** A WAV sound: 1 s of silence, 8 kHz, 16-bit mono. */
    static byte[] wav() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]),
                new AudioFormat(8000, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** A minimal MP4 clip, as a camera writes its boxes: ftyp, then moov with mvhd (ms) and a trak's tkhd (picture size). */
    static byte[] mp4(int width, int height, int millis) throws Exception {
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, millis).putInt(20, 0x10000).putInt(96, 2);
        ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(0, 3).putInt(12, 1).putInt(20, millis)
                .putInt(76, width << 16).putInt(80, height << 16);
        byte[] ftyp = box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.ISO_8859_1));
        byte[] moov = box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array())));
        return ByteBuffer.allocate(ftyp.length + moov.length).put(ftyp).put(moov).array();
    }

    private static byte[] box(String type, byte[]... contents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            out.write(content);
        }
        byte[] content = out.toByteArray();
        return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(content).array();
    }

    static byte[] jpeg(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff3366);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
