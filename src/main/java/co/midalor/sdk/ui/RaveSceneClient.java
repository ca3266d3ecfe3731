package co.midalor.sdk.ui;

import android.content.Context;

/**
 * The scene client of the system manager, started and stopped with the host activity. The scenes
 * of this build need no work done at those points.
 */
public class RaveSceneClient {

    /**
     * The context is accepted but not kept, since nothing here uses it.
     */
    public RaveSceneClient(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }
}
