package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the game center controls.
 */
public class GameCenterWidget extends AbsPWidgetBuilder {
    /**
     * Only adds its tag; all building is done by AbsPWidgetBuilder.
     */
    public static final String PEGASUS_XML_TAG = "game-center-widget";
}
