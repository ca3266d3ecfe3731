/*
 * Tags views with scene ids and looks them up again, and holds global scale and text settings.
 * setIdToView stores an id under a fixed tag key, and findXMLViewById and getId(View) read that
 * same key back. getId(builder) takes the id from a builder's attributes instead. The static
 * fields are public and mutable, so every caller in the process shares them.
 */
package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import java.util.Collection;

public final class XMLSceneUtils {
    public static enum ScaleMode {
        DIPS, FIXED
    };
    
    public static enum TextViewMode {
        DEFAULT, NOPADDING
    };


    /**
     * Searches pre-order, depth-first, so with duplicate ids the first match in child order wins.
     * A null root or id yields null, and ids are compared with equals.
     */
    public static View findXMLViewById(View rootView, Object id) {
        if (rootView == null || id == null) {
            return null;
        }

        // Check this view's own id first, then search its children depth-first.

        Object viewId = rootView.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
        if (viewId != null && viewId.equals(id)) {
            return rootView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) rootView;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = XMLSceneUtils.findXMLViewById(viewGroup.getChildAt(i), id);

                if (view != null) {
                    return view;
                }
            }
        }

        return null;
    }

    /**
     * A null id is stored as is, which clears any earlier id.
     */
    public static void setIdToView(View view, Object id) {
        if (view == null) {
            return;
        }

        view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, id);
    }

    /**
     * Returns the value of the first PIdAttribute found, or null if there is none. The builder
     * must be non-null.
     */
    public static String getId(IXMLSceneConcreteViewBuilder viewBuilder) {
        for (IXMLSceneAttribute attr : (Collection<IXMLSceneAttribute>) viewBuilder.getAttributes()) {
            if (attr instanceof PIdAttribute) {
                return ((PIdAttribute) attr).getValue();
            }
        }

        return null;
    }

    public static String getId(View view) {
        if (view == null) {
            return null;
        }

        Object object = view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);

        // setIdToView accepts any object, but non-String ids come back as null here, even though
        // findXMLViewById can still match them.
        if (object instanceof String) {
            return (String) object;
        }

        return null;
    }

    /**
     * Changing these static fields affects every later reader.
     */
    public static float textScaleHeight = 0.64f;
    public static ScaleMode scaleMode = ScaleMode.FIXED;

    public static int fixedScaleHeight = 0;

    public static TextViewMode textViewMode = TextViewMode.DEFAULT;
}
