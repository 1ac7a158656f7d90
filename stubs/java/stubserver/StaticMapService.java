// Stand-in for Google's static map web service (maps.googleapis.com/maps/api/staticmap): a plain
// placeholder picture of the asked size, a solid map colour with the marker as a dot at the centre.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET /maps/api/staticmap?center=lat,lon&zoom=Z&size=WxH&markers=color:C|label:L|lat,lon&format=F
 * (as AttachmentUtil.getMapRequest asks): a W x H picture in F (jpg, png or gif), the marker's
 * colour C a name (red, blue ...) or 0xRRGGBB. 400 without a size.
 */
final class StaticMapService implements HttpHandler {

    private static final Color MAP = new Color(0xD8, 0xE4, 0xD0);

    @Override
    public void handle(HttpExchange x) throws IOException {
        Map<String, String> q = ConfigService.query(x.getRequestURI().getRawQuery());
        String[] size = q.getOrDefault("size", "").split("x");
        if (size.length != 2 || !size[0].matches("\\d+") || !size[1].matches("\\d+")) {
            FileService.send(x, 400, "text/plain", "size WxH wanted".getBytes());
            return;
        }
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(MAP);
        g.fillRect(0, 0, width, height);
        if (q.containsKey("markers")) {
            g.setColor(markerColour(q.get("markers")));
            int r = Math.max(2, Math.min(width, height) / 10);
            g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
        }
        g.dispose();
        String format = q.getOrDefault("format", "png");
        format = format.startsWith("jpg") ? "jpg" : format.startsWith("png") ? "png" : format;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            FileService.send(x, 400, "text/plain", ("no format " + format).getBytes());
            return;
        }
        FileService.send(x, 200, "image/" + ("jpg".equals(format) ? "jpeg" : format), out.toByteArray());
    }

    /** The colour of the markers' style (color:C among its |-separated parts); red when none is named. */
    private static Color markerColour(String markers) {
        for (String part : markers.split("\\|")) {
            if (part.startsWith("color:")) {
                String name = part.substring(6);
                try {
                    return name.startsWith("0x") ? Color.decode(name) : (Color) Color.class.getField(name.toLowerCase()).get(null);
                } catch (ReflectiveOperationException | NumberFormatException e) {
                    return Color.RED;
                }
            }
        }
        return Color.RED;
    }
}
