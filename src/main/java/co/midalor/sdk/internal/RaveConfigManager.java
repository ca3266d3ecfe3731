/*
 * Fetches the application's remote configuration for the current app version, stores it in the
 * session mediator, and decides whether a new skin bundle must be downloaded.
 * fetchConfigBundleMetadata queues a GET request, parses the response into a
 * RaveApplicationConfiguration and passes it to saveApplicationConfig. That method compares the
 * new config with the current one from getApplicationConfig, which reads the mediator first and
 * falls back to a Java-serialized copy in the app cache directory. When a download is needed, the
 * new config is serialized to that cache file. If the RaveAutoInstallConfigUpdates setting is also
 * on, the skin at the bundle's URL is downloaded.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.skin.GGSkinDownloader;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveConfigManager extends RaveCoreSupport {

    private static final String TAG = "RaveConfigManager";
    /**
     * Name of the cache-directory file holding the serialized configuration, used both by the read
     * in getApplicationConfig and by the write in saveApplicationConfig.
     */
    private static final String APP_CONFIG = "appConfig";

    /**
     * Holds the in-memory configuration that getApplicationConfig checks before the cache file and
     * that saveApplicationConfig updates on every save.
     */
    private RaveSessionMediator mMediator;

    public RaveConfigManager(Context context, RaveSessionMediator mediator) {
        super(context);
        mMediator = mediator;
    }

    public void fetchConfigBundleMetadata(final RaveCompletionListener listener) {
        String appVersion;
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found, the listener receives an error and no request
            // is sent.
            e.printStackTrace();
            RaveException exception = new RaveException("Unable to determine version of application (is android:versionName set in Manifest?)");
            callSafely(TAG, listener, exception);
            return;
        }

        // A null versionName is sent as version 0.
        if (appVersion == null) {
            appVersion = "0";
        }
        // Everything from the first hyphen on is dropped, so a versionName of 2.1.0-beta is sent
        // as app_version=2.1.0.
        if (appVersion.contains("-")) {
            appVersion = appVersion.substring(0, appVersion.indexOf("-"));
        }
        String urlAppVersion = appVersion;

        String urlPath = "/applications/" + RaveSettings.get(RaveSettings.General.ApplicationID) + "/config?app_version=" + urlAppVersion;

        // The handler runs when the gateway answers. A transport error goes straight to the
        // listener, and success is reported with a null error only after the config has been
        // saved.
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(urlPath, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject result, RaveException error) {
                if (error != null) {
                    callSafely(TAG, listener, error);
                    return;
                }
                try {
                    // Both keys are required. If either is missing, getJSONObject throws
                    // JSONException, which reaches the listener wrapped in a RaveException, and
                    // nothing is saved.
                    JSONObject control = result.getJSONObject("control");
                    JSONObject configBundle = result.getJSONObject("config_bundle");

                    RaveApplicationConfiguration raveApplicationConfiguration = new RaveApplicationConfiguration(control, configBundle);
                    saveApplicationConfig(raveApplicationConfiguration);

                    callSafely(TAG, listener, null);
                } catch (JSONException e) {
                    RaveException exception = new RaveException(e);
                    callSafely(TAG, listener, exception);
                }
            }
        });
        getServerGateway().queueRequest(request);
    }

    public RaveApplicationConfiguration getApplicationConfig() {
        // The mediator's copy wins; the cache file is read only when the mediator has none.
        RaveApplicationConfiguration config = mMediator.getApplicationConfig();
        if (config != null) {
            return config;
        }

        File configFile = new File(getContext().getCacheDir(), APP_CONFIG);
        // If the file is absent, null is returned and the mediator is left untouched.
        if (configFile.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(configFile));
                config = (RaveApplicationConfiguration) ois.readObject();
            } catch (Exception e) {
                // A failed read or cast is only logged, which leaves config null.
                RaveLog.e(TAG, null, e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        RaveLog.e(TAG, null, e);
                    }
                }
            }
            // Runs whether or not the read succeeded, so a failed read stores null in the
            // mediator.
            mMediator.setApplicationConfig(config);
        }

        return config;
    }

    /**
     * Persist application config object in cache and notify mediator
     * @param raveApplicationConfiguration - RaveApplicationConfiguration object to save
     * @return true if the config was cached because the skin needs downloading
     */
    private boolean saveApplicationConfig(RaveApplicationConfiguration raveApplicationConfiguration) {
        // The cache file is rewritten only when a skin download is needed; otherwise only the
        // mediator's copy changes.
        boolean downloadSkin = false;
        RaveLog.d(TAG, "saveApplicationConfig:" + raveApplicationConfiguration);
        // The current config must be read through getApplicationConfig before the mediator is
        // updated below. After that update, the comparison would see the new config as the current
        // one.
        Context context = mMediator.getContext();

        /* New application configuration is saved in cache */
        if (isNeedDownloadSkin(context, raveApplicationConfiguration, getApplicationConfig())) {
            RaveLog.d(TAG, "cache config:true");
            downloadSkin = true;
            File configFile = new File(context.getCacheDir(), APP_CONFIG);
            // Any previous file is removed before the new configuration is serialized in its
            // place.
            if (configFile.exists()) {
                configFile.delete();
            }

            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(configFile));
                oos.writeObject(raveApplicationConfiguration);
                oos.flush();
            } catch (Exception e) {
                // A failed write is only logged; the mediator is still updated and the download
                // may still start.
                RaveLog.e(TAG, null, e);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    }
                } catch (IOException e) {
                    RaveLog.e(TAG, null, e);
                }
            }
        }

        // Reached in every case, whether or not the file was written.
        mMediator.setApplicationConfig(raveApplicationConfiguration);

        // Downloading starts only when a download is needed and the RaveAutoInstallConfigUpdates
        // setting is true; the return value reports the need either way.
        if(downloadSkin && RaveSettings.getAsBoolean("RaveAutoInstallConfigUpdates")) {
            startSkinDownloading(context, raveApplicationConfiguration.getConfigBundle());
        }

        return downloadSkin;
    }

    /**
     * May skin be downloaded or not.
     *
     * @param newConfig New application configuration object
     * @param currentConfig Old application configuration object
     * @return true if skin should be downloaded and false otherwise
     */
    private boolean isNeedDownloadSkin(Context context,
                                       RaveApplicationConfiguration newConfig,
                                       RaveApplicationConfiguration currentConfig) {
        RaveLog.d(TAG, "downloadSkin new:" + newConfig + " old:" + currentConfig);

        // Checks run in this order: a null context or both configs null gives true, and a missing
        // current config gives true. With both configs present, a missing or different MD5 gives
        // true, and an equal MD5 defers to whether the unpacked skin is present. For example,
        // equal MD5s and a non-empty skin directory give false.
        if((newConfig == null && currentConfig == null) ||
                context == null) {
            // Exception case. No any configurations. Allow skin downloading to initialize skin
            // Probably it happens first time after application installing/updating.
            RaveLog.d(TAG, "isNeedDownloadSkin:true");
            return true;
        } else if (currentConfig == null && newConfig != null) {
            // Current config is not saved. Probably it's first time after installation
            RaveLog.d(TAG, "isNeedDownloadSkin:true");
            return true;
        } else if (currentConfig != null && newConfig != null) {
            RaveApplicationConfiguration.ConfigBundle newConfigBundle = newConfig.getConfigBundle();
            RaveApplicationConfiguration.ConfigBundle currentConfigBundle = currentConfig.getConfigBundle();

            // An MD5 that is null on either side cannot be compared, so the skin is downloaded.
            if(currentConfigBundle.getMd5() == null ||
                    newConfigBundle.getMd5() == null) {
                RaveLog.d(TAG, "isNeedDownloadSkin:true");
                return true;
            } else if(!currentConfigBundle.getMd5().equals(newConfigBundle.getMd5())) {
                // Skin version from new configuration doesn't equal saved skin version.
                // It means that config was updated. Skin should be downloaded.
                RaveLog.d(TAG, "isNeedDownloadSkin:true");
                return true;
            } else {
                // Skin version doesn't changed. No need to download. Probably other fields of config was updated.
                return isUnzippedSkinMissing(context, newConfigBundle);
            }
        }

        // Reached only with a non-null context, a null new config and a non-null current one.
        RaveLog.d(TAG, "isNeedDownloadSkin:false");
        return false;
    }

    /**
     * Returns true when the skin has to be unpacked again, meaning the directory is missing or
     * empty. A null directory path returns false.
     */
    public boolean isUnzippedSkinMissing(Context context, RaveApplicationConfiguration.ConfigBundle configBundle) {
        String skinDirPath = Constants.getSkinDefaultDirectoryPath(context);

        if (skinDirPath != null) {
            File skinDir = new File(skinDirPath);
            if (!skinDir.exists()) {
                RaveLog.d(TAG, "isUnzippedSkinMissing:true");
                return true;
            }

            if (skinDir.list().length == 0) {
                RaveLog.d(TAG, "isUnzippedSkinMissing:true");
                return true;
            }
        }

        RaveLog.d(TAG, "isUnzippedSkinMissing:false");
        return false;
    }

    public void startSkinDownloading(Context context, RaveApplicationConfiguration.ConfigBundle configBundle) {
        // A null or empty URL means there is nothing to fetch, so no downloader is created.
        String url = configBundle.getUrl();

        if(TextUtils.isEmpty(url)) {
            // No url of skin to download
            return;
        }

        // Each call creates its own GGSkinDownloader and hands it the parsed URL.
        GGSkinDownloader skinDownloader = new GGSkinDownloader();
        skinDownloader.downloadSkin(context, Uri.parse(url));
    }
}
