package co.midalor.xmlscene;

import android.view.View;

import java.io.Serializable;

/**
 * Resolves the action names given in "onTap" attributes to click listeners.
 */
public interface IOnTapListenerProvider extends Serializable {

    /**
     * @return the listener registered under the name, or null
     */
    View.OnClickListener getListenerByName(String name);
}
