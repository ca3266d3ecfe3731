// Stand-in for the game's native engine (its JNI surface): the engine itself is not part of this
// tree, so each call is recorded in order, for a run to print and a test to read.
package com.quanevo.bfg.placeholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameCoreLib {

    public static final List<String> calls = new ArrayList<String>();

    private static synchronized void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    /**
     * No call draws anything or runs game logic; each only appends its name and arguments, such as
     * "render[]".
     */
    public static void init(String packagePath, int width, int height) { record("init", packagePath, width, height); }

    public static void onSurfaceCreated() { record("onSurfaceCreated"); }

    public static void onSurfaceChanged(int width, int height) { record("onSurfaceChanged", width, height); }

    public static void render() { record("render"); }

    public static void onMessage(int id) { record("onMessage", id); }

    public static void onInputEvent(int id, int action, int startX, int startY, int x, int y, int keyCode) {
        record("onInputEvent", id, action, startX, startY, x, y, keyCode);
    }

    public static void onInputMultitouchEvent(int start0X, int start0Y, int x0, int y0, int start1X, int start1Y, int x1, int y1) {
        record("onInputMultitouchEvent", start0X, start0Y, x0, y0, start1X, start1Y, x1, y1);
    }

    public static void onInputEventForce(int id, int action) { record("onInputEventForce", id, action); }
}
