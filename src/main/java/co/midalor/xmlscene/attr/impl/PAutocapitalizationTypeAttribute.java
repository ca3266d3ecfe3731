/*
 * Scene attribute that sets how a text view capitalizes typed input. setupValue matches the raw
 * value against the enum names, ignoring case. The view-phase apply clears all three
 * capitalization flags from the view's current input type and ORs in the chosen one. The other two
 * phases do nothing, and results whose view is not a TextView are skipped.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Automatic capitals of a text field: "None", "Words", "Sentences" or "AllCharacters" (any case).
 * It replaces the capitalization flag of the input type.
 */
public class PAutocapitalizationTypeAttribute implements IXMLSceneAttribute {

    /**
     * The three capitalization flags are cleared together, so at most one is left set after apply.
     */
    private static final int CAP_FLAGS = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    private enum Autocapitalization {
        None(0),
        Words(InputType.TYPE_TEXT_FLAG_CAP_WORDS),
        Sentences(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
        AllCharacters(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        private final int flag;

        private Autocapitalization(int flag) {
            this.flag = flag;
        }
    }

    private Autocapitalization autocapitalization;

    @Override
    public void setupValue(String value) {
        // An unknown value leaves the type unset, so apply does nothing.
        for (Autocapitalization type : Autocapitalization.values()) {
            // A null value matches no name, because equalsIgnoreCase returns false for null; a
            // later setupValue with an unknown value keeps the earlier match.
            if (type.name().equalsIgnoreCase(value)) {
                autocapitalization = type;
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (autocapitalization == null || buildingResult == null || !(buildingResult.view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) buildingResult.view;
        // Example: an input type of TYPE_CLASS_TEXT | CAP_WORDS with Sentences becomes
        // TYPE_CLASS_TEXT | CAP_SENTENCES, while None, whose flag is 0, just clears
        // capitalization; class, variation and other flags stay.
        textView.setInputType((textView.getInputType() & ~CAP_FLAGS) | autocapitalization.flag);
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
