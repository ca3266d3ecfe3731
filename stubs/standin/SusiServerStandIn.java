// A stand-in for the account server that SusiServer talks to: a small HTTP server on 127.0.0.1 that keeps its accounts in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST /sallig/signin/post, GET /sallig/forgotpass/post and POST /api/rave/signup in the
 * JSON shapes of the susi.model classes. An account signed up can then sign in with its password;
 * a wrong password or an unknown email is refused. Point the setting
 * BigFishSettings.General.SusiHost at url().
 */
public class SusiServerStandIn extends LocalServerStandIn {

    /** Sign-up error code of an email that already has an account. */
    public static final String ERROR_ACCOUNT_EXISTS = "3";
    public static final String ERROR_MISSING_FIELD = "1";

    private static final String JSON = "application/json";

    /** Password by email. */
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** User token by email, made at sign-up. */
    private final Map<String, String> tokens = new HashMap<String, String>();

    public void start() throws IOException {
        listen(0);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            JSONObject answer;
            if ("POST".equals(method) && "/sallig/signin/post".equals(path)) {
                JSONObject credentials = new JSONObject(new String(body, StandardCharsets.UTF_8));
                answer = signIn(credentials.optString("email_login", null), credentials.optString("pass", null));
            } else if ("GET".equals(method) && "/sallig/forgotpass/post".equals(path)) {
                answer = forgotPassword(query.get("email_forgot"));
            } else if ("POST".equals(method) && "/api/rave/signup".equals(path)) {
                answer = signUp(body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, JSON, "");
                return;
            }
            send(exchange, 200, JSON, answer.toString());
        } catch (JSONException e) {
            send(exchange, 400, JSON, "");
        }
    }

    private JSONObject signIn(String email, String pass) throws JSONException {
        JSONObject answer = new JSONObject();
        String key = email == null ? null : email.toLowerCase();
        if (key == null || !passwords.containsKey(key)) {
            return answer.put("success", false).put("email_login", message("No account uses this email address."));
        }
        if (!passwords.get(key).equals(pass)) {
            return answer.put("success", false).put("pass", message("The password is not correct."));
        }
        return answer.put("success", true).put("usertoken", tokens.get(key)).put("useremail", email)
                .put("username", email.split("@")[0]);
    }

    private JSONObject forgotPassword(String email) throws JSONException {
        JSONObject answer = new JSONObject();
        if (email == null || !passwords.containsKey(email.toLowerCase())) {
            return answer.put("success", false).put("forgotPassword", message("No account uses this email address."));
        }
        return answer.put("success", true);
    }

    private JSONObject signUp(JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        String email = request.optString("email", "");
        String pass = request.optString("pass", "");
        if (email.isEmpty() || pass.isEmpty() || request.optString("locale", "").isEmpty()) {
            return answer.put("success", false).put("errors", error("Email, password and locale are required.", ERROR_MISSING_FIELD));
        }
        String key = email.toLowerCase();
        if (passwords.containsKey(key)) {
            return answer.put("success", false).put("errors", error("An account already uses this email address.", ERROR_ACCOUNT_EXISTS));
        }
        passwords.put(key, pass);
        tokens.put(key, UUID.randomUUID().toString());
        return answer.put("success", true);
    }

    private static JSONObject message(String msg) throws JSONException {
        return new JSONObject().put("msg", msg);
    }

    private static JSONObject error(String message, String code) throws JSONException {
        return new JSONObject().put("message", message).put("code", code);
    }
}
