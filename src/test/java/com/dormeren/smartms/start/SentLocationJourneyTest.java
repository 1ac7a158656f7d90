/*
 * Picks a location through MapActivity, which the test builds from the intent attach returned. The
 * test presses its share button, waits for it to finish and passes its result to the chat.
 * assertMap checks the map picture twice, first in the chat's preview and then in the sent bubble.
 * The message must carry the location media type and both coordinates in its JSON body.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MapActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.message.MessageSendView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Alice shares where her phone is (its GPS fix, near Paris) in the conversation with
 * Bruno: the map picture of that place (the static map service's) shows in the preview and in the
 * sent bubble, and Bruno receives the location with its latitude and longitude.
 */
@RunWith(SipSandboxTestRunner.class)
public class SentLocationJourneyTest {

    @Test
    public void sharedLocationReachesBrunoWithItsMap() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "Where are you?");
            MessageActivity chat = openChatWithBruno(app, main);
            Intent pick = attach(app, chat, R.id.footer_attachement_item_location);
            ActivityController<MapActivity> mapping = Robolectric.buildActivity(MapActivity.class, pick).setup();
            MapActivity map = mapping.get();
            map.findViewById(R.id.map_share_button).performClick();
            // Finishing is taken as the signal that the share is done, so the result code and
            // intent are read only afterwards.
            UserJourney.waitFor(app, "the map's picture", map::isFinishing);
            shadowOf(chat).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
            mapping.pause().stop().destroy();
            assertMap(app, chat.findViewById(R.id.attachment_location_image));
            JsonObject location = sendToBruno(app, chat, server, "the location");
            assertEquals("location", location.getAsJsonObject("headers").get("MediaType").getAsString());
            String body = location.get("body").getAsString();
            // Keys and values are matched with their JSON quotes, so the latitude must be exactly
            // 48.8584 and the longitude exactly 2.295. The body is the failure message, so a
            // mismatch shows what was sent.
            assertEquals(body, true, body.contains("\"LocationLat\":\"48.8584\"") && body.contains("\"LocationLon\":\"2.295\""));
            assertMap(app, AttachmentJourneyTest.last(app, chat, MessageSendView.class, R.id.attachment_location_image)
                    .findViewById(R.id.attachment_location_image));
        });
    }

    /** The view shows the static map's picture: of the size the app asks (map_width x map_height). */
    static void assertMap(Application app, View view) {
        // The casts throw ClassCastException unless the view is an ImageView holding a
        // BitmapDrawable.
        Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // Both sizes are joined as WxH text, so a failure names both dimensions at once.
        // getDimensionPixelOffset truncates each dimen to whole pixels: 300.6 px becomes 300.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.map_width) + "x"
                + app.getResources().getDimensionPixelOffset(R.dimen.map_height), picture.getWidth() + "x" + picture.getHeight());
    }
}
