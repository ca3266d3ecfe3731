package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the phone book connect controls.
 */
public class PhoneBookConnectWidget extends AbsPWidgetBuilder {
    /**
     * Only adds its tag; all building is done by AbsPWidgetBuilder.
     */
    public static final String PEGASUS_XML_TAG = "phone-book-connect-widget";
}
