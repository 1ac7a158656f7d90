// Stand-in for the messaging server's SIP side (registration, client MESSAGEs, server→client MESSAGEs).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.TransactionExt;
import gov.nist.javax.sip.header.SIPHeader;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * SIP over TCP. A REGISTER creates an account (FirstConnection) or opens a session
 * (Authentication); a session is the client's connection and Call-ID. Client MESSAGEs are served
 * or relayed; server→client MESSAGEs go out on the session's connection with its Call-ID, one at
 * a time, each waiting for the client's answer.
 */
final class SipService implements SipListener {

    private static int stackCount;

    private final StubServer server;
    private SipStack stack;
    private HeaderFactory headers;
    private AddressFactory addresses;
    private MessageFactory messages;
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    static final class Session {
        final String callId;
        final String msisdn;
        final String deviceId;
        SipProvider provider;
        String peerHost;
        int peerPort;
        long cseq = 1;
        final List<Push> queue = new ArrayList<>();
        boolean sending;

        Session(String callId, String msisdn, String deviceId) {
            this.callId = callId;
            this.msisdn = msisdn;
            this.deviceId = deviceId;
        }
    }

    /** One server→client MESSAGE. A relayed DISPLAY also knows whom to report its delivery to. */
    static final class Push {
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] content;
        String contentType = "application/json";
        String origin;
        String clientId;
        String recipient;
        boolean reported;

