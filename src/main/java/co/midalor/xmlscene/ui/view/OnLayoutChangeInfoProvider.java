package co.midalor.xmlscene.ui.view;

/**
 * View that reports its layout changes to compatible listeners.
 */
public interface OnLayoutChangeInfoProvider {

    /**
     * Listeners receive the view's new and old bounds after a layout.
     */
    void addOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener);

    void removeOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener);
}
