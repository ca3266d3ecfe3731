package co.midalor.sdk;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.RaveServerStandIn;

/**
 * Starts the SDK's server stand-in on 127.0.0.1 over HTTPS (src/test/resources/standin/standin.p12),
 * makes the platform trust it, and initialises MidaLor against it as the game does. As a test's
 * {@code @Rule} the stand-in runs for each test; start() runs it for the rest of the JVM.
 */
public class RaveTestServer extends ExternalResource {

    /**
     * initRave configures this id, and the skin test stores its skin under it.
     */
    public static final String APP_ID = "0123456789abcdef0123456789abcdef";
    /**
     * Must match the trustStorePassword property set in trust.
     */
    private static final char[] PASSWORD = "standin".toCharArray();
    /**
     * Built once and kept for the whole JVM, since it becomes the platform default.
     */
    private static SSLContext sslContext;

    public final RaveServerStandIn server = new RaveServerStandIn();
    private final boolean initialised;

    public RaveTestServer() {
        this(false);
    }

    private RaveTestServer(boolean initialised) {
        this.initialised = initialised;
    }

    /** As a rule: each test starts with MidaLor initialised against the stand-in. */
    public static RaveTestServer initialised() {
        return new RaveTestServer(true);
    }

    public RaveTestServer start() throws Exception {
        server.start(trust());
        return this;
    }

    @Override
    protected void before() throws Throwable {
        // The server must run before init, because init talks to it.
        start();
        if (initialised) {
            assertNull(initRave());
        }
    }

    @Override
    protected void after() {
        // Only the server stops; the SSL defaults set by trust stay for the JVM.
        server.stop();
    }

    /** The SSLContext of the stand-in's certificate, made the default of the whole JVM. */
    public static synchronized SSLContext trust() throws Exception {
        // Guarded and synchronized so the defaults and properties are set once, even with
        // concurrent callers.
        if (sslContext == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = RaveTestServer.class.getResourceAsStream("/standin/standin.p12")) {
                store.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // One store serves as both key store and trust store: the server presents its
            // certificate and clients trust that same certificate.
            tmf.init(store);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Both defaults are set: new SSL clients use the context, and URL connections such as
            // registerPlayer's use the socket factory.
            SSLContext.setDefault(sslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            // SSLContext.init(null, null, null) (RestProcessor) takes the trust store of these properties
            System.setProperty("javax.net.ssl.trustStore", RaveTestServer.class.getResource("/standin/standin.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return sslContext;
    }

    /** Registers another player on the server, as that player's own device would; returns its uuid. */
    public String registerPlayer(String email, String displayName) throws Exception {
        // Goes straight to the server, not through the SDK, so MidaLor's current user is
        // unchanged.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.url() + "/v5/auth/register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"user\": {\"email\": \"" + email + "\", \"display_name\": \"" + displayName + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The new player's uuid is read from data.uuid in the reply.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("uuid");
        }
    }

    /** Initialises MidaLor with the game's kind of JSON config; returns the listener's error. */
    public RaveException initRave() {
        // The same keys as the game's config, with the URL of the server running for this test.
        String config = "{\"RaveSettings.General.ServerURL\": \"" + server.url() + "\","
                + " \"RaveSettings.General.ApplicationID\": \"" + APP_ID + "\"}";
        return complete(listener -> MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), listener));
    }

    /** Makes the call with a completion listener and waits for it; returns the listener's error. */
    public static RaveException complete(Consumer<RaveCompletionListener> call) {
        final AtomicReference<RaveException> result = new AtomicReference<RaveException>();
        // A one-element array lets the listener set a flag that the lambda below can read.
        final boolean[] done = {false};
        call.accept(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                result.set(e);
                done[0] = true;
            }
        });
        // Returns only after onComplete; a null result then means success.
        await(() -> done[0]);
        return result.get();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        // 20000 ms deadline, that is 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Callbacks posted to the main looper run only when it is idled; the sleep lets
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A device's content provider that the SDK only queries. */
    public abstract static class QueriedProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // No type, no inserts, no deletes or updates: the SDK only queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
