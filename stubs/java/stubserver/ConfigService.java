// Stand-in for the configuration service (JSON-RPC MobileUser.GetOrganizationServer), plus admin calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP on the port and path of the app's default_config_service_uri. POST path: the lookup,
 * answered ACCEPT (this server) or REJECT with a fault code. Admin calls:
 * GET /admin/sms?msisdn=N (provisioning texts), GET /admin/inbox?msisdn=N (what a simulated
 * subscriber received), POST /admin/send?from=N&to=M&text=T (a simulated subscriber sends),
 * POST /admin/push?msisdn=N&type=T&from=F with a JSON body (a SERVICE message to N),
 * POST /admin/send-attachment?from=N&to=M&media=image with a JSON body {"fields": {the message
 * body's fields, e.g. MimeType, FileName, Title, Date}, "data": base64 file, "thumbnail": base64
 * picture (optional)} (a simulated subscriber sends a file; answers the upload's id; a location
 * comes without "data").
 */
final class ConfigService {

    static final int SUBSCRIBER_NOT_BELONG_TO_AN_ORGANIZATION = 50002001;
    static final int SUBSCRIBER_BELONGS_TO_DIFFERENT_ORGANIZATION = 50002002;

    private final StubServer server;
    final int port;
    private final String path;
    private HttpServer http;

    ConfigService(StubServer server) {
        this.server = server;
        String uri = server.resources.get("default_config_service_uri");
        this.port = server.port("default_config_service_uri");
        this.path = uri.contains("/") ? uri.substring(uri.indexOf('/')) : "/";
    }

    void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(server.host, port), 0);
        http.createContext(path, x -> handle(x, this::lookup));
        http.createContext("/admin/", x -> handle(x, this::admin));
        http.start();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private interface Handler {
        String answer(HttpExchange x, String body) throws Exception;
    }

    private void handle(HttpExchange x, Handler handler) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (server) {
                answer = handler.answer(x, body);
            }
            if (answer == null) {
                status = 404;
                answer = "";
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", answer.startsWith("{") || answer.startsWith("[")
                ? "application/json" : "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(bytes);
            }
        }
        x.close();
    }

    /** {"method":"MobileUser.GetOrganizationServer","params":[{"Identifier":id,"Msisdn":"n"}]} */
    private String lookup(HttpExchange x, String body) {
        if (!"POST".equals(x.getRequestMethod())) {
            return null;
        }
        JsonObject request = new JsonParser().parse(body).getAsJsonObject();
        if (!"MobileUser.GetOrganizationServer".equals(StubServer.text(request, "method"))) {
            return rpc(request, null);
        }
        JsonObject params = request.getAsJsonArray("params").get(0).getAsJsonObject();
        StubServer.Subscriber s = server.subscriber(StubServer.text(params, "Msisdn"));
        JsonObject result = new JsonObject();
        JsonObject data = new JsonObject();
        if (s == null) {
            result.addProperty("ResponseType", "REJECT");
            data.addProperty("FaultCode", SUBSCRIBER_NOT_BELONG_TO_AN_ORGANIZATION);
        } else if (params.get("Identifier").getAsInt() != server.companyId) {
            result.addProperty("ResponseType", "REJECT");
            data.addProperty("FaultCode", SUBSCRIBER_BELONGS_TO_DIFFERENT_ORGANIZATION);
        } else {
            result.addProperty("ResponseType", "ACCEPT");
            data.addProperty("SubscriptionServerFqdn", server.host);
            data.addProperty("InvitationWebService", StubServer.text(server.configuration, "invitation_url"));
        }
        result.add("ResponseData", data);
        return rpc(request, result);
    }

    private static String rpc(JsonObject request, JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("version", "2.0");
        if (result != null) {
            answer.add("result", result);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("code", -32601);
            error.addProperty("message", "Method not found");
            answer.add("error", error);
        }
        answer.add("id", request.get("id"));
        return answer.toString();
    }

    private String admin(HttpExchange x, String body) {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        switch (x.getRequestURI().getPath()) {
            case "/admin/sms":
                return String.join("\n", server.sms(q.get("msisdn")));
            case "/admin/inbox":
                JsonArray inbox = new JsonArray();
                for (String m : server.inbox(q.get("msisdn"))) {
                    inbox.add(new JsonParser().parse(m));
                }
                return inbox.toString();
            case "/admin/send":
                return server.sendText(q.get("from"), q.get("to"), q.get("text"));
            case "/admin/send-attachment":
                JsonObject attachment = new JsonParser().parse(body).getAsJsonObject();
                String thumbnail = StubServer.text(attachment, "thumbnail");
                String data = StubServer.text(attachment, "data");
                return server.sendAttachment(q.get("from"), q.get("to"), q.get("media"), attachment.getAsJsonObject("fields"),
                        data == null ? null : Base64.getDecoder().decode(data),
                        thumbnail == null ? null : Base64.getDecoder().decode(thumbnail));
            case "/admin/push":
                server.push(q.get("msisdn"), q.get("type"), q.get("from"), body);
                return "queued";
            default:
                return null;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
