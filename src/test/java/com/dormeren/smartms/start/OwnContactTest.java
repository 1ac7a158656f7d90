/*
 * Two journeys as ALICE. The first opens the account page under the last tab and checks the user's
 * name, position and mail. It then changes the profile picture: it answers the gallery request
 * with an image written to a media provider, runs the crop step and hands its result back, and
 * polls the server's picture URL until it answers 200. Deleting the picture must then make that
 * URL answer 404. The second long-presses a person and a group in the contact list, and the first
 * option must open the matching details screen.
 */
package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.activity.SettingActivity;
import com.dormeren.smartms.ui.view.crop.CropImage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.provider.MediaStandInProvider;

/**
 * The user's own contact, which the app makes from the organisation's user group: the
 * account page and its profile picture, and the contacts' long-press options.
 */
@RunWith(SipSandboxTestRunner.class)
public class OwnContactTest {

    @Test
    public void myAccountShowsTheUserAndChangesThePicture() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            ViewGroup tabs = main.findViewById(R.id.fixed_icon_tabs);
            // The account entry sits under the last tab, whose index comes from the child count.
            tabs.getChildAt(tabs.getChildCount() - 1).performClick();
            main.findViewById(R.id.setting_list_account).performClick();
            // The account activity is built from the recorded intent, since Robolectric records
            // started activities without launching them.
            Activity account = Robolectric.buildActivity(SettingActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            assertEquals("Alice Martin", text(account, R.id.fragment_setting_account_user_name));
            assertEquals("Sales", text(account, R.id.fragment_setting_account_user_position));
            assertEquals("alice@example.org", text(account, R.id.fragment_setting_account_user_mail));

            // a new picture from the gallery, framed in the crop step, goes to the server
            View photo = account.findViewById(R.id.fragment_setting_account_contact_photo);
            photo.performClick();
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.message_dialog_send_attachment_gallery), options.getListView().getItemAtPosition(0));
            shadowOf(options).clickOnItem(0);
            ShadowActivity.IntentForResult gallery = shadowOf(account).getNextStartedActivityForResult();
            // The gallery request is answered with a content URI of a picture written to the media
            // provider, the form a gallery returns.
            shadowOf(account).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(app)));
            ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
            // The crop step runs as its own activity; its save result is handed back to the
            // account page, and the activity is then destroyed.
            ActivityController<CropImage> cropping = Robolectric.buildActivity(CropImage.class, crop.intent).setup();
            cropping.get().findViewById(R.id.activity_crop_image_save).performClick();
            shadowOf(account).receiveResult(crop.intent, shadowOf(cropping.get()).getResultCode(),
                    shadowOf(cropping.get()).getResultIntent());
            cropping.destroy();
            // The server must hold the picture first; the photo view back at full opacity then
            // marks the upload as ended.
            UserJourney.waitFor(app, "the picture on the server", () -> picture(app) == 200);
            UserJourney.waitFor(app, "the upload's end", () -> photo.getAlpha() == 1f);

            // then delete removes it
            photo.performClick();
            options = ShadowAlertDialog.getLatestAlertDialog();
            // The delete option is expected last, so its index is the list's count minus one.
            int delete = options.getListView().getCount() - 1;
            assertEquals(app.getString(R.string.setting_account_delete_picture_dialog_option),
                    options.getListView().getItemAtPosition(delete));
            shadowOf(options).clickOnItem(delete);
            UserJourney.waitFor(app, "the picture gone from the server", () -> picture(app) == 404);
        });
    }

    @Test
    public void longPressOffersTheOptionsAndOpensTheDetails() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            ListView contacts = main.findViewById(R.id.contact_list_mgm);
            // The contact list fills asynchronously, so the test waits for BRUNO's row before
            // long-pressing it.
            UserJourney.waitFor(app, "Bruno in the contacts", () -> shadowOf(contacts).findItemContainingText("Bruno") != null);
            shadowOf(contacts).findItemContainingText("Bruno").performLongClick();
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.contact_details), options.getListView().getItemAtPosition(0));
            assertEquals(app.getString(R.string.contact_email), options.getListView().getItemAtPosition(options.getListView().getCount() - 1));
            shadowOf(options).clickOnItem(0);
            ActivityController<ContactBusinessDetailActivity> details = Robolectric.buildActivity(
                    ContactBusinessDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // innerText gathers the texts of the whole details screen, which must include the
            // contact's mail.
            assertTrue(shadowOf(details.get().getWindow().getDecorView()).innerText().contains("bruno@example.org"));
            details.get().finish();
            details.destroy();

            shadowOf(contacts).findItemContainingText("Support team").performLongClick();
            options = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.contact_details), options.getListView().getItemAtPosition(0));
            shadowOf(options).clickOnItem(0);
            Activity group = Robolectric.buildActivity(ContactGroupDetailsActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            String members = shadowOf(group.getWindow().getDecorView()).innerText();
            // The members text is the failure message, and the group's screen must name both
            // members.
            assertTrue(members, members.contains("Alice Martin") && members.contains("Chloe Petit"));
        });
    }

    /**
     * Fails if the field is hidden, rather than returning the text of a view the user cannot see.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        assertTrue(view.isShown());
        return view.getText().toString();
    }

    /** A picture the phone's gallery holds, as the gallery returns it. */
    private static Uri galleryPicture(Application app) throws Exception {
        // Registers MediaStandInProvider under the media store authority, so the insert and
        // openOutputStream below go to it.
        Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            // A 320 by 240 bitmap of one colour, written as PNG; PNG is lossless, so the quality
            // of 100 has no effect.
            Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF4FC3F7);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked;
    }

    /** The HTTP status of the user's picture at the server's file service. */
    private static int picture(Application app) {
        SmartMsPreference prefs = SmartMsPreference.getInstance(app);
        // Basic authentication joins the stored user name and password with a colon and
        // Base64-encodes them; getBytes uses the platform charset.
        String user = prefs.getString("user_name", "") + ":" + prefs.getString("user_pwd", "");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:8443/picture/" + UserJourney.ALICE).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
            // Only the status code is read, so a 404 comes back as a value rather than an
            // exception.
            return c.getResponseCode();
        } catch (Exception e) {
            // Other failures, such as a refused connection, are rethrown unchecked instead of
            // being returned as a status.
            throw new RuntimeException(e);
        }
    }
}
