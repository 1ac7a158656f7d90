// Stand-in for the messaging servers the app talks to: config lookup, SIP server and HTTPS file service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The organisation, its subscribers and groups, accounts, queued messages and stored files, held
 * in memory and seeded from a data file; the three services work on this state (all under this
 * object's lock). Ports and paths come from the app's resources (src/main/res/values).
 *
 * Start: java -cp ... stubserver.StubServer [data file] [res/values folder] [host]
 */
public class StubServer {

    public static final String DEFAULT_DATA = "stubs/stubserver-data.json";
    public static final String DEFAULT_RESOURCES = "src/main/res/values";

    /** Address the services listen on; given to the app as its server FQDN. */
    public final String host;
    final Map<String, String> resources;

    // Organisation
    final int companyId;
    final String organizationName;
    final JsonObject organizationSettings;
    final String logoColor;
    final long uploadQuota;
    final int minimumProtocolVersion;
    final JsonObject configuration;
    long cugTimestamp = System.currentTimeMillis();
    final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();

    // Files and outboxes
    final Map<String, Upload> uploads = new HashMap<>();
    long nextUploadId = 1000;
    final Map<String, List<String>> smsOutbox = new HashMap<>();
    final Map<String, List<String>> mailOutbox = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    final SipService sip;
    final FileService files;
    final ConfigService config;
    final WebServices web;

    public static final class Subscriber {
        public final String msisdn;
        String firstName, lastName, email, position;
        String password;
        String deviceId;
        String deviceOs = "ANDROID";
        String notificationToken;
        /** Played by this server: receives into its inbox and can send. */
        boolean simulated;
        byte[] picture;
        long pictureTimestamp;
        JsonObject settings;
        JsonObject subscriberData;
        /** Server→client messages waiting for the subscriber to connect. */
        final List<SipService.Push> pending = new ArrayList<>();
        /** What a simulated subscriber received (MessageType, headers, body as JSON text). */
        final List<String> inbox = new ArrayList<>();

        Subscriber(String msisdn) {
            this.msisdn = msisdn;
        }

        boolean hasAccount() {
            return password != null;
        }
    }

    static final class Group {
        final String id;
        final String name;
        final List<String> members = new ArrayList<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Upload {
        final String id;
        final String owner;
        String contentType = "application/octet-stream";
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        /** Recipients allowed to download it and that have not reported it downloaded yet. */
        final Set<String> readers = new HashSet<>();

        Upload(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public StubServer(String dataFile, String resourceFolder, String host) throws IOException {
        this.host = host;
        this.resources = readResources(new File(resourceFolder));
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File(dataFile).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject org = data.getAsJsonObject("organization");
        companyId = org.get("companyId").getAsInt();
        organizationName = org.get("name").getAsString();
        organizationSettings = org.getAsJsonObject("settings");
        // the app shows the organisation by these: its name, and its logo once told of a new one
        organizationSettings.addProperty("OrganizationLabel", organizationName);
        organizationSettings.addProperty("OrganizationLogoTimestamp", cugTimestamp);
        logoColor = org.get("logoColor").getAsString();
        uploadQuota = org.get("uploadQuota").getAsLong();
        minimumProtocolVersion = org.get("minimumProtocolVersion").getAsInt();
        configuration = data.getAsJsonObject("configuration");
        for (JsonElement e : org.getAsJsonArray("subscribers")) {
            JsonObject o = e.getAsJsonObject();
            Subscriber s = new Subscriber(o.get("msisdn").getAsString());
            s.firstName = text(o, "firstName");
            s.lastName = text(o, "lastName");
            s.email = text(o, "email");
            s.position = text(o, "position");
            s.password = text(o, "password");
            if (o.has("deviceOs")) {
                s.deviceOs = text(o, "deviceOs");
            }
            s.simulated = o.has("simulated") && o.get("simulated").getAsBoolean();
            subscribers.put(s.msisdn, s);
        }
        for (JsonElement e : org.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group(o.get("id").getAsString(), o.get("name").getAsString());
            for (JsonElement m : o.getAsJsonArray("members")) {
                g.members.add(m.getAsString());
            }
            groups.put(g.id, g);
        }
        sip = new SipService(this);
        files = new FileService(this);
        config = new ConfigService(this);
        web = new WebServices(this);
    }

    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer(args.length > 0 ? args[0] : DEFAULT_DATA,
                args.length > 1 ? args[1] : DEFAULT_RESOURCES, args.length > 2 ? args[2] : "127.0.0.1");
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stubserver on " + server.host + ": config service http port " + server.config.port
                + ", SIP/TCP ports " + server.port("default_sip_port") + "/" + server.port("fallback_sip_port")
                + ", file service https ports " + server.port("default_http_port") + "/"
                + server.port("fallback_http_port") + "; trust store " + FileService.TRUST_STORE);
        new CountDownLatch(1).await();
    }

    public void start() throws Exception {
        sip.start(port("default_sip_port"), port("fallback_sip_port"));
        files.start(port("default_http_port"), port("fallback_http_port"));
        config.start();
        web.start(80, 443);
    }

    public void stop() {
        web.stop();
        config.stop();
        files.stop();
        sip.stop();
    }

    // --- for a test or the admin endpoints ---------------------------------------------------

    /** The provisioning SMS texts sent to a number. */
    public synchronized List<String> sms(String msisdn) {
        return new ArrayList<>(smsOutbox.getOrDefault(msisdn, new ArrayList<>()));
    }

    /** The device a subscriber's account is registered to, or null. */
    public synchronized String deviceId(String msisdn) {
        return subscriber(msisdn).deviceId;
    }

    /** What a simulated subscriber received. */
    public synchronized List<String> inbox(String msisdn) {
        return new ArrayList<>(subscribers.get(msisdn).inbox);
    }

    /** What waits on the server for a subscriber none of whose devices is connected. */
    public synchronized List<String> queued(String msisdn) {
        List<String> queued = new ArrayList<>();
        for (SipService.Push p : subscriber(msisdn).pending) {
            queued.add(p.describe());
        }
        return queued;
    }

    /** The bytes stored for an upload id, or null. */
    public synchronized byte[] upload(String id) {
        Upload upload = uploads.get(id);
        return upload == null ? null : upload.data.toByteArray();
    }

    /** Subscriber `from` (one this server plays) sends a text message to `to`; returns its id. */
    public synchronized String sendText(String from, String to, String text) {
        return sip.sendText(from, to, text);
    }

    /**
     * Subscriber `from` (one this server plays) sends a file as an attachment of the media type
     * (image, video, audio, file, contact, event) to `to`: uploaded as his, with the message body's
     * fields (MimeType, FileName, Title, Date ...) and an optional thumbnail; returns the upload's id.
     * A location (LocationLat, LocationLon ...) comes without a file (data null) and uploads nothing.
     */
    public synchronized String sendAttachment(String from, String to, String mediaType, JsonObject fields,
            byte[] data, byte[] thumbnail) {
        return sip.sendAttachment(from, to, mediaType, fields, data, thumbnail);
    }

    /** The recipients that may download an upload and have not reported it downloaded (AttachmentDownloaded). */
    public synchronized Set<String> awaitingDownload(String uploadId) {
        return new HashSet<>(uploads.get(uploadId).readers);
    }

    /** A SERVICE message (e.g. VoipSessionInvitation) from the server to a subscriber. */
    public synchronized void push(String msisdn, String serviceMessageType, String swfrom, String jsonBody) {
        sip.pushService(msisdn, serviceMessageType, swfrom, jsonBody);
    }

    /** The server closes the connections of a subscriber's devices. */
    public synchronized void disconnect(String msisdn) {
        sip.disconnect(subscriber(msisdn).msisdn);
    }

    // --- shared helpers ------------------------------------------------------------------------

    int port(String resourceName) {
        String value = resources.get(resourceName);
        return Integer.parseInt(value.replaceAll("^:|/.*$", "").replaceAll("^.*:", ""));
    }

    String newPassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    void sms(String msisdn, String text) {
        smsOutbox.computeIfAbsent(msisdn, k -> new ArrayList<>()).add(text);
        System.out.println("stubserver SMS to +" + msisdn + ": " + text);
    }

    void mail(String address, String text) {
        mailOutbox.computeIfAbsent(address, k -> new ArrayList<>()).add(text);
        System.out.println("stubserver mail to " + address + ": " + text);
    }

    /** The subscriber of a number written with or without "+" or "@fqdn", or null. */
    Subscriber subscriber(String number) {
        if (number == null) {
            return null;
        }
        String msisdn = number.replace("+", "");
        int at = msisdn.indexOf('@');
        return subscribers.get(at >= 0 ? msisdn.substring(0, at) : msisdn);
    }

    /** The subscriber whose Basic credentials these are, or null. */
    Subscriber authenticate(String user, String password) {
        Subscriber s = subscriber(user);
        return s != null && s.hasAccount() && s.password.equals(password) ? s : null;
    }

    /** The closed user group content the app stores: all the subscribers, groups, settings. */
    JsonObject closedUserGroups(String forMsisdn, long fromTimestamp) {
        JsonObject users = new JsonObject();
        for (Subscriber s : subscribers.values()) {
            JsonObject fields = new JsonObject();
            fields.addProperty("FirstName", s.firstName);
            fields.addProperty("LastName", s.lastName);
            fields.addProperty("Email", s.email);
            fields.addProperty("Position", s.position);
            fields.addProperty("PictureTimestamp", s.pictureTimestamp);
            for (String key : new String[] { "AllowVoip", "AllowWalkieTalkie", "AllowCallOut" }) {
                if (organizationSettings.has(key)) {
                    fields.add(key, organizationSettings.get(key));
                }
            }
            String kind = s.hasAccount() ? s.deviceOs : "NOT";
            if (!users.has(kind)) {
                JsonObject byFqdn = new JsonObject();
                byFqdn.add(host, new JsonObject());
                users.add(kind, byFqdn);
            }
            users.getAsJsonObject(kind).getAsJsonObject(host).add(s.msisdn, fields);
        }
        JsonObject newGroups = new JsonObject();
        for (Group g : groups.values()) {
            if (!g.members.contains(forMsisdn)) {
                continue;
            }
            JsonArray added = new JsonArray();
            for (String m : g.members) {
                added.add(new com.google.gson.JsonPrimitive("+" + m));
            }
            JsonObject members = new JsonObject();
            members.add("Added", added);
            JsonObject group = new JsonObject();
            group.addProperty("Name", g.name);
            group.add("Subscribers", members);
            newGroups.add(g.id, group);
        }
        JsonObject subscribersPart = new JsonObject();
        subscribersPart.add("New", users);
        JsonObject groupsPart = new JsonObject();
        groupsPart.add("New", newGroups);
        JsonObject cug = new JsonObject();
        cug.addProperty("FromTimestamp", fromTimestamp);
        cug.addProperty("ToTimestamp", cugTimestamp);
        cug.add("Subscribers", subscribersPart);
        cug.add("Groups", groupsPart);
        cug.add("Settings", organizationSettings);
        return cug;
    }

    static String text(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** name → value of the string, integer and bool resources in the folder's XML files. */
    static Map<String, String> readResources(File folder) throws IOException {
        Map<String, String> values = new HashMap<>();
        File[] xmlFiles = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (xmlFiles == null) {
            throw new IOException("No resource folder " + folder);
        }
        try {
            for (File xml : xmlFiles) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        Element e = (Element) nodes.item(i);
                        if (e.getTagName().matches("string|integer|bool") && e.hasAttribute("name")) {
                            values.put(e.getAttribute("name"), e.getTextContent().trim().replace("\\'", "'"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException("Cannot read resources: " + e.getMessage(), e);
        }
        return values;
    }
}
