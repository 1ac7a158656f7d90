// PLACEHOLDER, to be written
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class StaticMapService implements HttpHandler {

    StaticMapService() {
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        FileService.send(x, 404, null, null);
    }
}
