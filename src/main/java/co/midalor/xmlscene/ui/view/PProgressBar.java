package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Progress spinner that keeps the duration, in milliseconds, of one loop of its frame animation.
 */
public class PProgressBar extends ProgressBar {

    /**
     * Defaults to 2000 ms per loop. This class only stores the value.
     */
    private float animationDuration = 2000.0f;

    public PProgressBar(Context context) {
        super(context);
    }

    public float getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(float animationDuration) {
        this.animationDuration = animationDuration;
    }
}