        String describe() {
            JsonObject o = new JsonObject();
            JsonObject h = new JsonObject();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                h.addProperty(e.getKey(), e.getValue());
            }
            o.add("headers", h);
            o.addProperty("contentType", contentType);
            o.addProperty("body", content == null ? "" : new String(content, StandardCharsets.UTF_8));
            return o.toString();
        }
    }

    /** The answer to a client request, and what the server does once it is sent. */
    private static final class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Runnable after;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    SipService(StubServer server) {
        this.server = server;
    }

    void start(int... ports) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        synchronized (factory) {
            factory.setPathName("gov.nist");
            Properties p = new Properties();
            // The factory keeps stacks by name: a new one for every start
            p.setProperty("javax.sip.STACK_NAME", "stubserver-" + (++stackCount) + "-" + System.nanoTime());
            p.setProperty("gov.nist.javax.sip.STACK_LOGGER", StackLog.class.getName());
            p.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
            stack = factory.createSipStack(p);
            headers = factory.createHeaderFactory();
            addresses = factory.createAddressFactory();
            messages = factory.createMessageFactory();
        }
        for (int port : ports) {
            ListeningPoint lp = stack.createListeningPoint(server.host, port, ListeningPoint.TCP);
            stack.createSipProvider(lp).addSipListener(this);
        }
        stack.start();
    }

    void stop() {
        if (stack != null) {
            stack.stop();
            stack = null;
        }
        synchronized (server) {
            for (Session s : new ArrayList<>(sessions.values())) {
                close(s);
            }
        }
    }

    // --- client requests -----------------------------------------------------------------------

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        SipProvider provider = (SipProvider) event.getSource();
        try {
            ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            synchronized (server) {
                Reply reply;
                if (Request.REGISTER.equals(request.getMethod())) {
                    reply = register(request, st, provider);
                } else if (Request.MESSAGE.equals(request.getMethod())) {
                    reply = message(request, st, provider);
                } else {
                    reply = new Reply(Response.METHOD_NOT_ALLOWED, null);
                }
                Response response = messages.createResponse(reply.status, request);
                for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                    response.addHeader(headers.createHeader(h.getKey(), h.getValue()));
                }
                if (reply.body != null) {
                    response.setContent(reply.body, headers.createContentTypeHeader("application", "json"));
                }
                st.sendResponse(response);
                if (reply.after != null) {
                    reply.after.run();
                }
            }
        } catch (Exception e) {
            System.err.println("stubserver: request failed: " + e);
        }
    }

    private Reply register(Request request, ServerTransaction st, SipProvider provider) {
        String msisdn = fromUser(request);
        String type = header(request, "RegisterType");
        String deviceId = header(request, "DeviceId");
        JsonObject body = json(request);
        StubServer.Subscriber s = server.subscriber(msisdn);
        if (!protocolSupported(header(request, "ProtocolVersion"))) {
            return error("UPDATE_CLIENT");
        }
        if ("FirstConnection".equals(type) || "FirstConnectionConfirmation".equals(type)) {
            if (s == null) {
                return error("NUMBER_NOT_ALLOWED");
            }
            if (deviceId == null || (s.deviceId != null && !s.deviceId.equals(deviceId) && "FirstConnection".equals(type))) {
                return error("BAD_DEVICEID");
            }
            s.deviceId = deviceId;
            if (StubServer.text(body, "DeviceOs") != null) {
                s.deviceOs = StubServer.text(body, "DeviceOs");
            }
            s.password = server.newPassword();
            server.cugTimestamp = System.currentTimeMillis();
            String message = provisioningText(s.password, StubServer.text(body, "Language"),
                    StubServer.text(body, "PasswordUrlScheme"));
            if (body != null && body.has("NoSMSDevice") && body.get("NoSMSDevice").getAsBoolean()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("IsSubscriberEmail", s.email != null);
                if (s.email != null) {
                    answer.addProperty("EmailSentTo", s.email);
                }
                server.mail(s.email != null ? s.email : "admin@" + server.host, message);
                return new Reply(Response.OK, answer.toString());
            }
            server.sms(s.msisdn, message);
            return new Reply(Response.OK, "{}");
        }
        if ("Authentication".equals(type) || "AuthenticationConfirmation".equals(type)) {
            if (s == null || !s.hasAccount()) {
                return error("ACCOUNT_NOT_EXIST");
            }
            if (!s.password.equals(header(request, "Password"))) {
                return error("AUTH_BAD_PASSWORD");
            }
            if (s.deviceId != null && !s.deviceId.equals(deviceId) && "Authentication".equals(type)) {
                return error("BAD_DEVICEID");
            }
            s.deviceId = deviceId;
            if (StubServer.text(body, "DeviceOs") != null) {
                s.deviceOs = StubServer.text(body, "DeviceOs");
            }
            s.notificationToken = StubServer.text(body, "NotificationToken");
            final Session session = open(request, st, provider, s);
            Reply reply = new Reply(Response.OK, null);
            reply.headers.put("MessagesWaiting", String.valueOf(!s.pending.isEmpty()));
            final String configurationVersion = header(request, "ClientConfigurationVersion");
            final long cugTimestamp = parseLong(header(request, "ClosedUserGroupsTimestamp"));
            final StubServer.Subscriber subscriber = s;
            reply.after = () -> {
                String version = StubServer.text(server.configuration, "ClientConfigurationVersion");
                if (version != null && !version.equals(configurationVersion)) {
                    enqueue(session, service("Configuration", null, server.configuration.toString()));
                }
                if (cugTimestamp < server.cugTimestamp) {
                    enqueue(session, service("ClosedUserGroups", null,
                            server.closedUserGroups(subscriber.msisdn, 0).toString()));
                }
                flushPending(subscriber);
            };
            return reply;
        }
        return error("MSG_INVALID");
    }

    private Reply message(Request request, ServerTransaction st, SipProvider provider) {
        final Session session = sessions.get(callId(request));
        if (session == null) {
            // Not authenticated on this connection
            return error("INTERNAL_ERROR");
        }
        session.provider = provider;
        session.peerHost = ((TransactionExt) st).getPeerAddress();
        session.peerPort = ((TransactionExt) st).getPeerPort();
        final StubServer.Subscriber sender = server.subscriber(session.msisdn);
        String messageType = header(request, "MessageType");
        if ("DISPLAY".equals(messageType)) {
            return display(session, request);
        }
        String service = header(request, "ServiceMessageType");
        if (!"SERVICE".equals(messageType) || service == null) {
            return error("MSG_INVALID");
        }
        final JsonObject body = json(request);
        Reply reply = ok(sender);
        switch (service) {
            case "GetNewMessages":
                reply.after = () -> flushPending(sender);
                break;
            case "ContactList":
                reply.after = () -> enqueue(session, service("ContactListResponse", null, contactListResponse(body).toString()));
                break;
            case "ReadMessages":
            case "DeleteMessage":
            case "DeleteConversation":
                // Passed to the user's other devices
                final byte[] content = request.getRawContent();
                reply.after = () -> {
                    for (Session other : sessionsOf(session.msisdn)) {
                        if (other != session) {
                            Push p = service(service, session.msisdn, content == null ? null : new String(content, StandardCharsets.UTF_8));
                            enqueue(other, p);
                        }
                    }
                };
                break;
            case "GroupQuit":
                final String swTo = header(request, "SWTo");
                reply.after = () -> groupQuit(session.msisdn, swTo, body);
                break;
            case "Settings":
                sender.settings = body;
                break;
            case "SubscriberData":
                if (body != null) {
                    body.addProperty("Reason", header(request, "Reason"));
                }
                sender.subscriberData = body;
                break;
            case "PurgeUploads":
                server.uploads.values().removeIf(u -> u.owner.equals(sender.msisdn));
                break;
            case "PurgeAttachments":
                for (StubServer.Upload u : server.uploads.values()) {
                    u.readers.remove(sender.msisdn);
                }
                server.uploads.values().removeIf(u -> u.readers.isEmpty() && !u.owner.equals(sender.msisdn));
                break;
            case "AttachmentDownloaded":
                StubServer.Upload downloaded = server.uploads.get(StubServer.text(body, "AttachmentId"));
                if (downloaded != null) {
                    downloaded.readers.remove(sender.msisdn);
                }
                break;
            case "CancelAttachment":
            case "DeleteMessageAttachment":
                List<String> ids = new ArrayList<>();
                if (StubServer.text(body, "AttachmentId") != null) {
                    ids.add(StubServer.text(body, "AttachmentId"));
                }
                if (body != null && body.has("Attachments")) {
                    for (JsonElement e : body.getAsJsonArray("Attachments")) {
                        ids.add(e.getAsString());
                    }
                }
                for (String id : ids) {
                    StubServer.Upload u = server.uploads.get(id);
                    if (u != null && u.owner.equals(sender.msisdn)) {
                        server.uploads.remove(id);
                    }
                }
                break;
            case "DeletePicture":
                sender.picture = null;
                sender.pictureTimestamp = System.currentTimeMillis();
                server.cugTimestamp = sender.pictureTimestamp;
                break;
            case "VoipSessionInvitationRefused":
                break;
            default:
                return error("MSG_INVALID");
        }
        return reply;
    }

    /** Relays a message to each recipient, to the sender's other devices, and reports delivery. */
    private Reply display(final Session session, Request request) {
        final StubServer.Subscriber sender = server.subscriber(session.msisdn);
        final String swTo = header(request, "SWTo");
        final List<String> recipients = recipients(swTo, session.msisdn);
        if (recipients.isEmpty()) {
            return error("MSG_INVALID");
        }
        final Push template = new Push();
        template.headers.put("MessageType", "DISPLAY");
        template.headers.put("swfrom", session.msisdn + "@" + server.host);
        template.headers.put("messagereceptiontime", now());
        for (String name : new String[] { "MessageClientId", "MediaType", "GroupMessage", "AttachmentId", "AttachmentSize" }) {
            if (header(request, name) != null) {
                template.headers.put(name, header(request, name));
            }
        }
        template.content = request.getRawContent();
        Header contentType = request.getHeader(ContentTypeHeader.NAME);
        if (contentType != null) {
            template.contentType = ((SIPHeader) contentType).getHeaderValue().trim();
        }
        String attachmentId = header(request, "AttachmentId");
        final StubServer.Upload upload = attachmentId == null ? null : server.uploads.get(attachmentId);
        Reply reply = ok(sender);
        reply.after = () -> {
            for (String recipient : recipients) {
                Push p = copy(template);
                p.origin = session.msisdn;
                p.clientId = template.headers.get("MessageClientId");
                p.recipient = recipient;
                StubServer.Subscriber r = server.subscriber(recipient);
                if (r == null || !r.hasAccount()) {
                    report(p, false, false, null);
                    continue;
                }
                if (upload != null) {
                    upload.readers.add(recipient);
                }
                deliver(recipient, p);
            }
            for (Session other : sessionsOf(session.msisdn)) {
                if (other != session) {
                    Push p = copy(template);
                    p.headers.put("swto", swTo);
                    enqueue(other, p);
                }
            }
        };
        return reply;
    }

    /** The leaving member leaves the listed groups; the listed numbers are told. */
    private void groupQuit(String msisdn, String swTo, JsonObject body) {
        for (String token : split(swTo)) {
            if (token.contains("@")) {
                StubServer.Subscriber r = server.subscriber(token);
                if (r != null && r.hasAccount() && !r.msisdn.equals(msisdn)) {
                    deliver(r.msisdn, service("GroupQuit", msisdn, body == null ? "{}" : body.toString()));
                }
            } else if (server.groups.containsKey(token.replace("group:", ""))) {
                server.groups.get(token.replace("group:", "")).members.remove(msisdn);
                server.cugTimestamp = System.currentTimeMillis();
            }
        }
    }

    /** Each number the client lists: under its device OS and server if it has an account, else NOT. */
    private JsonObject contactListResponse(JsonObject body) {
        Set<String> numbers = new LinkedHashSet<>();
        if (body != null) {
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    for (JsonElement n : e.getValue().getAsJsonArray()) {
                        numbers.add(n.getAsString());
                    }
                } else if (e.getValue().isJsonObject()) {
                    for (Map.Entry<String, JsonElement> byFqdn : e.getValue().getAsJsonObject().entrySet()) {
                        for (JsonElement n : byFqdn.getValue().getAsJsonArray()) {
                            numbers.add(n.getAsString());
                        }
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray not = new JsonArray();
        boolean usersFound = false;
        for (String number : numbers) {
            StubServer.Subscriber s = server.subscriber(number);
            if (s == null || !s.hasAccount()) {
                not.add(new JsonPrimitive(number));
                continue;
            }
            usersFound = true;
            if (!answer.has(s.deviceOs)) {
                JsonObject byFqdn = new JsonObject();
                byFqdn.add(server.host, new JsonArray());
                answer.add(s.deviceOs, byFqdn);
            }
            answer.getAsJsonObject(s.deviceOs).getAsJsonArray(server.host).add(new JsonPrimitive(s.msisdn));
        }
        answer.add("NOT", not);
        answer.addProperty("UserYouMayKnow", usersFound);
        return answer;
    }

    // --- server → client -----------------------------------------------------------------------

    String sendText(String from, String to, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("Content", text);
        return send(from, to, "text", body, null, null);
    }

    /**
     * A file the sender uploaded through the file service goes out as a DISPLAY of the media type
     * with its AttachmentId and AttachmentSize, readable by the recipient; the body's fields
     * (MimeType, FileName, Title, Date ...) as the app sends them, and the thumbnail, if given, as
     * a second part. Returns the upload's id. Without a file (a location: LocationLat, LocationLon
     * ...) nothing is uploaded; returns the message's client id.
     */
    String sendAttachment(String from, String to, String mediaType, JsonObject body, byte[] data, byte[] thumbnail) {
        if (data == null) {
            return send(from, to, mediaType, body, null, thumbnail);
        }
        String mimeType = StubServer.text(body, "MimeType");
        StubServer.Upload upload = server.files.store(server.subscriber(from),
                mimeType == null ? "application/octet-stream" : mimeType, data);
        upload.readers.add(server.subscriber(to).msisdn);
        send(from, to, mediaType, body, upload, thumbnail);
        return upload.id;
    }

    private String send(String from, String to, String mediaType, JsonObject body, StubServer.Upload upload, byte[] thumbnail) {
        StubServer.Subscriber sender = server.subscriber(from);
        StubServer.Subscriber r = server.subscriber(to);
        Push p = new Push();
        p.clientId = UUID.randomUUID().toString();
        p.origin = sender.msisdn;
        p.recipient = r.msisdn;
        p.headers.put("MessageType", "DISPLAY");
        p.headers.put("swfrom", sender.msisdn + "@" + server.host);
        p.headers.put("messagereceptiontime", now());
        p.headers.put("MessageClientId", p.clientId);
        p.headers.put("MediaType", mediaType);
        p.headers.put("GroupMessage", "false");
        if (upload != null) {
            p.headers.put("AttachmentId", upload.id);
            p.headers.put("AttachmentSize", String.valueOf(upload.data.size()));
        }
        p.content = body.toString().getBytes(StandardCharsets.UTF_8);
        if (thumbnail != null) {
            String boundary = UUID.randomUUID().toString();
            String thumbnailType = "image/gif".equals(StubServer.text(body, "MimeType")) ? "image/gif" : "image/jpg";
            java.io.ByteArrayOutputStream multipart = new java.io.ByteArrayOutputStream();
            multipart.writeBytes(("--" + boundary + "\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            multipart.writeBytes(p.content);
            multipart.writeBytes(("\r\n--" + boundary + "\r\nContent-Type: " + thumbnailType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            multipart.writeBytes(thumbnail);
            multipart.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            p.content = multipart.toByteArray();
            p.contentType = "multipart/mixed;boundary=" + boundary;
        }
        if (r.hasAccount()) {
            deliver(r.msisdn, p);
        } else {
            report(p, false, false, null);
        }
        return p.clientId;
    }

    void pushService(String msisdn, String serviceMessageType, String swfrom, String jsonBody) {
        deliver(server.subscriber(msisdn).msisdn, service(serviceMessageType, swfrom, jsonBody));
    }

    /** The server closes the subscriber's connections, as on an idle timeout. */
    void disconnect(String msisdn) {
        for (Session session : sessionsOf(msisdn)) {
            ListeningPoint lp = session.provider.getListeningPoint(ListeningPoint.TCP);
            ((SipStackImpl) stack).closeReliableConnection(lp.getIPAddress(), lp.getPort(), ListeningPoint.TCP,
                    session.peerHost, session.peerPort);
            close(session);
        }
    }

    private Push service(String serviceMessageType, String from, String jsonBody) {
        Push p = new Push();
        p.headers.put("MessageType", "SERVICE");
        p.headers.put("ServiceMessageType", serviceMessageType);
        if (from != null) {
            p.headers.put("swfrom", from.contains("@") ? from : from + "@" + server.host);
        }
        p.headers.put("messagereceptiontime", now());
        p.content = jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
        return p;
    }

    /** To a subscriber: into the inbox of one this server plays, to its sessions, or kept pending. */
    private void deliver(String msisdn, Push p) {
        StubServer.Subscriber s = server.subscriber(msisdn);
        if (s.simulated) {
            s.inbox.add(p.describe());
            report(p, true, true, null);
            return;
        }
        List<Session> live = sessionsOf(msisdn);
        if (live.isEmpty()) {
            s.pending.add(p);
        }
        for (Session session : live) {
            enqueue(session, p);
        }
    }

    private void flushPending(StubServer.Subscriber s) {
        List<Push> pending = new ArrayList<>(s.pending);
        s.pending.clear();
        for (Push p : pending) {
            deliver(s.msisdn, p);
        }
    }

    /** A DeliveryReport of a relayed message to its sender, once. */
    private void report(Push p, boolean delivered, boolean user, String reason) {
        if (p.origin == null || p.reported) {
            return;
        }
        p.reported = true;
        JsonObject body = new JsonObject();
        body.addProperty("MessageClientId", p.clientId);
        body.addProperty("Recipient", p.recipient + "@" + server.host);
        body.addProperty("Delivered", delivered);
        body.addProperty("User", user);
        if (reason != null) {
            body.addProperty("Reason", reason);
        }
        deliver(p.origin, service("DeliveryReport", null, body.toString()));
    }

    private void enqueue(Session session, Push p) {
        session.queue.add(p);
        pump(session);
    }

    private void pump(Session session) {
        if (session.sending || session.queue.isEmpty() || !sessions.containsKey(session.callId)) {
            return;
        }
        Push p = session.queue.get(0);
        try {
            SipURI uri = addresses.createSipURI(session.msisdn, session.peerHost);
            uri.setPort(session.peerPort);
            uri.setTransportParam("tcp");
            ListeningPoint lp = session.provider.getListeningPoint(ListeningPoint.TCP);
            ViaHeader via = headers.createViaHeader(lp.getIPAddress(), lp.getPort(), ListeningPoint.TCP, null);
            Request request = messages.createRequest(uri, Request.MESSAGE, headers.createCallIdHeader(session.callId),
                    headers.createCSeqHeader(session.cseq++, Request.MESSAGE),
                    headers.createFromHeader(addresses.createAddress(addresses.createSipURI("server", server.host)),
                            Long.toHexString(System.nanoTime())),
                    headers.createToHeader(addresses.createAddress(addresses.createSipURI(session.msisdn, server.host)), null),
                    Collections.singletonList(via), headers.createMaxForwardsHeader(70));
            for (Map.Entry<String, String> h : p.headers.entrySet()) {
                request.addHeader(headers.createHeader(h.getKey(), h.getValue()));
            }
            if (p.content != null && p.content.length > 0) {
                request.setContent(p.content, (ContentTypeHeader) headers.createHeader(ContentTypeHeader.NAME, p.contentType));
            }
            ClientTransaction ct = session.provider.getNewClientTransaction(request);
            ct.setApplicationData(session);
            session.sending = true;
            ct.sendRequest();
        } catch (Exception e) {
            System.err.println("stubserver: cannot reach +" + session.msisdn + ": " + e);
            session.sending = false;
            close(session);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        Response response = event.getResponse();
        if (ct == null || response.getStatusCode() < 200) {
            return;
        }
        synchronized (server) {
            Session session = (Session) ct.getApplicationData();
            Push p = session.queue.isEmpty() ? null : session.queue.remove(0);
            session.sending = false;
            if (p != null) {
                boolean ok = response.getStatusCode() == Response.OK;
                report(p, ok, true, ok ? null : "REFUSED_MESSAGE");
            }
            pump(session);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (!event.isServerTransaction()) {
            synchronized (server) {
                Session session = (Session) event.getClientTransaction().getApplicationData();
                session.sending = false;
                close(session);
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        synchronized (server) {
            for (Session s : new ArrayList<>(sessions.values())) {
                if (s.peerHost.equals(event.getHost()) && s.peerPort == event.getPort()) {
                    close(s);
                }
            }
        }
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    // --- sessions ------------------------------------------------------------------------------

    private Session open(Request request, ServerTransaction st, SipProvider provider, StubServer.Subscriber s) {
        for (Session old : sessionsOf(s.msisdn)) {
            if (old.deviceId == null || old.deviceId.equals(s.deviceId)) {
                close(old);
            }
        }
        Session session = new Session(callId(request), s.msisdn, s.deviceId);
        session.provider = provider;
        session.peerHost = ((TransactionExt) st).getPeerAddress();
        session.peerPort = ((TransactionExt) st).getPeerPort();
        sessions.put(session.callId, session);
        return session;
    }

    /** The session is gone: what it had not delivered waits for the subscriber's next session. */
    private void close(Session session) {
        if (sessions.remove(session.callId) == null) {
            return;
        }
        StubServer.Subscriber s = server.subscriber(session.msisdn);
        s.pending.addAll(0, session.queue);
        session.queue.clear();
    }

    private List<Session> sessionsOf(String msisdn) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.msisdn.equals(msisdn)) {
                list.add(s);
            }
        }
        return list;
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Subscribers named in SWTo: "num@fqdn" entries and the members of listed "group:id" groups, sender excluded. */
    private List<String> recipients(String swTo, String sender) {
        Set<String> result = new LinkedHashSet<>();
        for (String token : split(swTo)) {
            if (token.contains("@")) {
                result.add(token.substring(0, token.indexOf('@')).replace("+", ""));
            } else if (server.groups.containsKey(token.replace("group:", ""))) {
                result.addAll(server.groups.get(token.replace("group:", "")).members);
            }
        }
        result.remove(sender);
        return new ArrayList<>(result);
    }

    private static List<String> split(String list) {
        List<String> tokens = new ArrayList<>();
        if (list != null) {
            for (String t : list.split(",")) {
                if (!t.trim().isEmpty()) {
                    tokens.add(t.trim());
                }
            }
        }
        return tokens;
    }

    private static Push copy(Push template) {
        Push p = new Push();
        p.headers.putAll(template.headers);
        p.content = template.content;
        p.contentType = template.contentType;
        return p;
    }

    private boolean protocolSupported(String version) {
        try {
            return version != null && Double.parseDouble(version) >= server.minimumProtocolVersion;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String provisioningText(String password, String language, String urlScheme) {
        String label = "fr".equals(language) ? "Mot de passe" : "es".equals(language) ? "Contrase\u00f1a" : "Password";
        String link = urlScheme == null ? "" : " " + urlScheme + "://password?pw=" + password;
        return label + ": " + password + link;
    }

    private Reply ok(StubServer.Subscriber sender) {
        JsonObject body = new JsonObject();
        body.addProperty("MessagesWaiting", sender != null && !sender.pending.isEmpty());
        return new Reply(Response.OK, body.toString());
    }

    private static Reply error(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        return new Reply(Response.SERVER_INTERNAL_ERROR, body.toString());
    }

    private static String header(Request request, String name) {
        Header h = request.getHeader(name);
        return h instanceof ExtensionHeader ? ((ExtensionHeader) h).getValue().trim() : null;
    }

    private static String fromUser(Request request) {
        return ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
    }

    private static String callId(Request request) {
        return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static JsonObject json(Request request) {
        byte[] raw = request.getRawContent();
        if (raw == null || raw.length == 0) {
            return null;
        }
        JsonElement e = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
