// Stand-in for the Android support library (v4 23+): android.support.v4.content.PermissionChecker.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {

    /**
     * Skips the library's app-op check, so only the granted permission counts.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
