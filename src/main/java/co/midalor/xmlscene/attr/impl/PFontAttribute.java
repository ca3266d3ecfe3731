/*
 * Parses a font attribute made of a name followed by a size, and applies it to a TextView or to a
 * container's TextView. setupValue resets to the system font at size 14 and reads two
 * space-separated tokens. apply with a Context resolves the Typeface, using the assets context for
 * names other than system. apply with a BuildingResult then sets that typeface and a text size
 * scaled to the screen's shorter side.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PFontAttribute implements IXMLSceneAttribute {


	private static final String TAG = "PFontAttribute";
	public static final String DEFAULT_FONT = "system 14.0";
	public static final String SYSTEM_IOS_FONT_NAME = "system";
	public static final String FONT_TYPE_SEPARATOR = "-";
	public static final String FONT_SIZE_SEPARATOR = " ";

	public enum FontType {
		bold{
			@Override
			protected int getType() {
				return Typeface.BOLD;
			}
		},
		italic{
			@Override
			protected int getType() {
				return Typeface.ITALIC;
			}
		},
		normal{
			@Override
			protected int getType() {
				return Typeface.NORMAL;
			}
		},
		bold_italic{
			@Override
			protected int getType() {
				return Typeface.BOLD_ITALIC;
			}
		};
		
		protected abstract int getType();
	}

	private String fontName = "system";
	private FontType fontType = FontType.normal;
	private Float fontSize = 14f;

	private Typeface typeface;

	@Override
	public void setupValue(String value) {
		fontName = SYSTEM_IOS_FONT_NAME;
		fontType = FontType.normal;
		fontSize = 14f;
		if(!TextUtils.isEmpty(value)){
			// Only the first two tokens count: "custom 18" sets the name to custom and the size to
			// 18, extra tokens are ignored, and an unparsable size falls back to 14.
			String[] fontStatement = value.split(FONT_SIZE_SEPARATOR);
			if(fontStatement.length > 0){
				parseFontParameters(fontStatement[0]);
			}
			if(fontStatement.length > 1){
				try {
					fontSize = Float.parseFloat(fontStatement[1]);
				} catch (NumberFormatException e) {
					fontSize = 14f;
				}
			}
		}
	}

	private void parseFontParameters(String fontParams) {
		// The whole first token becomes the name; the type stays as setupValue left it.
		fontName = fontParams;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		if(SYSTEM_IOS_FONT_NAME.equals(fontName)){
			// Only the exact lower-case name system takes this path.
			typeface = Typeface.create(Typeface.DEFAULT, fontType.getType());
		} else {
			IAssetsContext assetsContext = builder.getAssetsContext();
			if (assetsContext != null) {
				typeface = assetsContext.getFont(context, fontName, fontType.getType());
			}
			// Falls back to the default face when there is no assets context or it returns null.
			if (typeface == null) {
				typeface = Typeface.create(Typeface.DEFAULT, fontType.getType());
			}
		}
	}


	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		// No building on this step
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		if (buildingResult != null) {
			if (buildingResult.view instanceof TextView) {
				setupValues((TextView)buildingResult.view);
			} else if (buildingResult.view instanceof ITextViewContainer) {
				setupValues(((ITextViewContainer)buildingResult.view).getTextView());
			}
		}
	}

	private void setupValues(TextView view) {
		if (view == null) {
			return;
		}
		// Uses the typeface left by the Context-based apply; the field is null if that never ran.
		view.setTypeface(typeface);
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		float textSize;
		// Scales by the shorter screen side over fixedScaleHeight, then by textScaleHeight, and
		// sets the size in pixels so no further density scaling applies: size 14 on a 720-pixel
		// side with a fixedScaleHeight of 360 gives 28 pixels before textScaleHeight.
		if (metrics.heightPixels > metrics.widthPixels) {
			textSize = fontSize * ((float)metrics.widthPixels/XMLSceneUtils.fixedScaleHeight);
		} else {
			textSize = fontSize * ((float)metrics.heightPixels/XMLSceneUtils.fixedScaleHeight);
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * XMLSceneUtils.textScaleHeight);
	}
}
