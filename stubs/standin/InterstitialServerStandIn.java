// A stand-in for the interstitial service: a small HTTP server on 127.0.0.1 that builds a scenario for the placement asked for and serves its images.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /scenario?user=RAVEID:raveid&gametoken=T&placement=P&timezone=Z (with Basic authorization)
 * answers a scenario for P: one overlay whose images are /images/P-HDL.png (landscape) and
 * /images/P-HDP.png (portrait) on this server, a close hotspot (HARD_CLOSE) and an offer hotspot
 * (OPEN_EXTERNAL_URL to /offer/P) with a localized payload. A request without authorization gets
 * 401, one without placement or game token 400. Images are plain PNGs drawn on request.
 * POST /transitions/ID?user=RAVEID:raveid&gametoken=T&timezone=Z (with Basic authorization)
 * records transition ID, with the same 401 and 400 answers.
 */
public class InterstitialServerStandIn extends LocalServerStandIn {

    /** Landscape image size; the portrait image is the same turned on its side. */
    public static final int IMAGE_LONG_SIDE = 40;
    public static final int IMAGE_SHORT_SIDE = 30;

    private final List<Map<String, String>> scenarioRequests = new ArrayList<Map<String, String>>();
    private final List<String> transitions = new ArrayList<String>();

    public void start() throws IOException {
        listen(0);
    }

    /** The value for the setting bfg_interstitial_service. */
    @Override
    public String url() {
        return root() + "/scenario";
    }

    /** The query parameters of each scenario request, in order. */
    public synchronized List<Map<String, String>> scenarioRequests() {
        return new ArrayList<Map<String, String>>(scenarioRequests);
    }

    /** The ids of the transitions reported, in order. */
    public synchronized List<String> transitions() {
        return new ArrayList<String>(transitions);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/transitions/")) {
            handleTransition(exchange, path.substring("/transitions/".length()));
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (path.equals("/scenario")) {
            handleScenario(exchange);
        } else if (path.startsWith("/images/") && (path.endsWith("-HDL.png") || path.endsWith("-HDP.png"))) {
            send(exchange, 200, "image/png", png(path.endsWith("-HDL.png")));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The query of a request with Basic authorization and a game token, or null once answered 401 or 400. */
    private static Map<String, String> tokenQuery(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 401, "text/plain", new byte[0]);
            return null;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (query.get("gametoken") == null || query.get("gametoken").isEmpty()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return null;
        }
        return query;
    }

    private void handleTransition(HttpExchange exchange, String transitionId) throws IOException {
        if (tokenQuery(exchange) == null) {
            return;
        }
        synchronized (this) {
            transitions.add(transitionId);
        }
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private void handleScenario(HttpExchange exchange) throws IOException {
        Map<String, String> query = tokenQuery(exchange);
        if (query == null) {
            return;
        }
        String placement = query.get("placement");
        if (placement == null || placement.isEmpty()) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            scenarioRequests.add(query);
        }
        try {
            send(exchange, 200, "application/json; charset=utf-8", scenario(placement).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject scenario(String placement) throws JSONException {
        String base = root();
        String overlayId = placement + "-overlay";

        JSONObject assets = new JSONObject()
                .put("HDL", new JSONObject().put("backgroundImageURL", base + "/images/" + placement + "-HDL.png"))
                .put("HDP", new JSONObject().put("backgroundImageURL", base + "/images/" + placement + "-HDP.png"));
        JSONArray hotspots = new JSONArray()
                // close: the top right quarter-height corner; offer: the lower half
                .put(hotspot("close", 0.75f, 0f, 1f, 0.25f))
                .put(hotspot("offer", 0.25f, 0.5f, 0.75f, 1f));
        JSONObject overlay = new JSONObject()
                .put("id", overlayId)
                .put("immutableId", overlayId + "-1")
                .put("assets", assets)
                .put("metadata", new JSONObject().put("en", new JSONObject().put("placement", placement).toString()))
                .put("hotspots", hotspots);

        String offerUrl = base + "/offer/" + placement;
        JSONArray transitions = new JSONArray()
                .put(transition("start", "SCENARIO_START").put("toOverlayId", overlayId))
                .put(transition("close", "HARD_CLOSE").put("fromOverlayId", overlayId))
                .put(transition("offer", "OPEN_EXTERNAL_URL").put("fromOverlayId", overlayId)
                        .put("triggerURL", new JSONObject().put("play", offerUrl).put("amazon", offerUrl)));

        return new JSONObject()
                .put("id", placement + "-scenario")
                .put("language", "en")
                .put("overlays", new JSONArray().put(overlay))
                .put("transitions", transitions)
                .put("clientProperties", new JSONObject().put("gutterPercent", 5));
    }

    private static JSONObject transition(String id, String type) throws JSONException {
        return new JSONObject().put("id", id).put("immutableId", id + "-1").put("type", type);
    }

    /** A hotspot given as fractions of the image, turned into each orientation's pixels. */
    private static JSONObject hotspot(String transitionId, float left, float top, float right, float bottom) throws JSONException {
        JSONObject frames = new JSONObject()
                .put("HDL", hitbox(left, top, right, bottom, IMAGE_LONG_SIDE, IMAGE_SHORT_SIDE))
                .put("HDP", hitbox(left, top, right, bottom, IMAGE_SHORT_SIDE, IMAGE_LONG_SIDE));
        return new JSONObject().put("transitionId", transitionId).put("frames", frames);
    }

    private static JSONObject hitbox(float left, float top, float right, float bottom, int width, int height) throws JSONException {
        return new JSONObject().put("x1", left * width).put("y1", top * height).put("x2", right * width).put("y2", bottom * height);
    }

    private static byte[] png(boolean landscape) throws IOException {
        int width = landscape ? IMAGE_LONG_SIDE : IMAGE_SHORT_SIDE;
        int height = landscape ? IMAGE_SHORT_SIDE : IMAGE_LONG_SIDE;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
