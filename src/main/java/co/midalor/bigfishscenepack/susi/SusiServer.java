/*
 * Performs blocking HTTP requests to the account host and maps each JSON reply onto a
 * caller-supplied class with Jackson. The base URL comes from RaveSettings at construction, and
 * createClient builds an Apache HttpClient whose https scheme uses a TLS socket factory. get, put
 * and delete add responseformat=json through buildFullURL, while post uses the path as given plus
 * a JSON body. All four go through doHTTP, which sets headers, executes, buffers the reply and
 * hands it to parseResponse. Timeouts reach the caller; every other failure is logged and yields
 * null.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Build;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class SusiServer {
    private static final String TAG = "SusiServer";
    private static SusiServer sInstance;
    public static final String HOST = "https://accounts.service.example";
    private static final int PORT = 443;
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_IMAGE = "image/jpeg";

    private String mUserAgent;
    private HttpClient mClient;
    private String mHost;
    private int mPort;

    public static synchronized SusiServer getInstance() {
        if (sInstance == null) {
            sInstance = new SusiServer();
        }
        return sInstance;
    }

    public SusiServer() {
        // Built from the device model and manufacturer: model M and manufacturer N give
        // RaveAndroidClient/M/N/1.0.
        mUserAgent = "RaveAndroidClient/" + android.os.Build.MODEL + "/" + android.os.Build.MANUFACTURER + "/1.0";
        mClient = createClient();
        // Every request URL is this settings value with the path concatenated directly, with no
        // separator added.
        mHost = RaveSettings.get(BigFishScenePack.CONSTANT_SETTINGS_SUSI_HOST);
        mPort = PORT;
    }

    /**
     * If any step throws, null is returned; execute in doHTTP then fails, and its generic catch
     * makes every request return null.
     */
    private HttpClient createClient() {
        HttpClient client = new DefaultHttpClient();
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers: only certificates from trusted authorities are accepted
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new SusiSSLSocketFactory(ctx);
            // The browser-compatible verifier lets a wildcard certificate name match subdomains at
            // any depth.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            // The new client wraps the same connection manager, so the https scheme registered
            // above applies to its requests.
            client = new DefaultHttpClient(ccm, client.getParams());

        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to create HTTP/HTTPS client!", e);
            client = null;
        }
        return client;
    }

    public <T> T get(String path, Class<T> clazz) throws SocketTimeoutException {
        return doHTTP(new HttpGet(buildFullURL(path)), clazz);
    }

    public <T> T post(String path, JSONObject postBody, Class<T> clazz) throws SocketTimeoutException {
        // Unlike the other verbs, post skips buildFullURL, so callers that want
        // responseformat=json put it in the path.
        HttpPost post = new HttpPost(mHost + path);
        if (postBody != null) {
            try {
                // The body is encoded as UTF-8 so non-Latin-1 characters survive.
                post.setEntity(new StringEntity(postBody.toString(), "UTF-8"));
            } catch (Throwable t) {
                // If the body cannot be set, the request is still sent, without a body.
                RaveLog.e(TAG, "Exception parsing post body", t);
            }
        }
        return doHTTP(post, clazz);
    }

    public <T> T put(String path, Class<T> clazz) throws SocketTimeoutException {
        return doHTTP(new HttpPut(buildFullURL(path)), clazz);
    }

    public <T> T delete(String path, Class<T> clazz) throws SocketTimeoutException {
        return doHTTP(new HttpDelete(buildFullURL(path)), clazz);
    }

    /**
     * Picks the separator from whether a query exists: /a?x=1 becomes
     * host/a?x=1&responseformat=json and /a becomes host/a?responseformat=json.
     */
    private String buildFullURL(String path) {
        String scriptString = mHost + path;
        if (scriptString.contains("?")) {
            scriptString += "&";
        } else {
            scriptString += "?";
        }
        scriptString += "responseformat=json";
        return scriptString;
    }

    private <T> T doHTTP(HttpRequestBase request, Class<T> clazz) throws SocketTimeoutException {
        HttpResponse response = null;
        T data = null;
        // log only the path so query parameters such as passwords stay out of the log
        RaveLog.i(TAG, "Performing " + request.getMethod() + " to " + request.getURI().getPath());
        //add headers
        request.setHeader("Content-Type", CONTENT_TYPE_JSON);
        // The default Locale's toString form is sent, such as en_US with an underscore; setHeader
        // above replaces any existing Content-Type while addHeader appends.
        request.addHeader("Accept-Language", Locale.getDefault().toString());
        request.addHeader("User-Agent", mUserAgent);
        //run the request
        try {
            response = mClient.execute(request, new ResponseHandler<HttpResponse>() {
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // Buffering holds the body in memory so it can be read here for logging and
                    // read again by parseResponse after the handler returns.
                    BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                    String content = EntityUtils.toString(bufferedEntity);
                    RaveLog.i(TAG, "response code:" + Integer.toString(status));
                    // The status code is only logged; the body below is parsed whatever the code
                    // is.
                    if (!TextUtils.isEmpty(content)) {
                        GGTextUtils.print(TAG, "response", content);
                    }
                    response.setEntity(bufferedEntity);
                    response.setStatusLine(response.getStatusLine());
                    return response;
                }
            });
            data = parseResponse(response, clazz);
        } catch (SocketTimeoutException e) {
            RaveLog.e(TAG, "Error, server unavailable", e);
            // Timeouts are the only failure passed up; the original exception is logged and
            // replaced by a new one with a fixed message.
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            RaveLog.e(TAG, "Error performing HTTP request", e);
        }
        return data;
    }

    private <T> T parseResponse(HttpResponse response, Class<T> clazz) throws IOException {
        T data = null;
        String json = streamToString(response.getEntity().getContent());
        ObjectMapper mapper = new ObjectMapper();
        // Fields in the reply that the target class lacks are ignored instead of failing the
        // parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Strips a wrapper of an opening parenthesis and a closing parenthesis plus semicolon:
        // ({"a":1}); becomes {"a":1}, dropping one character at the front and two at the end.
        if (json.startsWith("(") && json.endsWith(");")) {
            json = json.substring(1, json.length() - 2);
            data = mapper.readValue(json, clazz);
        } else {
            data = mapper.readValue(json, clazz);
        }
        return data;
    }

    /**
     * Decodes with the platform default charset; readLine drops line breaks and lines are joined
     * with nothing between them, so lines a and b become ab.
     */
    String streamToString(InputStream is) throws IOException {
        String line;
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        rd.close();
        return total.toString();
    }
}
