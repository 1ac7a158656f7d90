package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * A new user signs in from the program's start, as AppStart launches it: company id and number on
 * the login screen, Connect (config lookup, REGISTER FirstConnection), the stand-in server's
 * provisioning SMS lands in the phone's SMS store, the app authenticates and opens its next
 * screen. With -Dscreens.shots=FOLDER each step is drawn to FOLDER/journey-*.png (a real picture with
 * -Drobolectric.graphicsMode=NATIVE, which has no Linux Arm library).
 */
@RunWith(SipSandboxTestRunner.class)
public class SignInJourneyTest {

    private static final String ALICE = "33612345601";

    @Test
    public void newUserSignsInWithTheProvisioningSms() throws Exception {
        try (FileChannel turn = AppStart.serverTurn()) {
            StubServer server = new StubServer(StubServer.DEFAULT_DATA, StubServer.DEFAULT_RESOURCES, "127.0.0.1");
            server.start();
            try {
                Application app = RuntimeEnvironment.getApplication();
                // a GSM phone with its own id and a French SIM ready
                TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
                shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
                shadowOf(telephony).setSimCountryIso("fr");
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");

                Activity login = AppStart.launch();
                Spinner countries = login.findViewById(R.id.flags_spinner);
                waitFor(app, "the country of the SIM", () -> countries.getSelectedItem() != null);
                shot(login, "1-start");

                EditText company = login.findViewById(R.id.login_company_id);
                EditText number = login.findViewById(R.id.phone_number);
                company.setText("12345");
                assertTrue("the number field opens after the company id", number.isEnabled());
                number.setText("612345601");
                shot(login, "2-typed");
                login.findViewById(R.id.login_btn_ok).performClick();

                waitFor(app, "the provisioning SMS", () -> !server.sms(ALICE).isEmpty());
                shot(login, "3-waiting-for-sms");
                String text = server.sms(ALICE).get(0);
                Matcher password = Pattern.compile(BaseConstant.SMS_PASSWORD_REGEX).matcher(text);
                assertTrue(text, password.find());

                // the phone stores the incoming SMS in its SMS provider
                ContentValues sms = new ContentValues();
                sms.put(Telephony.Sms.ADDRESS, "SmartMS");
                sms.put(Telephony.Sms.BODY, text);
                app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);

                SmartMsPreference prefs = SmartMsPreference.getInstance(app);
                TextView step = login.findViewById(R.id.login_authentication_step_text);
                String step2 = login.getString(R.string.authentication_step, "2");
                waitFor(app, "step 2", () -> step.getText().toString().equals(step2));
                shot(login, "4-signing-in");

                waitFor(app, "the next screen", login::isFinishing);
                Intent next = shadowOf(app).getNextStartedActivity();
                assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("+" + ALICE, prefs.getString("user_name", ""));
                assertEquals(password.group(password.groupCount()), prefs.getString("user_pwd", ""));
                assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                        server.deviceId(ALICE));

                // the next screen welcomes the user into the organisation that the server's user groups named
                Activity wizard = Robolectric.buildActivity(WizardActivity.class, next).setup().get();
                shot(wizard, "5-next-screen");
                TextView welcome = wizard.findViewById(R.id.congrats_wizard_id);
                assertTrue(welcome.getText().toString(), welcome.getText().toString().contains("Stand-in Organisation"));
            } finally {
                server.stop();
            }
        }
    }

    /**
     * Runs the services the app starts and the main looper, its clock following the real one,
     * until the condition holds.
     */
    private static void waitFor(Application app, String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            AppStart.runStartedServices(app);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void shot(Activity activity, String step) throws Exception {
        String folder = System.getProperty("screens.shots");
        if (folder != null) {
            AppStart.screenshot(activity, folder + "/journey-" + step + ".png");
        }
    }
}
