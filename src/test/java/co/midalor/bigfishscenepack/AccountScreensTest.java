package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.ui.scene.impl.BigFishMergeDecisionScene;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveYearPickerScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveTestServer;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.SceneContextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowEventData;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.MtsServerStandIn;
import standin.SusiServerStandIn;

/**
 * The account screens, opened through bfgRave as the game opens them, against the Rave,
 * account (Susi) and reporting server stand-ins. Scenes are driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static final String SOURCE = "telvator";
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    // SusiServer keeps the host it read first, so the account server lives as long as the JVM
    private static SusiServerStandIn susi;
    private static MtsServerStandIn mts;
    private static int accounts;
    @Rule
    public final RaveTestServer rave = new RaveTestServer();
    private FragmentActivity activity;
    /** What bfgRave told the game, by delegate method name. */
    private final List<String> told = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        if (susi == null) {
            susi = new SusiServerStandIn();
            susi.start();
            mts = new MtsServerStandIn();
            mts.start();
        }
        // as on a device, the device has an id, before anything (a previous case's threads too) reads it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("RaveSettings.General.ServerURL", rave.server.url());
        config.put("RaveSettings.General.ApplicationID", RaveTestServer.APP_ID);
        config.put(BigFishScenePack.CONSTANT_SETTINGS_SUSI_HOST, susi.url());

        // the game's start (BFGIntegration onCreate, onStart, onResume) on a later launch, with
        // the "rave" settings section and the reporting server set
        boolean started = bfgManager.sharedInstance() != null;
        if (!started) {
            bfgSettings.initializeWithContext(activity);
            bfgSettings.set("first_launch", false);
            bfgSettings.set(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, mts.url());
            bfgSettings.set(bfgSettings.BFG_SETTING_RAVE, config);
        }
        bfgManager.initializeWithActivity(activity, null);
        bfgManager.start(activity);
        bfgManager.resume(activity);
        if (started) {
            // a new test gets new app storage: start the SDK again as bfgRave does
            byte[] json = bfgSettings.writeToJSON(config).getBytes(StandardCharsets.UTF_8);
            assertNull(RaveTestServer.complete(l -> BigFishScenePack.initializeScenePackWithConfig(activity, new ByteArrayInputStream(json), l)));
        }
        RaveTestServer.await(() -> bfgRave.sharedInstance().isRaveInitialized() && MidaLor.isLoggedIn());
        bfgRave.sharedInstance().setDelegate((bfgRave.bfgRaveDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {bfgRave.bfgRaveDelegate.class}, (proxy, method, args) -> told.add(method.getName())));
    }

    @After
    public void tearDown() {
        bfgRave.sharedInstance().setDelegate(null);
        MidaLor.getManager().getSceneViewManager().dismissAll();
        // let the login system finish what it runs, as its answers would be lost with the test
        assertNull(RaveTestServer.complete(l -> ((RaveAuthenticationManagerImpl) MidaLor.authenticationManager).onStart(l)));
    }

    /** Sign in: home, then login with e-mail and password, then the welcome scene. */
    @Test
    public void signInWithEmailLeadsToWelcome() {
        String email = newAccount("secret1");

        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        logIn(email, "secret1");

        awaitScene(RaveWelcomeScene.class);
        assertEquals(View.VISIBLE, view("sign-up-successful").getVisibility());
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(email, MidaLor.getCurrentUser().getEmail());
        tap("sign-up-done");
        assertNull(top());
        assertTrue(told.contains("bfgRaveSignInSucceeded"));
    }

    /** A tap on the sign-in home's Facebook button is put in the sign-in flow report as "sign in FB" and still starts the Facebook sign-in. */
    @Test
    public void facebookTapOnSignInHomeIsReportedAndSignsIn() throws Exception {
        bfgRave.sharedInstance().presentSignIn(activity);
        awaitScene(RaveAuthHomeScene.class);
        List<String> progress = new ArrayList<String>();
        MidaLor.setProgressDisplay((RaveProgressDisplay) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RaveProgressDisplay.class}, (proxy, method, args) -> progress.add(method.getName() + (args == null ? "" : " " + args[0]))));
        touchInTheMiddle(view("sign-in-with-facebook-widget-google-disabled"));
        assertTrue(progress.toString(), progress.contains("show Signing in with Facebook..."));

        // the events bfgRave sends to the reporting server when the scene closes
        Field events = bfgAuthFlowReporting.class.getDeclaredField("mEvents");
        events.setAccessible(true);
        List<?> flow = (List<?>) events.get(scene(RaveAuthHomeScene.class).getAuthFlowReporting());
        assertEquals(1, flow.stream().map(e -> (bfgAuthFlowEventData) e).filter(e -> "authStart".equals(e.uiName) && "sign in FB".equals(e.hotSpot)).count());
    }

    /** A signed-in player starting the game gets the welcome toast 2 s after the splash. */
    @Test
    public void signedInPlayerSeesWelcomeToastAfterTheSplash() {
        signInAsAnn();

        // the branding splash the cold start opened (not run by Robolectric) ends
        Robolectric.buildActivity(bfgBrandingViewController.class).setup().pause().stop().destroy();
        idle();
        assertNull(welcomeName());
        // WelcomeToast counts the 2 s on a java.util.Timer, i.e. in real time
        RaveTestServer.await(() -> welcomeName() != null);
        assertEquals("Ann", welcomeName());
    }

    /** A player who returns twice within 2 s gets one toast, with a greeting; a later pause and resume shows none. */
    @Test
    public void welcomeToastShowsOnceAfterTwoReturns() throws InterruptedException {
        signInAsAnn();

        // what the game calls each time the player returns
        WelcomeToast.showIfLoggedIn(activity);
        WelcomeToast.showIfLoggedIn(activity);
        RaveTestServer.await(() -> welcomeName() != null);
        AlertDialog toast = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome back", ((TextView) toast.findViewById(R.id.af_welcome_welcome_label)).getText().toString());
        bfgManager.pause(activity);
        bfgManager.resume(activity);
        idle();
        // a toast still observed would show 2 s after the resume
        Thread.sleep(2500);
        idle();
        assertSame(toast, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A password under 5 letters is refused before any call; a wrong one by the account server. */
    @Test
    public void loginRefusesShortAndWrongPasswords() {
        String email = newAccount("secret1");
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);

        logIn(email, "abcd");
        assertEquals(View.VISIBLE, view("primary-password-error").getVisibility());
        assertFalse(rave.server.requests().contains("GET /v5/" + SOURCE + "/email/verify"));

        type("login-password-field", "wrong12");
        tap("sign-in-button");
        RaveTestServer.await(() -> dialogText() != null);
        assertTrue(dialogText(), dialogText().contains("The password is not correct."));
        assertFalse(MidaLor.isAuthenticated());
        assertTrue(top() instanceof RaveLoginScene);
    }

    /** Sign up in the "us" region: the year picker gives the year; over 13 signs in. */
    @Test
    public void signUpInUsWithBirthYearOver13SignsIn() {
        String email = "new" + (++accounts) + "@example.com";
        openSignUp(email, "secret1");
        pickBirthYear(YEAR - 20);
        assertEquals(String.valueOf(YEAR - 20), ((TextView) view("year-of-birth-label")).getText().toString());
        tap("signup-button");

        awaitScene(RaveWelcomeScene.class);
        assertEquals(View.VISIBLE, view("sign-up-successful").getVisibility());
        assertTrue(MidaLor.isAuthenticated());
        assertEquals(email, MidaLor.getCurrentUser().getEmail());
        // the account server now knows the account and its password
        assertTrue(signIn(email, "secret1"));
    }

    /** COPPA: a birth year under 13 years ago is refused and nobody is signed up. */
    @Test
    public void signUpInUsRefusesBirthYearUnder13() {
        String email = "young" + (++accounts) + "@example.com";
        openSignUp(email, "secret1");
        pickBirthYear(YEAR - 10);
        tap("signup-button");

        awaitScene(RaveWelcomeScene.class);
        assertEquals(View.VISIBLE, view("sign-up-coppa-failure").getVisibility());
        assertFalse(MidaLor.isAuthenticated());
        assertFalse(signIn(email, "secret1"));
    }

    /** Forgot password: the login's forgot link sends the mail and shows "email sent". */
    @Test
    public void forgotPasswordShowsEmailSent() {
        String email = newAccount("secret1");
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        type("login-email-field", email);
        tap("forgot-password-button");
        awaitScene(RaveForgotPasswordScene.class);
        type("login-email-field", email);
        tap("send-email-button");

        RaveTestServer.await(() -> view("email-sent-scene").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view("forgot-password-scene").getVisibility());
    }

    /** The forgot link takes the e-mail typed in the login, not one sent before. */
    @Test
    public void forgotPasswordTakesTheTypedEmail() {
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        logIn("earlier@example.com", "");
        type("login-email-field", "nobody@example.com");
        tap("forgot-password-button");
        awaitScene(RaveForgotPasswordScene.class);
        assertEquals("nobody@example.com", ((TextView) view("login-email-field")).getText().toString());
    }

    /** Account info opens with no error shown. */
    @Test
    public void accountInfoOpensWithNoError() {
        signInThroughScenes(newAccount("secret1"));

        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAccountInfoScene.class);
        assertFalse(view("primary-email-error").isShown());
        assertFalse(view("secondary-email-error").isShown());
    }

    /** A guest opening the profile signs in first, then gets the account info. */
    @Test
    public void guestOpeningProfileSignsInThenSeesAccountInfo() {
        String email = newAccount("secret1");

        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAuthHomeScene.class);
        tap("login-with-email-button");
        awaitScene(RaveLoginScene.class);
        logIn(email, "secret1");
        awaitScene(RaveWelcomeScene.class);
        tap("sign-up-done");
        awaitScene(RaveAccountInfoScene.class);
        assertFalse(told.contains("bfgRaveProfileFailedWithError"));
    }

    /** Account info: a 3-letter display name is refused, an 8-letter one is saved. */
    @Test
    public void accountInfoSavesDisplayNameOf4To16Letters() {
        signInThroughScenes(newAccount("secret1"));

        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAccountInfoScene.class);
        type("login-email-field", "Bob");
        tap("save-button");
        assertEquals(View.VISIBLE, view("primary-email-error").getVisibility());
        assertFalse(rave.server.requests().contains("PUT /v5/me"));

        type("login-email-field", "Robert12");
        view("save-button").performClick();
        // the progress dialog shows while the call runs
        BigFishProgressDialog progress = scene(BigFishProgressDialog.class);
        assertNotNull(progress);
        assertEquals("Saving profile...", ((TextView) progress.findViewByXMLId("status-label")).getText().toString());

        RaveTestServer.await(() -> scene(RaveAccountInfoScene.class) == null);
        assertNull(scene(BigFishProgressDialog.class));
        assertEquals("Robert12", MidaLor.getCurrentUser().getDisplayName());
        assertTrue(rave.server.requests().contains("PUT /v5/me"));
        assertTrue(told.contains("bfgRaveChangeDisplayNameDidSucceed"));
    }

    /** A save the server refuses shows the error and keeps account info open. */
    @Test
    public void accountInfoStaysOpenWhenTheSaveFails() {
        signInThroughScenes(newAccount("secret1"));

        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAccountInfoScene.class);
        RaveTestServer.await(() -> scene(BigFishProgressDialog.class) == null);
        rave.server.endSessions();
        type("login-email-field", "Robert12");
        tap("save-button");

        RaveTestServer.await(() -> dialogText() != null);
        assertNotNull(scene(RaveAccountInfoScene.class));
    }

    /** Sign out from the account info scene logs the user out and closes the scenes. */
    @Test
    public void signOutFromAccountInfoLogsOut() {
        signInThroughScenes(newAccount("secret1"));

        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAccountInfoScene.class);
        tap("sign-out-button");
        awaitScene(RaveSignOutScene.class);
        int sessions = Collections.frequency(rave.server.requests(), "POST /v5/auth/sessions");
        tap("sign-out-confirm-button");

        // the scenes close and a new guest gets a session, once its reply is in
        RaveTestServer.await(() -> top() == null
                && Collections.frequency(rave.server.requests(), "POST /v5/auth/sessions") > sessions
                && MidaLor.isLoggedInAsGuest());
        assertTrue(rave.server.requests().contains("DELETE /v5/auth/sessions"));
        assertTrue(MidaLor.isLoggedInAsGuest());
    }

    /** A player with an e-mail who disconnects Facebook, their only connected login, stays signed in. */
    @Test
    public void playerWithEmailDisconnectsTheirOnlyLogin() {
        signInThroughScenes(newAccount("secret1"));
        User me = MidaLor.getCurrentUser().getDaoUser();
        me.setFbUid("1001");
        MidaLor.getManager().getMeManager().getCache().saveUserPartial(me);

        assertNull(RaveTestServer.complete(l -> MidaLor.authenticationManager.disconnectFrom("Facebook", l)));
        assertTrue(MidaLor.isAuthenticated());
    }

    /** Find friends and merge decision open with their views; the decision is handed on. */
    @Test
    public void findFriendsAndMergeDecisionOpenWithTheirViews() {
        FindFriendsScene friends = new FindFriendsScene(activity);
        friends.show();
        awaitScene(FindFriendsScene.class);
        for (String id : new String[] {"facebook-connect-widget", "gplus-connect-widget", "phone-book-connect-widget"}) {
            assertNotNull(id, view(id));
        }
        friends.finish();

        BigFishMergeDecisionScene merge = new BigFishMergeDecisionScene(activity);
        merge.setCurrentUser(MidaLor.getCurrentUser());
        merge.setOtherUser(MidaLor.getCurrentUser());
        AtomicReference<Boolean> decision = new AtomicReference<Boolean>();
        merge.setMergeDecisionListener(decision::set);
        merge.show();
        awaitScene(BigFishMergeDecisionScene.class);
        assertNotNull(view("current-user-displayname"));
        assertNotNull(view("other-user-email"));
        tap("merge-button");
        assertEquals(Boolean.TRUE, decision.get());
        assertNull(top());
    }

    /** A tap in the middle of a text field focuses it, in sign-up, login, forgot password and account info. */
    @Test
    public void tapInTheMiddleOfATextFieldFocusesIt() {
        openFromSignInHome("register-with-email-button", RaveSignUpEmailScene.class);
        tapInTheMiddle("login-password-field", "login-email-field");
        MidaLor.getManager().getSceneViewManager().dismissAll();
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        tapInTheMiddle("login-password-field", "login-email-field");
        tap("forgot-password-button");
        awaitScene(RaveForgotPasswordScene.class);
        tapInTheMiddle("login-email-field");
        MidaLor.getManager().getSceneViewManager().dismissAll();
        signInThroughScenes(newAccount("secret1"));
        bfgRave.sharedInstance().presentProfile(activity);
        awaitScene(RaveAccountInfoScene.class);
        // the account details are fetched under a progress dialog first
        RaveTestServer.await(() -> scene(BigFishProgressDialog.class) == null);
        tapInTheMiddle("login-email-field");
    }

    /** On a 470x320dp landscape screen every login control shows and its texts stand out. */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void loginSceneFitsLandscapeWithReadableTexts() {
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        // a mistyped login shows the error texts and the clear links too
        logIn("nobody", "abcd");
        RaveTestServer.await(() -> !view("content-view").isLayoutRequested());
        List<TextView> texts = new ArrayList<TextView>();
        shownTexts(view("content-view"), texts);
        for (TextView text : texts) {
            assertTrue(text.getText() + " has no height", text.getHeight() > 0);
            // contrast ratio of the text and what is behind it, at least 3:1
            double light = Color.luminance(text.getCurrentTextColor()) + 0.05, back = Color.luminance(behind(text)) + 0.05;
            assertTrue(text.getText() + " can't be read", Math.max(light, back) / Math.min(light, back) >= 3);
        }
    }

    // ---------------------------------------------------------------------------------------

    /** An account made earlier (e.g. on another device): known to the account and Rave servers. */
    private String newAccount(String password) {
        String email = "player" + (++accounts) + "@example.com";
        AtomicReference<Boolean> done = new AtomicReference<Boolean>();
        SusiAPI.getInstance().signUp(email, password, (response, e) -> done.set(response != null && response.success));
        RaveTestServer.await(() -> done.get() != null);
        assertTrue(done.get());
        rave.server.addThirdPartyUser(SOURCE, email);
        return email;
    }

    private boolean signIn(String email, String password) {
        AtomicReference<Boolean> done = new AtomicReference<Boolean>();
        SusiAPI.getInstance().signIn(email, password, (response, e) -> done.set(response != null && response.success));
        RaveTestServer.await(() -> done.get() != null);
        return done.get();
    }

    private void signInThroughScenes(String email) {
        openFromSignInHome("login-with-email-button", RaveLoginScene.class);
        logIn(email, "secret1");
        awaitScene(RaveWelcomeScene.class);
        tap("sign-up-done");
        RaveTestServer.await(() -> top() == null);
    }

    /** The sign-in home, opened as the game opens it, then the scene its button leads to. */
    private void openFromSignInHome(String button, Class<? extends RaveSceneContext> scene) {
        bfgRave.sharedInstance().presentSignIn(activity);
        awaitScene(RaveAuthHomeScene.class);
        tap(button);
        awaitScene(scene);
    }

    /** The login scene's fields filled in and sent. */
    private void logIn(String email, String password) {
        type("login-email-field", email);
        type("login-password-field", password);
        tap("sign-in-button");
    }

    private void openSignUp(String email, String password) {
        openFromSignInHome("register-with-email-button", RaveSignUpEmailScene.class);
        assertEquals(View.VISIBLE, view("coppa-appearance").getVisibility());
        type("login-email-field", email);
        type("login-password-field", password);
    }

    private void pickBirthYear(int year) {
        tap("year-of-birth-label");
        awaitScene(RaveYearPickerScene.class);
        ListView years = (ListView) ((ViewGroup) view("year-picker-list-view")).getChildAt(0);
        int position = YEAR - year;
        years.performItemClick(years.getAdapter().getView(position, null, years), position, position);
        idle();
        awaitScene(RaveSignUpEmailScene.class);
    }

    /** A new account signed in through the scenes, its display name set to "Ann". */
    private void signInAsAnn() {
        signInThroughScenes(newAccount("secret1"));
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.displayName = "Ann";
        assertNull(RaveTestServer.complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
    }

    /** Taps each field in the middle of the field image it sits on, as a finger does, and checks that it takes the focus. */
    private void tapInTheMiddle(String... fields) {
        for (String id : fields) {
            View field = view(id);
            assertFalse(id, field.isFocused());
            touchInTheMiddle((View) field.getParent());
            assertTrue(id, field.isFocused());
        }
    }

    /** A finger's tap in the middle of the view, sent through the window as a device sends it. */
    private static void touchInTheMiddle(View box) {
        RaveTestServer.await(() -> !box.isLayoutRequested());
        int[] at = new int[2];
        box.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            box.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f, 0));
        }
        idle();
    }

    private static void shownTexts(View view, List<TextView> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The colour behind a view: its own opaque background, the text field's shown image, or the first opaque background above. */
    private static int behind(View view) {
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255) {
                return ((ColorDrawable) v.getBackground()).getColor();
            }
            ViewGroup box = (ViewGroup) v.getParent();
            for (int i = 0; v instanceof EditText && i < box.getChildCount(); i++) {
                if (box.getChildAt(i) instanceof ImageView && box.getChildAt(i).isShown()) {
                    return ((BitmapDrawable) ((ImageView) box.getChildAt(i)).getDrawable().getCurrent()).getBitmap().getPixel(1, 1);
                }
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RaveSceneContext top() {
        SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        return view == null ? null : view.getSceneContext();
    }

    private void awaitScene(Class<? extends RaveSceneContext> type) {
        RaveTestServer.await(() -> type.isInstance(top()));
    }

    /** The newest scene of the type in the scene overlay, dialogs included. */
    private <T extends RaveSceneContext> T scene(Class<T> type) {
        Dialog overlay = MidaLor.getManager().getSceneViewManager().getBaseDialog(activity);
        ViewGroup content = overlay == null ? null : (ViewGroup) overlay.findViewById(android.R.id.content);
        for (int i = content == null ? -1 : content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof SceneContextView && type.isInstance(((SceneContextView) child).getSceneContext())) {
                return type.cast(((SceneContextView) child).getSceneContext());
            }
        }
        return null;
    }

    private View view(String id) {
        return top().findViewByXMLId(id);
    }

    private void type(String id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void tap(String id) {
        assertTrue(id, view(id).performClick());
        idle();
    }

    /** The name on the welcome toast showing, or null. */
    private String welcomeName() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView name = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.af_welcome_user_name);
        return name == null ? null : name.getText().toString();
    }

    /** The text of the error dialog shown over the scenes, or null. */
    private String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || !(shadowOf(dialog).getView() instanceof TextView)) {
            return null;
        }
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }
}
