package co.midalor.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import co.midalor.sdk.internal.RavePermissionManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Hosts either a single Fragment named by BUNDLE_KEY_FRAGMENT_CLASS, or acts as a short-lived
 * proxy that launches one Intent, IntentSender or permission request and forwards its result. In
 * proxy mode it finishes itself once the result arrives.
 */
public class RaveUniversalActivity extends FragmentActivity {
    private static final String TAG = "RaveUniversalActivity";

    /**
     * Boolean extra key to indicate whether or not the Activity is being launched as a transparent proxy Activity.
     */
    public static final String BUNDLE_KEY_IS_PROXY = "co.midalor.sdk.RaveUniversalActivity.IsProxy";

    /**
     * Only relevant when running as a proxy - an {@link android.content.Intent Intent} specifying the Activity which is being proxied.
     */
    public static final String BUNDLE_KEY_PROXIED_INTENT = "co.midalor.sdk.RaveUniversalActivity.ProxiedIntent";

    /**
     * Only relevant when running as a proxy - an {@link android.content.IntentSender IntentSender} specifying the Activity which is being proxied.
     */
    public static final String BUNDLE_KEY_PROXIED_INTENT_SENDER = "co.midalor.sdk.RaveUniversalActivity.IntentSender";

    /**
     * Only relevant when running as a proxy for an IntentSender - an {@link android.content.Intent Intent} specifying FillInIntent.
     */
    public static final String BUNDLE_KEY_PROXIED_FILL_IN_INTENT = "co.midalor.sdk.RaveUniversalActivity.FillInIntent";

    /**
     * Only relevant when running as a proxy for an IntentSender - an integer specifying the flags mask.
     */
    public static final String BUNDLE_KEY_PROXIED_FLAGS_MASK = "co.midalor.sdk.RaveUniversalActivity.FlagsMask";

    /**
     * Only relevant when running as a proxy for an IntentSender - an integer specifying the flags values.
     */
    public static final String BUNDLE_KEY_PROXIED_FLAGS_VALUES = "co.midalor.sdk.RaveUniversalActivity.FlagsValues";

    /**
     * Integer indicating the requestCode to pass to {@link #startActivityForResult(android.content.Intent, int) startActivityForResult()}.
     */
    public static final String BUNDLE_KEY_REQUEST_CODE = "co.midalor.sdk.RaveUniversalActivity.RequestCode";

    /**
     * Only relevant when running as a proxy, may contain a string indicating the Android permission to request - the requestCode
     * must be specified.
     */
    public static final String BUNDLE_KEY_PROXIED_PERMISSION_REQUEST = "co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest";

    public static final String BUNDLE_KEY_VIEW_CLASS = "co.midalor.sdk.RaveUniversalActivity.ViewClass";

    /**
     * Class of a {@link android.support.v4.app.Fragment Fragment}. If not running as a proxy, must be present.
     */
    public static final String BUNDLE_KEY_FRAGMENT_CLASS = "co.midalor.sdk.RaveUniversalActivity.FragmentClass";

    private static final String STATE_PROXY_INVOKED = "co.midalor.sdk.RaveUniversalActivity.ProxyInvoked";

    private boolean isProxy = false;
    private boolean proxyInvoked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the SDK is not initialized, the Activity closes right away. This covers a process
        // restarted by the system, where this Activity is recreated before the SDK is set up
        // again.
        if (!RaveSystemManager.isInitializedInternal()) {
            finish();
            return;
        }
        RaveLog.d(TAG, "Universal Activity created");
        if (savedInstanceState != null) {
            proxyInvoked = savedInstanceState.getBoolean(STATE_PROXY_INVOKED, false);
        }
        // proxyInvoked is restored when the Activity is recreated after the proxied request was
        // launched; the pending result is then forwarded when it arrives.
        if (proxyInvoked) {
            RaveLog.d(TAG, "Proxy has already been invoked");
            isProxy = true;
            return;
        }

