// A stand-in for the purchase backend's health check (GET /purchase/serviceCheck/v1/...): a small
// HTTP server on 127.0.0.1 that records the checks asked of it and refuses them.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK asks for its seed echoed back encrypted with the app's key; this server holds no key, so
 * it refuses every check: with an HTTP 503, or (BAD_BODY) with a 200 whose body is not the JSON
 * the SDK reads. Both name the seed asked for (the last path segment). Other paths get 404. Point
 * the setting purchase_serverdomain at url().
 */
public class StoreBackendStandIn extends LocalServerStandIn {

    public enum Refusal { HTTP_ERROR, BAD_BODY }

    private static final String CHECK_PATH = "/purchase/serviceCheck/v1/";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final Refusal refusal;
    private final List<String> checks = new ArrayList<String>();

    public StoreBackendStandIn(Refusal refusal) {
        this.refusal = refusal;
    }

    public void start() throws IOException {
        listen(0);
    }

    /** The paths of the health checks asked for so far. */
    public synchronized List<String> checks() {
        return new ArrayList<String>(checks);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(CHECK_PATH)) {
            send(exchange, 404, TEXT, "no such service: " + path);
            return;
        }
        synchronized (this) {
            checks.add(path);
        }
        String seed = path.substring(path.lastIndexOf('/') + 1);
        if (refusal == Refusal.HTTP_ERROR) {
            send(exchange, 503, TEXT, "{\"error\":\"no key to answer seed " + seed + "\"}");
        } else {
            send(exchange, 200, TEXT, "seed " + seed + ": no key");
        }
    }
}
