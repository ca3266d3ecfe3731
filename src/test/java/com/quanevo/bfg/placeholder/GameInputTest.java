/*
 * Brings a GameActivity to the point where the engine is initialised and the text input view
 * exists. It then sends touches, keys and text and checks, through the static GameCoreLib.calls
 * log, that nothing reaches the engine until onDrawFrame. onDrawFrame passes the queued input in
 * arrival order, followed by the render call. setUp grants storage and creates the OBB file so the
 * game can start, and it clears the log last so that each test compares only its own calls.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Touches, two-finger touches, keys and text entry reach the engine on the next frame. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File obb = new File(JProxy.getExternalResourcesPathMainObb());
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // These renderer calls run the engine start, and the calls it logs are cleared at the end
        // of setUp.
        activity.mView.m_GameViewRender.onSurfaceCreated(null, null);
        activity.mView.m_GameViewRender.onSurfaceChanged(null, 0, 0);
        activity.mView.m_GameViewRender.onDrawFrame(null);

        // the engine asks for the text input view
        InputUtils.mTextEdit = null;
        // The field is static, so it is cleared before the task runs. The text test reads the view
        // the task leaves in it.
        InputUtils.ShowTextInputTask show = new InputUtils.ShowTextInputTask();
        show.w = 200;
        show.h = 40;
        activity.runOnUiThread(show);
        // Idling the main looper runs the posted task before the log is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        GameCoreLib.calls.clear();
    }

    @Test
    public void touchTwoFingersAndKeyReachTheEngineInOrder() {
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 100, 50));
        activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 5, 20, 110, 60));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Input is only queued when it is dispatched, so the log stays empty until the next frame.
        assertEquals(Arrays.asList(), GameCoreLib.calls);

        activity.mView.m_GameViewRender.onDrawFrame(null);

        // Each touch gives pointer, action, the pointer's down position and its current position;
        // the up keeps 10, 20 from its down and adds 15, 25. The pointer down arrives as action 5
        // for pointer 1, with the index bits of 5 | 1 << 8 stripped. The move of both fingers
        // becomes one multitouch call with old and new positions: 10, 20 to 5, 20 and 100, 50 to
        // 110, 60. KEYCODE_A arrives as character 97.
        assertEquals(Arrays.asList("onInputEvent[0, 0, 10, 20, 10, 20, -1]", "onInputEvent[0, 1, 10, 20, 15, 25, -1]",
                "onInputEvent[0, 0, 10, 20, 10, 20, -1]", "onInputEvent[1, 5, 100, 50, 100, 50, -1]",
                "onInputMultitouchEvent[10, 20, 5, 20, 100, 50, 110, 60]", "onInputEvent[-1, 1000, -1, -1, -1, -1, 97]",
                "render[]"), GameCoreLib.calls);
    }

    @Test
    public void textEnteredThroughTheInputConnectionReachesTheEngine() {
        InputConnection connection = InputUtils.mTextEdit.onCreateInputConnection(new EditorInfo());
        connection.commitText("h", 1);
        shadowOf(Looper.getMainLooper()).idle();
        connection.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.mView.m_GameViewRender.onDrawFrame(null);

        // Committing "h" and deleting one character before the cursor each give two events, 1000
        // then 1010. They carry 104 for h and 8 for the deletion.
        assertEquals(Arrays.asList("onInputEvent[-1, 1000, -1, -1, -1, -1, 104]", "onInputEvent[-1, 1010, -1, -1, -1, -1, 104]",
                "onInputEvent[-1, 1000, -1, -1, -1, -1, 8]", "onInputEvent[-1, 1010, -1, -1, -1, -1, 8]",
                "render[]"), GameCoreLib.calls);
    }

    @Test
    public void aFontSizeChangeKeepsTheActivityAndKeysStillReachTheEngine() {
        Configuration larger = new Configuration(activity.getResources().getConfiguration());
        larger.fontScale = 1.3f;
        // assertSame shows the font scale change is handled without recreating the activity, so
        // the same activity, view and renderer stay in use.
        assertSame(activity, controller.configurationChange(larger).get());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        activity.mView.m_GameViewRender.onDrawFrame(null);

        assertEquals(Arrays.asList("onInputEvent[-1, 1000, -1, -1, -1, -1, 104]", "render[]"), GameCoreLib.calls);
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }
}
