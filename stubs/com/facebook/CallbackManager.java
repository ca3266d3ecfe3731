// Stand-in for the Facebook Android SDK 4.x: com.facebook.CallbackManager.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /**
     * The stand-in's login and invite dialogs start no activity (they answer at once), so no
     * activity result ever belongs to this manager.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
