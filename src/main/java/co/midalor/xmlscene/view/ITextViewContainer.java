package co.midalor.xmlscene.view;

import android.widget.TextView;

/**
 * View that holds the text view that text attributes act on.
 */
public interface ITextViewContainer {

    /**
     * This may return null, and text attributes then leave the view alone.
     */
    TextView getTextView();
}
