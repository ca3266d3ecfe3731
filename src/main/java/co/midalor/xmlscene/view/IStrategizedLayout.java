package co.midalor.xmlscene.view;

import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

/**
 * Layout builder whose children can be placed by a layout strategy.
 */
public interface IStrategizedLayout {

    /**
     * The strategy places the children of the layout this builder makes.
     */
    void setLayoutStrategy(IViewLayoutStrategy layoutStrategy);
}
