package co.midalor.xmlscene;

import android.view.View;

import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML scene document sax parse handler.
 * 
 */
public class XMLSceneParseHandler extends DefaultHandler {
    
    // Class attributes ///////////////////////////////////////////////////////
    
    /** Result XMLScene view builder. */
    private XMLSceneViewBuilder result;

    /** The buildersStack. */
    private Stack<XMLSceneViewBuilder> buildersStack = new Stack<XMLSceneViewBuilder>();

    /** Assets context. */
    private IAssetsContext assetsContext;

    
    // Constructors ///////////////////////////////////////////////////////////
    
    /**
     * Constructor.
     * @param assetsContext assets context
     */
    public XMLSceneParseHandler(IAssetsContext assetsContext) {
        super();
        this.assetsContext = assetsContext;
    }
    
    
    // Static methods /////////////////////////////////////////////////////////
    
    /**
     * Default parse result.
     * @return view builder
     */
    public static XMLSceneViewBuilder defaultResult() {
        // The fallback root is a plain View builder, with no attributes and no assets context.
        return new XMLSceneViewBuilder().setViewName(View.class.getSimpleName());
    }
    
    
    // Public methods /////////////////////////////////////////////////////////
    
    /**
     * Getter for parse result.
     * @return view builder or default builder
     */
    public XMLSceneViewBuilder getParseResult() {
        // Null when no start tag was seen, or after release(); callers then get a fresh default
        // rather than null.
        if (result == null) {
            return defaultResult();
        }
        return result;
    }
    
    // Override handler's methods /////////////////////////////////////////////
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // building view builder
        XMLSceneViewBuilder builder = new XMLSceneViewBuilder();
        builder.setViewName(qName);
        builder.setAssetsContext(assetsContext);
        
        if (attributes != null) {
            XMLSceneAttributeFactory factory = XMLSceneAttributeFactory.getInstance();
            int length = attributes.getLength();
            for (int i = 0; i < length; i++) {
                String attrName = attributes.getQName(i);
                String attrValue = attributes.getValue(i);
                
                // create() may return null for an unknown name or a failed instantiation; that
                // null is passed to the builder as is.
                builder.addAttribute(factory.create(attrName, attrValue));
            }
        }

        // adding to the result a first found view
        // element.
        if (result == null) {
            // Only the first start tag becomes the result; every later element reaches it through
            // the child links added below.
            result = builder;
        }

        // adding to the stack parsed view element
        XMLSceneViewBuilder lastElement = null;
        // The top of the stack is the nearest open element, so each builder is attached as a child
        // of the element that encloses it.
        if (!buildersStack.isEmpty()) {
            lastElement = buildersStack.peek();
        }
        
        if (lastElement != null) {
            lastElement.addChildViewBuilder(builder);
        }
        
        buildersStack.push(builder);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each end tag pops the builder its start tag pushed, keeping the stack equal to the chain
        // of open elements.
        if (!buildersStack.isEmpty()) {
            buildersStack.pop();
        }
    }
    
    
    // Public methods //////////////////////////////////////////////////////////

    /**
     * Release resources.
     */
    public void release() {
        // After this the handler cannot parse again: startElement and endElement would dereference
        // the null stack.
        assetsContext = null;
        buildersStack = null;
        result = null;
    }
}
