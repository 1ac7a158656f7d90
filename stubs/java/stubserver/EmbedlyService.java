// PLACEHOLDER, to be written
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class EmbedlyService implements HttpHandler {

    EmbedlyService() {
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        FileService.send(x, 404, null, null);
    }
}
