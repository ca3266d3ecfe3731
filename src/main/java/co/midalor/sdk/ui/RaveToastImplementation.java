/*
 * Shows a short toast-style message through a widget built from a scene layout. The scene context
 * and widget are created lazily on the first non-empty message and then reused. Each call applies
 * the scene's CSS engine, sets the message and a welcome flag, and shows the widget.
 */
package co.midalor.sdk.ui;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.xmlscene.view.BuildingResult;

public class RaveToastImplementation implements RaveToastDisplay {

	private RaveSceneContext sceneContext;
	private WelcomeBackToastWidget welcomeBackToastWidgetController;
	
	@Override
	public void showToast(Context context, String message) {
		showToast(context, message, false);
	}

	@Override
	public void showWelcomeUserToast(Context context, String message) {
		showToast(context, message, true);
	}
	
	private void showToast(Context context, String message, boolean isWelcomeMessage) {
		// Null or empty messages show nothing and skip initialisation.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		
		if ((sceneContext == null) || (welcomeBackToastWidgetController == null)) {
			init(context, message);
		}
		
		// If the layout did not yield a WelcomeBackToastWidget builder, nothing is shown and init
		// is retried on the next call.
		if (welcomeBackToastWidgetController != null) {
			welcomeBackToastWidgetController.setCssEngine(sceneContext.getCSSEngine());
			welcomeBackToastWidgetController.setMessage(message, isWelcomeMessage);
			welcomeBackToastWidgetController.showWidget(context);
		}
	}
	
	private void init(Context context, String message) {
		// Create a scene context
		if (sceneContext == null) {
			sceneContext = new RaveSceneContext(context);
		}
		
		// Create the widget controller and validate the results
		if (welcomeBackToastWidgetController == null) {
			BuildingResult buildingResult = sceneContext.loadSceneViewBuilder("WelcomeBackToastWidget.xml", null);
			if (buildingResult != null) {
				if (buildingResult.builder instanceof WelcomeBackToastWidget) {
					welcomeBackToastWidgetController = (WelcomeBackToastWidget) buildingResult.builder;
				}
			}
			
			// Load the widget stylesheet once the view exists
			if (buildingResult != null && buildingResult.view != null) {
				// The stylesheet is loaded only when the layout produced a view.
				sceneContext.getCSSEngine().loadFromAssetsContext(context, "WelcomeBackToastWidget.css");
			}
		}
	}
}
