/*
 * Robolectric tests that parse XML scene strings and build them into Android views, then check
 * sizes, margins, text, images, tap listeners and lookup of builders by XML id. Every test goes
 * through build: a SAX parse with the test's asset context, then a build under a match-parent
 * relative layout whose tap provider records each onTap name in taps. setUp fixes the scale at a
 * height of 320, so with the class's qualifiers one scene unit is one pixel and the expected
 * numbers can be written directly. OwnIdWidget records its taps in the static widgetTaps, because
 * the factory creates it by class and it cannot reach the test instance.
 */
package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;
import co.midalor.xmlscene.view.impl.PButtonBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * 320 px is the shorter screen side, so with the phone's fixed scale height of 320 one scene unit
 * is one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class XMLSceneTest {

    /**
     * A 4 by 4 bitmap returned for "logo.png"; the image test compares by identity with
     * assertSame, so the same object must come back.
     */
    private final Bitmap logo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    /**
     * onTap names that the root's tap provider handled, in click order; it is fresh for each test
     * instance.
     */
    private final List<String> taps = new ArrayList<String>();
    /**
     * Static state outlives a single test, so setUp clears it before each one.
     */
    private static final List<String> widgetTaps = new ArrayList<String>();

    /**
     * Asset context for parsing and building, giving only what these scenes use.
     */
    private final IAssetsContext assets = new IAssetsContext() {
        @Override
        public InputStream getFile(Context context, String path) {
            return null;
        }

        @Override
        public Bitmap getImage(Context context, String imagePath) {
            // Only "logo.png" resolves; any other image path gets null.
            return "logo.png".equals(imagePath) ? logo : null;
        }

        @Override
        public CharSequence getString(Context context, CharSequence stringCode) {
            // Only "TitleKey" is translated, to "Hello"; every other code comes back unchanged,
            // which is why the button's title "OK" stays "OK"; contentEquals compares by content,
            // since the argument is a CharSequence.
            return "TitleKey".contentEquals(stringCode) ? "Hello" : stringCode;
        }

        @Override
        public Typeface getFont(Context context, String fontLocator, int style) {
            return null;
        }

        @Override
        public XMLSceneViewBuilder getXmlScene(Context context, String path) {
            return null;
        }
    };

    @Before
    public void setUp() {
        // Both scale settings are static, so each test sets them again rather than relying on an
        // earlier test.
        XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;
        XMLSceneUtils.fixedScaleHeight = 320;
        widgetTaps.clear();
    }

    /** Parses the XML as the scene provider does and builds it under a root like the scene context's. */
    private BuildingResult build(String xml) throws Exception {
        XMLSceneParseHandler handler = new XMLSceneParseHandler(assets);
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        XMLSceneViewBuilder sceneBuilder = handler.getParseResult();
        // The parse result is taken before the handler is released.
        handler.release();

        PRelativeLayoutBuilder root = new PRelativeLayoutBuilder();
        // The root fills its parent, like the scene context's root, so percentage and @ sizes in
        // top-level views resolve against it.
        root.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every onTap name maps to a new listener that records that name in taps.
        root.setOnTapListenerProvider(new IOnTapListenerProvider() {
            @Override
            public View.OnClickListener getListenerByName(final String name) {
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taps.add(name);
                    }
                };
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        // The root builder is passed in together with a PCustomLayout made on the same application
        // context.
        return sceneBuilder.build(context, root, new PCustomLayout(context));
    }

    @Test
    public void buildsSceneFromXml() throws Exception {
        // The unknown attribute on the root checks that an attribute with no handler does not stop
        // the build.
        BuildingResult result = build(
                "<view size=\"{320,480}\" layout=\"linear vertical 8\" unknownAttribute=\"x\">"
                + "<label id=\"title\" text=\"TitleKey\" textColor=\"#ff0000\" size=\"{200,40}\"/>"
                + "<imageview id=\"logo\" image=\"logo.png\" size=\"{50,50}\"/>"
                + "<linearLayout id=\"buttons\" layout=\"linear horizontal\" size=\"{320,60}\">"
                + "<button id=\"ok\" title=\"OK\" onTap=\"okTapped\" size=\"{100,40}\"/>"
                + "</linearLayout></view>");
        View root = result.view;
        // At one pixel per unit, {320,480} comes out as 320 by 480 pixels.
        assertEquals(320, root.getLayoutParams().width);
        assertEquals(480, root.getLayoutParams().height);

        TextView title = (TextView) XMLSceneUtils.findXMLViewById(root, "title");
        assertEquals("Hello", title.getText().toString());
        // "#ff0000" is opaque red, the same value as Color.RED.
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(200, title.getLayoutParams().width);

        ImageView image = (ImageView) XMLSceneUtils.findXMLViewById(root, "logo");
        assertSame(logo, ((BitmapDrawable) image.getDrawable().getCurrent()).getBitmap());

        // the linear strategy stacks the children 8 px apart
        LinearLayout buttons = (LinearLayout) XMLSceneUtils.findXMLViewById(root, "buttons");
        // With a gap of 8, the first child starts at 8.
        assertEquals(8, ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin);
        // The image starts after the title: 8 + 40 high + 8 = 56.
        assertEquals(8 + 40 + 8, ((ViewGroup.MarginLayoutParams) image.getLayoutParams()).topMargin);
        // The buttons start after the image: 56 + 50 high + 8 = 114, written here as 8 + 50 + 56.
        assertEquals(8 + 50 + 56, ((ViewGroup.MarginLayoutParams) buttons.getLayoutParams()).topMargin);
        assertEquals(LinearLayout.HORIZONTAL, buttons.getOrientation());

        Button ok = (Button) buttons.getChildAt(0);
        assertEquals("OK", ok.getText().toString());
        // The button's onTap="okTapped" went through the root's provider, so the click records
        // that name.
        ok.performClick();
        assertEquals("okTapped", taps.get(0));

        // Lookup by the XML id returns the builders, not the views, and the "ok" button is built
        // by a PButtonBuilder.
        List<IXMLSceneConcreteViewBuilder> okBuilders = result.findBuildersById("ok");
        assertEquals(1, okBuilders.size());
        assertTrue(okBuilders.get(0) instanceof PButtonBuilder);
    }

    @Test
    public void resolvesSizeAndOriginAgainstParent() throws Exception {
        // Traced for a 200 by 100 parent: in "a", 50% of 200 gives a width of 100, @-20 gives 100
        // - 20 = 80 high, x is 10, and @-30 gives a top of 100 - 30 = 70; so @ is the parent's
        // size on that axis.
        View root = build("<view size=\"{200,100}\">"
                + "<view id=\"a\" frame=\"{{10,@-30},{50%,@-20}}\"/>"
                + "<view id=\"b\" size=\"{@,25%}\"/>"
                + "</view>").view;

        ViewGroup.MarginLayoutParams a = (ViewGroup.MarginLayoutParams)
                XMLSceneUtils.findXMLViewById(root, "a").getLayoutParams();
        assertEquals(100, a.width);
        assertEquals(80, a.height);
        assertEquals(10, a.leftMargin);
        assertEquals(70, a.topMargin);

        // In "b", @ takes the full parent width of 200, and 25% of 100 gives 25.
        ViewGroup.LayoutParams b = XMLSceneUtils.findXMLViewById(root, "b").getLayoutParams();
        assertEquals(200, b.width);
        assertEquals(25, b.height);
    }

    /** A widget with an id of its own, as the login widgets have. */
    public static class OwnIdWidget extends AbsPWidgetBuilder {
        /**
         * The constructor gives the widget its own id of "own-id" before any XML attributes are
         * applied, as the login widgets have.
         */
        public OwnIdWidget() {
            List<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>();
            PIdAttribute ownId = new PIdAttribute();
            ownId.setupValue("own-id");
            attributes.add(ownId);
            addAttributes(attributes);
            // Registers the widget's own listener under "okTapped", so the test can tell this
            // listener from the root provider's, which writes to taps.
            addOnTapListener("okTapped", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    widgetTaps.add("okTapped");
                }
            });
        }
    }

    /** A label with an autoresizing mask and no size keeps wrapping its text once its parent is laid out. */
    @Test
    public void autoresizedLabelKeepsWrappingItsText() throws Exception {
        // The label has an autoresizing mask but no size, inside a view half the root's size.
        View root = build("<view size=\"{320,480}\"><view size=\"{50%,50%}\">"
                + "<label id=\"title\" text=\"TitleKey\" autoresizingMask=\"margin-right margin-left\"/></view></view>").view;
        // Attaching the root to a real activity and running the main looper makes a full layout
        // pass happen.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        View title = XMLSceneUtils.findXMLViewById(root, "title");
        // The label's width stays WRAP_CONTENT and is not fixed to a number during layout, so the
        // label still wraps its text.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, title.getLayoutParams().width);
        assertTrue(title.getWidth() > 0 && title.getHeight() > 0);
    }

    @Test
    public void widgetIsFoundByItsXmlIdAndKeepsItsTapListeners() throws Exception {
        // The factory is a singleton that maps a tag to a builder class, so registering again in
        // each test does not depend on test order.
        XMLSceneViewFactory.getInstance().addBuilder("own-id-widget", OwnIdWidget.class);
        BuildingResult result = build("<view size=\"{320,480}\">"
                + "<own-id-widget id=\"xml-id\"><button onTap=\"okTapped\" size=\"{100,40}\"/></own-id-widget>"
                + "</view>");

        // The builder is found by the XML id even though the widget set "own-id" in its
        // constructor.
        List<IXMLSceneConcreteViewBuilder> builders = result.findBuildersById("xml-id");
        assertEquals(1, builders.size());
        OwnIdWidget widget = (OwnIdWidget) builders.get(0);
        widget.getBuildingResultResult().view.performClick();
        assertEquals(1, widgetTaps.size());
        // The tap reached the widget's own listener only; the root's provider recorded nothing.
        assertTrue(taps.isEmpty());
    }

    /** A widget whose content names no known view builds nothing, and the scene around it still builds. */
    @Test
    public void widgetWithUnknownContentLeavesTheRestOfTheScene() throws Exception {
        // The unknown <no-such-view> inside the widget must not stop the label after the widget
        // from building.
        XMLSceneViewFactory.getInstance().addBuilder("own-id-widget", OwnIdWidget.class);
        View root = build("<view size=\"{320,480}\">"
                + "<own-id-widget id=\"xml-id\"><no-such-view size=\"{100,40}\"/></own-id-widget>"
                + "<label id=\"title\" text=\"TitleKey\" size=\"{200,40}\"/>"
                + "</view>").view;
        assertEquals("Hello", ((TextView) XMLSceneUtils.findXMLViewById(root, "title")).getText().toString());
    }
}
