/*
 * Wraps a scene's root view in a FrameLayout that is attached to and detached from the host
 * Activity and reports to the scene view manager. show attaches the view and pushes it onto the
 * manager's stack; finish destroys the scene, pops the view and detaches it. onFrontChanged turns
 * front status into the scene context's start/resume or pause/stop calls. Across an Activity
 * restart, saveState stores the view hierarchy state, and createNewView moves the scene context
 * and that state onto a replacement view for the new Activity. Placement is chosen in this order:
 * a root view source, then the dialog overlay setting, then the Activity's content view.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

/**
 * This class is a wrapper for a root view in a Scene. When a scene is activated, a new SceneContextView<br>
 * is added to the top of the activity's Window and given focus. when a scene is deactivated, its<br>
 * SceneContextView is removed from the Window.<br>
 * <br>
 * SceneContextView is closely tied to SceneContext. It is unlikely that a class besides SceneContext would<br>
 * need to access a SceneContextView
 */
public class SceneContextView extends FrameLayout {
	
	private static final String TAG = "SceneContextView";

	private RaveSceneContext sceneContext;
	
	/**
	 * Used by addToWindow when placing the view in the content view; when null, window-manager
	 * parameters are built instead.
	 */
	private FrameLayout.LayoutParams layoutParams;
	
	private boolean inWindow;
	
	/**
	 * Guards onFrontChanged so repeated calls with the same value do not repeat lifecycle
	 * callbacks.
	 */
	private boolean isFront;
	
	private boolean isDialog;
	
	/**
	 * Makes finish run at most once.
	 */
	private boolean finished;
	
	/**
	 * Filled by saveState and restored into the replacement view by createNewView.
	 */
	private SparseArray<Parcelable> viewHierarchyState;
	/**
	 * Id of the focused child recorded by saveState; -1 means none.
	 */
	private int focusedViewId;

