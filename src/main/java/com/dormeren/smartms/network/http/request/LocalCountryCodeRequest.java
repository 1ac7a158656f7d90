/*
 * Looks up the device's ISO country code by reverse-geocoding its last known location with the
 * Google Geocoding web service. getLocalCountryCodeISO reads a cached fix, builds the request URL
 * with constructUrl and queues a Volley JSON request. On a reply, parseJsonResult pulls the
 * country's short name out of the first result. The callback receives that code, or null when
 * there is no fix, the request fails or the reply has no usable country. No new location fix is
 * requested, so with no cached fix the lookup ends at once.
 */
package com.dormeren.smartms.network.http.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dormeren.smartms.SmartMsVolleySingleton;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCountryCodeRequest {

    private static final String TAG = Logger
            .getTagForClass(LocalCountryCodeRequest.class);

    /**
     * Receives the country short name, or null when no code could be found.
     */
    public interface CountryCodeCallBack {
        void onResponse(String countryCodeISO);
    }

    private static final String BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json?";
    private static final String LAT_LNG_KEY = "latlng";
    private static final String RESULTS = "results";
    private static final String STATUS = "status";
    private static final String ADDRESS_COMPONENTS = "address_components";
    private static final String COUNTRY = "country";
    private static final String TYPES = "types";
    private static final String SHORT_NAME = "short_name";

    /**
     * Encodes the single pair as a query string and appends it to BASE_URL, which already ends in
     * '?'; for example "48.85,2.35" becomes "...json?latlng=48.85%2C2.35".
     */
    private static String constructUrl(String latlng) {
        List<NameValuePair> requestParamList = new ArrayList<>();
        requestParamList.add(new BasicNameValuePair(LAT_LNG_KEY, latlng));
        String encodedParam = URLEncodedUtils.format(requestParamList,
                "UTF-8");
        return BASE_URL + encodedParam;
    }

    public static void getLocalCountryCodeISO(Context context, final CountryCodeCallBack callBack) {

        LocationManager locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // The passive provider only returns a fix that some other provider already obtained, so
        // this can be null even when location services are on.
        Location myLocation = locationManager.
                getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (myLocation == null) {
            Logger.w(TAG, "Location services disabled");
            // The callback is optional; when present it gets null synchronously on the caller's
            // thread, before any request is made.
            if (callBack != null) {
                callBack.onResponse(null);
            }
            return;
        }
        double longitude = myLocation.getLongitude();
        double latitude = myLocation.getLatitude();
        // Latitude comes first, as the latlng parameter expects, and each double is written at
        // full precision.
        String latitudeLongitude = String.valueOf(latitude) + ","
                + String.valueOf(longitude);
        String url = constructUrl(latitudeLongitude);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response does not reach the callback at all, so the caller gets no answer
                // in that case.
                if (response != null) {
                    String resultCode = parseJsonResult(response);
                    if (callBack != null) {
                        callBack.onResponse(resultCode);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, whether network or server, is reported as null with no error
                // detail.
                if (callBack != null) {
                    callBack.onResponse(null);
                }
            }
        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, successListener, errorListener);
        SmartMsVolleySingleton.getInstance(context).addToRequestQueue(jsonRequest, true);
    }


    private static String parseJsonResult(JSONObject response) {
        try {
            String status = response.getString(STATUS);
            if ("OK".equals(status)) {
                JSONArray results = response.getJSONArray(RESULTS);
                // Only the first, most specific result is examined; an empty results array throws
                // JSONException here, which ends up as null.
                JSONObject firstResult = results.getJSONObject(0);
                JSONArray addressComponents = firstResult.getJSONArray(ADDRESS_COMPONENTS);
                for (int i = 0; i < addressComponents.length(); i++) {
                    JSONObject lineObject = addressComponents.getJSONObject(i);
                    JSONArray types = lineObject.getJSONArray(TYPES);
                    // Only the first entry of each component's types is compared, so a component
                    // listing "country" later in its types is skipped.
                    if (COUNTRY.equals(types.getString(0))) {
                        return lineObject.getString(SHORT_NAME);
                    }
                }
            } else {
                Logger.d(TAG, "Geocoding service result is empty");
            }
        } catch (JSONException je) {
            Logger.d(TAG, "parseJsonResult: parse json error");
        }
        // Reached for a non-OK status, a parse error, or a first result with no matching country
        // component.
        return null;
    }
}
