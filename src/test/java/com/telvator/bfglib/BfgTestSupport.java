package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import co.midalor.sdk.RaveTestServer;

import com.quanevo.bfg.placeholder.BFGIntegration;
import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgEventReporter;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * What every bfgLib test starts from: a device as after a fresh install (the SDK's singletons,
 * which outlive a test in its test class's JVM, are dropped), the social SDK pointed
 * at its local stand-in through the saved "rave" setting, and every other host the SDK asks for
 * (fixed in the code: time server, reporting) answered 502 by a local gateway instead of the net.
 */
public class BfgTestSupport {

    private static final String[] SINGLETONS = {
            "com.telvator.bfglib.bfgManager#sSharedInstance",
            "com.telvator.bfglib.bfgSettings#sSharedInstance",
            "com.telvator.bfglib.bfgSettings#mContext",
            "com.telvator.bfglib.bfgRating#sSharedInstance",
            "com.telvator.bfglib.bfgNotificationUI#sSharedInstance",
            "com.telvator.bfglib.bfgLocalNotificationManager#sSharedInstance",
            "com.telvator.bfglib.bfgUDIDManager#sSharedInstance",
            "com.telvator.bfglib.bfgutils.bfgUtils#sSharedInstance",
            "com.telvator.bfglib.bfgnetworking.bfgVolley#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgReporting#sSharedInstance",
            "com.telvator.bfglib.bfgreporting.bfgMTSEventQueueManager#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgHasOffers#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgKontagent#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgKontagentDatabaseHelper#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgRave#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgRaveInternal#sInstance",
            "com.telvator.bfglib.bfgpurchase.bfgPurchase#sInstance",
            "com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager#sInstance",
            "com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager#sDbHelper",
    };

    /** Singletons a new process builds as it loads their class. */
    private static final Class<?>[] BUILT_AT_LOAD = {bfgPlacementsInternal.class, bfgInterstitialManager.class};

    private static HttpServer gateway;
    private static RaveTestServer rave;

    /**
     * Call first in each test, before the activity is built; savedSettings (key, value, ...) are
     * what an earlier run left in the SDK's settings.
     */
    public static void freshInstall(Object... savedSettings) throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> singleton : BUILT_AT_LOAD) {
            Constructor<?> constructor = singleton.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field field = singleton.getDeclaredField("sSharedInstance");
            field.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
        NSNotificationCenter.destroy();
        Field reachability = bfgReachability.class.getDeclaredField("sReachabilityStatus");
        reachability.setAccessible(true);
        reachability.setInt(null, bfgReachability.BFG_NETWORK_NOT_REACHABLE);
        Field promptOpen = bfgRating.class.getDeclaredField("sRatingsPromptOpen");
        promptOpen.setAccessible(true);
        promptOpen.setBoolean(null, false);

        closeOutsideWorld();
        if (rave == null) {
            rave = new RaveTestServer().start();
        }
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Hashtable<String, Object> raveConfig = new Hashtable<String, Object>();
        raveConfig.put("RaveSettings.General.ServerURL", rave.server.url());
        raveConfig.put("RaveSettings.General.ApplicationID", RaveTestServer.APP_ID);
        Hashtable<String, Object> saved = new Hashtable<String, Object>();
        saved.put(bfgSettings.BFG_SETTING_RAVE, raveConfig);
        for (int i = 0; i < savedSettings.length; i += 2) {
            saved.put((String) savedSettings[i], savedSettings[i + 1]);
        }
        bfgUtils.writeToFile(app, "bfglib_settings", saved);
    }

    /**
     * Starts the SDK over the game's activity as GameActivity does on its non-Google OBB path:
     * BFGIntegration's onCreate, onStart and onResume (protected: called by reflection).
     */
    public static void startSdk(Activity activity) throws Exception {
        BFGIntegration integration = new BFGIntegration(activity);
        lifecycle("onCreate", Bundle.class).invoke(integration, (Object) null);
        // the event reporter lives as long as the JVM; it observes the new notification center
        NSNotificationCenter.defaultCenter().removeObserver(bfgEventReporter.sharedInstance());
        NSNotificationCenter.defaultCenter().addObserver(bfgEventReporter.sharedInstance(), "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        lifecycle("onStart").invoke(integration);
        lifecycle("onResume").invoke(integration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Method lifecycle(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = BFGIntegration.class.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static synchronized void closeOutsideWorld() throws IOException {
        if (gateway != null) {
            return;
        }
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        final List<Proxy> viaGateway = Collections.singletonList(new Proxy(Proxy.Type.HTTP, gateway.getAddress()));
        final List<Proxy> direct = Collections.singletonList(Proxy.NO_PROXY);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "127.0.0.1".equals(uri.getHost()) ? direct : viaGateway;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
