/*
 * An activity that shows a web page from the "startURL" extra in a WebView, with a Back button
 * above it and a loading overlay on top. The overlay is the logo image plus a pulsing "loading"
 * label. The activity is itself the Runnable that mBrowserHandler polls every 500 ms until the
 * page reports 100% progress. It then waits kAnimTime and fades the overlay out. As the
 * AnimationListener, it alternates the label's fades and hides each overlay view when its final
 * fade ends. The nested client sends every link back through handleWebClientUrl into the same
 * WebView. onCreate pauses the app and onDestroy resumes it.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.GradientRelativeLayout;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

@SuppressLint("SetJavaScriptEnabled")
public class bfgWebBrowser extends bfgActivity implements OnClickListener, Runnable, AnimationListener 
{
	public static final String START_URL_EXTRA_KEY = "startURL";
	public static final String TAG = "bfgWebBrowser";

	/**
	 * Length in milliseconds of every fade, and also the wait between the page finishing and the
	 * overlay fade starting.
	 */
	private static final int kAnimTime = 1000;
	private static final int TEXT_DPI_SIZE = 26;

	private RelativeLayout mRootLayout;
	private Handler mBrowserHandler;
	/**
	 * Direction of the current label pulse: true while fading from 1 to 0, false while fading back
	 * in.
	 */
	private boolean mTextFadeOut;
	/**
	 * Once true, the end of the current label animation hides the label instead of scheduling
	 * another pulse.
	 */
	private boolean mFinalTextAnim;	
	/**
	 * Set when progress reaches 100; the next run() call starts the final fades instead of polling
	 * again.
	 */
	private boolean mDismissLoading;
	private TextView mLoadingText;
	private ImageView mLoadingImage;
	
	private GradientRelativeLayout mLoadingBG;
	
	/**
	 * Extra left padding, in pixels, added to the Back button and indexed by
	 * getScreenResolutionType(); for example, type 1 adds 26. The type must be 0 to 3 or the
	 * lookup throws.
	 */
	private static final int kBackButtonLeftPadding[] = { 12, 26, 26, 22 };

	/**
	 * View ids used as anchors by the RelativeLayout BELOW rules.
	 */
	private static final int BACK_BTN = 5000;
	private static final int WEB_VIEW = 5001;

	private String mUrl;
	private String mStartPage;
	private Button mBackBtn;
	private WebView mWebView;
	private bfgWebViewClient mWebViewClient;
    private AlphaAnimation mAnimImage, mAnimText;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// The default argument keeps mStartPage, which is null at this point, when the key is
			// absent, so mUrl stays null when no URL is passed.
			mStartPage = extras.getString(START_URL_EXTRA_KEY, mStartPage);
		}

		if (mStartPage != null) 
		{
			mUrl = mStartPage;
		}

		int resType = bfgUtils.sharedInstance().getScreenResolutionType();

		//Setup web view components. We'll use the webview client to keep link navigation inside the web view. We also enable
		//zooming support.
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);
		mWebView = new WebView(this);
		mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);

		WebSettings webViewSettings = mWebView.getSettings();
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setLoadWithOverviewMode(true);
		webViewSettings.setUseWideViewPort(true);
		ViewGroup.LayoutParams rootLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		//Setup the root layout
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(rootLp);

		//Setup the back button
		Drawable pressed = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
		Drawable focused = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		Drawable normal = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
		// StateListDrawable uses the first state set that matches, so the order matters: a pressed
		// button, which is also enabled, shows the pressed image only because pressed is added
		// first.
		StateListDrawable sld = new StateListDrawable();
		int[] statePressed = { android.R.attr.state_pressed };
		int[] stateFocused = { android.R.attr.state_focused };
		int[] enabled = { android.R.attr.state_enabled };
		sld.addState(statePressed, pressed);
		sld.addState(stateFocused, focused);
		sld.addState(enabled, normal);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
		mBackBtn.setId(BACK_BTN);
		mBackBtn.setText(bfgUtils.getStringFromRes("back"));
		mBackBtn.setTextColor(Color.WHITE);
		mBackBtn.setBackgroundDrawable(sld);
		mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[resType], mBackBtn.getPaddingTop(), 
				mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(lp);
		mRootLayout.addView(mBackBtn);

		//Setup the browser view
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The web view fills the space from just under the Back button down to the bottom of the
		// root layout.
		lp.addRule(RelativeLayout.BELOW, BACK_BTN);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(lp);

		mRootLayout.addView(mWebView);
		setContentView(mRootLayout);
		
		mWebView.loadUrl(mUrl);

		mBrowserHandler = new Handler();
		// First progress poll after 500 ms; run() re-posts itself until loading finishes.
		mBrowserHandler.postDelayed(this, 500);

		// The logo fills the same area below the button. It is added after the web view, so it
		// draws over the web view and hides the page while it loads.
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, BACK_BTN);

		//Make the loading image
		mLoadingImage = new ImageView(this);
		mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
		mLoadingImage.setPadding(50, 90, 50, 10);
		mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));
		mLoadingImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mLoadingImage.setLayoutParams(lp);

		//Add it to the view
		mRootLayout.addView(mLoadingImage);

		//Make the loading text
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, BACK_BTN);

		// The label is centered horizontally under the button and added last, so it draws above
		// the logo.
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLoadingText = new TextView(this);
		mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
		mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
		mLoadingText.setTextColor(Color.WHITE);
		mLoadingText.setPadding(0, 0, 0, 0);
		mLoadingText.setLayoutParams(lp);

        //Add it to the view
        mRootLayout.addView(mLoadingText);

        // Starts the first fade-out; each end of this animation in onAnimationEnd queues the
        // opposite fade, which produces the pulse.
        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);

		// Matches the 1-to-0 animation just started, so the first flip in onAnimationEnd produces
		// a fade-in.
		mTextFadeOut = true;
		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);
		mDismissLoading = false;
		// Paired with resumeApp in onDestroy.
		bfgManager.pauseApp();
		setEnableRave(false);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Pending polls are removed so that run() is not called after the activity is destroyed.
		mBrowserHandler.removeCallbacks(this);
		bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");
		bfgManager.resumeApp();
	}

	@Override
    public void onBackPressed() 
	{
		// The default handling finishes the activity, and the manager is then told that the
		// browser is gone.
		super.onBackPressed();
		((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
	}

	@Override
	public void onClick(View v) 
	{
		// The Back button closes the browser entirely, rather than navigating back in the page
		// history.
		if (v == mBackBtn) 
		{
			finish();
			((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
			bfgManager.activityFinished(this);
		}
	}

	@Override
	public void run() 
	{
		// Two phases. While loading, if progress is below 100 it polls again in 500 ms; at 100 it
		// sets mDismissLoading and runs once more after kAnimTime. In the dismiss phase it starts
		// the final fades and does not re-post, so polling ends. For example, if 100 is seen at
		// 1500 ms, the fades start at 2500 ms and end at 3500 ms.
		if (mWebView != null) 
		{
			if (mDismissLoading) 
			{
				if (mLoadingImage != null || mLoadingBG != null) 
                {
                    mAnimImage = new AlphaAnimation(1.0f, 0.0f);
                    mAnimImage.setDuration(kAnimTime);
                    mAnimImage.setRepeatCount(0);
                    mAnimImage.setAnimationListener(this);

                    if (mLoadingImage != null)
                        mLoadingImage.startAnimation(mAnimImage);
                    else
                        mLoadingBG.startAnimation(mAnimImage);
                }

				if (mLoadingText != null) 
				{
                    if (mAnimText != null)
                        mAnimText.cancel();

                    // Set before the new animation starts, so its end hides the label rather than
                    // flipping the pulse again.
                    mFinalTextAnim = true;
                    mAnimText = new AlphaAnimation(1.0f, 0.0f);
                    mAnimText.setDuration(kAnimTime);
                    mAnimText.setRepeatCount(0);
                    mAnimText.setAnimationListener(this);

                    mLoadingText.startAnimation(mAnimText);
				}
			}
			else 
			{
				if (mWebView.getProgress() == 100) 
				{
					mDismissLoading = true;                
					mBrowserHandler.postDelayed(this, kAnimTime);
				}
				else 
				{
					mBrowserHandler.postDelayed(this, 500);
				}
			}
		}
	}
	
    @Override
    public void onAnimationEnd(Animation animation) 
    {
        // Each branch compares against the current animation object, so an end event from an
        // animation already replaced in the field matches neither branch.
        if (animation == mAnimImage)
        {
            mAnimImage.reset();

            if (mLoadingImage != null) 
            {
                mLoadingImage.setAnimation(null);
                mLoadingImage.setVisibility(View.INVISIBLE);
            }
            else 
            {
                mLoadingBG.setAnimation(null);
                mLoadingBG.setVisibility(View.INVISIBLE);
            }

            mAnimImage = null;
        }
        else if (animation == mAnimText)
        {
            if (mFinalTextAnim) 
            {
                mAnimText.reset();
                mLoadingText.setAnimation(null);
                mLoadingText.setVisibility(View.INVISIBLE);
                mAnimText = null;
            }
            else 
            {
                // Pulse step: the direction flips and the opposite fade starts. For example, when
                // a 1-to-0 fade ends, mTextFadeOut becomes false and the next animation runs from
                // 0 to 1.
                mAnimText.reset();
                mLoadingText.setAnimation(null);

                mTextFadeOut = !mTextFadeOut;
                final float fAlphaFrom = (mTextFadeOut ? 1.0f : 0.0f);
                final float fAlphaTo = (mTextFadeOut ? 0.0f : 1.0f);

                // The listener is captured here because inside the anonymous Runnable, `this`
                // refers to the Runnable and not to the activity.
                final AnimationListener listener = this;
                // The next fade is started from a runnable posted to mBrowserHandler rather than
                // directly inside this end callback.
                mBrowserHandler.post(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
                        mAnimText.setDuration(kAnimTime);
                        mAnimText.setRepeatCount(0);
                        mAnimText.setAnimationListener(listener);
                        mLoadingText.startAnimation(mAnimText);
                    }
                });
            }
        }
    }

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
	}

	/**
	 * Returning true tells the WebView the host handled the URL, so every navigation, including
	 * the load started here, stays in this WebView.
	 */
	public boolean handleWebClientUrl(String url) {
		mWebView.loadUrl(url);
		return true;
	}

	/**
	 * mHostActivity must be set before the first navigation callback, or shouldOverrideUrlLoading
	 * dereferences null; onCreate sets it before attaching the client.
	 */
	private class bfgWebViewClient extends WebViewClient
	{
		private bfgWebBrowser mHostActivity;

		public void setHostActivity(bfgWebBrowser activity) 
		{
			mHostActivity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return mHostActivity.handleWebClientUrl(url);
		}
	}
}
