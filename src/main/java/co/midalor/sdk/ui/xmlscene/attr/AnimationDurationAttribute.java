/*
 * Scene attribute that parses a duration in seconds from its text and, before the owning view is
 * built, hands it in milliseconds to a WelcomeBackToastWidget owner. setupValue runs first and
 * keeps the value, and onPreBuildView passes it on. Both apply methods do nothing.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Animation duration attribute: how long the toast widget takes to slide in, and again to slide
 * out.
 */
public class AnimationDurationAttribute implements IXMLSceneAttribute {

    /**
     * In seconds; onPreBuildView turns it into 300 ms.
     */
    public static final float DEFAULT_DURATION = 0.3F;

    public static final String ATTRIBUTE_NAME = "animationDuration";

    private float duration = DEFAULT_DURATION;

    @Override
    public void setupValue(String value) {
        // An empty or null value falls back to the default rather than failing.
        if (TextUtils.isEmpty(value)) {
            this.duration = DEFAULT_DURATION;
        } else {
            try {
                // Float.parseFloat accepts forms such as "1.5" or "2".
                this.duration = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // Unparseable text is not reported; it silently becomes the default.
                this.duration = DEFAULT_DURATION;
            }
        }
    }

    /**
     * Does nothing; the value takes effect only in onPreBuildView.
     */
    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        // Owners of any other type ignore the attribute. The long cast truncates, so "0.25" gives
        // 250 ms and "0.0015" gives 1 ms.
        if (ownerContext instanceof WelcomeBackToastWidget) {
            ((WelcomeBackToastWidget)ownerContext).setAnimationDuration((long)(duration * 1000));
        }
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
