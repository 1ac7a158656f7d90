/*
 * Turns the SMS fallback on through SettingActivity, which is built from the intent that the
 * settings list started. The test then texts Chloe and waits until the server holds one queued
 * copy for her. Next it polls in rounds until an alert dialog is showing. The dialog's title must
 * be the SMS notification title, and its positive button must start an ACTION_SENDTO intent for
 * Chloe's number carrying the text.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * With the SMS fallback setting on, a text to Chloe, whose device is not connected, is
 * offered as an SMS once the configured delivery delay (sms_delivery_fallback_delay_android, 60 s)
 * runs out; Send SMS hands it to the phone's SMS app.
 */
@RunWith(SipSandboxTestRunner.class)
public class SmsFallbackJourneyTest {

    @Test
    public void undeliveredTextIsOfferedAsAnSms() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            // The tab at index -1 is the one whose click brings the settings list that the wait
            // below looks for.
            ConversationJourneyTest.tab(app, main, -1).performClick();
            UserJourney.waitFor(app, "the settings", () -> main.findViewById(R.id.setting_list_network_sms) != null);
            main.findViewById(R.id.setting_list_network_sms).performClick();
            ActivityController<SettingActivity> settings =
                    Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            settings.get().findViewById(R.id.setting_network_enable_sms_fallback_yes).performClick();
            settings.get().finish();
            settings.pause().stop().destroy();

            ConversationJourneyTest.tab(app, main, 0).performClick();
            MessageActivity conversation = ConversationJourneyTest.openFromContacts(app, main, "Chloe");
            ConversationJourneyTest.send(conversation, "Are you there?");
            UserJourney.waitFor(app, "Chloe's copy on the server", () -> server.queued(ConversationJourneyTest.CHLOE).size() == 1);
            // Four rounds of 20 s give up to 80 s, more than the 60 s delay. Each round ends early
            // once the offer shows, and the loop stops at the first round that sees it.
            for (int i = 0; i < 4 && !offered(); i++) {
                long until = System.currentTimeMillis() + 20000;
                UserJourney.waitFor(app, "the delivery delay", () -> offered() || System.currentTimeMillis() > until);
            }
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.dialog_sms_notification_title), shadowOf(offer).getTitle().toString());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs work the click posted, so the SMS intent is queued
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            Intent sms = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:+" + ConversationJourneyTest.CHLOE, sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Are you there?"));
        });
    }

    /**
     * The latest dialog is null until one has been shown, so null counts as not offered, as does a
     * dialog that is no longer showing.
     */
    private static boolean offered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }
}
