package com.telvator.bfglib.bfgreporting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Starts bfglib after a fresh install (BfgTestSupport) the way the game's other OBB path does: a
 * GameActivity built by Robolectric, then new BFGIntegration(activity) with its onCreate, onStart
 * and onResume. The given settings are in place before the SDK reads them.
 */
public class BfgTestStart {

    public static GameActivity start(Map<String, Object> settings) throws Exception {
        BfgTestSupport.freshInstall();
        // the singletons of reporting, placements and interstitials that a new process starts without
        set(bfgPlacementsInternal.class, "sSharedInstance", newInstance(bfgPlacementsInternal.class));
        set(bfgInterstitialManager.class, "sSharedInstance", newInstance(bfgInterstitialManager.class));
        set(com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager.class, "sInstance", null);
        set(bfgKTCustomEventManager.class, "sDbHelper", null);

        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            bfgSettings.set(setting.getKey(), setting.getValue());
        }

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        Class<?> integrationClass = Class.forName("com.quanevo.bfg.placeholder.BFGIntegration");
        Constructor<?> constructor = integrationClass.getConstructor(Activity.class);
        constructor.setAccessible(true);
        Object integration = constructor.newInstance(activity);
        call(integrationClass, integration, "onCreate", Bundle.class, null);
        // the event reporter lives as long as the process; it observes the new notification center
        NSNotificationCenter.defaultCenter().removeObserver(bfgEventReporter.sharedInstance());
        NSNotificationCenter.defaultCenter().addObserver(bfgEventReporter.sharedInstance(), "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        call(integrationClass, integration, "onStart");
        call(integrationClass, integration, "onResume");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Object newInstance(Class<?> c) throws Exception {
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void call(Class<?> c, Object target, String name, Object... typesAndArgs) throws Exception {
        Class<?>[] types = new Class<?>[typesAndArgs.length / 2];
        Object[] args = new Object[typesAndArgs.length / 2];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndArgs[2 * i];
            args[i] = typesAndArgs[2 * i + 1];
        }
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(target, args);
    }
}
