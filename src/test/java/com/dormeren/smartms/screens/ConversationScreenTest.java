/*
 * Drives the conversation screen under Robolectric and checks what it renders: message rows,
 * delivery states, the details dialog, the attachment footer and previews, and its reactions to
 * change notifications. setUp signs a user in, creates the peer and seeds one thread with a
 * received text. It fills the shared fields context, peer and threadId. Tests may add stored sent
 * messages, then call openThread, which starts the screen with the intent the conversation list
 * would use and sets screen. Most tests call withoutMainService first; the sending test instead
 * binds a created TOTRMainService. closeScreen tears down whichever of screen and service is
 * non-null, then settles pending work.
 */
package com.dormeren.smartms.screens;

import static com.dormeren.smartms.screens.ScreenSupport.find;
import static com.dormeren.smartms.screens.ScreenSupport.shot;
import static com.dormeren.smartms.screens.ScreenSupport.shownTexts;
import static com.dormeren.smartms.screens.ScreenSupport.waitFor;
import static com.dormeren.smartms.screens.ScreenSupport.withoutMainService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.DataTestSupport;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;
import com.dormeren.smartms.network.sip.request.incoming.MessageReceiveTask;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.attachment.ImageAttachmentPreView;
import com.dormeren.smartms.ui.view.message.BaseEmoticonView;
import com.dormeren.smartms.ui.view.message.MessageActionBar;
import com.dormeren.smartms.ui.view.message.MessageReceiveView;
import com.dormeren.smartms.ui.view.message.MessageSendView;
import com.dormeren.smartms.ui.view.message.MessageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.provider.MediaStandInProvider;

