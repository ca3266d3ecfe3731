package co.midalor.xmlscene.attr.impl;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;

/**
 * Image shown while the view is selected. It goes before the plain image: a state list drawable
 * shows its first matching entry, and the plain image matches every state.
 */
public class PImageSelectedAttribute extends PImageAttribute implements IXMLScenePrioritizedAttribute {

    /**
     * getState returns this same array on every call, so it must not be modified.
     */
    private static final int[] SELECTED_STATE = new int[] {android.R.attr.state_selected};

    @Override
    protected int[] getState() {
        return SELECTED_STATE;
    }

    @Override
    public AttributePriority getPriority() {
        // High comes ahead of every Normal attribute, keeping the selected entry before the plain
        // image.
        return AttributePriority.High;
    }
}
