// Stand-in for the outside web services the app calls: Google's static map, Places and geocode
// web services (maps.googleapis.com) and Embedly (api.embed.ly, i.embed.ly).
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The app keeps its URLs (http and https on the default ports 80 and 443); the test JVM's host file
 * (-Djdk.net.hosts.file=target/hosts, written by build/prepare.sh) points maps.googleapis.com,
 * api.embed.ly and i.embed.ly at this machine. The https key pair is stubs/stubserver-web-keys.p12
 * (a certificate for those three names, in stubs/stubserver-trust.p12 beside the file service's).
 * Both ports serve every path: /maps/api/staticmap, /maps/api/place/, /maps/api/geocode/, /1/.
 */
final class WebServices {

    static final String KEY_STORE = "stubs/stubserver-web-keys.p12";

    private final List<HttpServer> servers = new ArrayList<>();
    private final StubServer server;

    WebServices(StubServer server) {
        this.server = server;
    }

    void start(int httpPort, int httpsPort) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(server.host, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(FileService.tls(KEY_STORE)));
        servers.add(HttpServer.create(new InetSocketAddress(server.host, httpPort), 0));
        servers.add(https);
        HttpHandler map = new StaticMapService();
        HttpHandler places = new PlacesService();
        HttpHandler embedly = new EmbedlyService();
        for (HttpServer s : servers) {
            s.createContext("/maps/api/staticmap", map);
            s.createContext("/maps/api/place/", places);
            s.createContext("/maps/api/geocode/", places);
            s.createContext("/1/", embedly);
            s.start();
        }
    }

    void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }
}
