/*
 * Maps attribute names from scene XML to attribute classes and builds a configured instance for
 * each name and value pair. The parse handler calls create for every attribute of every element
 * and hands the result, which may be null, to the view builder. One lazily created shared instance
 * holds the map, which is filled with the built-in names when it is constructed. addAttribute and
 * addAttributes can add or replace entries afterwards, and later calls to create then use the new
 * class.
 */
package co.midalor.xmlscene.attr;

import android.text.TextUtils;
import android.util.Pair;

import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.attr.impl.PAnimationDurationAttribute;
import co.midalor.xmlscene.attr.impl.PAutocapitalizationTypeAttribute;
import co.midalor.xmlscene.attr.impl.PAutoresizingMaskAttribute;
import co.midalor.xmlscene.attr.impl.PBackgroundColorAttribute;
import co.midalor.xmlscene.attr.impl.PBackgroundImageAttribute;
import co.midalor.xmlscene.attr.impl.PBorderImageAttribute;
import co.midalor.xmlscene.attr.impl.PBorderStyleAttribute;
import co.midalor.xmlscene.attr.impl.PEdgeInsetsAttribute;
import co.midalor.xmlscene.attr.impl.PFontAttribute;
import co.midalor.xmlscene.attr.impl.PFrameAttribute;
import co.midalor.xmlscene.attr.impl.PHiddenAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.attr.impl.PImageAttribute;
import co.midalor.xmlscene.attr.impl.PImageSelectedAttribute;
import co.midalor.xmlscene.attr.impl.PImplementerAttribute;
import co.midalor.xmlscene.attr.impl.PKeyboardTypeAttribute;
import co.midalor.xmlscene.attr.impl.PLayoutAttribute;
import co.midalor.xmlscene.attr.impl.PLineBreakModeAttribute;
import co.midalor.xmlscene.attr.impl.PListViewContentType;
import co.midalor.xmlscene.attr.impl.PNumberOfLinesAttribute;
import co.midalor.xmlscene.attr.impl.POnTapAttribute;
import co.midalor.xmlscene.attr.impl.PPaddingAttribute;
import co.midalor.xmlscene.attr.impl.PPagingEnabledAttribute;
import co.midalor.xmlscene.attr.impl.PPlaceholderAttribute;
import co.midalor.xmlscene.attr.impl.PPositionAttribute;
import co.midalor.xmlscene.attr.impl.PSecureTextEntryAttribute;
import co.midalor.xmlscene.attr.impl.PSeparatorStyleAttribute;
import co.midalor.xmlscene.attr.impl.PShowsHorizontalScrollIndicatorAttribute;
import co.midalor.xmlscene.attr.impl.PShowsVerticalScrollIndicatorAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.attr.impl.PTextAttribute;
import co.midalor.xmlscene.attr.impl.PTextColorAttribute;
import co.midalor.xmlscene.attr.impl.PTextDecorationAttribute;
import co.midalor.xmlscene.attr.impl.PTextShadowColorAttribute;
import co.midalor.xmlscene.attr.impl.PTextShadowOffsetAttribute;
import co.midalor.xmlscene.attr.impl.PTitleEdgeInsetsAttribute;
import co.midalor.xmlscene.attr.impl.PViewControllerInsetsAttribute;
import co.midalor.xmlscene.attr.impl.PViewPositionAttribute;
import co.midalor.xmlscene.attr.impl.PXmlFileAttribute;

import java.util.Collection;
import java.util.HashMap;

/**
 * Keys are exact, case-sensitive XML attribute names; values are classes that create instantiates
 * reflectively, once per attribute, so each registered class needs an accessible no-argument
 * constructor. Several names may share one class.
 */
public class XMLSceneAttributeFactory {

    // Constants //////////////////////////////////////////////////////////////
    
    /** Simple log tag. */
    private static final String TAG = "XMLSceneAttributeFactory";
    
    
    // Class attributes ///////////////////////////////////////////////////////
    
