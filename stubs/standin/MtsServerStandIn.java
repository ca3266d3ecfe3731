// A stand-in for the reporting (MTS) server: a small HTTP server on 127.0.0.1 that records the events posted to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes POSTs on any path (reporting, telemetry, msgtracking and device topics). A JSON object body
 * is recorded with its path and answered {"result":"ok"}; anything else gets 400 and
 * {"result":"failed"}, which makes the SDK drop the event.
 */
public class MtsServerStandIn {

    /** One posted message: the path it went to and its JSON body. */
    public static class Received {
        public final String path;
        public final JSONObject body;

        Received(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private HttpServer server;
    private final List<Received> received = new ArrayList<Received>();

    public void start() throws IOException {
        start(0);
    }

    /** Starts on the given port (0: any free one), so a server that was not there can come up at an address the SDK already holds. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the setting mts_serverdomain. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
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

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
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
            send(exchange, 200, "{\"result\":\"ok\"}");
        } else {
            send(exchange, 400, "{\"result\":\"failed\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
