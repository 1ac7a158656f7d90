package com.dormeren.smartms.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dormeren.smartms.screens.ScreenSupport.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.message.ConfigRecipientView;
import com.dormeren.smartms.ui.view.message.MessageSendView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A new conversation from the main screen opens its recipient panel; texts to Bruno reach
 * him and show their delivery. The steps here serve the other conversation journeys too (each journey is
 * a test class of its own: the app keeps its singletons, and the JVM its native VoIP library, for a
 * process's life).
 */
@RunWith(SipSandboxTestRunner.class)
public class ConversationJourneyTest {

    static final String BRUNO = "33612345602";
    static final String CHLOE = "33612345603";

    @Test
    public void textsToBrunoReachHimAndShowTheirDelivery() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            MessageActivity conversation = openFromContacts(app, main, "Bruno");
            send(conversation, "Hello Bruno");
            send(conversation, "Lunch at noon?");
            UserJourney.waitFor(app, "Bruno's inbox", () -> server.inbox(BRUNO).size() == 2);
            assertTrue(server.inbox(BRUNO).get(0).contains("Hello Bruno"));
            assertTrue(server.inbox(BRUNO).get(1).contains("Lunch at noon?"));
            // both bubbles show, each with the delivered mark its DeliveryReport set
            UserJourney.waitFor(app, "two delivered bubbles", () -> delivered(conversation) == 2);
        });
    }

    /** Taps the contact whose name starts with the given one in the contacts tab; the conversation it opens. */
    static MessageActivity openFromContacts(Application app, MainActivity main, String name) throws Exception {
        ListView list = main.findViewById(R.id.contact_list_mgm);
        ContactItemView[] row = new ContactItemView[1];
        UserJourney.waitFor(app, name + " in the contacts", () -> {
            layOut(main);
            for (ContactItemView item : find(list, ContactItemView.class)) {
                if (String.valueOf(item.getContactItem().getContactName()).startsWith(name)) {
                    row[0] = item;
                }
            }
            return row[0] != null;
        });
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        MessageActivity conversation = conversation(app);
        panel(app);
        return conversation;
    }

    /** The chats tab's new-message button, then Bruno and Chloe picked in the recipient field. */
    static MessageActivity newMessageToBrunoAndChloe(Application app, MainActivity main) throws Exception {
        tab(app, main, 1).performClick();
        main.findViewById(R.id.bottom_new_message).performClick();
        MessageActivity conversation = conversation(app);
        pickRecipient(app, conversation, "Bru");
        pickRecipient(app, conversation, "Chl");
        return conversation;
    }

    /** The main screen's tab at the index (from the end when negative: -1 is the last), once the tabs are built. */
    static View tab(Application app, MainActivity main, int index) throws Exception {
        LinearLayout tabs = main.findViewById(R.id.fixed_icon_tabs);
        UserJourney.waitFor(app, "the tabs", () -> tabs.getChildCount() > 1);
        return tabs.getChildAt(index < 0 ? tabs.getChildCount() + index : index);
    }

    /** The conversation screen the app started. */
    static MessageActivity conversation(Application app) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, next).setup().get();
    }

    /** The recipient panel, once it shows (200 ms after it is asked for). */
    static View panel(Application app) throws Exception {
        UserJourney.waitFor(app, "the recipient panel", () -> {
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView() instanceof ConfigRecipientView;
        });
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Types the start of a name in the recipient field and taps the one match the drop-down offers. */
    static void pickRecipient(Application app, MessageActivity conversation, String typed) throws Exception {
        AutoCompleteTextView field = conversation.findViewById(R.id.message_recipient_search);
        UserJourney.waitFor(app, "the recipient field's contacts", () -> field.getAdapter() != null);
        field.requestFocus();
        field.setText(typed);
        UserJourney.waitFor(app, "the match for " + typed, () -> field.getAdapter().getCount() == 1);
        // a device shows the drop-down once the filter is done; Robolectric's window has no focus for it
        field.showDropDown();
        ListView matches = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        matches.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        matches.layout(0, 0, 480, matches.getMeasuredHeight());
        matches.performItemClick(matches.getChildAt(0), 0, matches.getItemIdAtPosition(0));
        panel(app);
    }

    /** Taps the text field, which asks a new group conversation for its name first; types the name, OK. */
    static void nameGroup(MessageActivity conversation, String name) {
        conversation.findViewById(R.id.message_content_edit_text).requestFocus();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(conversation.getString(R.string.edit_group_name), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.edit_content)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text in the conversation and taps send. */
    static void send(MessageActivity conversation, String text) {
        EditText edit = conversation.findViewById(R.id.message_content_edit_text);
        edit.requestFocus();
        edit.setText(text);
        conversation.findViewById(R.id.message_content_send).performClick();
    }

    /** The sent bubbles shown with the delivered mark. */
    static int delivered(MessageActivity conversation) {
        layOut(conversation);
        int count = 0;
        for (MessageSendView row : find(conversation.findViewById(R.id.message_list_message), MessageSendView.class)) {
            TextView mark = row.findViewById(R.id.message_send_sucess_num);
            Drawable right = mark.getCompoundDrawables()[2];
            if (mark.isShown() && right != null
                    && shadowOf(right).getCreatedFromResId() == R.drawable.message_reception_detail_ok) {
                count++;
            }
        }
        return count;
    }

    static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }
}
