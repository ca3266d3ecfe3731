/*
 * Adds only an XML tag name to AbsPWidgetBuilder, which does all the building.
 */
package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the messages badge.
 */
public class MessagesBadgeWidgetBuilder extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "messages-badge-widget";
}
