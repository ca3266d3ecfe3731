package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Duration, in seconds, of one loop of a spinner's frame animation. It goes before the image
 * attribute, which reads the duration when it builds the animation.
 */
public class PAnimationDurationAttribute implements IXMLScenePrioritizedAttribute {

    private Float duration;

    @Override
    public void setupValue(String value) {
        // A value that is not a number leaves the duration unset, so apply does nothing.
        try {
            duration = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            duration = null;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // Only a PProgressBar takes the duration; other views are left as they are. Seconds become
        // milliseconds, so 1.5 gives 1500.
        if (duration == null || buildingResult == null || !(buildingResult.view instanceof PProgressBar)) {
            return;
        }
        ((PProgressBar) buildingResult.view).setAnimationDuration(duration * 1000);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
        // do nothing
    }

    @Override
    public AttributePriority getPriority() {
        // High comes ahead of every Normal attribute in the reversed order; lowering it can let
        // the image attribute run first.
        return AttributePriority.High;
    }
}
