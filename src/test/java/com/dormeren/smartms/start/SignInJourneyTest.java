package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * A new user signs in from the program's start: company id and number on the login screen,
 * Connect, the provisioning SMS from the stand-in server lands in the phone's SMS store, and the
 * app goes on to its next screen. Screens go to /tmp/journey-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJourneyTest {

    private static final String ALICE = "33612345601";

    @Test
    public void newUserSignsInWithTheProvisioningSms() throws Exception {
        StubServer server = new StubServer(StubServer.DEFAULT_DATA, StubServer.DEFAULT_RESOURCES, "127.0.0.1");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // a phone with a French SIM
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
            Activity login = AppStart.launch();
            Spinner countries = login.findViewById(R.id.flags_spinner);
            waitFor(app, "the country list", () -> countries.getSelectedItem() != null);
            AppStart.screenshot(login, "/tmp/journey-1-start.png");

            EditText company = login.findViewById(R.id.login_company_id);
            EditText number = login.findViewById(R.id.phone_number);
            company.setText("12345");
            assertTrue("number field enabled", number.isEnabled());
            number.setText("612345601");
            AppStart.screenshot(login, "/tmp/journey-2-typed.png");
            login.findViewById(R.id.login_btn_ok).performClick();

            waitFor(app, "the provisioning SMS", () -> !server.sms(ALICE).isEmpty());
            AppStart.screenshot(login, "/tmp/journey-3-waiting.png");
            String text = server.sms(ALICE).get(0);

            // the SMS reaches the phone's SMS store, as the telephony stack puts it there
            ContentValues sms = new ContentValues();
            sms.put(Telephony.Sms.ADDRESS, "SmartMS");
            sms.put(Telephony.Sms.BODY, text);
            sms.put(Telephony.Sms.DATE, System.currentTimeMillis());
            app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);

            waitFor(app, "the next screen", login::isFinishing);
            AppStart.screenshot(login, "/tmp/journey-4-signed-in.png");
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("next " + next);

            SmartMsPreference prefs = SmartMsPreference.getInstance(app);
            assertEquals("+" + ALICE, prefs.getString("user_name", ""));
            assertTrue(text.contains(prefs.getString("user_pwd", "")));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    private static void waitFor(Application app, String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            AppStart.runStartedServices(app);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