/** The conversation screen: its messages and their states, sending, an attachment's preview, a message's details. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenTest {

    /**
     * The application context from freshApp; every preference and data provider lookup in the
     * tests goes through it.
     */
    private Context context;
    /**
     * The other party's phone row, created in setUp; the header text and the details dialog are
     * compared with its numbers.
     */
    private PhoneItem peer;
    /**
     * The thread created by setUp's received message; sent() writes into it and openThread opens
     * it.
     */
    private String threadId;
    /**
     * Set by openThread; a test that destroys the screen itself sets it back to null so
     * closeScreen does not tear it down a second time.
     */
    private ActivityController<MessageActivity> screen;
    /**
     * Only the sending test sets this, so closeScreen destroys a service only there.
     */
    private ServiceController<TOTRMainService> service;

    @Before
    public void setUp() throws Exception {
        context = DataTestSupport.freshApp();
        // The credentials are stored before refreshApplicationStatus is called, so the refresh
        // runs with them already in place.
        SmartMsPreference.getInstance(context).putString("user_name", "+33611111111");
        SmartMsPreference.getInstance(context).putString("user_pwd", "secret");
        SmartMsApplication.getInstance().refreshApplicationStatus();
        peer = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+33622222222");
        // This first message gives every test one received row, which is why the tests wait for
        // one MessageReceiveView, or two once an image has arrived.
        threadId = receive("See you at noon").getThreadId();
    }

    /** A text message from the peer, handled as the SIP stack hands it over. */
    private BaseMessage receive(String text) throws Exception {
        // The number goes in without its plus sign, in the form the From header below is built
        // from.
        return receive("33622222222", text, "text");
    }

    /** A message of the media type from the number; an image comes with its thumbnail, not downloaded. */
    private BaseMessage receive(String from, String text, String media) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put(MessageReceiveModel.SW_FROM, from + "@127.0.0.1");
        // Each call gets a new random client id, so no two received messages share one.
        headers.put(MessageReceiveModel.MESSAGE_CLIENT_ID, UUID.randomUUID().toString());
        // Every received message carries the same fixed reception time.
        headers.put(MessageReceiveModel.MESSAGE_RECEPTION_TIME, "2024-05-02T10:15:30Z");
        headers.put(MessageReceiveModel.MEDIA_TYPE, media);
        Map<String, Object> body = new HashMap<>();
        body.put(MessageReceiveModel.CONTENT, text);
        // Only the image media type adds attachment data: an id and a size of 2048 in the headers,
        // a JPEG MIME type and a thumbnail extra in the body. Any other type sends just the text
        // content.
        if ("image".equals(media)) {
            headers.put(MessageReceiveModel.ATTACHMENT_ID, "img-1");
            headers.put(MessageReceiveModel.ATTACHMENT_SIZE, "2048");
            body.put(MessageReceiveModel.MIME_TYPE, "image/jpeg");
            body.put(MessageReceiveModel.EXTRA, "thumbnail");
        }
        // execute returns the stored message; callers read its thread id, and the progress test
        // its attachment id.
        return new MessageReceiveTask(context, new MessageReceiveModel(headers, body, context)).execute();
    }

    /** A message this user sent in the thread, in box 2 (sent) or 5 (failed), with the peer's delivery row. */
    private void sent(String text, int box, int delivery, long date) {
        // A random id per sent message keeps repeated calls from colliding.
        MgmMessage message = new MgmMessage(UUID.randomUUID().toString());
        message._setThreadId(threadId);
        message._setMessageType(2);
        message._setBoxType(box);
        message._setRead(true);
        message._setBody(text);
        // Local and server dates are both the given time; the test that adds two messages passes
        // times one second apart.
        message._setLocalDate(String.valueOf(date));
        message._setServerDate(String.valueOf(date));
        // addMessage returns the new row id, which becomes the delivery row's message id as a
        // string.
        long id = MessageDataProvider.getInstance(context).addMessage(message);
        MessageDelivery row = new MessageDelivery();
        row.setMessageId(String.valueOf(id));
        // A single delivery row addressed to the peer, so the details dialog has exactly one
        // recipient to list.
        row.setRecipientAddress(peer.getInternationalNumber());
        row.setLocalDate(String.valueOf(date));
        // The delivery's server date is one second after the message's date.
        row.setServerDate(String.valueOf(date + 1000));
        row.setDelivery(delivery);
        MessageDeliveryDataProvider.getInstance(context).addMessageDelivery(row);
    }

    /** Opens the thread as the conversation list does. */
    private MessageActivity openThread() {
        // The intent IntentUtil starts is read back from the application's shadow and fed to
        // buildActivity. setup then runs create, start, resume and makes the activity visible.
        IntentUtil.startConversation(context, new ArrayList<>(), new ArrayList<>(Collections.singletonList(peer)), threadId);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        return screen.get();
    }

    @After
    public void closeScreen() throws Exception {
        // screen is null when the test never opened the screen or destroyed it itself.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // settle runs after both teardowns, so work they post is drained before the next test.
        ScreenSupport.settle();
    }

    /**
     * An exact 480 by 800 measure and layout pass. Without it, Robolectric's ListView creates no
     * child rows and find would return nothing.
     */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The message rows shown, once the list holds the given count. */
    private static <T extends MessageView> List<T> rows(MessageActivity activity, Class<T> type, int count) throws Exception {
        ListView list = activity.findViewById(R.id.message_list_message);
        List<List<T>> found = new ArrayList<>();
        waitFor(count + " " + type.getSimpleName(), () -> {
            layOut(activity.getWindow().getDecorView());
            found.add(0, find(list, type));
            return found.get(0).size() == count;
        });
        return found.get(0);
    }

    /**
     * Matches by substring of the row's joined shown texts and returns the first row that contains
     * the text.
     */
    private static MessageSendView row(List<MessageSendView> rows, String text) {
        for (MessageSendView row : rows) {
            if (shownTexts(row).toString().contains(text)) {
                return row;
            }
        }
        // An AssertionError fails the test with the text that was looked for.
        throw new AssertionError("no row with " + text);
    }

    @Test
    public void threadOpensWithItsReceivedAndSentMessagesAndTheirStates() throws Exception {
        // Two sent messages one second apart: one delivered to the peer, one failed. Together with
        // setUp's message, the list should show one received row and two sent rows.
        long now = System.currentTimeMillis();
        sent("On my way", 2, MessageDelivery.DELIVERY_SUCCESS, now);
        sent("Lunch?", 5, MessageDelivery.DELIVERY_FAIL, now + 1000);
        withoutMainService();

        MessageActivity activity = openThread();

        MessageReceiveView received = rows(activity, MessageReceiveView.class, 1).get(0);
        assertTrue(shownTexts(received).toString().contains("See you at noon"));
        assertTrue(((TextView) received.findViewById(R.id.message_receive_time)).getText().length() > 0);
        List<MessageSendView> sent = rows(activity, MessageSendView.class, 2);
        // delivered: the success mark next to the time
        TextView delivered = row(sent, "On my way").findViewById(R.id.message_send_sucess_num);
        // The delivery state is polled for, because it only shows once the row has finished
        // loading.
        waitFor("delivery state", () -> delivered.isShown());
        assertNotNull(delivered.getCompoundDrawables()[2]);
        // failed: the resend hint
        View failed = row(sent, "Lunch?");
        waitFor("failed state", () -> shownTexts(failed).toString().contains(activity.getString(R.string.message_long_press_resend)));
        // The recipient header must show the peer's display number exactly.
        assertEquals(peer.getDisplayNumber(),
                ((TextView) activity.findViewById(R.id.recipient_names_no_show_number)).getText().toString());
        // shot saves the rendered screen under the given name.
        shot(activity, "conversation");
    }

    @Test
    public void typedTextIsSentAndListedAsSent() throws Exception {
        // the main service sends it
        service = Robolectric.buildService(TOTRMainService.class).create();
        // The service's binder is registered for its component, so the activity's bindService
        // receives it. The service is only created, never started.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TOTRMainService.class), service.get().onBind(new Intent(context, TOTRMainService.class)));
        MessageActivity activity = openThread();
        // Waiting for the received row makes sure the list has loaded before any text is typed.
        rows(activity, MessageReceiveView.class, 1);

        TextView text = activity.findViewById(R.id.message_content_edit_text);
        text.setText("Be there in 5");
        View send = activity.findViewById(R.id.message_content_send);
        // With text in the box, the send control must be enabled.
        assertTrue(send.isEnabled());
        send.performClick();

        // setUp added no sent message, so exactly one sent row means the typed text was listed.
        MessageSendView sent = rows(activity, MessageSendView.class, 1).get(0);
        assertTrue(shownTexts(sent).toString().contains("Be there in 5"));
        // The edit box is emptied after sending.
        assertEquals("", text.getText().toString());
        shot(activity, "conversation_sent");
    }

    @Test
    public void detailsOfASentMessageListItsRecipientAndDeliveryState() throws Exception {
        // One delivered message, so the details dialog should list a single recipient with the
        // success state.
        sent("On my way", 2, MessageDelivery.DELIVERY_SUCCESS, System.currentTimeMillis());
        withoutMainService();
        MessageActivity activity = openThread();

        // A long click opens the options AlertDialog. The loop clicks the item whose string equals
        // the details label, so the adapter items are compared as plain strings.
        rows(activity, MessageSendView.class, 1).get(0).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = options.getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.message_dialog_options_details).equals(choices.getAdapter().getItem(i))) {
                shadowOf(options).clickOnItem(i);
            }
        }
        // The details appear as a DialogFragment in the support fragment manager; the first
        // fragment is taken as that dialog.
        waitFor("details", () -> activity.getSupportFragmentManager().getFragments().size() > 0);
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View content = details.getDialog().getWindow().getDecorView();
        View deliveries = content.findViewById(R.id.dialog_message_delivery_content);
        // One ImageView per delivery row; sent() added one row, so exactly one is expected.
        waitFor("delivery rows", () -> find(deliveries, ImageView.class).size() == 1);

        String shown = shownTexts(deliveries).toString();
        // The number may show either as formatted groups or as plain digits; either form passes.
        assertTrue(shown, shown.contains("22 22 22 22") || shown.contains("622222222"));
        ImageView state = find(deliveries, ImageView.class).get(0);
        // Drawable objects are compared through the resource id each was created from, and the id
        // must be that of the success drawable.
        assertEquals(shadowOf(context.getResources().getDrawable(R.drawable.message_reception_detail_ok)).getCreatedFromResId(),
                shadowOf(state.getDrawable()).getCreatedFromResId());
        // The dialog's own texts include the details label.
        assertTrue(shownTexts(content).toString().contains(activity.getString(R.string.message_dialog_options_details)));
        shot(details.getDialog().getWindow().getDecorView(), "message_details");
    }

    @Test
    public void leavingRightAfterOpeningTheAttachmentFooterDoesNotShowIt() throws Exception {
        withoutMainService();
        MessageActivity activity = openThread();

        // The click schedules the footer popup instead of showing it at once.
        activity.findViewById(R.id.message_attachment_button).performClick();
        // the screen is left before the footer has popped up
        screen.pause().stop().destroy();
        // Cleared so closeScreen skips the screen that is already destroyed.
        screen = null;
        // 300 ms is the same wait after which the footer does appear in the image test, so any
        // delayed show would have run by now.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** The edit bar's emoticon grid is built once, and a tap on an emoticon reaches the bar's listener. */
    @Test
    public void emoticonGridIsBuiltOnceAndPassesTaps() {
        List<String> tapped = new ArrayList<>();
        // The tap callback is tapped::add, so each forwarded emoticon string lands in the list.
        BaseEmoticonView emoticons = new BaseEmoticonView(context, tapped::add);
        assertEquals(1, emoticons.getChildCount());
        GridView grid = emoticons.findViewById(R.id.expression_grid_view);
        // getView builds a fresh cell for position 0; clicking it must add exactly one entry to
        // tapped.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(1, tapped.size());
    }

    /** Another group left while this conversation shows keeps this conversation as it is. */
    @Test
    public void anotherThreadLeftWhileThisOneShowsLeavesThisOne() throws Exception {
        // A different sender number gives a second thread, separate from threadId.
        String other = receive("33633333333", "Other news", "text").getThreadId();
        withoutMainService();
        MessageActivity activity = openThread();
        rows(activity, MessageReceiveView.class, 1);

        // the other group is left, as the sender reports it to the open screens
        ThreadDataProvider threads = ThreadDataProvider.getInstance(context);
        // Only the other thread's row is marked inactive, and onChanged is passed that thread's
        // id, not this screen's.
        ContentValues inactive = new ContentValues();
        inactive.put("active_group", 0);
        threads.updateThread(threads.getThreadById(other), inactive);
        activity.onChanged(Action.LEAVE_GROUP_REQUEST_COMPLETED, other);
        ScreenSupport.settle();

        // The edit bar stays shown and the received row is still listed.
        assertTrue(activity.findViewById(R.id.message_content_edit).isShown());
        String shown = shownTexts(rows(activity, MessageReceiveView.class, 1).get(0)).toString();
        assertTrue(shown, shown.contains("See you at noon"));
    }

    /** Attachment progress after a content refresh updates the attachment's visible row. */
    @Test
    public void attachmentProgressAfterARefreshUpdatesItsRow() throws Exception {
        // An image with empty text, so the list should hold setUp's text and this image: two
        // received rows.
        MgmMessage image = (MgmMessage) receive("33622222222", "", "image");
        withoutMainService();
        MessageActivity activity = openThread();
        rows(activity, MessageReceiveView.class, 2);
        // a refresh of the content, as after a sent text or a delivery report
        activity.onChanged(Action.MESSAGE_NEED_REFRESH, null);
        ScreenSupport.settle();
        rows(activity, MessageReceiveView.class, 2);
        // The download control shows while the attachment is not yet downloaded.
        View control = activity.findViewById(R.id.attachment_image_download);
        assertTrue(control.isShown());

        // the download ends: the service reports the attachment's progress
        AttachmentDataProvider attachments = AttachmentDataProvider.getInstance(context);
        // The attachment is loaded by the id the received message carries and saved as successful
        // before the screen is told.
        BaseAttachment attachment = attachments.getAttachmentById(image.getAttachmentId());
        attachment.setAttachmentStatus(BaseAttachment.STATUS_SUCCESS);
        attachments.updateAttachment(attachment);
        // The check follows onChanged directly, with no settle, so the visible row has to be
        // updated inside that call.
        activity.onChanged(Action.REFRESH_MESSAGES_VISIBLE_ITEM, image);
        assertFalse(control.isShown());
    }

    /** A thread deleted while its conversation is in selection mode closes the conversation. */
    @Test
    public void threadDeletedInSelectionModeClosesTheConversation() throws Exception {
        withoutMainService();
        MessageActivity activity = openThread();
        // A long click on the received row opens the options dialog. Choosing the forward option
        // must put the action bar into select mode.
        rows(activity, MessageReceiveView.class, 1).get(0).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < options.getListView().getAdapter().getCount(); i++) {
            if (activity.getString(R.string.message_dialog_options_forward_on_team_on_the_run).equals(options.getListView().getAdapter().getItem(i))) {
                shadowOf(options).clickOnItem(i);
            }
        }
        assertEquals(MessageActionBar.MODE_SELECT, activity.getMessageActionBar().getMode());

        ThreadDataProvider threads = ThreadDataProvider.getInstance(context);
        // The thread is deleted and then a refresh is announced. The screen must be finishing
        // straight after onChanged returns.
        threads.deleteThread(threads.getThreadById(threadId));
        activity.onChanged(Action.MESSAGE_NEED_REFRESH, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * The platform saves a picked picture through ImageDecoder, which Robolectric's legacy graphics
     * (the only ones on every host) cannot run; this reads the file as the platform did before API 29.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class LegacyInsertImage {
        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name,
                String description) throws FileNotFoundException {
            // decodeFile returns null for a missing or unreadable file. The method then throws
            // FileNotFoundException, the exception it declares, naming the path.
            Bitmap source = BitmapFactory.decodeFile(imagePath);
            if (source == null) {
                throw new FileNotFoundException(imagePath);
            }
            // The decoded bitmap goes to the bitmap-taking overload, and its result string is
            // returned as it is.
            return MediaStore.Images.Media.insertImage(resolver, source, name, description);
        }
    }

    @Test
    @Config(shadows = LegacyInsertImage.class)
    public void pickedImageShowsItsPreviewBeforeSending() throws Exception {
        // Registers MediaStandInProvider under the media store authority, so insertImage has a
        // provider to write to.
        Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
        withoutMainService();
        MessageActivity activity = openThread();
        // A 64 by 48 PNG is written to the cache directory; its file URI is later returned as the
        // gallery result.
        File picture = new File(context.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap beach = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            beach.eraseColor(0xFF4FC3F7);
            beach.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.message_attachment_button).performClick();
        // the footer pops up a moment later
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The latest popup window is taken to be the attachment footer.
        PopupWindow footer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        footer.getContentView().findViewById(R.id.footer_attachement_item_image).performClick();
        // no camera here: the gallery opens straight away
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(gallery);
        // The gallery answers RESULT_OK with the picture's file URI as its data, which the screen
        // turns into a preview.
        shadowOf(activity).receiveResult(gallery.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        View attachments = activity.findViewById(R.id.message_attachment_container);
        // The preview is built after the result arrives, so it is polled for until exactly one
        // ImageAttachmentPreView exists.
        waitFor("preview", () -> find(attachments, ImageAttachmentPreView.class).size() == 1);
        ImageView image = attachments.findViewById(R.id.attachment_image_imageview);
        assertNotNull(image.getDrawable());
        // With only an attachment and no text, the delete control shows and send is enabled.
        assertTrue(activity.findViewById(R.id.attachment_image_delete).isShown());
        assertTrue(activity.findViewById(R.id.message_content_send).isEnabled());
        shot(activity, "image_preview");
    }
}