	public SceneContextView(Context context) {
		super(context);
		viewHierarchyState = new SparseArray<Parcelable>();
		focusedViewId = -1;
		setup();
	}
	public SceneContextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewHierarchyState = new SparseArray<Parcelable>();
		focusedViewId = -1;
		setup();
	}
	public SceneContextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewHierarchyState = new SparseArray<Parcelable>();
		focusedViewId = -1;
		setup();
	}
	
	private void setup() {
		// Focusable in touch mode so the view can take focus and receive the back key in onKeyUp;
		// clickable so touches on it are consumed rather than passed to views behind it.
		this.setFocusableInTouchMode(true);
		this.setClickable(true);
	}
	
	public void setIsDialog(boolean newValue) {
		isDialog = newValue;
	}
	
	public void saveState() {
		saveHierarchyState(viewHierarchyState);
		// Only a focused child's id is kept; if nothing is focused, the previous id stays.
		View focusedChild = getDeepestFocusedChild();
		if(focusedChild!=null) {
			focusedViewId = focusedChild.getId();
		}
	}
	
	private View getDeepestFocusedChild() {
		// Follows the chain of focused children from this view down and returns the first one that
		// itself holds focus, or null when the chain ends first.
		for (View v = this; v != null; v = v instanceof ViewGroup ? ((ViewGroup) v)
				.getFocusedChild() : null) {
			if (v.isFocused()) {
				return v;
			}
		}
		return null;
	}
	
	public SceneContextView createNewView(Context newContext)
	{
		final SceneContextView newView = new SceneContextView(newContext);
		// The scene context is re-pointed at the new Activity context and view, so this old view
		// no longer owns it afterwards.
		this.sceneContext.setContext(newContext);
		this.sceneContext.setSceneContextView(newView);
		// setSceneContext adds the scene's default root view, which must exist before
		// restoreHierarchyState below restores the saved state into it.
		newView.setSceneContext(this.sceneContext);
		newView.setIsDialog(isDialog);
		newView.layoutParams = this.layoutParams;
		// isFront is copied as-is; after RaveSceneViewManager.onStop it is false for the view that
		// was front, so the next onFrontChanged(true) takes effect.
		newView.isFront = this.isFront;
		
		newView.restoreHierarchyState(viewHierarchyState);
		newView.focusedViewId = this.focusedViewId;
		
		
		return newView;
	}
	
	
	public boolean isDialog() {
		return isDialog;
	}
	
	public void setSceneContext(RaveSceneContext sceneContext)
	{
		this.sceneContext = sceneContext;
		// Each call adds another root view created by the scene context.
		this.addView(sceneContext.createDefaultRootView());

	}
	
	public RaveSceneContext getSceneContext()
	{
		return this.sceneContext;
	}
	
	public void setSceneLayoutParams(FrameLayout.LayoutParams params)
	{
		this.layoutParams = params;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	// back key is forwarded to the scene context
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed here and forwarded to the scene context; other keys get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getSceneContext().onBackPressed();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	
	public void show() {
		
		// Throws if the manager was never started; if it is merely stopped, show returns without
		// attaching.
		MidaLor.getManager().getSceneViewManager().assertUsage();
		
		if(MidaLor.getManager().getSceneViewManager().getState() != RaveSceneViewManager.ViewManagerState.STARTED) {
			return;
		}

		addToWindow();
		
		MidaLor.getManager().getSceneViewManager().onSceneViewAdded(this);
	}
	
	public void finish() {
		if(finished) {
			return;
		}
		
		finished = true;
		
		// trigger scene destruction
		sceneContext.onDestroy();
		
		// remove self from scene view manager
		MidaLor.getManager().getSceneViewManager().onSceneViewRemoved(this);
		removeFromWindow();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	
	public void onFrontChanged(boolean newValue) {
		if(isFront==newValue) return;
		
		isFront = newValue;
		if(isFront) {
			
			// A front view whose context is an Activity makes that Activity the manager's current
			// one.
			if(getContext() instanceof Activity) {
				MidaLor.getManager().setCurrentActivity((Activity)getContext());
			}
			sceneContext.onStart();
			sceneContext.onResume();
		}
		else {
			sceneContext.onPause();
			sceneContext.onStop();
		}
	}
	
	public void addToWindow() {		
		
		Context context = getContext();
		// Only an Activity context is attached; otherwise inWindow stays unchanged.
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			
			RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
			// A registered root view source takes precedence over both the dialog overlay and the
			// Activity content view.
			if(rootViewSource==null) {
				if(RaveSettings.getAsBoolean("RaveAndroidUseDialogOverlay")) {
				// With the overlay setting, the view fills the shared base dialog, which is
				// created on first use.
				Dialog baseDialog = MidaLor.getManager().getSceneViewManager().getOrCreateBaseDialog(context);
				baseDialog.addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				else {
					ViewGroup.LayoutParams params = layoutParams;
					if(params==null) {
						params = createWindowManagerLayoutParams(getContext());
					}
					activity.addContentView(this, params);
				}
			}
			else {
				ViewGroup.LayoutParams params = rootViewSource.getLayoutParams();
				rootViewSource.getRootView().addView(this, params);
			}
			inWindow = true;
		}
		
		
		// The saved focus id is consumed by resetting it to -1 after the lookup.
		if(focusedViewId != -1) {
			findViewById(focusedViewId);
			focusedViewId = -1;
		}
	}
	
	public void removeFromWindow() {
		Context context = getContext();
		
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			ViewGroup contentView = null;
			int usesBaseDialog = 0;
			
			RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
			if(rootViewSource==null) {
				
				// Must pick the same container addToWindow used, so the setting and the root view
				// source are read the same way here.
				if(RaveSettings.getAsBoolean("RaveAndroidUseDialogOverlay")) {
					usesBaseDialog = 1;
					Dialog baseDialog = MidaLor.getManager().getSceneViewManager().getBaseDialog(context);
					if(baseDialog!=null) {
						contentView = (ViewGroup)baseDialog.findViewById(android.R.id.content);
					}
				}
				else {
					contentView = (ViewGroup)activity.findViewById(android.R.id.content);
				}
				
			}
			else {
				contentView = rootViewSource.getRootView();
			}
			if(contentView!=null) {
				for(int i=0; i<contentView.getChildCount(); i++) {
					if(contentView.getChildAt(i)==this) {
						contentView.removeView(this);
					}
				}
				
				// remove base dialog if no more views inside
				if(usesBaseDialog==1 && contentView.getChildCount()==0) {
					MidaLor.getManager().getSceneViewManager().removeBaseDialog(context);
				}
					
			}
			
			inWindow = false;
		}
	}
	
	private void listViews() {
		Context context = getContext();
		if(context instanceof Activity) {
			Activity activity = (Activity)context;
			ViewGroup contentView = null;
			
			RaveRootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
			if(rootViewSource==null) {
				contentView = (ViewGroup)activity.findViewById(android.R.id.content);
			}
			else {
				contentView = rootViewSource.getRootView();
			}
			
			for(int i=0; i< contentView.getChildCount(); i++) {
				View view = contentView.getChildAt(i);
				if(contentView.getChildAt(i) instanceof SceneContextView) {
					SceneContextView sceneContextView = (SceneContextView)view;
					RaveLog.d(TAG, "View " + sceneContextView.getSceneContext().getClass().getCanonicalName());
				}
				else {
					RaveLog.d(TAG, "View " + view.getClass().getCanonicalName());
				}
			}
			
			
		}
	}

	private WindowManager.LayoutParams createWindowManagerLayoutParams(Context context) {
		// Wrap-content, centered, application-panel type with a translucent pixel format; used
		// only when no layout params were set.
		WindowManager.LayoutParams dialogWLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,	    WindowManager.LayoutParams.WRAP_CONTENT,	    
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 
				0,
				PixelFormat.TRANSLUCENT);
		
		dialogWLayoutParams.gravity = Gravity.CENTER;
		dialogWLayoutParams.packageName = context.getPackageName();
        dialogWLayoutParams.screenOrientation = -1;
        
		
		return dialogWLayoutParams;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}

	public boolean isInWindow() {
		return inWindow;
	}
	
	
}
