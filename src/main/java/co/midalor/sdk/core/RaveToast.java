package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.ui.RaveToastDisplay;
import co.midalor.sdk.ui.RaveToastImplementation;

/**
 * <p>The RaveToast class is a way to show toast messages within your view,
 * using a replaceable {@link RaveToastDisplay} implementation.</p>
 */
public class RaveToast {

	/**
	 * Shared static state; the first show call creates the default implementation unless
	 * setImplementation has already set one.
	 */
	private static RaveToastDisplay impl = null;

    /**
     * Displays a toast to your screen.
     * @param ctx the context to show the toast in
     * @param message the toast message to be displayed to the screen
     */
	public static void showToast(Context ctx, String message) {
		// Lazy default: setImplementation(null) makes the next call create RaveToastImplementation
		// again.
		if (impl == null) {
			impl = new RaveToastImplementation();
		}
		// Runs on the calling thread with no synchronization.
		impl.showToast(ctx, message);
	}

    /**
     * Displays a welcome message for the current user, if the user has a display name.
     * @param ctx the context to show the toast in
     * @param simpleWelcome whether to show a plain "Welcome, display name" toast instead of
     * the implementation's welcome-user toast
     */
	public static void showWelcomeToast(Context ctx, boolean simpleWelcome) {
		// Same lazy default as in showToast.
		if (impl == null) {
			impl = new RaveToastImplementation();
		}
		// Assumes RaveUsers.getCurrent() returns a user; this line has no null check.
		String displayName = RaveUsers.getCurrent().getDisplayName();
		// With no display name, no toast is shown.
		if (displayName != null) {
			if(simpleWelcome){
				// Builds the toast text from the localized "Welcome" string, a comma and the
				// display name.
				impl.showToast(ctx, RaveAssetsContext.getInstance().getString(ctx, "Welcome") + ", " + displayName);
			}else{
				// Leaves the welcome wording to the implementation.
				impl.showWelcomeUserToast(ctx, displayName);
			}
			
		}
	}


	/**
	 * Sets the implementation used to display toasts.
	 *
	 * @param toastImplementation
	 */
	public static void setImplementation (RaveToastDisplay toastImplementation)
	{
		// Replaces the shared implementation for all later toasts.
		impl = toastImplementation;
	}	
}
