package co.midalor.bigfishscenepack.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of a modal window's frame and content.
 */
public class ModalWindowWidgetBuilder extends AbsPWidgetBuilder {
    /**
     * This is the element name in scene XML; renaming it breaks the scenes that use it.
     */
    public static final String PEGASUS_XML_TAG = "modal-window-widget";
}
