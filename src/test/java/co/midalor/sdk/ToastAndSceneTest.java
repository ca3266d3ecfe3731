/*
 * Checks two SDK screens after the rule has started the server and initialised MidaLor: the
 * welcome toast, taken as the newest window the window manager holds, and a scene built from XML
 * and CSS files written into the skin folder, which is shown in the overlay dialog. setUp must
 * first create an activity and pass it to MidaLor.onStart, because both the toast and the scene
 * are given that activity.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.core.RaveToast;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The welcome-back toast after login, and a scene loaded with its CSS files and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ToastAndSceneTest {

    @Rule
    public final RaveTestServer rave = RaveTestServer.initialised();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        MidaLor.onStart(activity);
    }

    @Test
    public void welcomeBackToastShowsTheUsersName() {
        final RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.displayName = "Ann";
        // Pushing the name gives the current user the name that the toast reads. A non-null error
        // fails the test here, before any toast is shown.
        assertNull(RaveTestServer.complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));

        // as the login system shows it once a named user is restored
        RaveToast.setImplementation(null);
        RaveToast.showWelcomeToast(activity, false);

        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        // The toast is taken as the last view added to the window manager, so no other window may
        // be added after the toast is shown.
        View toast = windows.get(windows.size() - 1);
        TextView label = (TextView) XMLSceneUtils.findXMLViewById(toast, "toast-label");
        assertEquals("Welcome back, Ann", label.getText().toString());

        // it slides in, stays 2 s and slides out (0.3 s each way), then leaves the window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling for 3 s covers the 0.3 + 2 + 0.3 = 2.6 s that the toast is on screen, so by then
        // its view must be gone from the window manager's list.
        assertFalse(windowManager.getViews().contains(toast));
    }

    @Test
    public void sceneContextLoadsASceneWithItsCssFilesAndShowsIt() throws Exception {
        // the scene comes as a downloaded skin would, where the assets context looks first
        File folder = new File(Constants.getSkinDefaultDirectoryPath(activity), "resources/default");
        // mkdirs creates the nested resources/default folder under the skin path if it is absent.
        // All three files must exist before the assets cache is reset and the scene is loaded.
        folder.mkdirs();
        Files.write(new File(folder, "TestScene.xml").toPath(), ("<view size=\"{320,480}\" cssFiles=\"TestScene.css TestTitles.css\">"
                + "<label id=\"title\" class=\"big\" text=\"Please Wait\" size=\"{200,40}\"/></view>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "TestScene.css").toPath(), "#title {\n background-color: #ff0000;\n}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "TestTitles.css").toPath(), ".big {\n font-size: 30px;\n}\n".getBytes(StandardCharsets.UTF_8));
        // The reset makes the assets context look up the files just written rather than reuse a
        // lookup it cached earlier.
        RaveAssetsContext.getInstance().resetCachedResources();

        // as a scene of the scene pack shows itself
        RaveSceneContext scene = new RaveSceneContext(activity);
        SceneContextView view = new SceneContextView(activity);
        // The view and the scene are linked both ways before loading. The XML is then loaded into
        // the content view inside the SceneContextView, found by the id that the scene context
        // gives.
        view.setSceneContext(scene);
        scene.setSceneContextView(view);
        scene.loadSceneXML("TestScene.xml", (ViewGroup) view.findViewById(RaveSceneContext.getSceneFragmentContentViewId()));
        scene.applyCSS(view);
        view.show();

        // by default (Android.UseDialogOverlay) scenes go into one overlay dialog over the activity
        Dialog overlay = MidaLor.getManager().getSceneViewManager().getBaseDialog(activity);
        assertTrue(overlay.isShowing());
        assertSame(overlay.findViewById(android.R.id.content), view.getParent());
        TextView title = (TextView) scene.findViewByXMLId("title");
        assertEquals("Please wait", title.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground().getCurrent()).getColor());
        // The qualifiers set mdpi, a density of 1, so the 30px of the .big rule gives a text size
        // of 30.
        assertEquals(30f, title.getTextSize(), 0.01f);

        view.finish();
        assertFalse(overlay.isShowing());
    }
}