    /** Sync object. */
    private static final Object syncObject = new Object();
    
    /** XMLSceneAttributeFactory instance. */
    private static XMLSceneAttributeFactory instance;
    
    /** Attributes interfaces stash. */
    private final HashMap<String, Class<? extends IXMLSceneAttribute>> attrsHashMap = 
            new HashMap<String, Class<? extends IXMLSceneAttribute>>();
    
    
    // Private constructors ///////////////////////////////////////////////////
    
    /**
     * Default constructor.
     */
    private XMLSceneAttributeFactory() {
        // fill hash map with attributes names and their interfaces implementations
        attrsHashMap.put("frame", PFrameAttribute.class);
        attrsHashMap.put("size", PSizeAttribute.class);
        attrsHashMap.put("layout", PLayoutAttribute.class);
        attrsHashMap.put("text", PTextAttribute.class);
        attrsHashMap.put("id", PIdAttribute.class);
        attrsHashMap.put("image", PImageAttribute.class);
        attrsHashMap.put("textAlignment", PTextAligmentAttribute.class);
        attrsHashMap.put("textDecoration", PTextDecorationAttribute.class);
        attrsHashMap.put("placeholder", PPlaceholderAttribute.class);
        attrsHashMap.put("borderStyle", PBorderStyleAttribute.class);
        attrsHashMap.put("secureTextEntry", PSecureTextEntryAttribute.class);
        // "title" reuses PTextAttribute, so title and text attributes produce the same kind of
        // object.
        attrsHashMap.put("title", PTextAttribute.class);
        attrsHashMap.put("onTap", POnTapAttribute.class);
        attrsHashMap.put("position", PPositionAttribute.class);
        attrsHashMap.put("backgroundImage", PBackgroundImageAttribute.class);
        attrsHashMap.put("separatorStyle", PSeparatorStyleAttribute.class);
        attrsHashMap.put("cells", PListViewContentType.class);
        attrsHashMap.put("numberOfLines", PNumberOfLinesAttribute.class);
        attrsHashMap.put("showsHorizontalScrollIndicator", PShowsHorizontalScrollIndicatorAttribute.class);
        attrsHashMap.put("showsVerticalScrollIndicator", PShowsVerticalScrollIndicatorAttribute.class);
        attrsHashMap.put("pagingEnabled", PPagingEnabledAttribute.class);
        attrsHashMap.put("xmlFile", PXmlFileAttribute.class);
        // This name uses an underscore, unlike the camel-case names around it, and because lookup
        // is exact the XML must spell it the same way.
        attrsHashMap.put("image_selected", PImageSelectedAttribute.class);
        attrsHashMap.put("font", PFontAttribute.class);
        attrsHashMap.put("textColor", PTextColorAttribute.class);
        attrsHashMap.put("shadowColor", PTextShadowColorAttribute.class);
        attrsHashMap.put("shadowOffset", PTextShadowOffsetAttribute.class);
        attrsHashMap.put("autoresizingMask", PAutoresizingMaskAttribute.class);
        attrsHashMap.put("keyboardType", PKeyboardTypeAttribute.class);
        attrsHashMap.put("autocapitalizationType", PAutocapitalizationTypeAttribute.class);
        attrsHashMap.put("titleEdgeInsets", PTitleEdgeInsetsAttribute.class);
        attrsHashMap.put("viewControllerInsets", PViewControllerInsetsAttribute.class);
        attrsHashMap.put("backgroundColor", PBackgroundColorAttribute.class);
        attrsHashMap.put("padding", PPaddingAttribute.class);
        // "origin" maps to a different class than "position", so the two names are not
        // interchangeable.
        attrsHashMap.put("origin", PViewPositionAttribute.class);
        attrsHashMap.put("animationDuration", PAnimationDurationAttribute.class);
        attrsHashMap.put("borderImage", PBorderImageAttribute.class);
        attrsHashMap.put("edgeInsets", PEdgeInsetsAttribute.class);
        attrsHashMap.put("lineBreakMode", PLineBreakModeAttribute.class);
        attrsHashMap.put("implementer", PImplementerAttribute.class);
        attrsHashMap.put("hidden", PHiddenAttribute.class);
    }
    
    
    // Static methods /////////////////////////////////////////////////////////
    
