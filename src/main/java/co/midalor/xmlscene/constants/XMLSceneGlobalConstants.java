package co.midalor.xmlscene.constants;

/**
 * This class only holds constants. The private constructor stops it from being instantiated.
 */
public final class XMLSceneGlobalConstants {

    /**
     * View tag key under which a view keeps its XML id. Tag keys must look like application
     * resource ids; this one lies outside the range aapt assigns and differs from the CSS engine's
     * key.
     */
    public static final int XML_SCENE_VIEW_ID_TAG_KEY = 0x7fc551aa;

    private XMLSceneGlobalConstants() {
    }
}
