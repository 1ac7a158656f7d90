/*
 * Turns Places JSON answers into LocationAttachments. Details and nearby results go through
 * toLocation, which drops places without coordinates, while autocomplete predictions are copied
 * field by field. List results stop at the count in the
 * service_configuration_location_max_address_count resource, or have no limit when no Context is
 * given. The parsers share no state, and only a JSONException makes them return null.
 */
package com.dormeren.smartms.util.map;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the JSON answers of the Google Places web services into LocationAttachments: the address
 * is "name, address" (MapActivity splits it at the first comma), the attachment id is the
 * place_id. A malformed answer gives null.
 */
public class MapParser {

    private static final String TAG = Logger.getTagForClass(MapParser.class);

    /**
     * Place details: the place's coordinates and address.
     */
    public static LocationAttachment parsePlaceDetailsResult(String json) {
        try {
            // When the "result" object is missing, the method returns null, just as it does for
            // text that is not JSON.
            JSONObject result = new JSONObject(json).optJSONObject("result");
            if (result == null) {
                return null;
            }
            return toLocation(result, result.optString("formatted_address"));
        } catch (JSONException e) {
            Logger.w(TAG, "parsePlaceDetailsResult : " + e.getMessage());
            return null;
        }
    }

    /**
     * Search (autocomplete): one item per prediction, with its description and place_id but no
     * coordinates (they come with the place details).
     */
    public static ArrayList<LocationAttachment> parseAutoCompleteResult(String json, Context context) {
        try {
            // A missing "predictions" array gives an empty list, not null.
            JSONArray predictions = new JSONObject(json).optJSONArray("predictions");
            ArrayList<LocationAttachment> locations = new ArrayList<LocationAttachment>();
            int max = maxCount(context);
            // The loop stops at the size limit: with a limit of 5 and 20 predictions, only the
            // first 5 are kept.
            for (int i = 0; predictions != null && i < predictions.length() && locations.size() < max; i++) {
                JSONObject prediction = predictions.getJSONObject(i);
                LocationAttachment location = new LocationAttachment();
                // Missing fields become empty strings through optString.
                location.setAddress(prediction.optString("description"));
                location.setAttachmentId(prediction.optString("place_id"));
                locations.add(location);
            }
            return locations;
        } catch (JSONException e) {
            Logger.w(TAG, "parseAutoCompleteResult : " + e.getMessage());
            return null;
        }
    }

    /**
     * Nearby search: one item per place, with name, vicinity and coordinates.
     */
    public static ArrayList<LocationAttachment> parseNearBySearchWsResult(String json, Context context) {
        try {
            JSONArray results = new JSONObject(json).optJSONArray("results");
            ArrayList<LocationAttachment> locations = new ArrayList<LocationAttachment>();
            int max = maxCount(context);
            for (int i = 0; results != null && i < results.length() && locations.size() < max; i++) {
                JSONObject result = results.getJSONObject(i);
                // Results without coordinates are skipped and do not count toward the limit, so
                // later results can take their place.
                LocationAttachment location = toLocation(result, result.optString("vicinity"));
                if (location != null) {
                    locations.add(location);
                }
            }
            return locations;
        } catch (JSONException e) {
            Logger.w(TAG, "parseNearBySearchWsResult : " + e.getMessage());
            return null;
        }
    }

    private static LocationAttachment toLocation(JSONObject place, String address) {
        JSONObject geometry = place.optJSONObject("geometry");
        JSONObject latLng = geometry == null ? null : geometry.optJSONObject("location");
        // Both lat and lng must be present; otherwise the place is dropped and null is returned.
        if (latLng == null || !latLng.has("lat") || !latLng.has("lng")) {
            return null;
        }
        String name = place.optString("name");
        LocationAttachment location = new LocationAttachment();
        // Coordinates are stored as the text of the double, e.g. 48.85 becomes "48.85".
        location.setLatitude(String.valueOf(latLng.optDouble("lat")));
        location.setLongitude(String.valueOf(latLng.optDouble("lng")));
        // Name "Cafe" and address "Rue X" give "Cafe, Rue X". If one side is empty, only the other
        // is kept, and if both are empty the address is "".
        location.setAddress(name.length() == 0 ? address : (address.length() == 0 ? name : name + ", " + address));
        location.setAttachmentId(place.optString("place_id"));
        return location;
    }

    private static int maxCount(Context context) {
        // Without a Context there is no resource to read, so the list size has no limit.
        return context == null ? Integer.MAX_VALUE
                : context.getResources().getInteger(R.integer.service_configuration_location_max_address_count);
    }
}
