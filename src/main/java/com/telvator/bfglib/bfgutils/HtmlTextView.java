package com.telvator.bfglib.bfgutils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links of an HTML text in a TextView clickable and lets a callback take a tapped link
 * before the default handling (opening the URL) runs.
 */
public class HtmlTextView {

    public interface Callback {
        /** @return true when the tap was handled and the link must not be opened. */
        boolean onClick(View view, String url);
    }

    /** Works on the text the view already shows. The callback may be null. */
    public static void prepareTextView(TextView textView, Callback callback) {
        prepareTextView(textView, callback, textView.getText());
    }

    /** Shows html (markup, or text already styled) in the view. The callback may be null. */
    public static void prepareTextView(TextView textView, final Callback callback, CharSequence html) {
        // Styled text is kept as it is; plain text is parsed as HTML. A null html throws.
        Spanned text = (html instanceof Spanned) ? (Spanned) html : Html.fromHtml(html.toString());
        // A copy, so the spans of the given text stay unchanged.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        for (final URLSpan link : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(link);
            int end = builder.getSpanEnd(link);
            // Range and flags are carried over, so the new span covers the same text as the link
            // it replaces.
            int flags = builder.getSpanFlags(link);
            // Removed first, so only the new span answers a tap.
            builder.removeSpan(link);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With no callback, or one that returns false, the link opens as usual.
                    if (callback == null || !callback.onClick(widget, link.getURL())) {
                        link.onClick(widget);
                    }
                }
            }, start, end, flags);
        }

        textView.setText(builder);
        // Without this movement method, the spans get no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
