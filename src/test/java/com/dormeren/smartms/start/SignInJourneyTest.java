package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.network.SipSandboxTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A new user signs in from the program's start, as AppStart launches it: company id and number on
 * the login screen, Connect (config lookup, REGISTER FirstConnection), the stand-in server's
 * provisioning SMS lands in the phone's SMS store, the app authenticates and opens its next
 * screen. With -Dscreens.shots=FOLDER each step is drawn to FOLDER/journey-*.png (a real picture with
 * -Drobolectric.graphicsMode=NATIVE, which has no Linux Arm library).
 */
@RunWith(SipSandboxTestRunner.class)
public class SignInJourneyTest {

    private static final String ALICE = UserJourney.ALICE;

    @Test
    public void newUserSignsInWithTheProvisioningSms() throws Exception {
        UserJourney.onServer(server -> {
            Application app = RuntimeEnvironment.getApplication();
            UserJourney.phone(app);
            Activity login = AppStart.launch();
            shot(login, "1-start");
            UserJourney.typeLogin(app, login, "612345601");

            UserJourney.waitFor(app, "the provisioning SMS", () -> !server.sms(ALICE).isEmpty());
            shot(login, "3-waiting-for-sms");
            String text = server.sms(ALICE).get(0);
            Matcher password = Pattern.compile(BaseConstant.SMS_PASSWORD_REGEX).matcher(text);
            assertTrue(text, password.find());
            UserJourney.receiveSms(app, text);

            SmartMsPreference prefs = SmartMsPreference.getInstance(app);
            TextView step = login.findViewById(R.id.login_authentication_step_text);
            String step2 = login.getString(R.string.authentication_step, "2");
            UserJourney.waitFor(app, "step 2", () -> step.getText().toString().equals(step2));
            shot(login, "4-signing-in");

            Activity wizard = UserJourney.wizard(app, login);
            assertEquals("+" + ALICE, prefs.getString("user_name", ""));
            assertEquals(password.group(password.groupCount()), prefs.getString("user_pwd", ""));
            assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                    server.deviceId(ALICE));

            // the next screen welcomes the user into the organisation that the server's user groups named
            shot(wizard, "5-next-screen");
            TextView welcome = wizard.findViewById(R.id.congrats_wizard_id);
            assertTrue(welcome.getText().toString(), welcome.getText().toString().contains("Stand-in Organisation"));
        });
    }

    private static void shot(Activity activity, String step) throws Exception {
        String folder = System.getProperty("screens.shots");
        if (folder != null) {
            AppStart.screenshot(activity, folder + "/journey-" + step + ".png");
        }
    }
}
