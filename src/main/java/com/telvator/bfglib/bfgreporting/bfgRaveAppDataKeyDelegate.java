package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Receives the app data key events of bfgRave: state changes and the results of select and fetch.
 */
public interface bfgRaveAppDataKeyDelegate {
    /**
     * previousAppDataKey is the key in use before the change.
     */
    void bfgRaveAppDataKeyDidChange(String appDataKey, String previousAppDataKey);

    /**
     * Gives the keys that could not be resolved, with the key still current.
     */
    void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> unresolvedKeys, String currentAppDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidSucceed(String currentAppDataKey);

    void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error);

    void bfgRaveSelectAppDataKeyDidSucceed();

    void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error);
}
