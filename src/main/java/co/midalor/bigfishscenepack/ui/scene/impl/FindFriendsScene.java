/*
 * Shows a modal scene with one connect-friends widget for each of three sources: Facebook, Google+
 * and the phone book. The constructor registers the three toggle tap actions and creates one
 * controller per source. Once the views exist, onSceneViewCreated finds each widget by XML id and
 * binds it to this scene and its controller. Each toggle tap checks network availability first,
 * then either toggles its widget or shows the no-connection dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

public class FindFriendsScene extends ModalWindowScene 
{
	public static final String SCENE_NAME = "FindFriends"; 
	
	private static final String TAG = FindFriendsScene.class.getSimpleName();
	
	/**
	 * Each controller is created once in the constructor, keyed by the source name string passed
	 * to it. It is handed to the matching widget in onSceneViewCreated.
	 */
	private RaveConnectFriendsController mFacebookController;
	private RaveConnectFriendsController mGPlusController;
	private RaveConnectFriendsController mPhoneBookController;
	
	/**
	 * These are set only in onSceneViewCreated and stay null if the layout lacks the id. The
	 * toggle actions rely on onSceneViewCreated having found them.
	 */
	private RaveConnectFriendsWidget mFacebookConnectWidget;
	private RaveConnectFriendsWidget mGPlusConnectWidget;
	private RaveConnectFriendsWidget mPhoneBookWidget;
	
	public FindFriendsScene(Activity activity) 
	{
		super(activity);
		
		addOnTapListeners();
		
		mFacebookController = new RaveConnectFriendsController("Facebook");
		mGPlusController = new RaveConnectFriendsController("Google+");
		mPhoneBookController = new RaveConnectFriendsController("Phonebook");
	}
	
    @Override
    public void onSceneViewCreated(ViewGroup sceneView) 
    {
    	// A widget missing from the layout is left null and is not initialised. The third argument
    	// to init is always null here.
    	mFacebookConnectWidget = (RaveConnectFriendsWidget) findWidgetById("facebook-connect-widget", RaveConnectFriendsWidget.class);
    	if (mFacebookConnectWidget != null) mFacebookConnectWidget.init(this, mFacebookController, null);
    	
    	mGPlusConnectWidget = (RaveConnectFriendsWidget) findWidgetById("gplus-connect-widget", RaveConnectFriendsWidget.class);
    	if (mGPlusConnectWidget != null) mGPlusConnectWidget.init(this, mGPlusController, null);
    	
    	mPhoneBookWidget = (RaveConnectFriendsWidget) findWidgetById("phone-book-connect-widget", RaveConnectFriendsWidget.class);
    	if (mPhoneBookWidget != null) mPhoneBookWidget.init(this, mPhoneBookController, null);
    }
    
    private void addOnTapListeners() 
    {
        addOnTapListener("toggleFacebook", getFacebookToggleListener());
    	addOnTapListener("toggleGPlus",  getGplusToggleListener());
        addOnTapListener("togglePhonebook", getPhoneBookToggleListener());
    }

	private View.OnClickListener getGplusToggleListener() 
    {
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Network availability is checked on every tap, not once. A connection lost after
				// the scene opened therefore leads to the no-connection dialog instead of a
				// toggle.
				if (MidaLor.isNetworkAvailable(getActivity()))
				{
					mGPlusConnectWidget.toggle();
				}	
				else 
                {
                    showNoConnectionDialog();
                }
			}
		};
	}

	private View.OnClickListener getFacebookToggleListener() 
    {
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if (MidaLor.isNetworkAvailable(getActivity()))
				{
					mFacebookConnectWidget.toggle();
				}
				else 
                {
                    showNoConnectionDialog();
                }
			}
		};
	}
	
	private View.OnClickListener getPhoneBookToggleListener() 
	{
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				if (MidaLor.isNetworkAvailable(getActivity()))
				{
					mPhoneBookWidget.toggle();
				}
				else 
                {
                    showNoConnectionDialog();
                }
			}
		};
	}

	@Override
	protected String getCSSResourceFileName() 
	{
		return "FindFriendsScene.css";
	}

	@Override
	protected String getXmlResourceFileName() 
	{
		return "FindFriendsScene.xml";
	}
}
