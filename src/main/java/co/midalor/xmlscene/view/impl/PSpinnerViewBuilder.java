package co.midalor.xmlscene.view.impl;

import android.content.Context;

import co.midalor.xmlscene.ui.view.PProgressBar;

/**
 * Indeterminate progress spinner; an image attribute gives its animation frames.
 */
public class PSpinnerViewBuilder extends AbsPConcreteViewBuilder<PProgressBar> {

    @Override
    protected PProgressBar createNewView(Context context) {
        PProgressBar progressBar = new PProgressBar(context);
        // The spinner is indeterminate, so it keeps looping instead of showing a progress value.
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
