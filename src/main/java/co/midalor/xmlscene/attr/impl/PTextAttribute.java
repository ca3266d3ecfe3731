/*
 * Stores a raw text value and, once the view is built, writes it to the view's TextView. The text
 * is passed through an assets context when the file-level builder supplied one.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Attribute for view which provides text
 */
public class PTextAttribute implements IXMLSceneAttribute {

    /**
     * Set only by the file-level apply, and while it is null the text is shown exactly as written.
     */
    private IAssetsContext assetsContext;
    private String text;

    @Override
    public void setupValue(String value) {
        text = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null) {
            return;
        }
        TextView textView = null;
        // Accepts the view itself if it is a TextView, or the TextView that an ITextViewContainer
        // exposes. Any other view, including a null one, leaves textView null and no text is set.
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        setupText(textView);
    }

    private void setupText(TextView view) {
        if (view == null) {
            return;
        }

        if (assetsContext == null) {
            view.setText(text);
        } else {
            // The raw value goes to the assets context's getString together with the view's
            // context, and the returned text is displayed. This path is taken only if the
            // file-level apply ran earlier with a builder that has an assets context.
            CharSequence localText = assetsContext.getString(view.getContext(), text);
            view.setText(localText);
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        if (fileViewBuilder != null) {
            assetsContext = fileViewBuilder.getAssetsContext();
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder,
                              IXMLSceneConcreteViewBuilder parentViewBuilder) {
        // do nothing
    }
}