        // requestWindowFeature must be called before any content is added. The fragment
        // transaction below comes later, which keeps that order valid.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent().getBooleanExtra(BUNDLE_KEY_IS_PROXY, false)) {
            isProxy = true;
            proxyInvoked = true;
            // A permission request takes precedence over any Intent or IntentSender extras sent
            // with the same launch.
            String permissionRequest = getIntent().getStringExtra(BUNDLE_KEY_PROXIED_PERMISSION_REQUEST);
            if (permissionRequest != null) {
                runProxiedPermissionRequest(permissionRequest);
            } else {
                runProxiedIntent();
            }
        } else {
            isProxy = false;
            // The extra is cast without being checked. A Serializable that is not a Fragment class
            // would throw ClassCastException here. If the extra is absent, only an error is logged
            // and the Activity stays open with no content.
            @SuppressWarnings("unchecked") Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) getIntent().getSerializableExtra(BUNDLE_KEY_FRAGMENT_CLASS);
            if (fragmentClass != null) {
                if (savedInstanceState == null) {
                    loadFragment(fragmentClass);
                }
            } else {
                RaveLog.e(TAG, "No Fragment specified at with Intent extra key BUNDLE_KEY_FRAGMENT_CLASS.");
            }
        }
    }

    private void runProxiedIntent() {
        // The request code defaults to 0 when absent. The caller relies on this same code to match
        // the forwarded result.
        int requestCode = getIntent().getIntExtra(BUNDLE_KEY_REQUEST_CODE, 0);

        Intent proxiedIntent = (Intent)getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_INTENT);
        IntentSender proxiedIntentSender = (IntentSender)getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_INTENT_SENDER);

        // An IntentSender wins over a plain Intent if both are present. A SendIntentException is
        // logged, a cancel result is fired and the Activity is finished.
        if (proxiedIntentSender != null) {
            Intent fillInIntent = (Intent)getIntent().getParcelableExtra(BUNDLE_KEY_PROXIED_FILL_IN_INTENT);

            int flagsMask = getIntent().getIntExtra(BUNDLE_KEY_PROXIED_FLAGS_MASK, 0);
            int flagsValues = getIntent().getIntExtra(BUNDLE_KEY_PROXIED_FLAGS_VALUES, 0);

            try {
                startIntentSenderForResult(proxiedIntentSender, requestCode, fillInIntent, flagsMask, flagsValues, 0);
            } catch (IntentSender.SendIntentException e) {
                RaveLog.e(TAG, "Error running proxied startIntentSenderForResult", e);
                RaveSceneContext.fireProxiedActivityResult(requestCode, RESULT_CANCELED, null);
                finish();
            }
        } else if (proxiedIntent == null) {
            RaveLog.e(TAG, "No proxied intent specified!");
            // Fires a cancel so the waiting caller still gets a result, but the Activity is not
            // finished on this path.
            RaveSceneContext.fireProxiedActivityResult(requestCode, RESULT_CANCELED, null);
        } else {
            try {
                startActivityForResult(proxiedIntent, requestCode);
            } catch (ActivityNotFoundException e) {
                RaveLog.e(TAG, "No activity found - ", e);
                RaveSceneContext.fireProxiedActivityResult(requestCode, RESULT_CANCELED, null);
                finish();
            }
        }
    }

    private void runProxiedPermissionRequest(String permission) {
        int requestCode = getIntent().getIntExtra(BUNDLE_KEY_REQUEST_CODE, 0);
        ActivityCompat.requestPermissions(
                this,
                new String[]{ permission },
                requestCode
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PROXY_INVOKED, proxyInvoked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the proxy forwards results. A hosted Fragment gets them through the normal super
        // call.
        if (isProxy) {
            RaveSceneContext.fireProxiedActivityResult(requestCode, resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (isProxy) {
            RavePermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadFragment(Class<? extends Fragment> fragmentClass) {
        Constructor<? extends Fragment> constructor = null;
        Fragment fragment = null;
        try {
            // Only a public no-argument constructor is accepted. Any failure to instantiate is
            // logged and leaves the screen empty.
            constructor = fragmentClass.getConstructor();
        } catch (NoSuchMethodException e) {
            RaveLog.e(TAG, "No default constructor found loading fragment " + fragmentClass.getCanonicalName());
        }
        if (constructor != null) {
            try {
                fragment = constructor.newInstance();
            } catch (IllegalArgumentException e) {
                // These messages name the Constructor class, not the fragment class.
                RaveLog.e(TAG, "Illegal Argument instantiating fragment " + constructor.getClass().getCanonicalName(), e);
            } catch (InstantiationException e) {
                RaveLog.e(TAG, "Instantiation Exception - fragment " + constructor.getClass().getCanonicalName(), e);
            } catch (IllegalAccessException e) {
                RaveLog.e(TAG, "Illegal Access Exception instantiating fragment " + constructor.getClass().getCanonicalName(), e);
            } catch (InvocationTargetException e) {
                RaveLog.e(TAG, "Invocation Target Exception instantiating fragment " + constructor.getClass().getCanonicalName(), e);
            }
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Adds the fragment to the window's root content view. There is no layout of its own.
            fragmentTransaction.add(android.R.id.content, fragment);
            fragmentTransaction.commit();
        }
    }
}
