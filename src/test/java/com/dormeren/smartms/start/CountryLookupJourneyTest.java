package com.dormeren.smartms.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.view.phone.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * On a phone whose SIM names no country, the login screen's country picker selects the
 * country that the geocode web service (the stand-in) gives for the phone's last known position.
 */
@RunWith(SipSandboxTestRunner.class)
public class CountryLookupJourneyTest {

    @Test
    public void loginScreenPicksTheCountryOfThePhonesPosition() throws Exception {
        UserJourney.onServer(server -> {
            Application app = RuntimeEnvironment.getApplication();
            UserJourney.phone(app);
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("");
            Activity login = AppStart.launch();
            Spinner countries = login.findViewById(R.id.flags_spinner);
            UserJourney.waitFor(app, "France, the country of the phone's position", () -> countries.getSelectedItem() != null
                    && "FR".equals(((Country) countries.getSelectedItem()).getIsoCodeShort()));
        });
    }
}
