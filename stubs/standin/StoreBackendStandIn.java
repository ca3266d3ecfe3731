// A stand-in for the purchase backend's health check (GET /purchase/serviceCheck/v1/...): a small
// HTTP server on 127.0.0.1 that records the checks asked of it and refuses them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK asks for its seed echoed back encrypted with the app's key; this server holds no key, so
 * it refuses every check: with an HTTP 503, or (BAD_BODY) with a 200 whose body is not the JSON
 * the SDK reads. Both name the seed asked for (the last path segment). Other paths get 404.
 */
public class StoreBackendStandIn {

    public enum Refusal { HTTP_ERROR, BAD_BODY }

    private static final String CHECK_PATH = "/purchase/serviceCheck/v1/";

    private final Refusal refusal;
    private HttpServer server;
    private final List<String> checks = new ArrayList<String>();

    public StoreBackendStandIn(Refusal refusal) {
        this.refusal = refusal;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the setting purchase_serverdomain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths of the health checks asked for so far. */
    public synchronized List<String> checks() {
        return new ArrayList<String>(checks);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(CHECK_PATH)) {
            send(exchange, 404, "no such service: " + path);
            return;
        }
        synchronized (this) {
            checks.add(path);
        }
        String seed = path.substring(path.lastIndexOf('/') + 1);
        if (refusal == Refusal.HTTP_ERROR) {
            send(exchange, 503, "{\"error\":\"no key to answer seed " + seed + "\"}");
        } else {
            send(exchange, 200, "seed " + seed + ": no key");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
