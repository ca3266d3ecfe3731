package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Text entry field, with the label defaults.
 */
public class PTextFieldBuilder extends PLabelViewBuilder {

    @Override
    protected TextView createNewView(Context context) {
        // EditText is a TextView, so label and text attributes apply to it.
        return new EditText(context);
    }
}
