/*
 * Builds bare SIP MESSAGE requests carrying chosen MessageType and ServiceMessageType headers and
 * checks which task ReceiveTaskBuilder.buildTask returns for each. incoming makes the request and
 * wraps it in a RequestEvent; build passes that on with no completion listener. Further tests run
 * a GroupQuit task against a stored group thread and read the recipient column straight from the
 * database, and split a multipart body whose boundary starts with '='.
 */
package com.dormeren.smartms.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.network.sip.multipart.MultipartContent;
import com.dormeren.smartms.network.sip.multipart.MultipartPart;

import com.dormeren.smartms.network.sip.request.incoming.BaseReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.ClosedUserGroupReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.ConfigurationReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.ContactSyncReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.DeliveryReportReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.DisonnectReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.MessageFacadeReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.ReceiveTaskBuilder;
import com.dormeren.smartms.network.sip.request.incoming.ServiceMessageReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.SubscriberDataRequestReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.VoipSessionEndReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.VoipSessionInvitationAnsweredTask;
import com.dormeren.smartms.network.sip.request.incoming.VoipSessionInvitationTask;
import com.dormeren.smartms.network.sip.request.incoming.WebChatDeleteConversationReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.WebChatDeleteMessageReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.WebChatReadMessagesReceiveTask;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.sip.RequestEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Each server → client MESSAGE reaches the task its MessageType / ServiceMessageType names. */
@RunWith(SipSandboxTestRunner.class)
public class ReceiveTaskBuilderTest {

    /**
     * A typed null, so buildTask gets no completion listener and the tasks are built without a
     * callback.
     */
    private static final BaseReceiveTask.ReceiveCompletedListener NO_LISTENER = null;

    /**
     * Either header argument may be null, in which case that header is left off the request.
     */
    private static RequestEvent incoming(String messageType, String serviceMessageType) throws Exception {
        SandboxSipFactory factory = SandboxSipFactory.getInstance();
        HeaderFactory headers = factory.createHeaderFactory();
        AddressFactory addresses = factory.createAddressFactory();
        MessageFactory messages = factory.createMessageFactory();
        // Both the request URI and the To header address the CHLOE subscriber on loopback.
        SipURI to = addresses.createSipURI(NetworkTestSupport.CHLOE, "127.0.0.1");
        // Only the headers createRequest needs: Call-ID, CSeq 1, From with tag t1, To with no tag,
        // a single TCP Via and Max-Forwards 70.
        Request request = messages.createRequest(to, Request.MESSAGE, headers.createCallIdHeader("call-1"),
                headers.createCSeqHeader(1L, Request.MESSAGE),
                headers.createFromHeader(addresses.createAddress(addresses.createSipURI("server", "127.0.0.1")), "t1"),
                headers.createToHeader(addresses.createAddress(to), null),
                Collections.singletonList(headers.createViaHeader("127.0.0.1", 5060, "tcp", null)),
                headers.createMaxForwardsHeader(70));
        if (messageType != null) {
            request.addHeader(headers.createHeader("MessageType", messageType));
        }
        if (serviceMessageType != null) {
            request.addHeader(headers.createHeader("ServiceMessageType", serviceMessageType));
        }
        // The event's source is a plain Object and its provider and transaction are null, so the
        // tasks here are built and run with neither.
        return new RequestEvent(new Object(), null, null, request);
    }

    private static BaseReceiveTask build(Context context, String messageType, String serviceMessageType) throws Exception {
        return ReceiveTaskBuilder.buildTask(context, incoming(messageType, serviceMessageType), NO_LISTENER);
    }

