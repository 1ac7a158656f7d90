// Stand-in for Google's Places web service (place autocomplete, nearby search, place details) and
// geocode web service (the country of a position), answering from the places in a data file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /maps/api/place/autocomplete/json?input=&location=lat,lng&radius= → predictions (description
 * "name, address", place_id) of the places whose name holds the input, within radius metres when
 * given; /maps/api/place/nearbysearch/json?location=&radius= → results (name, vicinity, geometry,
 * place_id) within radius; /maps/api/place/details/json?placeid= → result (name,
 * formatted_address, geometry, place_id); /maps/api/geocode/json?latlng=lat,lng → the country of
 * the place nearest the position as results[0].address_components. The key and language are not
 * read. The places are stubs/stubserver-places.json (name, address, latitude, longitude, id,
 * country code and name).
 */
final class PlacesService implements HttpHandler {

    static final String DATA = "stubs/stubserver-places.json";

    private final List<JsonObject> places = new ArrayList<>();

    PlacesService() throws IOException {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File(DATA).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement place : data.getAsJsonArray("places")) {
            places.add(place.getAsJsonObject());
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        Map<String, String> q = ConfigService.query(x.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        JsonArray found = new JsonArray();
        switch (x.getRequestURI().getPath()) {
            case "/maps/api/place/autocomplete/json":
                String input = q.getOrDefault("input", "").toLowerCase(Locale.ROOT);
                for (JsonObject p : within(q)) {
                    if (!input.isEmpty() && StubServer.text(p, "name").toLowerCase(Locale.ROOT).contains(input)) {
                        JsonObject prediction = new JsonObject();
                        prediction.addProperty("description", StubServer.text(p, "name") + ", " + StubServer.text(p, "address"));
                        prediction.addProperty("place_id", StubServer.text(p, "id"));
                        found.add(prediction);
                    }
                }
                answer.add("predictions", found);
                break;
            case "/maps/api/place/nearbysearch/json":
                for (JsonObject p : within(q)) {
                    JsonObject result = place(p);
                    result.addProperty("vicinity", StubServer.text(p, "address"));
                    found.add(result);
                }
                answer.add("results", found);
                break;
            case "/maps/api/place/details/json":
                for (JsonObject p : places) {
                    if (StubServer.text(p, "id").equals(q.get("placeid"))) {
                        JsonObject result = place(p);
                        result.addProperty("formatted_address", StubServer.text(p, "address"));
                        answer.add("result", result);
                        found.add(result);
                    }
                }
                break;
            case "/maps/api/geocode/json":
                double[] at = latLng(q.get("latlng"));
                JsonObject nearest = null;
                for (JsonObject p : at == null ? new ArrayList<JsonObject>() : places) {
                    if (nearest == null || distance(p, at) < distance(nearest, at)) {
                        nearest = p;
                    }
                }
                if (nearest != null) {
                    JsonObject country = new JsonObject();
                    country.addProperty("long_name", StubServer.text(nearest, "countryName"));
                    country.addProperty("short_name", StubServer.text(nearest, "country"));
                    JsonArray types = new JsonArray();
                    types.add(new JsonPrimitive("country"));
                    types.add(new JsonPrimitive("political"));
                    country.add("types", types);
                    JsonArray components = new JsonArray();
                    components.add(country);
                    JsonObject result = new JsonObject();
                    result.add("address_components", components);
                    result.addProperty("formatted_address", StubServer.text(nearest, "countryName"));
                    found.add(result);
                }
                answer.add("results", found);
                break;
            default:
                FileService.send(x, 404, null, null);
                return;
        }
        answer.addProperty("status", found.size() > 0 ? "OK" : "ZERO_RESULTS");
        FileService.send(x, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The places within `radius` metres of `location`; all of them when the query names no location. */
    private List<JsonObject> within(Map<String, String> q) {
        double[] at = latLng(q.get("location"));
        if (at == null) {
            return places;
        }
        double radius = Double.parseDouble(q.getOrDefault("radius", "0"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject p : places) {
            if (distance(p, at) <= radius) {
                near.add(p);
            }
        }
        return near;
    }

    /** name, geometry.location and place_id, as each of the services gives a place. */
    private static JsonObject place(JsonObject p) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", p.get("latitude").getAsDouble());
        location.addProperty("lng", p.get("longitude").getAsDouble());
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("name", StubServer.text(p, "name"));
        result.add("geometry", geometry);
        result.addProperty("place_id", StubServer.text(p, "id"));
        return result;
    }

    /** Great-circle distance in metres from the place to (latitude, longitude). */
    private static double distance(JsonObject p, double[] at) {
        double lat1 = Math.toRadians(p.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(at[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(at[1] - p.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** "lat,lng" as two numbers, or null when absent or unreadable. */
    private static double[] latLng(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
