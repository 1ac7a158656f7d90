/*
 * Builds each outgoing SERVICE request from fixed inputs and checks it with assertRequest, which
 * runs initData and then compares the SIP method, the named headers and the body. Bodies are
 * compared as parsed JSON, so key order and whitespace do not matter but value types do. Only the
 * headers listed in each call are checked, and any others are ignored.
 */
package com.dormeren.smartms.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.network.sip.request.SettingsMessageParamsBuilder;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.CancelAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ContactSyncRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteConversationRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteProfilePictureMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.LeaveGroupRequest;
import com.dormeren.smartms.network.sip.request.outgoing.PurgeAttachementsRequest;
import com.dormeren.smartms.network.sip.request.outgoing.PurgeUploadsRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ReadMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SettingsMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.VoipSessionRefusedRequest;

import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each outgoing SERVICE message carries the type and JSON body the server reads (REGISTER and DISPLAY
 * requests are read by the stand-in server in SipExchangeTest).
 */
@RunWith(SipSandboxTestRunner.class)
public class OutgoingRequestsTest {

    /** initData, then: the method, the headers given as name/value pairs, the body given as JSON. */
    private static void assertRequest(BaseRequest request, String method, String json, String... headers) {
        // initData must run first, because the method name, headers and body read below are only
        // checked after it.
        request.initData();
        String name = request.getClass().getSimpleName();
        // The request's class name is the assertion message, so a failure shows which request
        // broke.
        assertEquals(name, method, request.getMethodName());
        Map<String, String> actual = request.getHeader();
        // The header varargs are read as name/value pairs, stepping by 2; e.g. "MessageType",
        // "SERVICE" checks that header MessageType equals SERVICE.
        for (int i = 0; i < headers.length; i += 2) {
            assertEquals(name + " " + headers[i], headers[i + 1], actual.get(headers[i]));
        }
        // Parsed JSON objects compare equal regardless of key order, e.g. {"a":1,"b":2} equals
        // {"b":2,"a":1}, but 1001 and "1001" differ.
        assertEquals(name, new JsonParser().parse(json), new JsonParser().parse(request.getBody().toString()));
    }

    @Test
    public void serviceMessagesCarryTheirTypeAndBody() throws Exception {
        // Signing in stores the subscriber settings that the requests read while they build.
        Context context = NetworkTestSupport.signIn(NetworkTestSupport.CHLOE, NetworkTestSupport.CHLOE_PASSWORD);
        FileAttachment attachment = new FileAttachment();
        // The server id is given as the string "1001", yet the expected body holds the number
        // 1001.
        attachment.setServerId("1001");
        ThreadItem discussion = new ThreadItem();
        // A thread with type 1 and uuid "thread-1"; DeleteConversation is expected to send that
        // uuid as ThreadId.
        discussion._setThreadType(1);
        discussion._setThreadUuid("thread-1");
        MgmMessage received = new MgmMessage();
        received._setUuid("message-1");
        // With box type 1, DeleteMessage is expected to send IsOutgoing false next to the message
        // uuid.
        received._setBoxType(1);
        PhoneItem bruno = new PhoneItem();
        bruno._setInternationalNumber("+" + NetworkTestSupport.BRUNO);
        bruno._setFqdn("127.0.0.1");
        ServiceMessage leave = new ServiceMessage();
        leave._setMessageType(4);
        leave._setGroupId("101");
        SettingsMessageParamsBuilder settings = new SettingsMessageParamsBuilder();
        // Only geolocation is set, so the Settings body is expected to hold just that one key.
        settings.setGeolocationActivated(true);

        String s = "ServiceMessageType";
        // Only this call also checks MessageType SERVICE; every other call checks
        // ServiceMessageType alone.
        assertRequest(new GetNewMessagesRequest(context), "MESSAGE", "{}", "MessageType", "SERVICE", s, "GetNewMessages");
        assertRequest(new AttachmentDownloadedRequest(context, attachment), "MESSAGE", "{\"AttachmentId\":1001}",
                s, "AttachmentDownloaded");
        assertRequest(new CancelAttachmentRequest(context, "1002"), "MESSAGE", "{\"AttachmentId\":1002}", s, "CancelAttachment");
        // The string ids "1003" and "1004" are expected as a JSON array of numbers.
        assertRequest(new DeleteAttachmentRequest(context, Arrays.asList("1003", "1004")), "MESSAGE",
                "{\"Attachments\":[1003,1004]}", s, "DeleteMessageAttachment");
        assertRequest(new DeleteConversationRequest(context, discussion), "MESSAGE", "{\"ThreadId\":\"thread-1\"}",
                s, "DeleteConversation");
        assertRequest(new DeleteMessageRequest(context, received), "MESSAGE",
                "{\"MessageClientId\":\"message-1\",\"IsOutgoing\":false}", s, "DeleteMessage");
        assertRequest(new ReadMessagesRequest(context, Arrays.asList("message-1", "message-2")), "MESSAGE",
                "{\"MessageClientIds\":[\"message-1\",\"message-2\"]}", s, "ReadMessages");
        assertRequest(new DeleteProfilePictureMessageRequest(context), "MESSAGE", "{}", s, "DeletePicture");
        assertRequest(new PurgeAttachementsRequest(context), "MESSAGE", "{}", s, "PurgeAttachments");
        assertRequest(new PurgeUploadsRequest(context), "MESSAGE", "{}", s, "PurgeUploads");
        // The recipient's number appears without '+' in the NOT array, and FirstSynchronisation is
        // the string "true", not a boolean.
        assertRequest(new ContactSyncRequest(context, Collections.singletonList(bruno)), "MESSAGE",
                "{\"NOT\":[\"" + NetworkTestSupport.BRUNO + "\"],\"FirstSynchronisation\":\"true\"}", s, "ContactList");
        assertRequest(new LeaveGroupRequest(context, leave, Collections.singletonList(bruno), null), "MESSAGE",
                "{\"GroupId\":\"101\"}", s, "GroupQuit", "SWTo", NetworkTestSupport.BRUNO + "@127.0.0.1");
        assertRequest(new SettingsMessageRequest(context, settings.getParams()), "MESSAGE",
                "{\"GeolocationActivated\":true}", s, "Settings");
        // The fqdn argument is passed but no header built from it is checked here.
        assertRequest(new VoipSessionRefusedRequest(context, "session-1", "BUSY", "127.0.0.1"), "MESSAGE",
                "{\"SessionId\":\"session-1\",\"Reason\":\"BUSY\"}", s, "VoipSessionInvitationRefused");
    }
}
