// A stand-in for the Kontagent analytics server: a small HTTP server on 127.0.0.1 that records the events sent to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes GET /api/v1/{apiKey}/evt/?s=USER&ts=EPOCH&n=NAME&... (a custom event). An event with a
 * user (s) and a name (n) is recorded with its api key and query and answered 200; anything else
 * gets 400, which makes the SDK drop it. Point the kontagent setting "server" at url().
 */
public class KontagentServerStandIn {

    private static final Pattern EVENT = Pattern.compile("/api/v1/([^/]+)/evt/?");

    /** One event: the api key it was sent for and its query parameters. */
    public static class Event {
        public final String apiKey;
        public final Map<String, String> query;

        Event(String apiKey, Map<String, String> query) {
            this.apiKey = apiKey;
            this.query = query;
        }
    }

    private HttpServer server;
    private final List<Event> events = new ArrayList<Event>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Event> events() {
        return new ArrayList<Event>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = EVENT.matcher(exchange.getRequestURI().getPath());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 400;
        if ("GET".equals(exchange.getRequestMethod()) && matcher.matches()
                && !isEmpty(query.get("s")) && !isEmpty(query.get("n"))) {
            synchronized (this) {
                events.add(new Event(matcher.group(1), query));
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }
}
