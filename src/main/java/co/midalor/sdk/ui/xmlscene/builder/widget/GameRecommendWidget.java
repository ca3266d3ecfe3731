package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the game recommendation controls.
 */
public class GameRecommendWidget extends AbsPWidgetBuilder {
    /**
     * Only adds its tag; all building is done by AbsPWidgetBuilder.
     */
    public static final String PEGASUS_XML_TAG = "game-recommend-widget";
}
