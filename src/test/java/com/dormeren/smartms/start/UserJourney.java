package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.DataTestSupport;
import com.dormeren.smartms.data.sync.SystemSyncManager;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.sip.SipConnection;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.service.LoginManager;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.WizardActivity;

import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * A person's way into the app from its start (AppStart.launch): the login screen, the provisioning SMS
 * stored in the phone's inbox, the wizard, then the main screen. Runs with SipSandboxTestRunner and the
 * stand-in server started.
 */
public final class UserJourney {

    public static final String ALICE = "33612345601";

    private UserJourney() {
    }

    /** A GSM phone with its own id and a French SIM ready, as the login screen expects. */
    public static void phone(Application app) {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimCountryIso("fr");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
    }

    /** Types company 12345 and the national number on the login screen and taps Connect. */
    public static void typeLogin(Application app, Activity login, String nationalNumber) throws Exception {
        Spinner countries = login.findViewById(R.id.flags_spinner);
        waitFor(app, "the country of the SIM", () -> countries.getSelectedItem() != null);
        ((EditText) login.findViewById(R.id.login_company_id)).setText("12345");
        EditText number = login.findViewById(R.id.phone_number);
        assertTrue("the number field opens after the company id", number.isEnabled());
        number.setText(nationalNumber);
        login.findViewById(R.id.login_btn_ok).performClick();
    }

    /** The phone stores the server's provisioning SMS in its inbox, as a device does. */
    public static void receiveSms(Application app, String text) {
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, "SmartMS");
        sms.put(Telephony.Sms.BODY, text);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /** The login screen's next screen, once the authentication is done: the wizard. The finished login screen is destroyed, as on a device. */
    public static Activity wizard(Application app, Activity login) throws Exception {
        waitFor(app, "the next screen", login::isFinishing);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(login);
        host.callActivityOnStop(login);
        host.callActivityOnDestroy(login);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WizardActivity.class, next).setup().get();
    }

    /** From the launcher to the main screen as Alice (no account yet): login, SMS, wizard, Next. */
    public static MainActivity signInAsAlice(StubServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        Activity login = AppStart.launch();
        typeLogin(app, login, ALICE.substring(2));
        waitFor(app, "the provisioning SMS", () -> !server.sms(ALICE).isEmpty());
        receiveSms(app, server.sms(ALICE).get(0));
        Activity wizard = wizard(app, login);
        wizard.findViewById(R.id.wizard_next_btn).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** What a test does from the main screen on. */
    public interface Journey {
        void run(Application app, MainActivity main, StubServer server) throws Exception;
    }

    /** What a test does while the stand-in server runs. */
    public interface OnServer {
        void run(StubServer server) throws Exception;
    }

    /** The stand-in server on loopback (its ports held while it runs) for the test; it stops at the end. */
    public static void onServer(OnServer test) throws Exception {
        try (FileChannel turn = AppStart.serverTurn()) {
            StubServer server = new StubServer(StubServer.DEFAULT_DATA, StubServer.DEFAULT_RESOURCES, "127.0.0.1");
            server.start();
            try {
                test.run(server);
            } finally {
                server.stop();
            }
        }
    }

    /** Alice signs in from the start, then goes on from the main screen, its pages made. */
    public static void asAlice(Journey journey) throws Exception {
        onServer(server -> {
            Application app = RuntimeEnvironment.getApplication();
            newProcess();
            MainActivity main = signInAsAlice(server);
            waitFor(app, "the main screen's pages", () -> main.findViewById(R.id.contact_list_mgm) != null);
            journey.run(app, main, server);
        });
    }

    /**
     * Robolectric gives each test a new Application while the app's singletons outlive it: the
     * previous test's SIP connection is closed and they are dropped, as a new process would start.
     */
    private static void newProcess() throws Exception {
        Field instance = SipManager.class.getDeclaredField("mInstance");
        Field connection = SipManager.class.getDeclaredField("mSipConnection");
        instance.setAccessible(true);
        connection.setAccessible(true);
        if (instance.get(null) != null) {
            ((SipConnection) connection.get(instance.get(null))).disconnect();
        }
        DataTestSupport.freshApp();
        DataTestSupport.drop(SipManager.class, HttpManager.class, SmartMsPreference.class, SystemSyncManager.class,
                LoginManager.class);
    }

    /**
     * Runs the services the app starts and the main looper, its clock following the real one,
     * until the condition holds.
     */
    public static void waitFor(Application app, String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")",
                    System.currentTimeMillis() < deadline);
            AppStart.runStartedServices(app);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
