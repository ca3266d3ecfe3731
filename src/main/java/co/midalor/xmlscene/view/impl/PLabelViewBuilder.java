/*
 * Builds label views as plain TextView instances and seeds every new builder with four default
 * attributes: font, text color, text alignment and number of lines. Each default is a fresh
 * attribute object whose value is set from a string and then registered through addAttributes. The
 * alignment, line-count and color strings come from protected getters that subclasses can
 * override, while the font string is fixed.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PFontAttribute;
import co.midalor.xmlscene.attr.impl.PNumberOfLinesAttribute;
import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.attr.impl.PTextColorAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.ArrayList;
import java.util.Collection;

public class PLabelViewBuilder extends AbsPConcreteViewBuilder<TextView>
{

    public PLabelViewBuilder()
    {
        // The default getters are called from here, during construction, so a subclass override is
        // already in effect when these four attributes are built.
        Collection<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>(3);
        attributes.add(createFontAttribute());
        attributes.add(createTextColorAttribute());
        attributes.add(createTextAlignmentAttribute());
        attributes.add(createNumberOfLinesAttribute());

        addAttributes(attributes);
    }

    private IXMLSceneAttribute createTextAlignmentAttribute()
    {
        IXMLSceneAttribute textAligmentAttribute = new PTextAligmentAttribute();
        // Unless a subclass overrides getDefaultAlignmentStrName, the string name of the Left
        // alignment is used.
        textAligmentAttribute.setupValue(getDefaultAlignmentStrName());
        return textAligmentAttribute;
    }

    protected String getDefaultAlignmentStrName()
    {
        return PTextAligmentAttribute.Alignment.Left.alignmentStrName;
    }


    private IXMLSceneAttribute createNumberOfLinesAttribute()
    {
        IXMLSceneAttribute numberOfLinesAttribute = new PNumberOfLinesAttribute();
        numberOfLinesAttribute.setupValue(getDefaultNumberOfLinesValue());
        return numberOfLinesAttribute;
    }

    private IXMLSceneAttribute createTextColorAttribute()
    {
        IXMLSceneAttribute textColorAttribute = new PTextColorAttribute();
        textColorAttribute.setupValue(getDefaultTextColor());
        return textColorAttribute;
    }

    private IXMLSceneAttribute createFontAttribute()
    {
        IXMLSceneAttribute fontAttribute = new PFontAttribute();
        // The font default is a literal rather than a protected getter, so subclasses cannot
        // change it this way.
        fontAttribute.setupValue("system 14.0");
        return fontAttribute;
    }

    protected TextView createNewView(Context context)
    {
        TextView view = new TextView(context);
        // NOPADDING is a global mode; with it, font padding is dropped so the text box height
        // follows the glyphs without the extra top and bottom spacing.
        if (XMLSceneUtils.textViewMode == XMLSceneUtils.TextViewMode.NOPADDING)
        {
            view.setIncludeFontPadding(false);
        }
        return view;
    }

    protected String getDefaultNumberOfLinesValue()
    {
        // Passed as a string to PNumberOfLinesAttribute.setupValue, giving single-line labels by
        // default.
        return "1";
    }

    protected String getDefaultTextColor()
    {
        return "white";
    }
}
