/*
 * Checks that an incoming message and a missed call each post a notification with the expected
 * text, looked up through Robolectric's shadow of NotificationManager. setUp stores user
 * credentials, refreshes the application status, and then gets or creates the sender's phone so
 * both events resolve to a known phone. text inflates the notification's custom content view to
 * read one TextView from it.
 */
package com.dormeren.smartms.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;
import com.dormeren.smartms.network.sip.request.incoming.MessageReceiveTask;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.voip.Configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPostTest {

    private Context context;
    private PhoneItem sender;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmartMsPreference.getInstance(context).putString("user_name", "+33611111111");
        SmartMsPreference.getInstance(context).putString("user_pwd", "secret");
        SmartMsApplication.getInstance().refreshApplicationStatus();
        // Created before the events so the received message and the call both match this phone and
        // the notifications can show its international number.
        sender = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+33622222222");
    }

    private static String text(Notification notification, int viewId, Context context) {
        // apply inflates the RemoteViews into a real View; it needs contentView to be set, which
        // the custom-layout notifications checked here are expected to have.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void receivedMessagePostsNewMessageNotification() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // The sender header carries the number without its plus sign, followed by a host after @;
        // it must resolve to the sender created in setUp.
        headers.put(MessageReceiveModel.SW_FROM, "33622222222@127.0.0.1");
        headers.put(MessageReceiveModel.MESSAGE_CLIENT_ID, UUID.randomUUID().toString());
        headers.put(MessageReceiveModel.MESSAGE_RECEPTION_TIME, "2024-05-02T10:15:30Z");
        headers.put(MessageReceiveModel.MEDIA_TYPE, "text");
        Map<String, Object> body = new HashMap<>();
        body.put(MessageReceiveModel.CONTENT, "See you at noon");

        // execute runs on the test thread and returns the stored message, whose thread id is
        // needed for the lookup below.
        BaseMessage message = new MessageReceiveTask(context, new MessageReceiveModel(headers, body, context)).execute();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up with no tag and the thread id as the notification id, so one new-message
        // notification is expected per thread.
        Notification posted = shadowOf(manager).getNotification(null, Integer.parseInt(message.getThreadId()));
        assertNotNull("no new-message notification", posted);
        assertEquals(sender.getInternationalNumber(), text(posted, R.id.notifcation_new_message_title, context));
        assertEquals("See you at noon", text(posted, R.id.notifcation_new_message_content, context));
    }

    @Test
    public void missedCallPostsMissedCallNotification() {
        Configuration conf = new Configuration();
        conf.sessionId = "missed-session";
        conf.sessionType = "live";
        conf.sessionMedia = "audio";
        // The callee list is built from the sender phone, joined with commas.
        conf.swTo = RecipientUtil.getPhoneNumberWithFQDNSeparated(context, Collections.singletonList(sender), ",");

        // What VoipSessionEndReceiveTask does when the session ended without this device answering.
        String localId = new VoipHelperTask(context, String.valueOf(System.currentTimeMillis()), conf, sender).execute(2);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed-call notification is expected under the local id returned by execute as its
        // tag and 7 as its id.
        Notification posted = shadowOf(manager).getNotification(localId, 7);
        assertNotNull("no missed-call notification", posted);
        assertEquals(context.getString(R.string.notification_missed_single_call_title, sender.getInternationalNumber()),
                text(posted, R.id.notifcation_voip_missing_call_message, context));
    }
}
