// A stand-in for the Kontagent analytics server: a small HTTP server on 127.0.0.1 that records the events sent to it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes GET /api/v1/{apiKey}/evt/?s=USER&ts=EPOCH&n=NAME&... (a custom event). An event with a
 * user (s) and a name (n) is recorded with its api key and query and answered 200; anything else
 * gets 400, which makes the SDK drop it. Point the kontagent setting "server" at url().
 */
public class KontagentServerStandIn extends LocalServerStandIn {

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

    private final List<Event> events = new ArrayList<Event>();

    public void start() throws IOException {
        listen(0);
    }

    public synchronized List<Event> events() {
        return new ArrayList<Event>(events);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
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
        send(exchange, status, "text/plain", new byte[0]);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
