// A stand-in for the reporting (MTS) server: a small HTTP server on 127.0.0.1 that records the events posted to it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes POSTs on any path (reporting, telemetry, msgtracking and device topics). A JSON object body
 * is recorded with its path and answered {"result":"ok"}; anything else gets 400 and
 * {"result":"failed"}, which makes the SDK drop the event. Point the setting mts_serverdomain at url().
 */
public class MtsServerStandIn extends LocalServerStandIn {

    /** One posted message: the path it went to and its JSON body. */
    public static class Received {
        public final String path;
        public final JSONObject body;

        Received(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final String JSON = "application/json; charset=utf-8";

    private final List<Received> received = new ArrayList<Received>();

    public void start() throws IOException {
        start(0);
    }

    /** Starts on the given port (0: any free one), so a server that was not there can come up at an address the SDK already holds. */
    public void start(int port) throws IOException {
        listen(port);
    }

    public synchronized List<Received> received() {
        return new ArrayList<Received>(received);
    }

    /** Waits until at least count messages have arrived or timeoutMs has passed; returns them. */
    public synchronized List<Received> awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject message = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                message = new JSONObject(body);
            } catch (JSONException e) {
                message = null;
            }
        }
        if (message != null) {
            synchronized (this) {
                received.add(new Received(exchange.getRequestURI().getPath(), message));
                notifyAll();
            }
            send(exchange, 200, JSON, "{\"result\":\"ok\"}");
        } else {
            send(exchange, 400, JSON, "{\"result\":\"failed\"}");
        }
    }
}
