package co.midalor.xmlscene.view.layout;

import android.widget.RelativeLayout;

/**
 * Centers every child in the layout.
 */
public class CenterViewLayoutStrategy extends RelativeLayoutStrategy {

    public CenterViewLayoutStrategy() {
        // The verb is passed as text, the form a data string takes.
        super(String.valueOf(RelativeLayout.CENTER_IN_PARENT));
    }
}
