/*
 * Abstract builder for a relative layout that always holds one TextView tagged with an id chosen
 * by the subclass. createNewView makes the layout, creates and configures the TextView, adds it,
 * and gives the layout an OnGetTextStrategy holding the same id. The layout exposes the text view
 * through ITextViewContainer: on first request it searches its own subtree by that id, then caches
 * the result. Subclasses supply only the id and the default text settings.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.ui.view.PRelativeLayoutCompatible;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.ITextViewContainer;

public abstract class PRelativeLayoutWithTextViewBuilder extends PRelativeLayoutBuilder
{
    protected PCustomLayout createNewView(Context context)
    {
        // The id captured here is the same one assigned to the text view below, which is what lets
        // the later lookup find it.
        final OnGetTextStrategy onGetTextStrategy = new OnGetTextStrategy(getTextViewId());

        PCustomLayout layout;
        if (Build.VERSION.SDK_INT >= 11)
        {
            layout = new MyRelativeLayout(context, onGetTextStrategy);
        }
        else
        {
            layout = new MyRelativeLayoutCompatible(context, onGetTextStrategy);
        }

        TextView textView = new TextView(context);
        XMLSceneUtils.setIdToView(textView, getTextViewId());
        // WRAP_CONTENT in both directions makes the text view size to its own text inside the
        // layout.
        textView.setLayoutParams(new PCustomLayout.LayoutParams(PCustomLayout.LayoutParams.WRAP_CONTENT, PCustomLayout.LayoutParams.WRAP_CONTENT));
        setupDefaultTextViewSettings(textView);
        // This check runs after the subclass settings, so in NOPADDING mode font padding ends up
        // off even if setupDefaultTextViewSettings turned it on.
        if (XMLSceneUtils.textViewMode == XMLSceneUtils.TextViewMode.NOPADDING)
        {
            textView.setIncludeFontPadding(false);
        }

        layout.addView(textView);

        return layout;
    }

    protected abstract String getTextViewId();
    protected abstract void setupDefaultTextViewSettings(TextView textView);

    private static class OnGetTextStrategy
    {
        private final String textViewTag;

        public OnGetTextStrategy(String textViewTag)
        {
            this.textViewTag = textViewTag;
        }

        /**
         * Searches from parentView by the stored id; if a TextView is found it is made visible and
         * returned, otherwise null is returned, for example when that id now belongs to a view of
         * another type.
         */
        TextView getTextView(View parentView)
        {
            View textView = XMLSceneUtils.findXMLViewById(parentView, textViewTag);
            if (textView instanceof TextView)
            {
                textView.setVisibility(View.VISIBLE);
                return (TextView) textView;
            }
            return null;
        }
    }

    private static class MyRelativeLayoutCompatible extends PRelativeLayoutCompatible implements ITextViewContainer
    {
        private TextView textView;
        private final OnGetTextStrategy onGetTextStrategy;

        public MyRelativeLayoutCompatible(Context context, OnGetTextStrategy onGetTextStrategy)
        {
            super(context);
            this.onGetTextStrategy = onGetTextStrategy;
        }

        @Override
        public TextView getTextView()
        {
            // A null lookup is not cached, so the next call searches again; once found, the same
            // TextView is returned on every later call without another search.
            if (textView != null)
            {
                return textView;
            }
            textView = onGetTextStrategy.getTextView(this);
            return textView;
        }
    }

    private static class MyRelativeLayout extends PCustomLayout implements ITextViewContainer
    {
        private TextView textView;
        private final OnGetTextStrategy onGetTextStrategy;

        public MyRelativeLayout(Context context, OnGetTextStrategy onGetTextStrategy)
        {
            super(context);
            this.onGetTextStrategy = onGetTextStrategy;
        }

        @Override
        public TextView getTextView()
        {
            // Same caching as the compatible variant: only a found TextView is kept, so a failed
            // lookup is retried next time.
            if (textView != null)
            {
                return textView;
            }
            textView = onGetTextStrategy.getTextView(this);
            return textView;
        }
    }
}
