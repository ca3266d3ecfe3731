/*
 * Gives AbsPConcreteViewBuilder a new Switch each time createNewView runs, and inherits all other
 * behavior from that builder.
 */
package co.midalor.bigfishscenepack.widget;

import android.content.Context;
import android.widget.Switch;

import co.midalor.xmlscene.view.impl.AbsPConcreteViewBuilder;

/**
 * On/off switch (API 14 and up).
 */
public class SwitchWidgetBuilder extends AbsPConcreteViewBuilder<Switch> {
    public static final String PEGASUS_XML_TAG = "switch";

    @Override
    protected Switch createNewView(Context context) {
        // Each call makes a new view bound to the context it is given.
        return new Switch(context);
    }
}
