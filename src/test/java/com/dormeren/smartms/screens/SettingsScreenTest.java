/*
 * Opens each settings screen in Robolectric for a signed-in user whose main service cannot be
 * bound, then checks the texts the screen shows and the preference values its switches write.
 * Before every test, the sign-in preferences are stored and the service is made unbindable, ahead
 * of any activity being built. open() and page() build a SettingActivity or another activity from
 * a single string extra; open() also saves an optional screenshot and returns the visible texts.
 * s() resolves string resources, so the assertions compare against the same strings the screens
 * load.
 */
package com.dormeren.smartms.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.activity.PrivacyPolicyAndTermsOfUseActivity;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.fragment.SettingPrivacyFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The qualifiers fix the screen at 480 by 800 dp at mdpi, so layouts and screenshots have the same
 * size on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SettingsScreenTest {

    /**
     * Runs before each test, so every activity a test builds sees these preferences and no bound
     * service.
     */
    @Before
    public void signedInWithoutService() {
        // Writes the credentials and company preferences, then refreshes the application status so
        // the app reads them.
        ScreenSupport.signedIn();
        // Binding to the main service then fails, so the screens run as they do before the service
        // connects.
        ScreenSupport.withoutMainService();
    }

    /**
     * buildActivity(...).setup() runs create, start and resume, so the returned texts are those of
     * a fully shown screen.
     */
    private static List<String> open(Class<? extends android.app.Activity> screen, String key, String value,
            String shot) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
        android.app.Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The PNG is written only when -Dscreens.shots names a folder; without it this just idles
        // the main looper.
        ScreenSupport.shot(activity, shot);
        // Only TextViews that are shown and have non-empty text are kept, so a hidden item fails
        // its contains check.
        return ScreenSupport.shownTexts(activity.getWindow().getDecorView());
    }

    /**
     * Resolving through the application uses the same configuration as the screen, so an exact
     * list match works.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Each settings page opens under its title and shows its items. */
    @Test
    public void eachSettingsPageShowsItsTitleAndItems() throws Exception {
        // The "fragment_key" extra picks the page; passing the list's toString as the message
        // makes a failure show what was actually on screen.
        List<String> account = open(SettingActivity.class, "fragment_key", "account", "setting-account");
        assertTrue(account.toString(), account.contains(s(R.string.setting_account)));
        assertTrue(account.contains(s(R.string.setting_company_id)));
        assertTrue(account.contains(s(R.string.setting_logout)));

        List<String> options = open(SettingActivity.class, "fragment_key", "options", "setting-options");
        assertTrue(options.toString(), options.contains(s(R.string.setting_options)));
        assertTrue(options.contains(s(R.string.setting_visibility_type_label)));

        List<String> alerts = open(SettingActivity.class, "fragment_key", "notification_alert", "setting-alerts");
        assertTrue(alerts.toString(), alerts.contains(s(R.string.setting_notification_alert)));
        assertTrue(alerts.contains(s(R.string.setting_notification_message_enable)));
        assertTrue(alerts.contains(s(R.string.setting_notification_mark_new_contact)));

        List<String> storage = open(SettingActivity.class, "fragment_key", "storage_network", "setting-storage");
        assertTrue(storage.toString(), storage.contains(s(R.string.setting_storage)));
        assertTrue(storage.contains(s(R.string.setting_send_total)));
        assertTrue(storage.contains(s(R.string.setting_storage_reset_statistics)));

        // The key value is used exactly as SettingActivity expects it; any other spelling would
        // open a different page or none.
        List<String> sms = open(SettingActivity.class, "fragment_key", "smsfalback", "setting-sms");
        assertTrue(sms.toString(), sms.contains(s(R.string.setting_network_sms)));
        assertTrue(sms.contains(s(R.string.setting_attachment_auto_retrieval)));

        List<String> sim = open(SettingActivity.class, "fragment_key", "sim_security", "setting-sim");
        assertTrue(sim.toString(), sim.contains(s(R.string.setting_sim_security)));
        assertTrue(sim.contains(s(R.string.setting_network_sms_sim_security_activated_option)));

        List<String> about = open(SettingActivity.class, "fragment_key", "about_help", "setting-about");
        assertTrue(about.toString(), about.contains(s(R.string.setting_about_help)));
        assertTrue(about.contains(s(R.string.terms_of_use_title)));
        assertTrue(about.contains(s(R.string.privacy_policy_title)));
        assertTrue(about.contains(s(R.string.setting_help)));
    }

    /** The privacy policy and terms of use show their asset texts; help shows the version and the help link. */
    @Test
    public void policyTermsAndHelpShowTheirTexts() throws Exception {
        List<String> policy = open(PrivacyPolicyAndTermsOfUseActivity.class, "extra_key", "privacy_policy", "privacy");
        assertTrue(policy.toString(), policy.contains(s(R.string.privacy_policy_title)));
        // The asset text is one long TextView, so the check looks for a substring in the joined
        // list rather than for an exact element.
        assertTrue(policy.toString().contains("What is stored on the device"));

        List<String> terms = open(PrivacyPolicyAndTermsOfUseActivity.class, "extra_key", "terms_of_use", "terms");
        assertTrue(terms.toString(), terms.contains(s(R.string.terms_of_use_title)));
        assertTrue(terms.toString().contains("Your account"));

        List<String> help = open(PrivacyPolicyAndTermsOfUseActivity.class, "extra_key", "HELP", "help");
        assertTrue(help.toString(), help.contains(s(R.string.setting_help)));
        // The version line must equal app_version formatted with these two pieces, so changing
        // that format string or the version values breaks this check.
        assertTrue(help.toString(), help.contains(RuntimeEnvironment.getApplication().getString(R.string.app_version,
                "1.5.1 (", "14465)")));
        assertTrue(help.contains(s(R.string.setting_help_contact_us_button_text)));
    }

    /** Switching automatic attachment retrieval off stores it as off (0), not as Wi-Fi only (3). */
    @Test
    public void autoRetrievalSwitchedOffIsStoredAsOff() throws Exception {
        android.app.Activity activity = page("smsfalback");
        // One tap toggles the switch, so this relies on automatic retrieval starting as on.
        activity.findViewById(R.id.setting_network_attachement_auto_retrieval).performClick();
        // The default of 3 makes a missing key fail; only a stored 0 passes.
        assertEquals(0, SmartMsPreference.getInstance(activity).getInt("automatic_download", 3));
    }

    /** Silencing group message notifications is stored under the key the notifications read. */
    @Test
    public void silenceGroupSwitchIsStored() throws Exception {
        android.app.Activity activity = page("notification_alert");
        activity.findViewById(R.id.setting_messages_silence_group_notifications).performClick();
        // The default of false means only a true actually written by the tap passes.
        assertTrue(SmartMsPreference.getInstance(activity).getBoolean("setting_notification_silence_message_group", false));
    }

    /** The privacy page marks the stored choice, then the one tapped. */
    @Test
    public void privacyPageMarksTheCurrentChoice() throws Exception {
        // Stored before the page is built, so the fragment reads true when it creates its views.
        SmartMsPreference.getInstance(RuntimeEnvironment.getApplication()).putBoolean("privacy_block_unknown_contacts", true);
        SettingActivity activity = (SettingActivity) page("account");
        // commitNow applies the replacement at once, so the buttons can be found on the next
        // lines.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_setting, new SettingPrivacyFragment()).commitNow();
        ImageButton yes = activity.findViewById(R.id.setting_privacy_block_contacts_yes);
        ImageButton no = activity.findViewById(R.id.setting_privacy_block_contacts_no);
        // getCreatedFromResId tells which drawable each button shows: with true stored, "yes" is
        // selected and "no" is not.
        assertEquals(R.drawable.contact_selected, shadowOf(yes.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.contact_unselected, shadowOf(no.getDrawable()).getCreatedFromResId());
        // Tapping "no" must swap both icons.
        no.performClick();
        assertEquals(R.drawable.contact_unselected, shadowOf(yes.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.contact_selected, shadowOf(no.getDrawable()).getCreatedFromResId());
    }

    /**
     * Works like open() but takes no screenshot and returns the activity, so a test can tap its
     * views.
     */
    private static android.app.Activity page(String key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("fragment_key", key);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }
}
