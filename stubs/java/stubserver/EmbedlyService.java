// Stand-in for Embedly (api.embed.ly, i.embed.ly): a page's title, description and first picture
// (extract), and a picture scaled to the asked size (display/resize).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * GET /1/extract?url=U (&key, &format=json): fetches the page at U and answers {"url", "provider_url"
 * (its site's root), "title", "description", "images": [{"url"}]} from its title (or og:title), its
 * description meta (or og:description) and its og:image or first img, made absolute.
 * GET /1/display/resize?url=U [&width=W] [&height=H]: the picture at U as a JPEG, scaled to W×H (one
 * of them given keeps the proportions; none, its own size). A page or picture that can't be fetched
 * or read gets 400 {"error_message"}. The key is not checked (the app's embedly_api_key is empty).
 */
final class EmbedlyService implements HttpHandler {

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<(meta|img)\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    @Override
    public void handle(HttpExchange x) throws IOException {
        Map<String, String> q = ConfigService.query(x.getRequestURI().getRawQuery());
        try {
            switch (x.getRequestURI().getPath()) {
                case "/1/extract":
                    FileService.send(x, 200, "application/json", extract(q.get("url")).toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/1/display/resize":
                    FileService.send(x, 200, "image/jpeg", resize(fetch(q.get("url")), q.get("width"), q.get("height")));
                    break;
                default:
                    FileService.send(x, 404, null, null);
            }
        } catch (IOException | RuntimeException e) {
            // The error body here holds only error_message. Embedly's error answers also carry
            // error_code and type.
            JsonObject error = new JsonObject();
            error.addProperty("error_message", "can't fetch " + q.get("url") + ": " + e);
            FileService.send(x, 400, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject extract(String url) throws IOException {
        String page = new String(fetch(url), StandardCharsets.UTF_8);
        Map<String, String> meta = new HashMap<>();
        String firstImage = null;
        Matcher tag = TAG.matcher(page);
        while (tag.find()) {
            Map<String, String> a = new HashMap<>();
            for (Matcher m = ATTRIBUTE.matcher(tag.group(2)); m.find(); ) {
                a.put(m.group(1).toLowerCase(), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
            }
            String name = a.containsKey("property") ? a.get("property") : a.get("name");
            if (tag.group(1).equalsIgnoreCase("meta") && name != null && a.containsKey("content")) {
                meta.putIfAbsent(name.toLowerCase(), a.get("content"));
            } else if (tag.group(1).equalsIgnoreCase("img") && firstImage == null) {
                firstImage = a.get("src");
            }
        }
        Matcher title = TITLE.matcher(page);
        URL base = new URL(url);
        // Only these five fields are answered. Embedly's extract also gives others, such as
        // provider_name, favicon_url and each picture's width and height.
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        answer.addProperty("provider_url", new URL(base, "/").toString());
        answer.addProperty("title", title.find() ? unescape(title.group(1).trim()) : meta.get("og:title"));
        answer.addProperty("description", meta.getOrDefault("description", meta.get("og:description")));
        JsonArray images = new JsonArray();
        String image = meta.getOrDefault("og:image", firstImage);
        if (image != null) {
            JsonObject first = new JsonObject();
            first.addProperty("url", new URL(base, image).toString());
            images.add(first);
        }
        answer.add("images", images);
        return answer;
    }

    private static byte[] resize(byte[] data, String width, String height) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
        if (source == null) {
            throw new IOException("not a picture");
        }
        int w = width == null ? 0 : Integer.parseInt(width);
        int h = height == null ? 0 : Integer.parseInt(height);
        if (w == 0) {
            w = h == 0 ? source.getWidth() : Math.max(1, source.getWidth() * h / source.getHeight());
        }
        if (h == 0) {
            h = Math.max(1, source.getHeight() * w / source.getWidth());
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    private static String unescape(String html) {
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }
}
