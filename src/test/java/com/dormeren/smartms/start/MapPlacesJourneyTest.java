/*
 * As ALICE in a chat with BRUNO, opens the map from the attachment popup's location item. It
 * checks the nearby list and the search results, picks a result and checks where the map moved,
 * then shares the place. The map's result is handed back to the chat by hand. sendToBruno then
 * sends it, and the place's coordinates are read from the message body.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MapActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * In the conversation with Bruno, Alice opens the map from the attachment popup: its
 * nearby list shows the stand-in's places near the phone's position, the search lists the places
 * whose name holds the typed text (none for a name that matches none), picking one moves the
 * map there, and Share sends that place to Bruno.
 */
@RunWith(SipSandboxTestRunner.class)
public class MapPlacesJourneyTest {

    @Test
    public void searchedPlaceIsPickedOnTheMapBesideTheNearbyOnes() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            server.sendText(BRUNO, UserJourney.ALICE, "Where are you?");
            MessageActivity chat = openChatWithBruno(app, main);
            Intent open = attach(app, chat, R.id.footer_attachement_item_location);
            assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
            // The map is built from the intent captured from the popup, since Robolectric records
            // started activities without launching them.
            MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
            ListView nearby = map.findViewById(R.id.map_place_list);
            UserJourney.waitFor(app, "the nearby places", () -> nearby.isShown() && nearby.getCount() > 0);
            // The list is compared in order, by each item's LocationAttachment address.
            assertEquals(List.of("Tour Eiffel, 5 Avenue Anatole France, 75007 Paris",
                    "Musée du quai Branly, 37 Quai Branly, 75007 Paris"), addresses(nearby));

            map.findViewById(R.id.map_toolbar_search_button).performClick();
            EditText search = map.findViewById(R.id.map_toolbar_content);
            ListView found = map.findViewById(R.id.map_activity_search_result);
            // "Louvre" matches no place, so the result list shows but stays empty; waiting on
            // isShown rather than the count means the search has answered before the count is
            // checked.
            search.setText("Louvre");
            UserJourney.waitFor(app, "the search's answer", found::isShown);
            assertEquals(0, found.getCount());
            search.setText("branly");
            UserJourney.waitFor(app, "the place found", () -> found.getCount() > 0);
            assertEquals(List.of("Musée du quai Branly, 37 Quai Branly, 75007 Paris"), addresses(found));
            // performItemClick takes the row's view, so one is made from the adapter for position
            // 0.
            found.performItemClick(found.getAdapter().getView(0, null, found), 0, found.getItemIdAtPosition(0));
            TextView place = map.findViewById(R.id.map_toolbar_place);
            UserJourney.waitFor(app, "the picked place", place::isShown);
            assertEquals("Musée du quai Branly", place.getText().toString());
            // The map fragment's view here is a TextView whose text gives the camera's position
            // and zoom, which must be those of the picked place.
            TextView shown = (TextView) map.getSupportFragmentManager().findFragmentById(R.id.map_v2).getView();
            assertEquals("Map\n48.86092, 2.29760\nzoom 15", shown.getText().toString());

            map.findViewById(R.id.map_share_button).performClick();
            UserJourney.waitFor(app, "the map to close", map::isFinishing);
            // The map's result code and intent are passed to the chat as if the activity had
            // returned, since nothing else delivers them.
            shadowOf(chat).receiveResult(open, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
            JsonObject body = new JsonParser().parse(sendToBruno(app, chat, server, "the place").get("body").getAsString()).getAsJsonObject();
            // The longitude is compared as 2.2976 while the map shows 2.29760, so the message's
            // number has no trailing zero.
            assertEquals("48.86092,2.2976", body.get("LocationLat").getAsString() + "," + body.get("LocationLon").getAsString());
        });
    }

    /**
     * Collects the items' addresses in list order, casting each to LocationAttachment.
     */
    private static List<String> addresses(ListView list) {
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            addresses.add(((LocationAttachment) list.getItemAtPosition(i)).getAddress());
        }
        return addresses;
    }
}
