/*
 * Parses an edge-insets string into a padding rectangle. Before the target view is built, it hands
 * that rectangle, scaled to screen density, to any builder that implements IEdgeInsetsProvider.
 * Both apply methods do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.regex.Pattern;

public class PEdgeInsetsAttribute implements IXMLSceneAttribute{


	private static final Pattern WHITE_SPACES_PATTERN = Pattern.compile("\\s+");
	private static final String PADDING_SEPARATOR = ",";
	private static final Pattern PADDING_SEPARATOR_PATTERN = Pattern.compile(PADDING_SEPARATOR);
	private Rect padding;

	public PEdgeInsetsAttribute() {
	}

	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		// Whitespace is stripped before AttrUtil.removeBraces runs and before splitting on commas.
		value = WHITE_SPACES_PATTERN.matcher(value).replaceAll("");
		value = AttrUtil.removeBraces(value);
		if (TextUtils.isEmpty(value)) return;

		padding = new Rect();
		
		
		String[] insets = PADDING_SEPARATOR_PATTERN.split(value);
		// The order is top, left, bottom, right: "{10.7, 5}" gives top 10, left 5 and 0 for the
		// others.
		padding.top = getPadding(insets, 0);
		padding.left = getPadding(insets, 1);
		padding.bottom = getPadding(insets, 2);
		padding.right = getPadding(insets, 3);

	}
	
	private int getPadding(String[] insets, int index) {
		int padding = 0;
		if (insets.length>index){
			// A missing or unparsable entry yields 0, and decimals are truncated by intValue.
			try {
				padding = Float.valueOf(insets[index]).intValue();
			} catch (NumberFormatException e) {
			}
		}
		return padding;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder targetBuilder) {
		if (targetBuilder instanceof IEdgeInsetsProvider) {
			
			// With density 2 a stored top of 10 becomes 20 pixels; truncation already happened
			// during parsing, so 10.7 is scaled as 10.
			float scale = context.getResources().getDisplayMetrics().density;
			Rect rect = new Rect();
			// If no value was parsed, the provider still receives a new Rect with every side at
			// zero.
			if (padding!=null){	
				rect.left = Float.valueOf(padding.left*scale).intValue();
				rect.right = Float.valueOf(padding.right*scale).intValue();
				
				rect.top= Float.valueOf(padding.top*scale).intValue();
				rect.bottom = Float.valueOf(padding.bottom*scale).intValue();
			}
			((IEdgeInsetsProvider)targetBuilder).setEdgeInsets(rect);
		}
	}

	public interface IEdgeInsetsProvider {
		public void setEdgeInsets(Rect padding);
		public Rect getEdgeInsets();
	}

	@Override
	public void apply(BuildingResult buildingResult) {
	}
}
