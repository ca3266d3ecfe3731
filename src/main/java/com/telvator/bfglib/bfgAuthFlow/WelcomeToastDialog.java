/*
 * Builds and shows a short welcome banner for the current user. It first checks that a parent
 * activity exists, that the user is logged in or personalized, and that the user has a display
 * name; any failure logs an error and returns. It then inflates the toast layout, applies a font
 * from assets, and fills in the welcome label, user name and avatar. Dialog creation is deferred
 * to a runnable given to bfgManager.postRunnable, which shows a transparent, non-focusable dialog
 * at the bottom of the screen and dismisses it after WELCOME_TOAST_DISPLAY_TIME_IN_MS.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

public class WelcomeToastDialog 
{
	public static final String TAG = "WelcomeToastDialog";
	private static final String WELCOME_FONT_FILE_PATH = "resources/default/Fonts/MontserratAlternates-Medium.ttf";
	/**
	 * Key looked up in RaveAssetsContext for the localized welcome text.
	 */
	private static final String BFWELCOME = "BFWelcome";
	private static final int AVATAR_IMAGE_SIZE_DP = 42;
	private static final int WELCOME_TOAST_DISPLAY_TIME_IN_MS = 2200;
	
	public static void showToast()
	{
		if (bfgManager.getParentViewController() == null)
		{
			bfgLog.e(TAG, "Cannot show welcome toast, parent view controller is null.");
			return;
		}

		if (!(MidaLor.isLoggedIn() || MidaLor.isPersonalized()))
		{
			bfgLog.e(TAG, "Cannot show welcome toast, user is not logged in or personalized.");
			return;
		}
		
		// Later lines call getCurrentUser() again and dereference it without checks, relying on
		// this guard.
		if ((MidaLor.getCurrentUser() == null) || (MidaLor.getCurrentUser().getDisplayName() == null))
		{
			bfgLog.e(TAG, "Cannot show welcome toast, user's display name is null.");
    		return;
		}
    	
    	LayoutInflater inflater = (LayoutInflater) bfgManager.getParentViewController().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	final View welcomeView = inflater.inflate(R.layout.authflow_toast, null);
    	
    	Typeface tf = Typeface.createFromAsset(bfgManager.getParentViewController().getAssets(), WELCOME_FONT_FILE_PATH);
    	
    	TextView tv = (TextView) welcomeView.findViewById(R.id.af_welcome_welcome_label);
    	if (tv != null)
    	{
    		tv.setTypeface(tf);
    		// If the looked-up string is empty, the label keeps whatever text the layout defines.
    		String str = RaveAssetsContext.getInstance().getString(bfgManager.getParentViewController(), BFWELCOME).toString();
    		if (!TextUtils.isEmpty(str))
    		{
    			tv.setText(str);
    		}
    	}
    	
    	tv = (TextView) welcomeView.findViewById(R.id.af_welcome_user_name);
    	if (tv != null)
    	{
    		tv.setTypeface(tf);
    		String str = MidaLor.getCurrentUser().getDisplayName();
    		// Falls back to an empty string so that setText never receives null.
    		if (str == null)
    		{
    			str = "";
    		}
    		tv.setText(str);
    	}
    	
    	ImageView imgv = (ImageView) welcomeView.findViewById(R.id.af_welcome_avatar);
    	if (imgv != null)
    	{
    		// Raised above its siblings so the avatar is drawn on top of overlapping views in the
    		// toast layout.
    		imgv.bringToFront();
    		
    		String url = MidaLor.getCurrentUser().getPictureURL();
	    	try {
	    		BigFishProfilePictureLoader pictureLoader = new BigFishProfilePictureLoader (bfgManager.getParentViewController(), imgv);
	    		pictureLoader.setImageSize(AVATAR_IMAGE_SIZE_DP);
	    		pictureLoader.loadProfilePicture(url);
			}
			catch (RaveException e) {
				e.printStackTrace();
			}
    	}
    	
    	
    	// welcomeView is final so that this runnable can capture it; the dialog is built against
    	// whatever parent activity is current when the runnable runs.
    	bfgManager.postRunnable(new Runnable()
    	{
			@Override
			public void run() 
			{
		    	final AlertDialog welcomeToast = new AlertDialog.Builder(bfgManager.getParentViewController(), R.style.TranslucentDialog).create();
		        // Zero spacing lets the custom view fill the dialog without the default inset.
		        welcomeToast.setView(welcomeView, 0, 0, 0, 0);

		        Window dialogWindow = welcomeToast.getWindow();
		        if (dialogWindow == null)
		        {
		        	bfgLog.e(TAG, "Could not display welcome toast due to null window.");
		        	return;
		        }
		        
		        // requestFeature must be called before the dialog creates its content, which
		        // happens in show(); moving this after show() makes it throw.
		        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		        //We don't want to steal key focus from main activity
		        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		        // The dialog is anchored to the bottom edge of the screen.
		        WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
		        windowParams.gravity = Gravity.BOTTOM;
		        dialogWindow.setAttributes(windowParams);    
		        // Undimmed, with a fully transparent background (color 0), so only the inflated
		        // layout is visible over the activity.
		        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
		
		        welcomeToast.show();
		        // After 2200 ms the toast is dismissed. An IllegalArgumentException, raised when
		        // the dialog's window is no longer attached (for example because the activity is
		        // gone), is swallowed.
		        bfgManager.postDelayed(new Runnable()
		        {
					@Override
					public void run() 
					{
		            	try
		            	{
		            		welcomeToast.dismiss();
		            	}
		            	catch (IllegalArgumentException e)
		            	{
		            	}
					}
		        }, WELCOME_TOAST_DISPLAY_TIME_IN_MS);	
			}
    	});
	}
}
