package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import co.midalor.sdk.RaveTestServer;

import com.android.vending.billing.StandInBillingService;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StoreBackendStandIn;

/**
 * The game after a fresh install with its SDK started the way the non-Google OBB path starts it
 * (BFGIntegration on a GameActivity), the Play billing stand-in bound and the purchase backend
 * stand-in on 127.0.0.1; records the purchase notifications that go round.
 */
public class PurchaseTestGame {

    /** The buy-wall SKU the game sells (BFGIntegration's "ceunlock" with the package prefix). */
    public static final String SKU = "com.telvator.enchanteddarkseedgoog.ceunlock";

    public final StandInBillingService billing = new StandInBillingService();
    public final StoreBackendStandIn backend;
    public final Recorder recorder = new Recorder();
    public GameActivity activity;
    private int engineCallsBefore;

    public PurchaseTestGame(StoreBackendStandIn.Refusal refusal) throws Exception {
        backend = new StoreBackendStandIn(refusal);
        backend.start();
    }

    /** Starts the game and its SDK; savedSettings (key, value, ...) are the SDK's saved settings. */
    public void start(Object... savedSettings) throws Exception {
        Object[] settings = Arrays.copyOf(savedSettings, savedSettings.length + 2);
        settings[savedSettings.length] = "purchase_serverdomain";
        settings[savedSettings.length + 1] = backend.url();
        BfgTestSupport.freshInstall(settings);

        App app = (App) RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);

        engineCallsBefore = GameCoreLib.calls.size();
        activity = Robolectric.buildActivity(GameActivity.class).create().get();
        // the notification center the SDK's start takes up, made first so the recorder hears it all
        NSNotificationCenter.initialize();
        recorder.listen();
        BfgTestSupport.startSdk(activity);
    }

    /** The public half of the test's own RSA key pair, as Play gives an app's key (Base64 of X.509). */
    public static String testStoreKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    /** Waits until the named notifications have been posted in this order. */
    public void await(String... names) {
        try {
            RaveTestServer.await(() -> recorder.postedInOrder(names));
        } catch (AssertionError e) {
            throw new AssertionError("timed out; " + recorder.posted);
        }
    }

    /** The messages the engine has been sent since the start. */
    public List<String> engineMessages() {
        activity.m_GameNativeMsgProcessor.processMessages();
        List<String> messages = new ArrayList<String>();
        for (String call : GameCoreLib.calls.subList(engineCallsBefore, GameCoreLib.calls.size())) {
            if (call.startsWith("onMessage")) {
                messages.add(call);
            }
        }
        return messages;
    }

    public void stop() {
        backend.stop();
    }

    /** Records the purchase notifications, in order, as "NAME object". */
    public static class Recorder {
        private static final String[] NAMES = {
                "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED",
                "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_ASKUSER",
                "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_FAILED",
                "NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_COMPLETED",
                "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", "NOTIFICATION_HEALTH_CHECK_FAILED"};

        public final List<String> posted = new ArrayList<String>();

        void listen() {
            for (String name : NAMES) {
                NSNotificationCenter.defaultCenter().addObserver(this, "record", name, null);
            }
        }

        public synchronized void record(NSNotification notification) {
            posted.add(notification.getName() + " " + notification.getObject());
        }

        synchronized boolean postedInOrder(String... names) {
            int next = 0;
            for (String entry : posted) {
                if (next < names.length && entry.startsWith(names[next] + " ")) {
                    next++;
                }
            }
            return next == names.length;
        }

        public synchronized int count(String name) {
            int count = 0;
            for (String entry : posted) {
                if (entry.startsWith(name + " ")) {
                    count++;
                }
            }
            return count;
        }
    }
}
