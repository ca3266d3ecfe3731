/*
 * Keeps an ordered stack of scene views and ties it to the host Activity lifecycle. onStart
 * notifies the connect plugins, rebuilds every unfinished view against the new Activity, attaches
 * them, gives front status to the top non-dialog view and gives focus to the top view. onStop
 * undoes this, saving each view's state before detaching it. SceneContextView.show pushes a view
 * through onSceneViewAdded and SceneContextView.finish pops it through onSceneViewRemoved, so
 * front status moves between views as they come and go. Dialog views sit on the stack without
 * taking front status from the non-dialog view beneath.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;

public class RaveSceneViewManager {
	
	private static final String TAG = "RaveSceneViewManager";
	
	/**
	 * Index 0 is the bottom of the stack and the last element is the view on top.
	 */
	private ArrayList<SceneContextView> viewStack;
	private Context context;
	private Dialog baseDialog;
	private ViewManagerState state;
	/**
	 * Set by the first onStart and never cleared; assertUsage checks it.
	 */
	private boolean wasEverStarted;
	
	public static enum ViewManagerState {
		STOPPED,
		STARTED
	}
	
	public RaveSceneViewManager(Context context) {
		this.context = context;
		this.viewStack = new ArrayList<SceneContextView>();
		state = ViewManagerState.STOPPED;
		wasEverStarted = false;
	}
	
	
	public void onStart(Activity currentActivity) {
		// Set before the state check, so assertUsage passes even when onStart is repeated while
		// already started.
		wasEverStarted = true;
		
        // A second onStart without an onStop in between is ignored, so views are not rebuilt
        // twice.
        if(state==ViewManagerState.STARTED) return;
        
        for(RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins())
        {
			try
			{
				plugin.onStart(currentActivity);
			}
			catch(Throwable e)
			{
				// A failing plugin is logged and skipped, so the remaining plugins and the view
				// rebuild still run.
				RaveLog.e(TAG, e.getMessage(), e);
			}
        }

        // recreate views
        ArrayList<SceneContextView> newViews = new ArrayList<SceneContextView>();
        for(SceneContextView view : viewStack) {
        	// Views whose scene context has finished are dropped rather than rebuilt, so they
        	// leave the stack here.
        	if(view.getSceneContext().isFinished()) {
        		RaveLog.e(TAG, "View's scene context is finished!");
        	}
        	else {
        		// createNewView hands the old view's scene context and saved hierarchy state to a
        		// fresh view bound to the new Activity.
        		SceneContextView newView = view.createNewView(currentActivity);
        		newView.addToWindow();
        		newViews.add(newView);
        		newView.getSceneContext().onViewAdded();
        	}
        }
        
        // replace current stack
        viewStack.clear();
        viewStack.addAll(newViews);
        
        // set frontness
        // the last non-dialog is in front
        SceneContextView sceneViewInFront = getTopNonDialogView();
        if(sceneViewInFront!=null) {
        	sceneViewInFront.onFrontChanged(true);
        }

        // request focus on the topmost item
        if(viewStack.size()>0) {
	        // Focus goes to the topmost view, which may be a dialog, while front status above went
	        // to the top non-dialog view.
	        boolean requestedFocus = viewStack.get(viewStack.size()-1).requestFocus();
	        if(!requestedFocus) {
	        	RaveLog.w(TAG, "View did not accept focus after add");
	        }
	        else {
	        	RaveLog.d(TAG, "View accepted focus after add");
	        }
        }
        
        state = ViewManagerState.STARTED;
	}

	public void onStop() {
        if(state==ViewManagerState.STOPPED) return;

        // call onFrontChanged(false) on front view
        SceneContextView sceneViewInFront = getTopNonDialogView();
        if(sceneViewInFront!=null) {
        	sceneViewInFront.onFrontChanged(false);
        }
        
        // remove all views
		{
	        int numToRemove = viewStack.size();
	        // Walks from the top down so each view saves its hierarchy and focused child before it
	        // is detached.
	        for(int i=numToRemove; i>0; i--) {
	        	viewStack.get(i-1).saveState();
	        	viewStack.get(i-1).removeFromWindow();
	        }
		}
        
        // check for cruft in the activity's heirarchy and remove it
        {
        	Activity activity = MidaLor.getManager().getCurrentActivity();
        	if(activity instanceof Activity) {
        		ViewGroup contentView = (ViewGroup)activity.findViewById(android.R.id.content);
        		// Iterates backwards so removing a child does not shift the indices still to be
        		// visited. Any SceneContextView left in the content view is removed, even one that
        		// is not on the stack.
        		for(int i = contentView.getChildCount(); i>0; i--) {
        			View child = contentView.getChildAt(i-1);
        			if(child instanceof SceneContextView) {
        				RaveLog.i(TAG, "cruft!");
        				contentView.removeViewAt(i-1);
        			}
        		}
        	}
        	
        	
        }
        
        
        for(RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins())
        {
        	plugin.onStop();
        }
        
        state = ViewManagerState.STOPPED;
	}

	public void onSceneViewAdded(SceneContextView view) {
		// call onFrontChanged(false)
		SceneContextView currentTopNonDialog = getTopNonDialogView();
		// Only a non-dialog push takes front status away; pushing a dialog leaves the view beneath
		// running.
		if(!view.isDialog() && currentTopNonDialog!=null && !currentTopNonDialog.isDialog()) {
			currentTopNonDialog.onFrontChanged(false);
		}
		
		// push view
		viewStack.add(view);
		// The pushed view becomes front even when it is a dialog.
		view.onFrontChanged(true);
		
		boolean requestedFocus = view.requestFocus();
        if(!requestedFocus) {
        	RaveLog.w(TAG, "View did not accept focus after add");
        }
        else {
        	RaveLog.d(TAG, "View accepted focus after add");
        }
	}
	
	public void onSceneViewRemoved(SceneContextView view) {
		// Searches from the top because the removed view is usually at or near it.
		for(int i=viewStack.size()-1; i>=0; i--) {
			SceneContextView testView = viewStack.get(i);
			if(testView.equals(view)) {
				// pop everything above this
				for(int j=viewStack.size()-1; j>i; j--) {
					SceneContextView victim = viewStack.get(j);
					
					if(victim!=null) {
						// finish on a view above calls back into this method for that view, which
						// removes it from the stack, so the stack shrinks during this loop. For
						// example, with [A, B, C] and A removed, C and then B are finished before
						// A is taken out at index 0.
						victim.finish();
					}
				}

				// Guards against the nested removals above having already shortened the stack past
				// i.
				if(i>=viewStack.size()) {
					return;
				}
				SceneContextView viewRemoved = viewStack.remove(i);
				SceneContextView sceneContextViewInFront = getTopNonDialogView();
				
				viewRemoved.onFrontChanged(false);
				
				if(sceneContextViewInFront!=null) {
					// When a dialog is removed, the view beneath never lost front status, so only
					// focus is restored.
					if(!viewRemoved.isDialog()) {
						sceneContextViewInFront.onFrontChanged(true);
					}
					boolean requestedFocus = sceneContextViewInFront.requestFocus();
			        if(!requestedFocus) {
			        	RaveLog.w(TAG, "View did not accept focus");
			        }
				}
				return;
			}
		}
	}

	public void clear() {
		// Only forgets the views; it does not detach them or call any lifecycle method on them.
		viewStack.clear();
	}
	
	public SceneContextView getTopNonDialogView() {
		// Scans from the top. With [A, B], where B is a dialog and A is not, A is returned.
		// Returns null when the stack is empty or holds only dialogs.
		for(int i = viewStack.size(); i > 0; i--) {
			SceneContextView view = viewStack.get(i-1);
			if(!view.isDialog()) {
				return view;
			}
		}
		return null;
	}
	
	public void logStack() {
		for(int i=0; i<viewStack.size(); i++) {
			RaveLog.i(TAG, "Stack [" + i + "] " + viewStack.get(i).getSceneContext().getClass().getCanonicalName());
		}
	}
	
	public ViewManagerState getState() {
		return state;
	}

	public void assertUsage()
	{
		// Checks only that onStart has run at least once, not that the manager is currently
		// started.
		if( !wasEverStarted )
		{
			throw new RuntimeException("MidaLor requires calls to MidaLor.onStart(Activity) and MidaLor.onStop() corresponding with the standard Activity lifecycle.  Make sure you have called MidaLor.onStart before showing any scenes.");
		}
	}
	
	public Dialog getOrCreateBaseDialog(Context context)
	{
		// The dialog is created and shown once, then reused until removeBaseDialog drops it.
		if(baseDialog==null)
		{
			// A full-screen translucent theme without a title bar lets scene views added to it
			// overlay the Activity.
			baseDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			
			ViewGroup contentView = (ViewGroup)baseDialog.findViewById(android.R.id.content);
			if(contentView==null)
			{
				RaveLog.w(TAG, "No content view in base dialog");
			}
			else
			{
				if(contentView.getChildCount()>0)
				{
					RaveLog.v(TAG, "Removing children from base dialog content view");
					contentView.removeAllViews();
				}
			}
			baseDialog.show();
		}
		return baseDialog;
	}
	
	public Dialog getBaseDialog(Context context)
	{
		// Never creates a dialog; returns null before getOrCreateBaseDialog or after
		// removeBaseDialog.
		return baseDialog;
	}
	
	
	public void removeBaseDialog(Context context)
	{
		if(baseDialog!=null)
		{
			baseDialog.dismiss();
		}
		baseDialog = null;
	}

	public void onResourcesChanged()
	{
		RaveLog.v(TAG, "Resources Changed - Cycling views");
		
		// The stop/start cycle runs on the UI thread of the current Activity and rebuilds every
		// view so it picks up the changed resources.
		MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RaveSceneViewManager.this.onStop();
				RaveSceneViewManager.this.onStart(MidaLor.getManager().getCurrentActivity());
			}
		});
	}
	
	public void dismissAll()
	{
		int numToRemove = 0;
		if(viewStack.size()>0)
		{
			numToRemove = viewStack.size();
			// From the top down, each unfinished scene gets onPause and onStop; only the bottom
			// entry also gets onDestroy.
			for(int i=numToRemove; i>0; i--) 
			{
				RaveSceneContext context = viewStack.get(i-1).getSceneContext();
				if(!context.isFinished())
				{
					context.onPause();
					context.onStop();
					
					if(i-1==0)
					{
						context.onDestroy();
					}
				}
			}
		}
		
		// Views are detached after all lifecycle calls, then the stack is emptied.
		for(SceneContextView view : viewStack)
		{
			view.removeFromWindow();
		}
		
		viewStack.clear();
	}

}
