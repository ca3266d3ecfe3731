/*
 * Keeps one process-wide registry that maps XML view names to builder classes, and creates a new
 * builder object for each lookup. Built-in names are registered in the private constructor, and
 * addBuilder can add new names or replace existing ones at runtime. getBuilder creates builders
 * through reflection, so every registered class needs an accessible no-argument constructor. Each
 * call returns a fresh instance, because builders carry per-view state such as attributes and
 * children. Keys are matched exactly and are case-sensitive.
 */
package co.midalor.xmlscene.view;

import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.constants.XMLSceneViewNames;
import co.midalor.xmlscene.view.impl.AFrameLayoutBuilder;
import co.midalor.xmlscene.view.impl.AHorizontalViewBuilder;
import co.midalor.xmlscene.view.impl.AScrollViewBuilder;
import co.midalor.xmlscene.view.impl.AViewBuilder;
import co.midalor.xmlscene.view.impl.PBarButtonItemBuilder;
import co.midalor.xmlscene.view.impl.PBorderViewBuilder;
import co.midalor.xmlscene.view.impl.PButtonBuilder;
import co.midalor.xmlscene.view.impl.PGridViewBuilder;
import co.midalor.xmlscene.view.impl.PHtmlLabelBuilder;
import co.midalor.xmlscene.view.impl.PImageViewBuilder;
import co.midalor.xmlscene.view.impl.PLabelViewBuilder;
import co.midalor.xmlscene.view.impl.PLinearLayoutBuilder;
import co.midalor.xmlscene.view.impl.PNavigationItemTitle;
import co.midalor.xmlscene.view.impl.PNavigationItemViewBuilder;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;
import co.midalor.xmlscene.view.impl.PSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PScrollViewBuilder;
import co.midalor.xmlscene.view.impl.PSpinnerViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewCellBuilder;
import co.midalor.xmlscene.view.impl.PTableViewHeaderBuilder;
import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

import java.util.HashMap;

public class XMLSceneViewFactory {
    
    private static final String TAG = XMLSceneViewFactory.class.getSimpleName();

    //*****************************************************************************************************************
    // Constants
    //*****************************************************************************************************************
    //
    
    private static XMLSceneViewFactory instance;
    /**
     * Lock that guards lazy creation of the singleton in getInstance.
     */
    private static final Object syncObject = new Object();

    //*****************************************************************************************************************
    // Members
    //*****************************************************************************************************************
    //

    private final HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>> buildersMap = new
            HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>>();

    //*****************************************************************************************************************
    // Constructors
    //*****************************************************************************************************************
    //
    private XMLSceneViewFactory() {
        // The Android view names come from constants, while the remaining names below are literal,
        // case-sensitive strings; for example "linearLayout" and "RelativeLayout" must be written
        // with that capitalisation.
        buildersMap.put(XMLSceneViewNames.ANDROID_VIEW, AViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_SCROLL_VIEW, AScrollViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_HORIZONTAL_SCROLL_VIEW, AHorizontalViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_FRAME_LAYOUT, AFrameLayoutBuilder.class);
        
        buildersMap.put("scene", PSceneViewBuilder.class);
        buildersMap.put("navigationitem", PNavigationItemViewBuilder.class);
        buildersMap.put("navigationitemtitle", PNavigationItemTitle.class);
        buildersMap.put("barbuttonitem", PBarButtonItemBuilder.class);
        // "view" and "RelativeLayout" are two names for the same builder class.
        buildersMap.put("view", PRelativeLayoutBuilder.class);
        buildersMap.put("scrollview", PScrollViewBuilder.class);
        buildersMap.put("linearLayout", PLinearLayoutBuilder.class);
        buildersMap.put("grid", PGridViewBuilder.class);
        buildersMap.put("label", PLabelViewBuilder.class);
        buildersMap.put("imageview", PImageViewBuilder.class);
        buildersMap.put("RelativeLayout", PRelativeLayoutBuilder.class);
        buildersMap.put("textfield", PTextFieldBuilder.class);
        buildersMap.put("button", PButtonBuilder.class);
        buildersMap.put("tableview", PTableViewBuilder.class);
        buildersMap.put("tableviewcell", PTableViewCellBuilder.class);
        buildersMap.put("spinner-view", PSpinnerViewBuilder.class);
        buildersMap.put("border-view", PBorderViewBuilder.class);
        buildersMap.put("htmllabel", PHtmlLabelBuilder.class);
        buildersMap.put("tableviewheader", PTableViewHeaderBuilder.class);
    }

    /**
     * Creates the factory on first use. The second null check inside the lock stops a thread that
     * waited on the lock from building another instance after the first thread has set it.
     */
    public static XMLSceneViewFactory getInstance() {
        if (instance == null) {
            synchronized (syncObject) {
                if (instance == null) {
                    instance = new XMLSceneViewFactory();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null in two cases: the name is not registered, or the class cannot be instantiated.
     * Callers therefore cannot tell the two apart from the return value alone.
     */
    public IXMLSceneConcreteViewBuilder getBuilder(String viewName) {
        
        IXMLSceneConcreteViewBuilder concreteBuilder = null;        
        Class<? extends IXMLSceneConcreteViewBuilder> clazz = buildersMap.get(viewName);
        
        if (clazz == null) {
            return null;
        }

        try {
            // Class.newInstance calls the no-argument constructor. It throws
            // InstantiationException for an abstract class or one without such a constructor, and
            // IllegalAccessException when that constructor is not accessible; both are logged and
            // give a null result.
            concreteBuilder = clazz.newInstance();
        } catch (InstantiationException instantExc) {
            concreteBuilder = null;
            XMLSceneLog.e(TAG, instantExc.getMessage(), instantExc);
        } catch (IllegalAccessException illegalExc) {
            concreteBuilder = null;
            XMLSceneLog.e(TAG, illegalExc.getMessage(), illegalExc);
        }

        return concreteBuilder;
    }
    
    /**
     * Only checks that the name is registered, so it returns true even when getBuilder would
     * return null because instantiation fails.
     */
    public boolean hasBuilderForViewName(String viewName) {
        return buildersMap.containsKey(viewName);
    }

    /**
     * Registering an existing name replaces its class. For example, addBuilder("label", X.class)
     * makes every later getBuilder("label") return an X instead of a PLabelViewBuilder.
     */
    public void addBuilder(String viewName, Class<? extends IXMLSceneConcreteViewBuilder> clazz) {
        synchronized (buildersMap) {
            buildersMap.put(viewName, clazz);
        }
    }

}
