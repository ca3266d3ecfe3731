/*
 * Runs CSSEngine over stylesheets kept in memory and checks the styles that end up on real views.
 * The sheets come through a CSSAssetsContext that setUp installs as the engine's static assets
 * context. Each view carries its selectors in a tag under CSS_ENGINE_VIEW_TAG_KEY; an engine loads
 * one or more sheets by path, and applyToHierarchy styles a view and its children. Text sizes are
 * compared through px, which scales CSS pixels the way the settings in setUp imply. The cases are
 * state backgrounds, selector precedence, rule order, comma selector lists and an empty sheet.
 */
package com.valrabex.cssengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrabex.cssengine.drawable.CSSBitmapDrawable;
import com.valrabex.cssengine.style.Qualifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CSSEngineTest {

    /** Serves stylesheets from memory and caches each parsed file, as RaveAssetsContext does. */
    private static class SceneAssets implements CSSAssetsContext {
        /**
         * Sheet text by path, filled in by each test before any engine loads it.
         */
        final Map<String, String> sheets = new HashMap<String, String>();
        /**
         * Parsed qualifiers are kept per path, so engines that load the same path get the same
         * cached collection; JUnit makes a new test instance for each test, so the cache lasts one
         * test.
         */
        private final Map<String, Collection<Qualifier>> parsed = new HashMap<String, Collection<Qualifier>>();

        @Override
        public Collection<Qualifier> getCss(Context context, String path) {
            // Each path is parsed only once; a path never put into sheets throws
            // NullPointerException at getBytes.
            if (!parsed.containsKey(path)) {
                parsed.put(path, CSSParser.parseStream(new ByteArrayInputStream(sheets.get(path).getBytes())));
            }
            return parsed.get(path);
        }

        @Override
        public Bitmap getImage(Context context, String path) {
            // Only the exact path "Images/logo.png" yields a bitmap, 8 by 8 pixels; every other
            // path gives null.
            return "Images/logo.png".equals(path) ? Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) : null;
        }

        @Override
        public Typeface getFont(Context context, String path, int style) {
            // No fonts are served, so every typeface lookup returns null.
            return null;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SceneAssets assets = new SceneAssets();

    @Before
    public void setUp() {
        // The assets context and the scale settings are static, so they are set again before each
        // test.
        CSSEngine.setAssetsContext(assets);
        // 320 matches the divisor in px, and the text scale of 1.0 leaves font sizes unscaled.
        CSSEngine.fixedScaleHeight = 320;
        CSSEngine.textScaleHeight = 1.0f;
    }

    private View styled(View view, String selectors) {
        // The tag holds space-separated selectors, such as "label .title #name" for a type, a
        // class and an id.
        view.setTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY, selectors);
        return view;
    }

    private float px(float cssPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: on a 480×800 screen the shorter side is 480, so 20 CSS px becomes 20 × 480 /
        // 320 = 30 px.
        return cssPx * Math.min(metrics.widthPixels, metrics.heightPixels) / 320f;
    }

    @Test
    public void stylesheetFromAssetsStylesViewHierarchy() {
        assets.sheets.put("Scene.css",
                "/* scene */\n"
                + "label {\n  font-size: 20px; /* body text */\n}\n"
                + ".panel {\n  background-color: #ff0000;\n}\n"
                + ".panel:active {\n  background-color: #0000ff;\n}\n"
                + "#logo {\n  background-image: url(../Images/logo.png);\n  background-color: #00ff00;\n}\n");
        FrameLayout panel = (FrameLayout) styled(new FrameLayout(context), ".panel");
        TextView label = (TextView) styled(new TextView(context), "label");
        View logo = styled(new View(context), "#logo");
        panel.addView(label);
        panel.addView(logo);

        CSSEngine engine = new CSSEngine();
        engine.loadFromAssetsContext(context, "Scene.css");
        engine.applyToHierarchy(panel);

        // The background is a state drawable: getCurrent gives the .panel colour while idle and
        // the :active colour once pressed.
        assertEquals(0xffff0000, ((ColorDrawable) panel.getBackground().getCurrent()).getColor());
        panel.setPressed(true);
        assertEquals(0xff0000ff, ((ColorDrawable) panel.getBackground().getCurrent()).getColor());
        // the colour given after the image in the same block must not drop the image
        assertTrue(logo.getBackground() instanceof CSSBitmapDrawable);
        // The size must survive a comment placed inside the declaration block.
        assertEquals(px(20), label.getTextSize(), 0.01f);
    }

    @Test
    public void idOverClassOverTypeAndSheetsStayApart() {
        assets.sheets.put("A.css", "#name {\n font-size: 30px;\n}\n.title {\n font-size: 20px;\n}\nlabel {\n font-size: 10px;\n}\n");
        assets.sheets.put("B.css", ".title {\n font-size: 40px;\n}\n");
        CSSEngine both = new CSSEngine();
        both.loadFromAssetsContext(context, "A.css");
        both.loadFromAssetsContext(context, "B.css");
        CSSEngine onlyA = new CSSEngine();
        onlyA.loadFromAssetsContext(context, "A.css");

        // This view matches all three rules in A.css, and the id rule's 30px must win over the
        // class and type rules.
        TextView named = (TextView) styled(new TextView(context), "label .title #name");
        TextView titled = (TextView) styled(new TextView(context), "label .title");
        onlyA.applyToHierarchy(named);
        onlyA.applyToHierarchy(titled);
        TextView titledBoth = (TextView) styled(new TextView(context), "label .title");
        both.applyToHierarchy(titledBoth);

        // The id beats class and type; the class beats type, with B.css's later .title overriding
        // A.css only in the engine that loaded both.
        assertEquals(px(30), named.getTextSize(), 0.01f);
        // B.css, loaded by another engine, must not reach this one through the cached qualifiers
        assertEquals(px(20), titled.getTextSize(), 0.01f);
        assertEquals(px(40), titledBoth.getTextSize(), 0.01f);
    }

    @Test
    public void laterBackgroundColourWins() {
        // The same selector appears twice, and the later block's colour must be the one applied.
        assets.sheets.put("Danger.css", ".danger {\n background-color: #00cc44;\n}\n.danger {\n background-color: #cc0000;\n}\n");
        View danger = styled(new View(context), ".danger");
        CSSEngine engine = new CSSEngine();
        engine.loadFromAssetsContext(context, "Danger.css");
        engine.applyToHierarchy(danger);

        assertEquals(0xffcc0000, ((ColorDrawable) danger.getBackground().getCurrent()).getColor());
    }

    @Test
    public void aRuleSharedByTwoSelectorsKeepsToEach() {
        // The comma list shares its colour between .ember and .glow, but .glow must keep the image
        // from its own earlier block.
        assets.sheets.put("Fire.css", ".glow {\n background-image: url(../Images/logo.png);\n}\n.ember, .glow {\n background-color: #884400;\n}\n");
        View glow = styled(new View(context), ".glow");
        View ember = styled(new View(context), ".ember");
        CSSEngine engine = new CSSEngine();
        engine.loadFromAssetsContext(context, "Fire.css");
        engine.applyToHierarchy(glow);
        engine.applyToHierarchy(ember);

        assertEquals(0xff884400, ((ColorDrawable) ember.getBackground().getCurrent()).getColor());
        assertTrue(glow.getBackground() instanceof CSSBitmapDrawable);
    }

    @Test
    public void emptyStylesheetLoadsNothing() {
        // An empty sheet is loaded first and must not stop the next sheet from loading and
        // applying.
        assets.sheets.put("Empty.css", "");
        assets.sheets.put("Danger.css", ".danger {\n background-color: #cc0000;\n}\n");
        View danger = styled(new View(context), ".danger");
        CSSEngine engine = new CSSEngine();
        engine.loadFromAssetsContext(context, "Empty.css");
        engine.loadFromAssetsContext(context, "Danger.css");
        engine.applyToHierarchy(danger);

        assertEquals(0xffcc0000, ((ColorDrawable) danger.getBackground().getCurrent()).getColor());
    }
}
