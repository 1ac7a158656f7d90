// Stand-in for the messaging server's HTTPS file service (attachments, pictures, logo).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS with Basic auth (the subscriber's number, with or without "+", and password):
 * GET /upload (AttachmentSize) → id; PUT /upload/id (Content-Range "bytes N-"); GET /download/id
 * (Range "bytes=N-"); GET /picture/msisdn; GET /logo/companyId; PUT /picture_upload. A file bigger
 * than the organisation's upload quota, or a PUT that would take the user's stored uploads over it,
 * gets {"error":"MSG_SIZE_QUOTA_EXCEEDED"}.
 *
 * Its key pair is stubs/stubserver-keys.p12 (certificate for 127.0.0.1 and localhost, till 2046);
 * the app's JVM trusts it with -Djavax.net.ssl.trustStore=stubs/stubserver-trust.p12 (password
 * changeit, type PKCS12), set when the JVM starts: the platform's default TLS context reads it once.
 */
final class FileService implements HttpHandler {

    static final String KEY_STORE = System.getProperty("stubserver.keystore", "stubs/stubserver-keys.p12");
    static final String TRUST_STORE = "stubs/stubserver-trust.p12";
    static final String STORE_PASSWORD = "changeit";
    private static final Pattern RANGE = Pattern.compile("bytes[= ](\\d+)-");

    private final StubServer server;
    private final List<HttpsServer> https = new ArrayList<>();

    FileService(StubServer server) {
        this.server = server;
    }

    void start(int... ports) throws Exception {
        SSLContext context = tls(KEY_STORE);
        for (int port : ports) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(server.host, port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/", this);
            s.start();
            https.add(s);
        }
    }

    void stop() {
        for (HttpsServer s : https) {
            s.stop(0);
        }
        https.clear();
    }

    /** A TLS context that presents the key pair of the key store (a PKCS12 file, password STORE_PASSWORD). */
    static SSLContext tls(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            StubServer.Subscriber user = user(x);
            if (user == null) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
                send(x, 401, null, null);
                return;
            }
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (server) {
                if ("GET".equals(method) && path.equals("/upload")) {
                    newUpload(x, user);
                } else if ("PUT".equals(method) && path.startsWith("/upload/")) {
                    putUpload(x, user, path.substring("/upload/".length()), body);
                } else if ("GET".equals(method) && path.startsWith("/download/")) {
                    download(x, user, path.substring("/download/".length()));
                } else if ("GET".equals(method) && path.startsWith("/picture/")) {
                    StubServer.Subscriber s = server.subscriber(path.substring("/picture/".length()));
                    send(x, s == null || s.picture == null ? 404 : 200, "image/jpeg", s == null ? null : s.picture);
                } else if ("GET".equals(method) && path.startsWith("/logo/")) {
                    boolean ours = path.substring("/logo/".length()).equals(String.valueOf(server.companyId));
                    send(x, ours ? 200 : 404, "image/png", ours ? logo() : null);
                } else if ("PUT".equals(method) && path.equals("/picture_upload")) {
                    user.picture = body;
                    user.pictureTimestamp = System.currentTimeMillis();
                    server.cugTimestamp = user.pictureTimestamp;
                    send(x, 200, null, null);
                } else {
                    send(x, 404, null, null);
                }
            }
        } catch (Exception e) {
            System.err.println("stubserver: file request failed: " + e);
            send(x, 500, null, null);
        } finally {
            x.close();
        }
    }

    private void newUpload(HttpExchange x, StubServer.Subscriber user) throws IOException {
        long size;
        try {
            size = Long.parseLong(x.getRequestHeaders().getFirst("AttachmentSize"));
        } catch (RuntimeException e) {
            send(x, 400, null, null);
            return;
        }
        if (size > server.uploadQuota) {
            quotaExceeded(x);
            return;
        }
        String id = String.valueOf(server.nextUploadId++);
        server.uploads.put(id, new StubServer.Upload(id, user.msisdn));
        send(x, 200, "text/plain", id.getBytes(StandardCharsets.UTF_8));
    }

    /** A file the subscriber uploads in one go, as GET /upload and PUT /upload/id store it. */
    StubServer.Upload store(StubServer.Subscriber owner, String contentType, byte[] data) {
        StubServer.Upload upload = new StubServer.Upload(String.valueOf(server.nextUploadId++), owner.msisdn);
        upload.contentType = contentType;
        upload.data.writeBytes(data);
        server.uploads.put(upload.id, upload);
        return upload;
    }

    private void putUpload(HttpExchange x, StubServer.Subscriber user, String id, byte[] body) throws IOException {
        StubServer.Upload upload = server.uploads.get(id);
        if (upload == null || !upload.owner.equals(user.msisdn)) {
            send(x, upload == null ? 404 : 403, null, null);
            return;
        }
        long offset = offset(x.getRequestHeaders().getFirst("Content-Range"));
        if (offset > upload.data.size()) {
            send(x, 416, null, null);
            return;
        }
        if (stored(user, upload) + offset + body.length > server.uploadQuota) {
            quotaExceeded(x);
            return;
        }
        byte[] kept = Arrays.copyOf(upload.data.toByteArray(), (int) offset);
        upload.data.reset();
        upload.data.write(kept);
        upload.data.write(body);
        if (x.getRequestHeaders().getFirst("Content-Type") != null) {
            upload.contentType = x.getRequestHeaders().getFirst("Content-Type");
        }
        send(x, 200, null, null);
    }

    private void download(HttpExchange x, StubServer.Subscriber user, String id) throws IOException {
        StubServer.Upload upload = server.uploads.get(id);
        if (upload == null) {
            send(x, 404, null, null);
            return;
        }
        if (!upload.owner.equals(user.msisdn) && !upload.readers.contains(user.msisdn)) {
            send(x, 403, null, null);
            return;
        }
        byte[] data = upload.data.toByteArray();
        long offset = offset(x.getRequestHeaders().getFirst("Range"));
        if (offset >= data.length && offset > 0) {
            x.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(x, 416, null, null);
            return;
        }
        if (offset > 0) {
            x.getResponseHeaders().add("Content-Range", "bytes " + offset + "-" + (data.length - 1) + "/" + data.length);
        }
        send(x, offset > 0 ? 206 : 200, upload.contentType, Arrays.copyOfRange(data, (int) offset, data.length));
    }

    /** Bytes the user's other uploads hold on the server (what PurgeUploads frees). */
    private long stored(StubServer.Subscriber user, StubServer.Upload except) {
        long total = 0;
        for (StubServer.Upload u : server.uploads.values()) {
            if (u.owner.equals(user.msisdn) && u != except) {
                total += u.data.size();
            }
        }
        return total;
    }

    private static void quotaExceeded(HttpExchange x) throws IOException {
        send(x, 413, "application/json", "{\"error\":\"MSG_SIZE_QUOTA_EXCEEDED\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static long offset(String range) {
        Matcher m = range == null ? null : RANGE.matcher(range);
        return m != null && m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private StubServer.Subscriber user(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : server.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    /** The organisation's logo: a square of its colour. */
    private byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(server.logoColor).getRGB();
        for (int i = 0; i < 64 * 64; i++) {
            image.setRGB(i % 64, i / 64, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            x.getResponseHeaders().set("Content-Type", contentType);
        }
        int length = body == null ? 0 : body.length;
        x.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
