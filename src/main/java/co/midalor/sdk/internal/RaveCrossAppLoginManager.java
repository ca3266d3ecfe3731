package co.midalor.sdk.internal;

import android.Manifest;
import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.cal.CALV30Support;
import co.midalor.util.logger.RaveLog;

import java.util.regex.Pattern;

/**
 * Shares a login UUID between apps on the device through external storage. Every read and write
 * depends on the external storage permission.
 */
public class RaveCrossAppLoginManager {
    
    public static class CALData {
        public String username;
        public String uuid;
        public String server;
        public boolean isAnonymous;
        public long lastModified;
    }
    
    public static class CALResult extends CALData {
        /**
         * Only toResult sets this. Results that come back early keep the default of false.
         */
        public boolean needsNewSID; // if true, must perform initial Rave sync and grab the uuid
        public boolean noPermission; // no permission to read CAL data
    }
    
    private Context context;
    private CALV30Support v30support;
    
    public RaveCrossAppLoginManager(Context context) {
        this.context = context;
        this.v30support = new CALV30Support(context);
    }

    public void setContext(Context context) {
        this.context = context;
        this.v30support.setContext(context);
    }

    public CALResult update(String currentUUID, RaveUser.RaveUserState userState, boolean hasUploadedLoginInfo) {
        CALResult result = new CALResult();
        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            // if CAL is disabled, fail fast. The caller will still use currentUUID, which is right for
            // the disabled case.
            return result;
        }
                
        // use the v30 CAL data
        CALData calData = null;
        // Without the permission the result is empty and noPermission is set, and calData stays
        // null so the v30 data is never read.
        if(!RavePermissionManager.checkPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            result.noPermission = true;
        }
        else {
            calData = this.v30support.readCALData();
        }
        if(calData != null) {
            // Only a UUID of exactly 32 alphanumeric characters is accepted. Other values are
            // logged and ignored, and the empty result is returned. A null UUID would throw here.
            if(!Pattern.matches("[0-9a-zA-Z]{32}", calData.uuid)) {
                // v3.0 UUID format
                RaveLog.e(TAG, "Invalid UUID in v30 CAL data, ignoring");
            }
            else {
                RaveLog.d(TAG, "Using v30 CAL data");
                result = this.toResult(currentUUID, userState, calData, hasUploadedLoginInfo);
            }
        }
        return result;
    }
    
    /**
     * Decides whether the UUID from the shared data should replace the current session. The
     * username, UUID and anonymous flag are copied from it in every case.
     */
    private CALResult toResult(String currentUUID, RaveUser.RaveUserState userState, CALData calData, boolean hasUploadedLoginInfo) {
        CALResult result = new CALResult();
        result.username = calData.username;
        result.uuid = calData.uuid;
        result.isAnonymous = calData.isAnonymous;
        if(currentUUID == null && calData.uuid != null) {
            // we're not logged in - use UUID from cal and sync
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + calData.uuid);
            result.needsNewSID = true;
        }
        else if(currentUUID != null && currentUUID.equals(calData.uuid)) {
            // we're already logged in with that UUID - all good
            result.needsNewSID = false;
        } else if(hasBetterState(userState, calData.isAnonymous) || 
                shouldCALDeferred(userState, calData.isAnonymous, currentUUID, calData.uuid, hasUploadedLoginInfo)) {
            // user has a "better" login state than anonymous in the CAL file - use CAL as the source of truth
            // or
            // anonymous users become authenticated on CAL login leaving on the device CAL while logging in on real device
            RaveLog.d(TAG, "Cross app login enabled - shared uuid is " + calData.uuid);
            result.needsNewSID = true;
        }
        else {
            // default: keep using the current UUID, still need it when sync'ing to server
            result.needsNewSID = false;
        }
        return result;
    }
    
    /**
     * An authenticated user never yields to the shared data. A user who is not authenticated
     * yields only to data that is not anonymous.
     */
    private boolean hasBetterState(RaveUser.RaveUserState userState, boolean isCalAnon) {
        if(userState == RaveUser.RaveUserState.AUTHENTICATED) {
            // authenticated users are best - never log them out
            return false;
        }
        // active users are only better than anonymous
        return !isCalAnon;
    }
    
    private boolean shouldCALDeferred(RaveUser.RaveUserState userState, boolean isCalAnon, String currentUUID, String calDataUUID, boolean hasUploadedLoginInfo) {
        if(!hasUploadedLoginInfo) {
            return false;
        }
        if(!RaveSettings.getAsBoolean(RaveSettings.Android.MergeAnonOnDeferredCAL)) {
            return false;
        }
        // Reached only when currentUUID is non-null and different from the shared UUID, so
        // equals() here cannot see a null receiver.
        return userState == RaveUser.RaveUserState.ANONYMOUS && isCalAnon && !currentUUID.equals(calDataUUID);
    }
    
    public void save(String userName, String uuid, RaveUser.RaveUserState userState) {
        // be defensive if someone called save without checking enablement
        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            return;
        }
        if(!RavePermissionManager.checkPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        actuallySave(userName, uuid, userState);
    }

    private void actuallySave(String userName, String uuid, RaveUser.RaveUserState userState) {
        // we never want to store an anonymous user's ID if there is an active user's ID on this device
        // so don't overwrite a valid ID if the user is anonymous
        CALResult existingCal = this.update(uuid, userState, false);
        // The existing data is overwritten when the user is authenticated, when the stored entry
        // is anonymous, or when no valid entry exists. This keeps an anonymous ID from replacing
        // an active one.
        if(userState == RaveUser.RaveUserState.AUTHENTICATED ||
                existingCal.isAnonymous ||
                existingCal.uuid == null) {
            CALData newData = new CALData();
            newData.username = userName;
            newData.uuid = uuid;
            newData.isAnonymous = (userState == RaveUser.RaveUserState.ANONYMOUS);
            this.v30support.writeCALData(newData);
        }
    }
    
    public void logOut() {
        // be defensive if someone called logOut without checking enablement
        if(!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
            return;
        }
        
        this.v30support.logOut();
    }

    public void clearCALData() {
        this.v30support.clearCALData();
    }

    /**
     * True unless the candidate is more than 2000 ms newer. For example, existing=10000 and
     * candidate=12000 gives true, while candidate=12001 gives false.
     */
    public static boolean isNewerWithEpsilon(long existing, long candidate) {
        final long twoSeconds = (2 * 1000);
        // if the existing file has a time within 2 seconds after the candidate file
        if(candidate - twoSeconds <= existing) {
            return true;
        }
        return false;
    }

    private static final String TAG = "RaveCrossAppLoginManager";
}
