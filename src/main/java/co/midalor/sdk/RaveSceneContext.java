/*
 * Builds Android UI scenes from XML layouts and keeps the per-scene state that the scene's widgets
 * rely on. The static block registers the custom XML attributes and widget builders. loadSceneXML
 * then builds the view tree, assigns stable Android ids to XML-tagged views and loads the
 * stylesheets those views name; applyCSS later applies the loaded rules. Lifecycle calls gate
 * clicks and activity-result delivery: results that arrive while paused are queued and replayed
 * after onResume. Activities launched from an overlay or from a non-Activity context go through a
 * proxy activity, and their results come back through a static, synchronized listener list shared
 * by all instances.
 */
package co.midalor.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.ProtectedClickListener;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.twitter.TwitterLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.attr.AnimationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSClassSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSFilesAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSIdSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ConnectedMessageAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ContactsAddedMessage;
import co.midalor.sdk.ui.xmlscene.attr.HtmlBodyAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PluginKeyNameAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PresentationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.SceneTransitionAttribute;
import co.midalor.sdk.ui.xmlscene.attr.SubjectAttribute;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddFacebookFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddGplusFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddPhoneContactsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangePasswordWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangeUserNameWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameCenterWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.TwitterConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.ui.view.OnLayoutChangeInfoProvider;
import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import com.valrabex.cssengine.CSSEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class RaveSceneContext {

	
	private static final String TAG = "RaveSceneContext";

	private static final String CSS_FILES_SEPARATOR = " ";

	private static final Pattern CSS_FILES_SEPARATOR_PATTERN = Pattern.compile(CSS_FILES_SEPARATOR);

	/**
	 * Replaced by setContext; every view, dialog, string lookup and direct activity launch uses
	 * whichever context is current.
	 */
	private Context context;

	private CSSEngine cssEngine;

	/**
	 * XML id name to view, filled by hashTaggedIds and read by findViewByXMLId; a later view with
	 * the same name overwrites the earlier entry.
	 */
	private HashMap<String, View> tagIdViews;

	private LayoutFactory factory;

	private IOnTapListenerProvider tapListenerProvider;

	/**
	 * Tap listeners keyed by the name used in the XML; the provider built in the constructor reads
	 * this map at lookup time, so a listener is found by any lookup made after addOnTapListener.
	 */
	private final HashMap<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();

	/**
	 * Views that allowClicks and stopClicks enable and disable together; onResume re-enables all
	 * of them.
	 */
	private List<View> clickProtectedViews;

	private List<ProtectedClickListener> protectedClickListeners;

	/**
	 * Non-null only when the scene is shown as an overlay view; isViewOverlay, finish, focus and
	 * keyboard handling all branch on it.
	 */
	private SceneContextView scView;

	/**
	 * Result of the last successful loadSceneXML; null before that, in which case findBuildersById
	 * returns an empty list.
	 */
	private BuildingResult sceneBuildResult;

	public static void initialize(Context context) {
		
	}

	/**
	 * Constructor. Initializes variables and CSS engines.
	 * 
	 * @param context
	 */
	public RaveSceneContext(Context context) {
		// Only the members are set up here; no scene is built until loadSceneXML is called.
		this.context = context;
		
		CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());
		
		cssEngine = new CSSEngine();
		
		tagIdViews = new HashMap<String, View>();
		
		factory = new LayoutFactory();

		// Handed to the root builder in createRootViewBuilder so that names in the scene XML
		// resolve to entries in the listeners map.
		tapListenerProvider = new IOnTapListenerProvider() {
			
			
			private static final long serialVersionUID = 9157019087581113486L;

			public View.OnClickListener getListenerByName(String name) {
				return listeners.get(name);
			}
			
		};
		
		clickProtectedViews = new ArrayList<View>();
		protectedClickListeners = new ArrayList<ProtectedClickListener>();
		
		scView = null;
		
		isFinished = false;		
		
		// Results stay queued until the first onResume, even if they arrive right after
		// construction.
		readyForCallbacks = false;
		callbackQueue = new ArrayList<Runnable>();
	}

	/**
	 * Returns the UI context
	 * @return A generic Android context
	 */
	public Context getContext() {
		return context;
	}
	
	public CSSEngine getCSSEngine() {
		return cssEngine;
	}

	public boolean isFinished() {
		return isFinished;
	}

	static {
		// Runs once when the class is first initialized, before any instance exists, so every
		// scene built afterwards can use these XML attribute names and widget tags.
		CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());

		//Attributes
		MidaLor.addCustomViewAttribute("id", CSSIdSelectorAttribute.class);
		MidaLor.addCustomViewAttribute("class", CSSClassSelectorAttribute.class);
		MidaLor.addCustomViewAttribute("cssFiles", CSSFilesAttribute.class);
		MidaLor.addCustomViewAttribute("transitionTo", SceneTransitionAttribute.class);
		MidaLor.addCustomViewAttribute("presentationDuration", PresentationDurationAttribute.class);
		MidaLor.addCustomViewAttribute("animationDuration", AnimationDurationAttribute.class);
		MidaLor.addCustomViewAttribute("subject", SubjectAttribute.class);
		MidaLor.addCustomViewAttribute("htmlBody", HtmlBodyAttribute.class);
		MidaLor.addCustomViewAttribute("connectedMessage", ConnectedMessageAttribute.class);
		MidaLor.addCustomViewAttribute("contactsAddedMessage", ContactsAddedMessage.class);
		MidaLor.addCustomViewAttribute("pluginKeyName", PluginKeyNameAttribute.class);
		
		//Widgets
		MidaLor.addCustomViewBuilder("sign-in-with-facebook-widget", FacebookLoginWidgetBuilder.class);
		MidaLor.addCustomViewBuilder("sign-in-with-twitter-widget", TwitterLoginWidgetBuilder.class);
		MidaLor.addCustomViewBuilder("sign-in-with-gplus-widget", GplusLoginWidgetBuilder.class);
		MidaLor.addCustomViewBuilder("edit-profile-picture-widget", EditProfilePictureWidget.class);
		MidaLor.addCustomViewBuilder("user-profile-picture-widget", UserProfilePictureWidget.class);		
		MidaLor.addCustomViewBuilder("change-user-name-widget", ChangeUserNameWidget.class);
		MidaLor.addCustomViewBuilder("change-password-widget", ChangePasswordWidget.class);
		MidaLor.addCustomViewBuilder("facebook-connect-widget", FacebookConnectWidget.class);
		MidaLor.addCustomViewBuilder("rave-connect-friends-widget", RaveConnectFriendsWidget.class);
		MidaLor.addCustomViewBuilder("rave-connect-widget", RaveConnectWidget.class);
		MidaLor.addCustomViewBuilder("twitter-connect-widget", TwitterConnectWidget.class);
		MidaLor.addCustomViewBuilder("gplus-connect-widget", GPlusConnectWidget.class);
		MidaLor.addCustomViewBuilder("game-center-widget", GameCenterWidget.class);
		MidaLor.addCustomViewBuilder("add-fb-friends-widget", AddFacebookFriendsWidget.class);
		MidaLor.addCustomViewBuilder("add-gplus-friends-widget", AddGplusFriendsWidget.class);
		MidaLor.addCustomViewBuilder("add-phone-contacts-widget", AddPhoneContactsWidget.class);
		MidaLor.addCustomViewBuilder("phone-book-connect-widget", PhoneBookConnectWidget.class);
		MidaLor.addCustomViewBuilder("welcome-back-toast-widget", WelcomeBackToastWidget.class);
		MidaLor.addCustomViewBuilder("email-recommend-widget", EmailRecommendWidget.class);
		MidaLor.addCustomViewBuilder("game-recommend-widget", GameRecommendWidget.class);
	}
	
	/**
	 * Static counter behind getNextAndroidId; ids start at 1 and are shared across all scenes in
	 * the process.
	 */
	private static int nextId = 1;
	/**
	 * Process-wide map from XML id name to the Android id assigned to it, so the same name gets
	 * the same numeric id in every scene and on every rebuild.
	 */
	private static HashMap<String,Integer> idMap = new HashMap<String, Integer>();

	private boolean isFinished;

	private RaveSceneListener sceneListener;

	/**
	 * Guards callbackSceneComplete so the listener is told of completion at most once.
	 */
	protected boolean completionCallbackDone;

	private ProgressDialog progressDialog;

	private boolean isBusy;

	/**
	 * Starts true, so a scene destroyed without a call to finish is reported to the listener as
	 * cancelled.
	 */
	protected boolean isCanceled = true;

	/**
	 * Shared by every instance, since a proxied result is dispatched statically; all access goes
	 * through a lock on this list.
	 */
	private static final List<ProxyResultListener> proxyResultListeners = new ArrayList<ProxyResultListener>();
	/**
	 * True only between onResume and onPause; while false, proxied activity results are queued
	 * rather than delivered.
	 */
	private boolean readyForCallbacks;
	private ArrayList<Runnable> callbackQueue;

	/**
	 * Creates a new root view control
	 * @return A ViewGroup, ready to be inserted to the layout
	 */
	public ViewGroup createDefaultRootView() {
		// Fills its parent and carries the fixed content id, so the same root can be found again
		// by that id.
		PCustomLayout customLayout = new PCustomLayout(context);
		customLayout.setLayoutParams(new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		customLayout.setId(getSceneFragmentContentViewId());
		return customLayout;
	}

	public static int getSceneFragmentContentViewId()  {
		return R.id.scene_fragment_content;
	}
	
	/**
	 * Loads the XML represented by sceneId, into rootView
	 * @param sceneId The name of the XML file to load
	 * @param rootView The view that's going to accept the XML as child
	 */
	public void loadSceneXML(String sceneId, ViewGroup rootView) {
		
		// Builds the tree first; a missing or unparseable scene throws from here, and in that case
		// rootView keeps its old children.
		this.sceneBuildResult = loadSceneViewBuilder(sceneId, rootView);
		
		if(sceneBuildResult != null) {
			// The old scene is removed only once a new one has been built.
			rootView.removeAllViews();

			// make sure that the root view is as big as its parent.
			sceneBuildResult.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The native layout-change listener exists from API 11; older devices fall back to the
			// compat interface, which only works if the root view implements it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				applyNewLayoutListener(sceneBuildResult.view);
			} else {
				applyCompatLayoutListener(sceneBuildResult.view);
			}

			rootView.addView(sceneBuildResult.view);
			// Ids are assigned after the tree is attached, and stylesheets are loaded after that;
			// loading does not style anything until applyCSS is called.
			hashTaggedIds(sceneBuildResult.view);
			applyCSSFromAttributes(sceneBuildResult.view);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean applyNewLayoutListener(View view) {
		view.addOnLayoutChangeListener(getLayoutListener());
		return true;
	}

	public void applyCompatLayoutListener(View view) {
		// Only roots that implement the compat provider get the listener; other roots on older
		// devices get none.
		if (sceneBuildResult.view instanceof OnLayoutChangeInfoProvider) {
			((OnLayoutChangeInfoProvider) sceneBuildResult.view).addOnLayoutChangeListener(getLayoutListenerCompat());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View.OnLayoutChangeListener getLayoutListener() {
        // Each layout change posts an invalidate, so the view redraws with its new bounds.
        return new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				//Note: This is already on the UI thread
				view.postInvalidate();
            }
        };
    }

	public OnLayoutChangeListenerCompatible getLayoutListenerCompat() {
		return new OnLayoutChangeListenerCompatible() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				//Note: This is already on the UI thread
				view.postInvalidate();
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void disableHwAccel(View v)
    {
        // Logged at error level, so it appears in the logs even when debug logging is filtered
        // out.
        RaveLog.e(TAG, "Disabling HW acceleration for view "+v);
        // Applied to the view and then, by recursion, to every descendant, so the whole subtree
        // renders in software.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                disableHwAccel(g.getChildAt(i));
            }
        }
    }

	/**
	 * Loads the XML represented by sceneId
	 * @param sceneId The name of the XML file to load
	 * @param rootView The view that's going to accept the XML as child
	 */
	public BuildingResult loadSceneViewBuilder(String sceneId, ViewGroup rootView) {
		RaveLog.d(TAG, "Loading Scene "+sceneId);
		
		// The factory looks the scene up by name through the shared assets context; a null builder
		// means the XML could not be found or parsed.
		XMLSceneViewBuilder viewBuilder = factory.createViewBuilder(context, sceneId, RaveAssetsContext.getInstance());

		BuildingResult result;
		if(viewBuilder != null) {
			// The root builder fills its parent and carries this context's tap provider, so tap
			// names in the XML map to listeners registered here.
			result = viewBuilder.build(context, createRootViewBuilder(), rootView);
		} else {
			throw new RuntimeException("Error parsing or missing XML file - " + sceneId);
		}
		
		return result;
	}

	/**
	 * Scans through all views to find and hash views with associated XML ids
	 * @param view
	 */
	public void hashTaggedIds(View view) {
		if(view != null) {
			hashTaggedIdsUnchecked(view);
		}
	}

	private void hashTaggedIdsUnchecked(View view) {
		// Only views whose XML id tag is a String are indexed; their descendants are still scanned
		// either way.
		if(view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY) instanceof String) {
			String name = (String)view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);

			tagIdViews.put(name, view);

			// The first scene to tag "login" and then "email" gives them ids 1 and 2; a later
			// scene with an "email" view reuses 2 rather than taking a new id.
			Integer resId = idMap.get(name);
			if (null == resId) {
				resId = getNextAndroidId();
				idMap.put(name, resId);
			}
			view.setId(resId);
			// Android saves and restores view state by view id, so only views with a stable,
			// name-derived id take part in state saving.
			view.setSaveEnabled(true);
		} else {
			// If it doesn't have an XML id, disable saving of its state.
			view.setSaveEnabled(false);
		}

		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Recurses into every child, so views nested at any depth are indexed.
				hashTaggedIdsUnchecked(group.getChildAt(i));
			}
		}
	}

	/**
	 * Scans through all views to find and apply views with associated CSS ids
	 * @param view
	 */
	private void applyCSSFromAttributes(View view) {
		if(view != null) {
			applyCSSFromAttributesUnchecked(view);
		}
	}

	private void applyCSSFromAttributesUnchecked(View view) {
		// The css attribute tag holds one or more stylesheet names separated by single spaces.
		if(view.getTag(R.id.css_attribute) instanceof String) {
			String cssFilesTag = (String)view.getTag(R.id.css_attribute);
			
			// For example "base.css login.css" yields two names, and each is loaded into the
			// shared engine in that order.
			String[] cssFiles = CSS_FILES_SEPARATOR_PATTERN.split(cssFilesTag);
			for(String styleSheet : cssFiles) {
				try {
					cssEngine.loadFromAssetsContext(context, styleSheet);
				} catch(NoSuchElementException e) {
					RaveLog.e(TAG, e.getMessage(), e);
				}
			}
		}

		// Stylesheets named anywhere in the tree are loaded, not just those on the root.
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyCSSFromAttributesUnchecked(group.getChildAt(i));
			}
		}
	}

	private static int getNextAndroidId() {
		// Post-increment hands out the current value and then advances the counter, giving 1, 2, 3
		// and so on.
		return nextId++;
	}
	
	/**
	 * Returns a unique View by finding a view with XML ID xmlId
	 * @param xmlId The ID of the XML control
	 * @return
	 */
	public View findViewByXMLId(String xmlId) {
		// Returns null for a name that no indexed view carries.
		return tagIdViews.get(xmlId);
	}

	/**
	 * Applies the already loaded CSS to view and all child views.
	 * This view's CSS file should be already preloaded!
	 * @param view
	 */
	public void applyCSS(View view) {
		// The null file name skips the loading step, so only rules already in the engine are
		// applied.
		applyCSS((String)null, view);
	}
	
	/**
	 * Applies CSS from a css file, to view and all child views
	 * @param cssFile
	 * @param view
	 */
	public void applyCSS(String cssFile, View view) {
		// An empty or null name skips loading; otherwise the file's rules are added to the engine
		// before the hierarchy is styled.
		if(!TextUtils.isEmpty(cssFile)) {
			RaveLog.i(TAG, "Applying CSS "+cssFile);
			cssEngine.loadFromAssetsContext(context, cssFile);
		}

		// Styles the given view and all of its descendants with every rule loaded so far.
		cssEngine.applyToHierarchy(view);
	}

	/**
	 * Adds a OnClickListener to a particular view name
	 * @param name
	 * @param listener
	 */
	public void addOnTapListener(String name, final View.OnClickListener listener) {
		// A second call with the same name replaces the first listener.
		listeners.put(name, listener);
	}

	/**
	 * Builds the root builder from the view dimensions
	 * @return The new builder
	 */
	private IXMLSceneConcreteViewBuilder<PCustomLayout> createRootViewBuilder() {
		// A relative-layout builder sized to fill its parent in both directions becomes the root
		// of every scene built here.
		IXMLSceneConcreteViewBuilder<PCustomLayout> builder = new PRelativeLayoutBuilder(); 

		builder.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT));
		builder.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));

		builder.setOnTapListenerProvider(tapListenerProvider);
		
		return builder;
	}
	
	public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(String id) {
		if (sceneBuildResult == null) {
			return new ArrayList<IXMLSceneConcreteViewBuilder>(0);
		}

		// Delegates to the last build result, which holds the builders created for that scene.
		return sceneBuildResult.findBuildersById(id);
	}

	public void showProgressDialog() {
		ProgressDialog pd = new ProgressDialog(context);
		
		RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
		// Title and message go through the assets context, so they come out localized for the
		// current context.
		pd.setTitle(assetsContext.getString(context, "Please Wait"));
		pd.setMessage(assetsContext.getString(context, "Connecting to Server..."));
		pd.setIndeterminate(true);
		// The dialog is kept so that dismissProgressDialog can close it later.
		progressDialog = pd;
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		// Safe to call when no dialog is showing; the field is cleared either way.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void clearFocus() {
		if (scView != null) {
			// Only the direct focused child of the overlay view is asked to give up focus; without
			// an overlay nothing happens.
			View focused = scView.getFocusedChild();
			if (focused != null) {
				focused.clearFocus();
			}
		}
	}

	public void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the overlay view's window token, so the keyboard is left alone when the scene is
		// not an overlay.
		if (imm != null && scView != null) {
			imm.hideSoftInputFromWindow(scView.getWindowToken(), 0);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public CharSequence getLocalizedString(CharSequence key) {
		// The key is looked up through the assets context with the current context, as the
		// progress dialog texts are.
		return RaveAssetsContext.getInstance().getString(context, key);
	}

	// Lifecycle methods

	public void onStart() {
		RaveLog.d(TAG, "onStart "+getClass().getCanonicalName());
	}
	
	public void onPause() {
		RaveLog.d(TAG, "onPause");
		// From here until the next onResume, incoming proxied results are queued rather than
		// delivered.
		readyForCallbacks = false;
	}

	public void onStop() {
		RaveLog.d(TAG, "onStop "+getClass().getCanonicalName());
		closeSoftKeyboard();
	}

	public void onResume() {
		RaveLog.d(TAG, "onResume");
		// Clicks are re-enabled first, and the protected listeners are told of the resume, before
		// any queued result is replayed.
		allowClicks();
		for (ProtectedClickListener protectedClickListener : protectedClickListeners) {
			protectedClickListener.onResume();
		}
		readyForCallbacks = true;
		// Runs after the flag is set, so results arriving from now on are delivered directly while
		// the queued ones are posted.
		checkCallbacksSynchronous();
	}

	public void onDestroy() {
		RaveLog.d(TAG, "onDestroy");
		// Reports cancelled unless finish(false) ran earlier; the guard in callbackSceneComplete
		// keeps this from firing twice.
		callbackSceneComplete(isCanceled);
	}
	
	// Click throttling
	
	protected void allowClicks() {
		// Re-enable all views, allowing clicks again.
		for (View view : clickProtectedViews) {
			// Every registered view is enabled again, including views that stopClicks never
			// disabled.
			view.setEnabled(true);
		}
	}
	
	protected void stopClicks() {
		// Disable all views, preventing clicks until we re-enable that view.
		for (View view : clickProtectedViews) {
			// The views stay disabled until allowClicks runs, which onResume does.
			view.setEnabled(false);
		}
	}
	
	public void addClickProtectedView(View button) {
		clickProtectedViews.add(button);
	}
	
	public void addProtectedClickListener(ProtectedClickListener listener) {
		protectedClickListeners.add(listener);
	}
	
	public void clearProtectedClickListeners() {
		protectedClickListeners.clear();
	}

	public void onViewAdded() {
	}

	public void show() {
	}
	
	public void setSceneContextView(SceneContextView scView) {
		this.scView = scView;
	}


	public void onBackPressed() {
		// The back button ends the scene as cancelled.
		finish(true);
	}

	/**
	 * Scene-specific logic to finish the dialog/scene
	 */
	public void finish() {
		// A plain finish ends the scene as not cancelled.
		finish(false);
	}

	/**
	 * Scene-specific logic to finish the dialog/scene
	 */
	public void finish(boolean cancelled) {
		RaveLog.d(TAG, "finish()");
		// The flags are set before any closing step, so onDestroy reports the right outcome even
		// if closing happens synchronously.
		isCanceled = cancelled;
		isFinished = true;
		// An overlay closes its own view; otherwise an Activity context is closed as if the user
		// pressed back.
		if (scView != null) {
			scView.finish();
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.onBackPressed();
		} else {
			RaveLog.w(TAG, "finish() called but no action taken");
		}
	}
	
	/**
	 * Dismisses all scenes through the scene view manager.
	 */
	public void dismissAll() {
		MidaLor.getManager().getSceneViewManager().dismissAll();
	}
	
	public boolean isViewOverlay() {
		return scView != null;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		RaveLog.d(TAG, "SceneContext startActivityForResult");

		// See if we can use this context to start the activity directly
		if (isViewOverlay() || !(context instanceof Activity)) {
			// If not, launch a proxy activity and receive its result through a proxy result listener.
			addProxyResultListener(new ProxyResultListener() {
				@Override
				public void onActivityResult(final int activityRequestCode, final int activityResultCode, final Intent data) {
					RaveLog.d(TAG, "Got activity result");
					// While the scene is paused the result is queued, and onResume replays it
					// later.
					if (readyForCallbacks) {
						RaveLog.d(TAG, "Calling back immediately");
						RaveSceneContext.this.onActivityResult(activityRequestCode, activityResultCode, data);
					} else {
						RaveLog.d(TAG, "Queuing");
						queueCallback(new Runnable() {
							@Override
							public void run() {
								RaveSceneContext.this.onActivityResult(activityRequestCode, activityResultCode, data);
							}
						});
					}

					// Every listener sees every proxied result; this one unregisters only on its
					// own request code, so a result for code 7 is still forwarded, but the
					// listener stays for code 5.
					if (requestCode == activityRequestCode) {
						removeProxyResultListener(this);
					}
				}
			});

			startProxyActivityForResult(intent, requestCode);
		} else {
			// We can use this context to start the activity directly
			Activity activity = (Activity) context;
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		RaveLog.d(TAG, "SceneContext startIntentSenderForResult");

		// See if we can use this context to start the activity directly
		if (isViewOverlay() || !(context instanceof Activity)) {
			// If not, launch a proxy activity and receive its result through a proxy result listener.
			addProxyResultListener(new ProxyResultListener() {
				@Override
				public void onActivityResult(final int activityRequestCode, final int activityResultCode, final Intent data) {
					RaveLog.d(TAG, "Got activity result");
					if (readyForCallbacks) {
						RaveLog.d(TAG, "Calling back immediately");
						RaveSceneContext.this.onActivityResult(activityRequestCode, activityResultCode, data);
					} else {
						RaveLog.d(TAG, "Queuing");
						queueCallback(new Runnable() {
							@Override
							public void run() {
								RaveSceneContext.this.onActivityResult(activityRequestCode, activityResultCode, data);
							}
						});
					}

					if (requestCode == activityRequestCode) {
						removeProxyResultListener(this);
					}
				}
			});

			// This proxy is started from the manager's current activity rather than from this
			// scene's context.
			startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} else {
			// We can use this context to start the intent sender directly
			Activity activity = (Activity) context;
			activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		}
	}

	public void startProxyActivityForResult(Intent intent, int requestCode) {
		// Uses the current context to start the proxy activity.
		startProxyActivityForResult(getContext(), intent, requestCode);
	}

	public static void startProxyActivityForResult(Context context, Intent intent, int requestCode) {
		// The proxy activity gets the real intent and request code as extras and is launched with
		// plain startActivity; its result reaches listeners only through
		// fireProxiedActivityResult.
		Intent wrappedIntent = new Intent(context, RaveUniversalActivity.class);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedIntent", intent);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);

		context.startActivity(wrappedIntent);
	}

	public static void startProxyIntentSenderForResult(Context context, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		// Like the activity proxy, but carries the intent sender and its fill-in intent and flags,
		// so the proxy can launch the sender itself.
		Intent wrappedIntent = new Intent(context, RaveUniversalActivity.class);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IntentSender", intent);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FillInIntent", fillInIntent);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsMask", flagsMask);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsValues", flagsValues);
		wrappedIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);

		context.startActivity(wrappedIntent);
	}

	public static void addProxyResultListener(ProxyResultListener listener) {
		// The lock guards the shared list against additions and removals from other scenes and
		// threads.
		synchronized (proxyResultListeners) {
			proxyResultListeners.add(listener);
		}
	}
	
	public static void removeProxyResultListener(ProxyResultListener listener) {
		synchronized (proxyResultListeners) {
			proxyResultListeners.remove(listener);
		}
	}

	public static void fireProxiedActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<ProxyResultListener> proxyResultListenerCopy = null;
		synchronized (proxyResultListeners) {
			// Listeners are called on a copy taken under the lock, so a listener can remove itself
			// during dispatch without disturbing the loop, and the lock is not held while
			// callbacks run.
			proxyResultListenerCopy = new ArrayList<ProxyResultListener>(proxyResultListeners);
		}
		
		for (ProxyResultListener listener : proxyResultListenerCopy) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results matter here only in overlay mode; otherwise the Activity that launched the
		// request receives them directly.
		if (isViewOverlay()) {
			// We only need to activate proxying when the context is the SCV.
			// Otherwise we can just launch activities directly.

			for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
				if (plugin.onActivityResult(requestCode, resultCode, data)) {
					RaveLog.d(TAG, plugin.getDisplayName() + " consumed result");
					break;
				}
			}

		}
	}

	private void checkCallbacksSynchronous() {
		// Runs under the same lock that queueCallback uses, so a result queued concurrently is not
		// missed by the size check.
		synchronized(callbackQueue) {
			if (callbackQueue.size() > 0) {
				// The Handler is bound to the calling thread's looper, so the queued results run
				// on a later pass of that loop rather than inside onResume.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						runCallbacks();
					}
				});
			}
		}
	}

	private void queueCallback(Runnable r) {
		synchronized (callbackQueue) {
			callbackQueue.add(r);
		}
	}

	private void runCallbacks() {
		synchronized (callbackQueue) {
			// The lock is held while each queued result runs; the queue is cleared only after all
			// of them have run.
			for (Runnable r : callbackQueue) {
				RaveLog.d(TAG, "Running activity result callback");
				r.run();
			}
			callbackQueue.clear();
		}
	}

	// Listener stuff

	public void setListener(RaveSceneListener listener) {
		sceneListener = listener;
	}

	protected void callbackSceneComplete(boolean cancelled) {
		// Later calls return at once, whether they come from onDestroy or from a subclass.
		if (completionCallbackDone) {
			return;
		}
		completionCallbackDone = true;

		if (sceneListener != null) {
			try {
				// The second argument is always null here.
				sceneListener.onSceneComplete(cancelled, null);
			} catch (Throwable t) {
				// Any error from the listener is logged and swallowed, so it cannot escape
				// onDestroy.
				RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of " + sceneListener.getClass().getName() + " listening to " + getClass().getName(), t);
			}
		}
	}
	
	public SceneContextView getView() {
		return scView;
	}
	
	protected void generateDefaultImageStates(Button emailBtn) {
		// The button's current background is wrapped, so the button looks as before and the color
		// filter adds the pressed and disabled effects on top.
		Drawable normalDrawable = emailBtn.getBackground();
		// The two color arguments are the pressed-state and disabled-state filter colors, in that
		// order.
		StateListDrawable stateDrawable = new PressedEffectStateListDrawable(normalDrawable, 0x77AAAAFF, 0x33333333);
		emailBtn.setBackgroundDrawable(stateDrawable);
	}
	
	/**
	 * Shows a single drawable in every state and marks pressed and disabled states with a color
	 * filter instead of separate images.
	 */
	class PressedEffectStateListDrawable extends StateListDrawable {
		private int selectionColor;
		private int disabledColor;

	    public PressedEffectStateListDrawable (Drawable drawable, int selectionColor, int disabledColor) {
	        super();
	        this.selectionColor = selectionColor;
	        this.disabledColor = disabledColor;
	        // The same drawable is registered for pressed, disabled and default states, so only
	        // the filter set in onStateChange changes what is seen.
	        addState(new int [] { android.R.attr.state_pressed }, drawable);
	        addState(new int [] { -android.R.attr.state_enabled }, drawable);
	        addState(new int [] { }, drawable);
	    }
	    
	    @Override
	    protected boolean onStateChange (int[] states)
	    {
	        boolean isStatePressedInArray = false;
	        boolean isStateEnabledInArray = false;
	        for (int state : states)
	        {
	            if (state == android.R.attr.state_pressed)
	            {
	                isStatePressedInArray = true;
	            }
	            if (state == android.R.attr.state_enabled)
	            {
	                isStateEnabledInArray = true;
	            }
	        }
	        // Disabled wins over pressed: a view that is both gets the darkening filter, and only
	        // an enabled pressed view gets the lightening one.
	        if (!isStateEnabledInArray) {
	        	super.setColorFilter(disabledColor, PorterDuff.Mode.DARKEN);
	        } else if (isStatePressedInArray)
	        {
	            super.setColorFilter(selectionColor, PorterDuff.Mode.LIGHTEN);
	            
	        } else
	        {
	            super.clearColorFilter();
	        }
	        // The parent still picks the drawable for the new state and reports whether anything
	        // changed.
	        return super.onStateChange(states);
	    }

	    @Override
	    public boolean isStateful ()
	    {
	        // Always reporting stateful makes the view pass state changes on to onStateChange.
	        return true;
	    }
	}
}
