/*
 * Checks that SmartMsPreference reads values back whatever type they were stored as. It covers
 * numbers parsed by Gson and passed on by OrganisationSettingsHelper, text and longs read with
 * getLong, and a float user name turned into text by the application's status refresh. Every test
 * writes to the preference singleton of the Robolectric application.
 */
package com.dormeren.smartms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.helper.OrganisationSettingsHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /** Organisation settings arrive as gson Doubles, are stored by put(Object) and read back with getLong. */
    @Test
    public void organisationSettingsFromGsonAreReadBackAsLongs() {
        Context context = RuntimeEnvironment.getApplication();
        // Gson parsing into a raw Map makes every JSON number a Double, so 2 arrives as 2.0 and 25
        // as 25.0.
        Map<String, Object> cug = new Gson().fromJson(
                "{\"Settings\":{\"SubscriberDataStatus\":2,\"GeolocationUserAvailability\":1,\"GeolocationAccuracy\":25}}",
                Map.class);
        // Each geolocation status call is recorded in order, and availability changes are counted
        // in an array slot the anonymous listener can change.
        final List<OrganisationSettingsHelper.GeolocationStatusChangeParams> changes =
                new ArrayList<OrganisationSettingsHelper.GeolocationStatusChangeParams>();
        final int[] availabilityChanges = {0};
        OrganisationSettingsHelper.OnOrganisationSettingsListener listener = new OrganisationSettingsHelper.OnOrganisationSettingsListener() {
            public void onAllowOrganizationLockChange(boolean newValue) { }
            public void onGeolocationStatusChange(OrganisationSettingsHelper.GeolocationStatusChangeParams params) { changes.add(params); }
            public void onOrganisationSettingsComplete() { }
            public void onAllowVoipFeatureChange() { }
            public void onGeolocationUserAvailabilityChanged() { availabilityChanges[0]++; }
            public void onCallOutFeatureChange() { }
        };

        OrganisationSettingsHelper.addOrUpdateOrganisationSettings(cug, context, listener);
        // The same CUG is applied a second time so the second set of change parameters can be
        // compared with the values stored by the first.
        OrganisationSettingsHelper.addOrUpdateOrganisationSettings(cug, context, listener);

        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        // Each default differs from the stored value, so a passing assertion proves the value was
        // actually stored.
        assertEquals(2L, prefs.getLong("SubscriberDataStatus", 0));
        assertEquals(25L, prefs.getLong("GeolocationAccuracy", 10));
        // the second, identical CUG changes nothing: the stored Doubles compare equal
        OrganisationSettingsHelper.GeolocationStatusChangeParams second = changes.get(1);
        assertEquals(2L, second.oldSubscriberDataStatusValue);
        assertFalse(second.subscriberDataStatusChange);
        assertFalse(second.geolocationAccuracyChange);
        // Availability changes only on the first call, from unset to 1, so the count stays at one.
        assertEquals(1, availabilityChanges[0]);
    }

    /** FromTimestamp/ToTimestamp are put as text after a reset and as numbers after a CUG; getLong reads both. */
    @Test
    public void timestampsPutAsTextOrNumberAreReadWithGetLong() {
        SmartMsPreference prefs = SmartMsPreference.getInstance(RuntimeEnvironment.getApplication());
        // Stored as text here, the way a reset writes them; getLong must parse "0" and "-1".
        prefs.put("FromTimestamp", "0");
        prefs.put("ToTimestamp", "-1");
        assertEquals(0L, prefs.getLong("FromTimestamp", 5));
        assertEquals(-1L, prefs.getLong("ToTimestamp", 5));
        // The same key is overwritten with a long, as a CUG writes it, and getLong reads that
        // directly.
        prefs.put("ToTimestamp", 1425290400000L);
        assertEquals(1425290400000L, prefs.getLong("ToTimestamp", 5));
    }

    /** SmartMsApplication repairs a user_name stored as a float: getString throws for it, getFloat reads it. */
    @Test
    public void floatUserNameIsRepairedAsText() {
        SmartMsPreference prefs = SmartMsPreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("user_name", 1234f);
        prefs.putString("user_pwd", "secret");

        SmartMsApplication.getInstance().refreshApplicationStatus();

        // 1234f is kept as Float.toString's text, "1234.0", not as "1234".
        assertEquals("1234.0", prefs.getString("user_name", ""));
    }
}
