// A stand-in for the social SDK's game server: a small HTTPS server on 127.0.0.1 that keeps its users, sessions, save keys, scores, unlocked achievements, gifts and contacts in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the routes of the SDK jobs under /v5 with {"data": ...} or {"error": {"code", "message"}}
 * (HTTP 200), and the skin zips at /skins/{appId}.zip:
 * POST /auth/register, POST and DELETE /auth/sessions, GET and PUT /me, /me/application/save_keys (GET, POST,
 * PUT /{key}, DELETE /{key}, PUT /unresolve, GET /available), GET and POST
 * /me/application/leaderboards/{key}/scores, PUT /me/application/achievements/{key},
 * GET /me/application/leaderboards, GET /me/application/achievements, POST and GET /me/gifts and
 * /me/requests, PUT and DELETE /me/gifts/{uuid} and /me/requests/{uuid}, POST /me/merge,
 * GET /applications/{appId}/gift_types and GET /applications/{appId}/config; for a third-party
 * source (the account's own server checks the password): GET /{source}/email/verify, POST
 * /auth/register/third_party, POST /auth/sessions/third_party, GET and POST /me/third_party.
 */
public class RaveServerStandIn extends LocalServerStandIn {

    /** Error code of a missing or unknown session; the SDK logs in again on it. */
    public static final int ERROR_INVALID_SESSION = 205;
    public static final int ERROR_NOT_FOUND = 404;
    /** Error code of a third-party account that already belongs to another user. */
    public static final int ERROR_CONNECTED_ELSEWHERE = 442;

    private static final Pattern SAVE_KEY = Pattern.compile("/v5/me/application/save_keys/([^/]+)");
    private static final Pattern SCORES = Pattern.compile("/v5/me/application/leaderboards/([^/]+)/scores");
    private static final Pattern ACHIEVEMENT = Pattern.compile("/v5/me/application/achievements/([^/]+)");
    private static final Pattern GIFTS = Pattern.compile("/v5/me/(gifts|requests)(?:/([^/]+))?");
    private static final Pattern GIFT_TYPES = Pattern.compile("/v5/applications/([^/]+)/gift_types");
    private static final Pattern CONFIG = Pattern.compile("/v5/applications/([^/]+)/config");
    private static final Pattern SKIN = Pattern.compile("/skins/([^/]+)\\.zip");
    private static final Pattern EMAIL_VERIFY = Pattern.compile("/v5/([^/]+)/email/verify");

    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, SaveKeys> saveKeys = new HashMap<String, SaveKeys>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();
    private final List<JSONObject> giftTypes = new ArrayList<JSONObject>();
    /** The achievement keys each user unlocked. */
    private final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();
    /** Gifts and gift requests, each {uuid, gift_key, "gifts" or "requests", sender uuid, recipient uuid}. */
    private final List<String[]> sent = new ArrayList<String[]>();
    private final Map<String, byte[]> skins = new HashMap<String, byte[]>();
    private final List<String> requests = new ArrayList<String>();

    private static class SaveKeys {
        final Set<String> all = new LinkedHashSet<String>();
        String selected;
        final List<String> unresolved = new ArrayList<String>();
    }

    public void start(SSLContext sslContext) throws IOException {
        HttpsServer server = HttpsServer.create(address(0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        listen(server);
    }

    /** The requests received so far, each as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Ends every session, as the server does when sessions expire. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** Adds a gift type that GET /applications/{appId}/gift_types lists. */
    public synchronized void addGiftType(String key, String name) {
        try {
            giftTypes.add(new JSONObject().put("uuid", newId()).put("key", key).put("name", name)
                    .put("can_gift", true).put("can_request", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the skin zip of an application; its config then names it with its md5 and url. */
    public synchronized void putSkin(String appId, byte[] zip) {
        skins.put(appId, zip);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(method + " " + path);
        Matcher m;
        try {
            if ("GET".equals(method) && (m = SKIN.matcher(path)).matches() && skins.containsKey(m.group(1))) {
                send(exchange, 200, "application/zip", skins.get(m.group(1)));
                return;
            }
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            Object data;
            if ("POST".equals(method) && "/v5/auth/register".equals(path)) {
                data = register(request);
            } else if ("POST".equals(method) && "/v5/auth/sessions".equals(path)) {
                data = createSession(request);
            } else if ("DELETE".equals(method) && "/v5/auth/sessions".equals(path)) {
                sessions.remove(exchange.getRequestHeaders().getFirst("Sid"));
                data = new JSONObject();
            } else if ("GET".equals(method) && (m = GIFT_TYPES.matcher(path)).matches()) {
                data = new JSONArray(giftTypes);
            } else if ("GET".equals(method) && (m = CONFIG.matcher(path)).matches()) {
                data = config(m.group(1), query);
            } else if ("GET".equals(method) && (m = EMAIL_VERIFY.matcher(path)).matches()) {
                data = verifyEmail(m.group(1), query.get("email"));
            } else if ("POST".equals(method) && "/v5/auth/register/third_party".equals(path)) {
                data = registerThirdParty(request);
            } else if ("POST".equals(method) && "/v5/auth/sessions/third_party".equals(path)) {
                data = createThirdPartySession(request);
            } else if (path.startsWith("/v5/me")) {
                String uuid = sessions.get(exchange.getRequestHeaders().getFirst("Sid"));
                if (uuid == null) {
                    sendError(exchange, ERROR_INVALID_SESSION, "invalid session");
                    return;
                }
                data = me(method, path, query, request, uuid);
            } else {
                data = null;
            }
            if (data == null) {
                sendError(exchange, ERROR_NOT_FOUND, "no route for " + method + " " + path);
            } else {
                send(exchange, 200, "application/json", new JSONObject().put("data", data).toString());
            }
        } catch (JSONException e) {
            sendError(exchange, 400, e.getMessage());
        } catch (ServerError e) {
            sendError(exchange, e.code, e.getMessage());
        }
    }

    private Object me(String method, String path, Map<String, String> query, JSONObject request, String uuid)
            throws JSONException, ServerError {
        JSONObject user = users.get(uuid);
        Matcher m;
        if ("/v5/me".equals(path)) {
            if ("PUT".equals(method)) {
                JSONObject changes = request.getJSONObject("user");
                if (!changes.isNull("birthdate") && !changes.getString("birthdate").matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                    throw new ServerError(400, "birthdate is not a yyyy-MM-dd date");
                }
                for (String key : new String[] {"display_name", "name", "email", "gender", "birthdate", "username"}) {
                    if (!changes.isNull(key)) {
                        user.put(key, changes.get(key));
                    }
                }
                if (user.has("username") || user.has("email")) {
                    user.put("state", "authenticated");
                }
            } else if (!"GET".equals(method)) {
                return null;
            }
            return new JSONObject().put("user", user);
        }
        if (path.startsWith("/v5/me/application/save_keys")) {
            return saveKeys(method, path, request, uuid);
        }
        if ((m = SCORES.matcher(path)).matches()) {
            Map<String, Integer> board = scores.get(m.group(1));
            if (board == null) {
                board = new HashMap<String, Integer>();
                scores.put(m.group(1), board);
            }
            if ("POST".equals(method)) {
                int score = request.getJSONObject("leaderboard").getInt("score");
                Integer best = board.get(uuid);
                if (best == null || score > best) {
                    board.put(uuid, score);
                }
                return new JSONObject();
            }
            return "GET".equals(method) ? new JSONObject().put("scores", ranked(board, query)) : null;
        }
        if ("GET".equals(method) && "/v5/me/application/leaderboards".equals(path)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Map<String, Integer>> board : scores.entrySet()) {
                if (!board.getValue().isEmpty()) {
                    list.put(new JSONObject().put("key", board.getKey()).put("is_asc", false).putOpt("high_score", board.getValue().get(uuid)));
                }
            }
            return list;
        }
        if ("GET".equals(method) && "/v5/me/application/achievements".equals(path)) {
            JSONArray list = new JSONArray();
            for (String key : unlocked.getOrDefault(uuid, new LinkedHashSet<String>())) {
                list.put(new JSONObject().put("key", key).put("unlocked", true));
            }
            return list;
        }
        if ("PUT".equals(method) && (m = ACHIEVEMENT.matcher(path)).matches()) {
            unlocked.computeIfAbsent(uuid, k -> new LinkedHashSet<String>()).add(m.group(1));
            return new JSONObject().put("achievement", new JSONObject().put("key", m.group(1)).put("unlocked", true));
        }
        if ((m = GIFTS.matcher(path)).matches()) {
            return gifts(method, m.group(1), m.group(2), request, uuid);
        }
        if ("POST".equals(method) && "/v5/me/merge".equals(path)) {
            return merge(request.getJSONObject("rave").getJSONObject("user").getString("uuid"), uuid);
        }
        if ("/v5/me/contacts".equals(path)) {
            return contacts(method, request, uuid);
        }
        if ("DELETE".equals(method) && "/v5/me/facebook".equals(path)) {
            user.remove("fb_uid");
            return new JSONObject().put("user", user).put("facebook", new JSONObject().put("connected", false));
        }
        if ("/v5/me/third_party".equals(path)) {
            return connectThirdParty(method, query, request, user);
        }
        return null;
    }

    /**
     * POST sends a gift, or a request for one ({gift_key, user_uuids}), to each known user and gives
     * {succeeded, failed: [{uuid, msg}]}; GET lists those sent to the current user as {gifts} or
     * {requests}; PUT (accept, grant) and DELETE (reject, ignore) of one take it off that list, and a
     * request granted with add_gifts sends the gift back to its sender.
     */
    private Object gifts(String method, String kind, String id, JSONObject request, String uuid)
            throws JSONException, ServerError {
        if (id == null && "POST".equals(method)) {
            JSONArray to = request.getJSONArray("user_uuids");
            JSONArray succeeded = new JSONArray();
            JSONArray failed = new JSONArray();
            for (int i = 0; i < to.length(); i++) {
                if (users.containsKey(to.getString(i))) {
                    sent.add(new String[] {newId(), request.getString("gift_key"), kind, uuid, to.getString(i)});
                    succeeded.put(to.getString(i));
                } else {
                    failed.put(new JSONObject().put("uuid", to.getString(i)).put("msg", "user not found"));
                }
            }
            return new JSONObject().put("succeeded", succeeded).put("failed", failed);
        }
        if ("GET".equals(method) && id == null) {
            JSONArray list = new JSONArray();
            for (String[] gift : sent) {
                if (gift[2].equals(kind) && gift[4].equals(uuid)) {
                    list.put(new JSONObject().put("uuid", gift[0]).put("gift_key", gift[1]));
                }
            }
            return new JSONObject().put(kind, list);
        }
        if (("PUT".equals(method) || "DELETE".equals(method)) && id != null) {
            for (String[] gift : sent) {
                if (gift[0].equals(id) && gift[2].equals(kind) && gift[4].equals(uuid)) {
                    sent.remove(gift);
                    if (request.optBoolean("add_gifts")) {
                        sent.add(new String[] {newId(), gift[1], "gifts", uuid, gift[3]});
                    }
                    return new JSONObject();
                }
            }
            throw new ServerError(ERROR_NOT_FOUND, kind + " " + id + " not found");
        }
        return null;
    }

    /**
     * Folds the session's user into the user the merge names, the one the SDK merges into and then
     * opens a session for: each leaderboard keeps the better score of the two under that user.
     * Gives {user: {uuid}} of that user.
     */
    private Object merge(String into, String uuid) throws JSONException, ServerError {
        if (!users.containsKey(into)) {
            throw new ServerError(ERROR_NOT_FOUND, "user not found");
        }
        if (!into.equals(uuid)) {
            for (Map<String, Integer> board : scores.values()) {
                Integer score = board.remove(uuid);
                if (score != null) {
                    board.merge(into, score, Math::max);
                }
            }
            users.remove(uuid);
            sessions.values().removeIf(uuid::equals);
        }
        return new JSONObject().put("user", new JSONObject().put("uuid", into));
    }

    /** Contact uuids of each user, with the source they were added from. */
    private final Map<String, Map<String, String>> contacts = new HashMap<String, Map<String, String>>();

    /**
     * POST /me/contacts adds the known users named by the posted emails, usernames or uuids;
     * GET lists them as {users: [{user, source: [...]}]}.
     */
    private Object contacts(String method, JSONObject request, String uuid) throws JSONException {
        Map<String, String> mine = contacts.computeIfAbsent(uuid, k -> new LinkedHashMap<String, String>());
        if ("POST".equals(method)) {
            for (String field : new String[] {"emails", "usernames", "uuids"}) {
                JSONArray values = request.optJSONArray(field);
                for (int i = 0; values != null && i < values.length(); i++) {
                    String key = "emails".equals(field) ? "email" : "usernames".equals(field) ? "username" : "uuid";
                    for (JSONObject user : users.values()) {
                        if (values.getString(i).equals(user.optString(key, null)) && !user.getString("uuid").equals(uuid)) {
                            mine.put(user.getString("uuid"), request.optString("source", "gg"));
                        }
                    }
                }
            }
            return new JSONObject();
        }
        if (!"GET".equals(method)) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> contact : mine.entrySet()) {
            list.put(new JSONObject().put("user", users.get(contact.getKey())).put("source", new JSONArray().put(contact.getValue())));
        }
        return new JSONObject().put("users", list);
    }

    /** Adds a user who signed up with a third-party source elsewhere, e.g. on another device. */
    public synchronized void addThirdPartyUser(String source, String email) {
        try {
            String uuid = newId();
            users.put(uuid, new JSONObject().put("uuid", uuid).put("email", email).put("third_party_source", source)
                    .put("state", "authenticated"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user holding the account of the source with this email, or null. */
    private JSONObject thirdPartyUser(String source, String email) {
        for (JSONObject user : users.values()) {
            if (source.equals(user.optString("third_party_source", null)) && email != null
                    && email.equalsIgnoreCase(user.optString("email", null))) {
                return user;
            }
        }
        return null;
    }

    /** An email is taken when some user has it; it has a password when it is that source's account. */
    private Object verifyEmail(String source, String email) throws JSONException {
        JSONObject owner = null;
        for (JSONObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.optString("email", null))) {
                owner = user;
            }
        }
        return new JSONObject().put("exists", owner != null)
                .put("has_password", owner != null && source.equals(owner.optString("third_party_source", null)));
    }

    /** Registers the user of a source's account ({source, <source>: {email, usertoken}}); gives {user}. */
    private Object registerThirdParty(JSONObject request) throws JSONException {
        String source = request.getString("source");
        String email = request.getJSONObject(source).getString("email");
        if (thirdPartyUser(source, email) == null) {
            addThirdPartyUser(source, email);
        }
        return new JSONObject().put("user", thirdPartyUser(source, email));
    }

    /** Opens a session for the user of a source's account. */
    private Object createThirdPartySession(JSONObject request) throws JSONException, ServerError {
        String source = request.getString("source");
        JSONObject user = thirdPartyUser(source, request.getJSONObject(source).optString("email", null));
        if (user == null) {
            throw new ServerError(ERROR_NOT_FOUND, "user not found");
        }
        String sid = newId();
        sessions.put(sid, user.getString("uuid"));
        return new JSONObject().put("sid", sid);
    }

    /**
     * GET tells whether the current user holds an account of the source; POST connects the posted
     * account to the current user, refused when another user holds it.
     */
    private Object connectThirdParty(String method, Map<String, String> query, JSONObject request, JSONObject user)
            throws JSONException, ServerError {
        String source = "POST".equals(method) ? request.getString("source") : query.get("source");
        if ("POST".equals(method)) {
            String email = request.getJSONObject(source).getString("email");
            JSONObject owner = thirdPartyUser(source, email);
            if (owner != null && owner != user) {
                throw new ServerError(ERROR_CONNECTED_ELSEWHERE, "account already connected to another user");
            }
            user.put("email", email).put("third_party_source", source).put("state", "authenticated");
        } else if (!"GET".equals(method)) {
            return null;
        }
        boolean connected = source != null && source.equals(user.optString("third_party_source", null));
        return new JSONObject().put("user", user).put(String.valueOf(source), new JSONObject().put("connected", connected));
    }

    /** Registers a user; a uuid already known gives that user back. The user is the data itself. */
    private Object register(JSONObject request) throws JSONException {
        JSONObject fields = request.optJSONObject("user");
        if (fields == null) {
            fields = new JSONObject();
        }
        String uuid = fields.optString("uuid", null);
        if (uuid != null && users.containsKey(uuid)) {
            return users.get(uuid);
        }
        JSONObject user = new JSONObject(fields.toString());
        user.put("uuid", uuid != null ? uuid : newId());
        boolean named = fields.has("username") || fields.has("email");
        user.put("state", named ? "authenticated" : "anonymous");
        users.put(user.getString("uuid"), user);
        return user;
    }

    /** Opens a session for the user named by uuid or username. */
    private Object createSession(JSONObject request) throws JSONException, ServerError {
        JSONObject who = request.getJSONObject("user");
        String uuid = null;
        if (who.has("uuid")) {
            uuid = users.containsKey(who.getString("uuid")) ? who.getString("uuid") : null;
        } else {
            for (JSONObject user : users.values()) {
                if (who.getString("username").equals(user.optString("username", null))) {
                    uuid = user.getString("uuid");
                }
            }
        }
        if (uuid == null) {
            throw new ServerError(ERROR_NOT_FOUND, "user not found");
        }
        String sid = newId();
        sessions.put(sid, uuid);
        return new JSONObject().put("sid", sid);
    }

    private Object saveKeys(String method, String path, JSONObject request, String uuid) throws JSONException, ServerError {
        SaveKeys keys = saveKeys.get(uuid);
        if (keys == null) {
            keys = new SaveKeys();
            saveKeys.put(uuid, keys);
        }
        Matcher m = SAVE_KEY.matcher(path);
        String key = m.matches() ? m.group(1) : null;
        if (key == null) {
            if ("GET".equals(method)) {
                return new JSONObject().put("selected", keys.selected == null ? JSONObject.NULL : keys.selected)
                        .put("rejected", new JSONArray(rejected(keys))).put("unresolved", new JSONArray(keys.unresolved));
            }
            if ("POST".equals(method)) {
                keys.all.add(request.getString("uuid"));
                return new JSONObject();
            }
        } else if ("available".equals(key) && "GET".equals(method)) {
            return new JSONObject().put("uuids", new JSONArray(rejected(keys)));
        } else if ("unresolve".equals(key) && "PUT".equals(method)) {
            JSONArray list = request.getJSONArray("app_data_keys");
            keys.unresolved.clear();
            for (int i = 0; i < list.length(); i++) {
                keys.unresolved.add(list.getString(i));
                keys.all.add(list.getString(i));
            }
            if (keys.unresolved.contains(keys.selected)) {
                keys.selected = null;
            }
            return new JSONObject();
        } else if ("PUT".equals(method)) {
            if (!keys.all.contains(key)) {
                throw new ServerError(ERROR_NOT_FOUND, "save key not found");
            }
            keys.selected = key;
            keys.unresolved.clear();
            return new JSONObject();
        } else if ("DELETE".equals(method)) {
            keys.all.remove(key);
            keys.unresolved.remove(key);
            if (key.equals(keys.selected)) {
                keys.selected = null;
            }
            return new JSONObject();
        }
        return null;
    }

    /** Keys of the user that are neither selected nor unresolved. */
    private static List<String> rejected(SaveKeys keys) {
        List<String> rejected = new ArrayList<String>();
        for (String key : keys.all) {
            if (!key.equals(keys.selected) && !keys.unresolved.contains(key)) {
                rejected.add(key);
            }
        }
        return rejected;
    }

    /**
     * The best score of each user, highest first with 1-based positions. With user_uuid and
     * adjacent the scores around that user are given; otherwise page (from 1) of page_size, where
     * user_uuid picks the page holding that user.
     */
    private JSONArray ranked(Map<String, Integer> board, Map<String, String> query) throws JSONException {
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(board.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        int userIndex = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(query.get("user_uuid"))) {
                userIndex = i;
            }
        }
        int from;
        int to;
        if (userIndex >= 0 && query.containsKey("adjacent")) {
            int adjacent = Integer.parseInt(query.get("adjacent"));
            from = Math.max(0, userIndex - adjacent);
            to = userIndex + adjacent + 1;
        } else {
            int pageSize = query.containsKey("page_size") ? Integer.parseInt(query.get("page_size")) : 25;
            int page = userIndex >= 0 ? userIndex / pageSize : (query.containsKey("page") ? Integer.parseInt(query.get("page")) - 1 : 0);
            from = page * pageSize;
            to = from + pageSize;
        }
        JSONArray result = new JSONArray();
        for (int i = from; i < Math.min(to, entries.size()); i++) {
            JSONObject user = users.get(entries.get(i).getKey());
            JSONObject scoreUser = new JSONObject().put("uuid", user.getString("uuid"))
                    .putOpt("display_name", user.opt("display_name")).putOpt("profile_image_url", user.opt("profile_image_url"));
            result.put(new JSONObject().put("score", entries.get(i).getValue()).put("position", i + 1).put("user", scoreUser));
        }
        return result;
    }

    /** The application config: the app version asked for, and the skin zip with its md5 when one is set. */
    private Object config(String appId, Map<String, String> query) throws JSONException {
        JSONObject bundle = new JSONObject();
        byte[] skin = skins.get(appId);
        if (skin != null) {
            bundle.put("md5", md5(skin)).put("url", url() + "/skins/" + appId + ".zip");
        }
        return new JSONObject().put("control", new JSONObject().putOpt("app_version", query.get("app_version")))
                .put("config_bundle", bundle);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", String.valueOf(message));
            send(exchange, 200, "application/json", new JSONObject().put("error", error).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static class ServerError extends Exception {
        final int code;

        ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