    @Test
    public void eachIncomingTypeReachesItsTask() throws Exception {
        Context context = NetworkTestSupport.signIn(NetworkTestSupport.CHLOE, NetworkTestSupport.CHLOE_PASSWORD);
        // Each row holds the MessageType, the ServiceMessageType (null for DISPLAY) and the exact
        // task class expected.
        Object[][] cases = {
                { "DISPLAY", null, MessageFacadeReceiveTask.class },
                { "SERVICE", "ContactListResponse", ContactSyncReceiveTask.class },
                { "SERVICE", "DeliveryReport", DeliveryReportReceiveTask.class },
                { "SERVICE", "Configuration", ConfigurationReceiveTask.class },
                { "SERVICE", "ClosedUserGroups", ClosedUserGroupReceiveTask.class },
                { "SERVICE", "GroupQuit", ServiceMessageReceiveTask.class },
                { "SERVICE", "DeleteMessage", WebChatDeleteMessageReceiveTask.class },
                { "SERVICE", "DeleteConversation", WebChatDeleteConversationReceiveTask.class },
                { "SERVICE", "ReadMessages", WebChatReadMessagesReceiveTask.class },
                { "SERVICE", "Disconnect", DisonnectReceiveTask.class },
                { "SERVICE", "VoipSessionInvitation", VoipSessionInvitationTask.class },
                { "SERVICE", "VoipSessionEnd", VoipSessionEndReceiveTask.class },
                { "SERVICE", "SubscriberDataRequest", SubscriberDataRequestReceiveTask.class },
                { "SERVICE", "VoipSessionInvitationAnswered", VoipSessionInvitationAnsweredTask.class },
        };
        for (Object[] c : cases) {
            // Every row goes through the same request builder, so only the two type headers differ
            // between cases.
            BaseReceiveTask task = build(context, (String) c[0], (String) c[1]);
            // The message names the failing row, e.g. SERVICE/Disconnect.
            assertNotNull(c[0] + "/" + c[1], task);
            // Class equality is exact, so a subclass of the expected task would fail.
            assertEquals(c[0] + "/" + c[1], c[2], task.getClass());
        }
    }

    @Test
    public void requestWithoutItsTypeIsRefusedWithoutCrash() throws Exception {
        Context context = NetworkTestSupport.signIn(NetworkTestSupport.CHLOE, NetworkTestSupport.CHLOE_PASSWORD);
        // No headers, SERVICE with no service type, and an unknown service type must each give
        // null, not an exception.
        assertNull(build(context, null, null));
        assertNull(build(context, "SERVICE", null));
        assertNull(build(context, "SERVICE", "NoSuchType"));
    }

    /** Bruno, last in a group's recipients, quits it (GroupQuit); Alice stays stored as she was. */
    @Test
    public void groupQuitDropsTheLastRecipientWithoutATrailingSpace() throws Exception {
        Context context = NetworkTestSupport.signIn(NetworkTestSupport.CHLOE, NetworkTestSupport.CHLOE_PASSWORD);
        ThreadItem thread = new ThreadItem();
        // Recipients are stored space-separated with BRUNO last, so removing him must not leave
        // "+33612345601 " with a trailing space.
        thread._setRecipientIds("+" + NetworkTestSupport.ALICE + " +" + NetworkTestSupport.BRUNO);
        // The group id must match the GroupId sent in the body below for the task to find this
        // thread.
        thread._setGroupId("g29");
        thread._setDate("1");
        ThreadDataProvider.getInstance(context).addThread(thread);
        RequestEvent quit = incoming("SERVICE", "GroupQuit");
        // SWFrom names who quits, as number@host without '+', while the stored recipients carry
        // '+'.
        quit.getRequest().addHeader(SandboxSipFactory.getInstance().createHeaderFactory()
                .createHeader("SWFrom", NetworkTestSupport.BRUNO + "@127.0.0.1"));
        quit.getRequest().setContent("{\"GroupId\":\"g29\"}".getBytes(StandardCharsets.UTF_8),
                SandboxSipFactory.getInstance().createHeaderFactory().createContentTypeHeader("application", "json"));
        // The task runs on the test thread, so the thread row is already updated when run returns.
        ReceiveTaskBuilder.buildTask(context, quit, NO_LISTENER).run();
        // The column is read with raw SQL so the exact stored string, spaces included, is what
        // gets compared.
        try (Cursor c = DatabaseOpenHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT recipient_ids FROM threads WHERE thread_id = ?", new String[] { thread.getId() })) {
            c.moveToFirst();
            assertEquals("+" + NetworkTestSupport.ALICE, c.getString(0));
        }
    }

    /** A received multipart body is split at a boundary that starts with '=', its part bytes kept as sent. */
    @Test
    public void multipartWithEqualsBoundaryKeepsItsPartsUnchanged() throws Exception {
        // Both parts contain "--=" inside their content, which must not be taken for the "--=_b"
        // delimiter.
        String raw = "--=_b\r\nContent-Type: application/json\r\n\r\n{\"a\":\"x--=y\"}\r\n"
                + "--=_b\r\nContent-Type: image/gif\r\n\r\nGIF--=\u00ff\r\n--=_b--\r\n";
        List<MultipartPart> parts = new MultipartContent(raw.getBytes(StandardCharsets.ISO_8859_1), "=_b").getParts();
        // The closing "--=_b--" ends the body, so exactly two parts come back.
        assertEquals(2, parts.size());
        // Each part's content runs up to the next delimiter and keeps its trailing CRLF.
        assertEquals("{\"a\":\"x--=y\"}\r\n", parts.get(0).getContent());
        assertEquals("GIF--=\u00ff\r\n", parts.get(1).getContent());
    }
}
