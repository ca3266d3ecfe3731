package co.midalor.xmlscene.view.layout;

import android.view.View;

import co.midalor.xmlscene.view.BuildingResult;

import java.util.List;

/**
 * Places the built children of a layout before they are added to it.
 */
public interface IViewLayoutStrategy {

    /**
     * Called before the children are added to view, so their layout params can still be changed.
     */
    void apply(View view, List<BuildingResult> uiElements);
}