    /**
     * Returns valid instance of this XMLSceneAttributeFactory for caller.
     * @return XMLSceneAttributeFactory
     */
    public static XMLSceneAttributeFactory getInstance() {
        // Double-checked creation: the unlocked test skips the lock once the instance exists, and
        // the test inside the lock stops two threads that both saw null from each building their
        // own map.
        if (instance == null) {
            synchronized (syncObject) {
                if (instance == null) {
                    instance = new XMLSceneAttributeFactory();
                }
            }
        }
        return instance;
    }

    
    // Public methods /////////////////////////////////////////////////////////
    
    /**
     * Create (if possible) attribute. Attribute names are CASE-SENSITIVE.
     * @param name attribute name
     * @param value attribute value
     * @return attribute instance or null
     */
    public IXMLSceneAttribute create(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            // no name for attribute
        }
        
        IXMLSceneAttribute result = null;
        // The name is looked up exactly as given; a name with no entry finds no class and falls
        // through to the warning branch.
        Class<? extends IXMLSceneAttribute> aligmentAttrClass = attrsHashMap.get(name);
        if (aligmentAttrClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; the raw value, possibly
                // null, is passed to setupValue unchanged, and any parsing is up to that class.
                result = aligmentAttrClass.newInstance();
                result.setupValue(value);
            } catch (InstantiationException e) {
                // Instantiation failures are logged and turned into a null result instead of being
                // thrown, so the caller gets null just as it does for an unknown name.
                XMLSceneLog.e(TAG, e.getMessage(), e);
                result = null;
            } catch (IllegalAccessException e) {
                XMLSceneLog.e(TAG, e.getMessage(), e);
                result = null;
            }
        } else {
            // Unknown names only produce a warning; this log uses the class's simple name as its
            // tag rather than TAG.
            XMLSceneLog.w(getClass().getSimpleName(), "Unknown attribute: " + name);
        }
        return result;
    }
    
    /**
     * Adding new class of attribute.
     * @param name attribute name
     * @param attr attribute class
     */
    public void addAttribute(String name, Class<? extends IXMLSceneAttribute> attr) {
        // Replaces any class already registered under the same name, built-in entries included, so
        // a custom class can take over a default name such as "text".
        synchronized (attrsHashMap) {
            attrsHashMap.put(name, attr);
        }
    }
    
    /**
     * Adding new classes of attributes to the implementation hash map.
     * If a name is in conflict with an already existing key then
     * the new class replaces the old one.
     * @param attributesCollection collection of attribute name and attribute class pairs
     */
    public void addAttributes(Collection<Pair<String, Class<? extends IXMLSceneAttribute>>> attributesCollection) {
        // A null or empty collection returns before the lock is taken.
        if (attributesCollection == null || attributesCollection.size() == 0) {
            // no work
            return;
        }
        synchronized (attrsHashMap) {
            // Pairs are applied in iteration order, so when a name appears twice the later pair
            // wins.
            for (Pair<String, Class<? extends IXMLSceneAttribute>> attrEntry : attributesCollection) {
                attrsHashMap.put(attrEntry.first, attrEntry.second);
            }
        }
    }
    
    /**
     * Checks if it tries to have reference to attribute implementation for XML attribute name.
     * @param attrXmlName attribute name from XML space
     * @return true if library have attribute implementation, false otherwise
     */
    public boolean hasAttributeImplementationForName(String attrXmlName) {
        // True whenever the key exists, even if it was registered with a null class; create still
        // logs such a name as unknown and returns null.
        return attrsHashMap.containsKey(attrXmlName);
    }
}
