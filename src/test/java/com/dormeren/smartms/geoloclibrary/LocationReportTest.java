/*
 * Checks that a geolocation launched on request ends with a SubscriberData request whose JSON body
 * holds the fix's coordinates and geocoded address. Preferences enable geolocation, set the
 * on-request status and name the three fields to send, and Robolectric shadows switch on the
 * location permissions and the GPS provider. The test then finds LocationPollerService among the
 * started services and starts it by hand. It feeds the same fix until a SubscriberDataRequest
 * shows up in SipManager's private queue, then reads that request's body and header.
 */
package com.dormeren.smartms.geoloclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.request.outgoing.SubscriberDataRequest;
import com.dormeren.smartms.service.GeolocManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationReportTest.StreetGeocoder.class)
public class LocationReportTest {

    /** The device geocoder, answering every position with one street address. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Reports a geocoder as present so the address lookup goes ahead on the test device.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "10 Rue de Rivoli");
            address.setAddressLine(1, "75001");
            address.setLocality("Paris");
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void onRequestPositionReachesSubscriberDataBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmartMsPreference prefs = SmartMsPreference.getInstance(app);
        prefs.putString("user_name", "+33611111111");
        prefs.putString("user_pwd", "secret");
        prefs.putLong("SubscriberDataStatus", CUGParameter.SubscriberDataStatusEnum.ON_REQUEST.getValue());
        prefs.putBoolean("GeolocationActivated", true);
        prefs.putBoolean("GeolocationDeviceStatus", true);
        prefs.putLong("GeolocationUserAvailability", 0);
        prefs.putString("SubscriberDataToSend", "GeolocationLatitude,GeolocationLongitude,GeolocationAddress");
        // Runs after the preferences are stored, so the status is computed from the values above.
        SmartMsApplication.getInstance().refreshApplicationStatus();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // What TOTRMainService does when the server sends a SubscriberDataRequest (tag 193).
        GeolocManager.getInstance(app).launchGeolcation(GeolocManager.ON_REQUEST_GEOLOCATION);
        // Runs the work the launch posted to the main looper, including the service start.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Started services are taken in order until the poller appears; if the queue runs out
        // first, assertNotNull fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("LocationPollerService not started", started);
        } while (!LocationPollerService.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run a started service by itself, so the poller is built with the
        // captured intent, created, and given one start command.
        Robolectric.buildService(LocationPollerService.class, started).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8606);
        fix.setLongitude(2.3376);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        SubscriberDataRequest request = null;
        // Up to ten seconds. Each round offers the fix again, runs the main looper, looks for the
        // request and sleeps 20 ms, so a request queued late is still found.
        long deadline = System.currentTimeMillis() + 10000;
        while (request == null && System.currentTimeMillis() < deadline) {
            shadowOf(locationManager).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            request = queuedSubscriberData(app);
            Thread.sleep(20);
        }
        assertNotNull("no SubscriberData request queued", request);

        // The body is read only after initData, the step this test relies on to build it.
        request.initData();
        JSONObject body = new JSONObject((String) request.getBody());
        assertEquals(48.8606, body.getDouble("GeolocationLatitude"), 1e-9);
        assertEquals(2.3376, body.getDouble("GeolocationLongitude"), 1e-9);
        assertEquals("10 Rue de Rivoli, Paris, France", body.getString("GeolocationAddress"));
        assertEquals(CUGParameter.SubscriberDataStatusEnum.ON_REQUEST.getName(), request.getHeader().get("Reason"));
    }

    /**
     * Reads SipManager's private mRequestQueue by reflection and returns the first queued
     * SubscriberDataRequest, or null if there is none.
     */
    private static SubscriberDataRequest queuedSubscriberData(Application app) throws Exception {
        Field queueField = SipManager.class.getDeclaredField("mRequestQueue");
        queueField.setAccessible(true);
        Map<?, ?> queue = (Map<?, ?>) queueField.get(SipManager.getInstance(app));
        try {
            // The values are copied before the loop. If another thread changes the map during the
            // copy, the exception below is swallowed and null is returned, and the caller's next
            // round tries again.
            for (Object holder : new ArrayList<Object>(queue.values())) {
                if (((RequestHolder<?, ?>) holder).getRequest() instanceof SubscriberDataRequest) {
                    return (SubscriberDataRequest) ((RequestHolder<?, ?>) holder).getRequest();
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            // read again on the next round
        }
        return null;
    }
}
