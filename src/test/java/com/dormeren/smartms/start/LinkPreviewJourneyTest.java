/*
 * Serves an HTML page and a JPEG from a local HttpServer, then as ALICE sends BRUNO a text with a
 * link to that page. BRUNO's message must be of MediaType "link" and carry the page's URL, title
 * and description in its JSON body. The sent bubble must show the same texts and a decoded
 * picture. A second text linking to a .invalid host, which never resolves, must arrive as
 * MediaType "text". The server is stopped in a finally block, so its port is freed even when an
 * assertion fails.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.screens.ScreenSupport.find;
import static com.dormeren.smartms.start.AttachmentJourneyTest.jpeg;
import static com.dormeren.smartms.start.AttachmentJourneyTest.receivedByBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.attachment.LinkAttachmentSendView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A text with one link goes out with the linked page's preview, which Embedly (the
 * stand-in on api.embed.ly) reads from the page: the sent bubble shows the page's title, description
 * and picture, and Bruno's message carries them. A link whose host can't be reached goes out as text.
 */
@RunWith(SipSandboxTestRunner.class)
public class LinkPreviewJourneyTest {

    /**
     * The title and the description meta hold the values the assertions expect; the img path must
     * match the "/boat.jpg" route served below.
     */
    private static final String PAGE = "<html><head><title>Harbour lunch</title>"
            + "<meta name=\"description\" content=\"Fish by the sea, noon to three\"></head>"
            + "<body><h1>Menu</h1><img src=\"/boat.jpg\"></body></html>";

    @Test
    public void linkGoesOutWithThePagesPreviewAndOneOutOfReachAsText() throws Exception {
        // Port 0 lets the system choose a free port, which the link reads back through
        // getAddress().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] boat = jpeg(64);
        site.createContext("/", x -> {
            // Any path other than /boat.jpg gets the page, so /lunch.html needs no route of its
            // own.
            byte[] body = x.getRequestURI().getPath().equals("/boat.jpg") ? boat : PAGE.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        site.start();
        try {
            UserJourney.asAlice((app, main, server) -> {
                String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/lunch.html";
                MessageActivity conversation = ConversationJourneyTest.openFromContacts(app, main, "Bruno");
                ConversationJourneyTest.send(conversation, "Lunch? " + link);
                UserJourney.waitFor(app, "the link at Bruno", () -> receivedByBruno(server) != null);
                JsonObject preview = receivedByBruno(server);
                assertEquals("link", preview.getAsJsonObject("headers").get("MediaType").getAsString());
                // The body field is itself a JSON string, so it is parsed a second time to reach
                // Url, Title and Detail.
                JsonObject body = new JsonParser().parse(preview.get("body").getAsString()).getAsJsonObject();
                assertEquals(link, body.get("Url").getAsString());
                assertEquals("Harbour lunch", body.get("Title").getAsString());
                assertEquals("Fish by the sea, noon to three", body.get("Detail").getAsString());
                // the sent bubble shows the page's title, description and picture (through i.embed.ly)
                UserJourney.waitFor(app, "the preview in the sent bubble", () -> {
                    ConversationJourneyTest.layOut(conversation);
                    // The list can hold several bubbles; the poll passes once any link view shows
                    // both texts and a bitmap-backed picture, which may load after the texts.
                    for (LinkAttachmentSendView shown : find(conversation.findViewById(R.id.message_list_message),
                            LinkAttachmentSendView.class)) {
                        ImageView picture = shown.findViewById(R.id.attachment_link_send_thumbnail);
                        if ("Harbour lunch".equals(text(shown, R.id.attachment_link_send_title))
                                && "Fish by the sea, noon to three".equals(text(shown, R.id.attachment_link_send_description))
                                && picture.getDrawable() instanceof BitmapDrawable
                                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null) {
                            return true;
                        }
                    }
                    return false;
                });
                // a link to a host that can't be reached goes out as text
                ConversationJourneyTest.send(conversation, "Or http://harbour.invalid/lunch.html");
                // The second text is BRUNO's inbox entry at index 1, after the link preview at
                // index 0.
                UserJourney.waitFor(app, "the second text at Bruno", () -> server.inbox(BRUNO).size() == 2);
                JsonObject text = new JsonParser().parse(server.inbox(BRUNO).get(1)).getAsJsonObject();
                assertEquals("text", text.getAsJsonObject("headers").get("MediaType").getAsString());
            });
        } finally {
            site.stop(0);
        }
    }

    private static String text(LinkAttachmentSendView preview, int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }
}
