/*
 * Runs as a single process-wide object that builds and owns the SDK's internal state. init opens
 * the local database and loads settings from the manifest, then from the JSON stream. It checks
 * permissions and required settings, trims the server URL, then builds the controller registry
 * with one server and four API controllers before setting up helper objects. The feature managers
 * are built lazily from the shared mediator the first time they are asked for. onStart and onStop
 * pass activity lifecycle calls on only while the static initialized flag is true, and destroy
 * closes the database and clears both the singleton and that flag.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class RaveSystemManager {

    private static final String TAG = RaveSystemManager.class.getSimpleName();

    private RaveScheduler scheduler;
    private ManagersController mManagerController;
    private RaveUserManager mUserManager;
    private RaveMeManager mMeManager;
    private RaveCommonManager mCommonManager;
    private RaveApplicationManager mApplicationManager;
    private RaveDeviceIDManager deviceIdManager;
    private RaveConfigManager mConfigManager;
    private RaveServerGateway serverGateway;
    private RaveSessionMediator mMediator;
    private Activity mCurrentActivity;
    private RaveSceneClient sceneClient;
    private RaveRootViewSource rootViewSource;
    private RaveSceneViewManager sceneViewManager;
    private RaveCachePolicy cachePolicy;

    /**
     * Lazily created by getInstance. destroy sets it back to null, so the next getInstance call
     * builds a fresh object with every field empty.
     */
    private volatile static RaveSystemManager mInstance;
    private static final Object mLock = new Object();

    private static final String DB_NAME = "rave-core-db";


    /**
     * Every call takes mLock. The inner block re-enters the same monitor, which Java permits, so a
     * second object is created only after destroy has cleared mInstance.
     */
    public static RaveSystemManager getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                synchronized (mLock) {
                    mInstance = new RaveSystemManager();
                }
            }
        }
        return mInstance;
    }

    private RaveSystemManager() {

    }

    /**
     * The helper is not kept. The returned database stays open until destroy closes it through the
     * DAO session.
     */
    private SQLiteDatabase getSQLiteDatabase(Context AppContext) {
        DbOpenHelper helper = new DbOpenHelper(AppContext, DB_NAME, null);
        return helper.getWritableDatabase();
    }

    /**
     * The order matters here: settings must be loaded before checkPermissions reads
     * SkipPermissionChecks, and before the server URL is read. Missing permissions or settings
     * stop init with an exception, after the mediator and database have already been set up.
     */
    public void init(Context appContext, InputStream configFile) throws Exception {
        RaveLog.i(TAG, "Rave Social SDK 3.4.3 initializing on " + android.os.Build.MODEL + " API " + android.os.Build.VERSION.SDK_INT);
        mMediator = new RaveSessionMediator();
        mMediator.setContext(appContext);
        mMediator.setDaoSession(new DaoMaster(getSQLiteDatabase(appContext)).newSession());

        // The manifest loader runs before the JSON loader over the same settings store. Both run
        // on every init.
        new ManifestSettingsLoader(appContext).loadSettings();
        new JsonSettingsLoader(appContext, configFile).loadSettings();

        if(!checkPermissions(appContext))
            throw RaveException.exception("Required permissions not set in Android manifest.  Please check log for more info.");

        RaveSettings.checkRequiredSettings();

        String url = RaveSettings.get(RaveSettings.General.ServerURL);
        // Only one trailing slash is removed. For example, "host/api/" is stored back as
        // "host/api", but "host/api//" becomes "host/api/".
        if(url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
            RaveSettings.set(RaveSettings.General.ServerURL, url);
        }

        mManagerController = new ManagersController(appContext.getApplicationContext());
        mMediator.setManagersController(mManagerController);
        // The registry must exist before controllerRegistry is called, because that method
        // silently skips registration while mManagerController is null.
        mManagerController.getServiceManager().registerServerByType(ServerType.RAVE, new RaveServer(appContext));

        controllerRegistry(MeApiController.class);
        controllerRegistry(UserApiController.class);
        controllerRegistry(CommonApiController.class);
        controllerRegistry(ApplicationApiController.class);

        serverGateway = new RaveServerGateway(appContext);
        // These fields are reset so that the lazy getters rebuild them against the new mediator
        // after a repeated init.
        mMeManager = null;
        mUserManager = null;
        mCommonManager = null;
        mApplicationManager = null;
        scheduler = null;
        // The device ID manager survives a repeated init. Only its context is updated, and its
        // init() runs only when it is first created.
        if (deviceIdManager == null) {
            deviceIdManager = new RaveDeviceIDManager(appContext);
            deviceIdManager.init();
        } else {
            deviceIdManager.setContext(appContext);
        }

        // If these already exist they are reused as they are, so the config manager keeps the
        // mediator from the first init.
        if (mConfigManager == null) mConfigManager = new RaveConfigManager(appContext, mMediator);
        if (sceneViewManager == null) sceneViewManager = new RaveSceneViewManager(appContext);

        if(cachePolicy == null) cachePolicy = new RaveCachePolicy(appContext);
        // onRaveInit runs on every init, including when an existing policy object is reused.
        cachePolicy.onRaveInit();

        // Replaced on every init. onStart and onStop need it, so init must have finished before
        // they are used.
        sceneClient = new RaveSceneClient(appContext);
    }

    public Context getApplicationContext() {
        return getMediator().getContext();
    }

    /**
     * Deletes every stored row for the DAO registered for entityClass. Nothing is deleted when the
     * session returns no DAO.
     */
    public void clearEnityCache(Class<?> entityClass) {
        AbstractDao dao = mMediator.getDaoSession().getDao(entityClass);
        if (dao != null) dao.deleteAll();
    }

    public void setCurrentActivity(Activity inActivity) {
        mCurrentActivity = inActivity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * This getter and the three after it build their manager on first use from the mediator held
     * at that moment. init nulls them so they are rebuilt.
     */
    public RaveApplicationManager getApplicationManager() {
        if (mApplicationManager == null) {
            mApplicationManager = new RaveApplicationManager(mMediator);
        }
        return mApplicationManager;
    }

    public RaveCommonManager getCommonManager() {
        if (mCommonManager == null) {
            mCommonManager = new RaveCommonManager(mMediator);
        }
        return mCommonManager;
    }

    public RaveMeManager getMeManager() {
        if (mMeManager == null) {
            mMeManager = new RaveMeManager(mMediator);
        }
        return mMeManager;
    }

    public RaveScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new RaveScheduler();
        }
        return scheduler;
    }

    /**
     * Returns null before init has built the registry.
     */
    public <T> T getRegisteredController(Class<T> controller) {
        if(mManagerController == null) return null;
        return mManagerController.getController(controller);
    }

    public RaveUserManager getUsersManager() {
        if (mUserManager == null) {
            mUserManager = new RaveUserManager(mMediator);
        }
        return mUserManager;
    }

    /**
     * Any exception from addToRegistry propagates out of init. When there is no registry, nothing
     * happens.
     */
    protected void controllerRegistry(Class<? extends AbsApiController<?>> api)
            throws IllegalArgumentException, NoSuchMethodException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException, Exception {
        if(mManagerController != null) {
            mManagerController.addToRegistry(api);
        }
    }

    /**
     * Returns true at once when SkipPermissionChecks is set. Otherwise it logs every missing
     * permission rather than stopping at the first one.
     */
    private static boolean checkPermissions(Context app) {
        boolean result = true;

        if(!RaveSettings.getAsBoolean(RaveSettings.Android.SkipPermissionChecks)) {
            String packageName = app.getPackageName();
            PackageManager pm = app.getPackageManager();

            // Determine which permissions are granted/denied to this app
            for (String permission : requiredAutoGrantPermissions) {
                if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                    RaveLog.e(TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
                    result = false;
                }
            }

            // Missing ones only fail the check on API levels without runtime permissions
            for (String permission : requiredOldAPIPermissions) {
                if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                    RaveLog.e(TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
                    // For example, a missing READ_CONTACTS on API 23 is logged, but the result
                    // stays true. On API 22 the same gap makes init throw.
                    if (android.os.Build.VERSION.SDK_INT <= 22) result = false;
                }
            }
        }

        return result;
    }

    private static final String[] requiredAutoGrantPermissions = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE"
    };

    private static final String[] requiredOldAPIPermissions = {
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public RaveServerGateway getServerGateway() {
        return serverGateway;
    }

    public RaveSessionMediator getMediator() {
        return mMediator;
    }

    public RaveConfigManager getConfigManager() {
        return mConfigManager;
    }

    /**
     * The fallback uses the mediator's context, so it needs init to have set the mediator.
     */
    public RaveSceneViewManager getSceneViewManager() {
        if (sceneViewManager == null) {
            sceneViewManager = new RaveSceneViewManager(mMediator.getContext());
        }
        return sceneViewManager;
    }

    /**
     * Unlike the path in init, a manager created here does not have init() called on it.
     */
    public RaveDeviceIDManager getDeviceIdManager() {
        if(deviceIdManager == null) {
            deviceIdManager = new RaveDeviceIDManager(mMediator.getContext());
        }

        return deviceIdManager;
    }

    public RaveCachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * The current activity is recorded first, so later steps and onStop can compare against it.
     * Due scheduler tasks run before the scene client starts.
     */
    public void onStart(Activity activity) {
        // continue only if initialized
        if (isInitializedInternal()) {
            MidaLor.getManager().setCurrentActivity(activity);
            getSceneViewManager().onStart(activity);
            getScheduler().checkTasksAndExecute();

            sceneClient.start();
        }
    }

    public void onStop(Activity activity) {
        // continue only if initialized
        if (!isInitializedInternal()) return;
        Activity act = getCurrentActivity();
        // The scene stops only for the current activity, or when either activity is null. For
        // example, after A then B start, a late onStop(A) finds B current and is ignored.
        if(activity == null || act == null || activity == act) {
            sceneClient.stop();
            getSceneViewManager().onStop();
        }
    }

    public void setRootViewSource(RaveRootViewSource rootViewSource) {
        this.rootViewSource = rootViewSource;
    }

    public RaveRootViewSource getRootViewSource() {
        return rootViewSource;
    }

    /**
     * Static, so it outlives the instance. init never sets it; only setIsInitializedInternal and
     * destroy change it.
     */
    private static boolean isInitializedInternal = false;
    public static void setIsInitializedInternal(boolean isInitialized){
        isInitializedInternal = isInitialized;
    }
    public static boolean isInitializedInternal(){
        return isInitializedInternal;
    }

    public void destroy() {
        // Release Rave internals
        // release the DB
        if (mMediator != null) {
            try {
                // Any failure to close is logged and swallowed, so destroy still clears the
                // singleton and the flag.
                mMediator.getDaoSession().getDatabase().close();
            } catch (Throwable ex) {
                RaveLog.e(TAG, ex.getMessage(), ex);
            }
        }
        mInstance = null;

        isInitializedInternal = false;
    }
}
