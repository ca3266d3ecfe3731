package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Keyboard of a text field: "Default", "EmailAddress", "URL", "NumberPad" or "PhonePad" (any
 * case). It sets the class and variation of the input type and keeps its flags.
 */
public class PKeyboardTypeAttribute implements IXMLSceneAttribute {

    private enum KeyboardType {
        /**
         * Plain text with no variation; this also clears an earlier email or URL variation.
         */
        Default(InputType.TYPE_CLASS_TEXT),
        EmailAddress(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        URL(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
        /**
         * Number and phone carry no variation bits; any text flags kept from before stay in the
         * value.
         */
        NumberPad(InputType.TYPE_CLASS_NUMBER),
        PhonePad(InputType.TYPE_CLASS_PHONE);

        private final int inputType;

        private KeyboardType(int inputType) {
            this.inputType = inputType;
        }
    }

    private KeyboardType keyboardType;

    @Override
    public void setupValue(String value) {
        // An unknown value leaves the type unset, so apply does nothing.
        for (KeyboardType type : KeyboardType.values()) {
            // Case is ignored, so "url" selects URL; a null value matches nothing.
            if (type.name().equalsIgnoreCase(value)) {
                keyboardType = type;
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (keyboardType == null || buildingResult == null || !(buildingResult.view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) buildingResult.view;
        // Only class and variation are cleared and flags such as capitalization stay, so this and
        // the autocapitalization attribute give the same result in either order.
        int flags = textView.getInputType() & ~(InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        textView.setInputType(flags | keyboardType.inputType);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
        // do nothing
    }
}
