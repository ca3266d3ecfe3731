package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

/**
 * Full-screen splash that shows each drawable named in the branding list in turn, sliding each new
 * one in from the right while the old one slides out left; a transparent full-screen button lets a
 * tap skip to the end.
 */
public class bfgBrandingViewController extends bfgActivity implements View.OnClickListener, Animation.AnimationListener {

	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	public static final String BFGBRANDING_BRANDING_RULES = "branding";
	public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";
	private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";
	/**
	 * Pause before each slide starts, in milliseconds; one full step per image is TIME_PER_IMAGE
	 * plus ANIM_TIME, so three logos take about 3 seconds of slides.
	 */
	private static final int TIME_PER_IMAGE = 500;										// 0.5 seconds
	private static final int ANIM_TIME = 1000;											// 1.0 seconds
	
	private List<String> mBrandinglist;
	private ImageView mPreviousImageView;
	private ImageView mCurrentImageView;
	private ImageView mNextImageView;
	private Button mKillbutton;
	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;
	private LayoutParams mDefaultParams;
	private boolean mIsRunning = false;
	private int mCurrentImage;
	
	private Handler mHandler;
	
	private Runnable mUpdateBitmapRunnable = new Runnable() {
		@Override
		public void run() {
			mIsRunning = true;
			updateBitmap();
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{   		
		super.onCreate( savedInstanceState );
		
		// A splash made again after a rotation keeps the lock and the pause its first instance took.
		if (savedInstanceState == null) {
			// Lock all placements
			bfgPlacements.sharedInstance().setSuppressPlacement(true);
			
			// Stop the app.
			bfgManager.pauseApp();
		}
		// Restored index is clamped to 0 here and to size-1 once the list is known, so a stale
		// saved value still lands on a valid logo.
		mCurrentImage = 0;
		if(savedInstanceState != null)
		{
			mCurrentImage = savedInstanceState.getInt(SAVED_STATE_CURRENT_IMAGE);
			if(mCurrentImage < 0)
				mCurrentImage = 0;
		}
		
		mHandler = new Handler();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			mBrandinglist = (List<String>)extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
		
		if(mBrandinglist == null)
		{
			bfgLog.debug(bfgBrandingViewController.class.getSimpleName(),
					"Failed to retrieve resources or branding list");
			// This is bad things happened and we need to stop!
			finish(); 
			return;
		}
		
		// With an empty list this yields -1, and the get below throws; that case ends in finish().
		if(mCurrentImage > mBrandinglist.size()-1)
			mCurrentImage = mBrandinglist.size()-1;
		
		mDefaultParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		try
		{
			// A null name would make setBrandingLogo throw on equalsIgnoreCase, so end early
			// instead.
			if(mBrandinglist.get(mCurrentImage) == null)
			{
				bfgLog.debug(bfgBrandingViewController.class.getSimpleName(),
						"Branding list contained null entry at index " + mCurrentImage);
				finish();
				return;
			}
			
			mCurrentImageView = new ImageView(this);
			setBrandingLogo(mCurrentImageView, mCurrentImage);
			mCurrentImageView.invalidate();
			addContentView(mCurrentImageView, mDefaultParams);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			// This is bad things happened and we need to stop!
			bfgLog.debug(bfgBrandingViewController.class.getSimpleName(),
					"Branding list contains no entries");
			finish();
			return;
		}
		
		// Added last so it sits above the image views and takes every tap.
		mKillbutton = new Button(this); 
		mKillbutton.setBackgroundResource(0); // transparent
		mKillbutton.setOnClickListener(this);
		addContentView(mKillbutton, mDefaultParams);	 
		
		// Start updating.		
		mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
	}
	
	@Override
	public void onDestroy() {
		// Placements and the app are unlocked and the completed notification is posted once the
		// activity is finishing; one destroyed to be made again (e.g. on rotation) keeps them.
		super.onDestroy();
		
		if (mHandler != null){
			// A pending update after destruction would add views to a dead activity.
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			mHandler = null;
		}
		
		if (!isFinishing()) return;
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null){
			notificationCenter.postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0L);
		}
        
		// Resume the application.
		bfgManager.resumeApp();
		// Unlock placements
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
	}
	
	@Override 
	public void onAnimationEnd(Animation animation){
		mAnimIn.reset();
		mAnimOut.reset();
		
		// Clear the animation flags so they get redrawn correctly
		mNextImageView.setAnimation(null);
		mCurrentImageView.setAnimation(null);
		
		// Assign the new images
		mPreviousImageView = mCurrentImageView;
		mCurrentImageView = mNextImageView;
		mNextImageView = null;

		// onClick nulls the handler, so a tap during a slide keeps this from queuing another step.
		if (mHandler != null){
			mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
	
	/**
	 * Advances one image; past the last index it finishes instead of sliding. With a list of 3 the
	 * calls move 0 to 1, 1 to 2, then 3 ends it.
	 */
	public void updateBitmap(){
		mCurrentImage++;
		if(mCurrentImage >= mBrandinglist.size())
		{
			complete();
		}
        else
        {
            // Memory cleanup of previous ImageView
    		if(mPreviousImageView != null)
    		{
    			((ViewGroup)mPreviousImageView.getParent()).removeView(mPreviousImageView);
    			mPreviousImageView.setImageBitmap(null);
                mPreviousImageView = null;
    		}
    		
            // Initialize and add the new ImageView
			mNextImageView = new ImageView(this);
			setBrandingLogo(mNextImageView, mCurrentImage);
			addContentView(mNextImageView, mDefaultParams);
			
			// Remove and add the the button to keep it in front
			((ViewGroup)mKillbutton.getParent()).removeView(mKillbutton);
			addContentView(mKillbutton, mDefaultParams);
			
			// Build the animations
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();  // screen width
			
			// Slides in from one screen width right to its resting place while the current view
			// slides one width left, so the two move side by side.
			mAnimIn = new TranslateAnimation(width, 0, 0, 0);
			mAnimIn.setDuration(ANIM_TIME);		
			mAnimIn.setAnimationListener(this);
			mAnimIn.setRepeatCount(0);
			
			mAnimOut = new TranslateAnimation(0, -width, 0, 0);	
			mAnimOut.setDuration(ANIM_TIME);		
			mAnimOut.setRepeatCount(0);
			
			// Start the animations
			mNextImageView.startAnimation(mAnimIn);		
			mCurrentImageView.startAnimation(mAnimOut);
        }
	}
	
	public void setBrandingLogo(ImageView imageView, int index){
		// Update the image with the next one in the list.
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Add any padding to any logos as needed.

		if(mBrandinglist.get(index).equalsIgnoreCase("bfg_logo"))
		{
			imageView.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
			imageView.setPadding(50, 60, 50, 40);
		}
		else
			imageView.setBackgroundColor(bfgUtils.getColorFromRes("black"));

		imageView.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", mBrandinglist.get(index)));
	}
	
	public void complete(){
		// The animations are cancelled after finish() is requested; finish does not stop this
		// method.
		finish();
		
		// Stop the animations just in case
		if(mAnimIn != null)
			mAnimIn.cancel();
		
		if(mAnimOut != null)
			mAnimOut.cancel();
		
		mIsRunning = false;
	}

	@Override
	public void onClick(View v) {
		if (mHandler != null){
			mHandler.removeCallbacks(mUpdateBitmapRunnable);
			mHandler = null;
		}
		
		complete();
	}
}
