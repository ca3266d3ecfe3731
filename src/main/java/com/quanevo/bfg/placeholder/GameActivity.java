/*
 * Hosts the game: onCreate builds a GameView, hidden until resources are ready, inside a
 * RelativeLayout, plus a GameNativeMsgProcessor shared with the view's renderer, and on API 23 and
 * above it waits for the READ_EXTERNAL_STORAGE permission before starting. Once permission holds,
 * it either creates a GooglePlayObbDownloaderClient or, for other OBB providers, shows the view at
 * once and adds a BFGIntegration listener. Lifecycle callbacks, new intents and activity results
 * go to every ActivityEventListener in m_ActivityListeners, and the downloader gets start, resume
 * and stop. Back presses become queued messages, and a refused permission ends the process through
 * ExiGame.
 */
package com.quanevo.bfg.placeholder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GameActivity extends FragmentActivity {
    /**
     * Queue of integer message ids that is forwarded to GameCoreLib when processMessages runs;
     * onCreate hands the same instance to the view's renderer.
     */
    public GameNativeMsgProcessor m_GameNativeMsgProcessor;
    public GameView mView;
    protected ViewGroup mLayout;
    /**
     * Last non-zero display rotation recorded in onPause; SetOrientation picks reverse landscape
     * when it equals Surface.ROTATION_270 and plain landscape otherwise.
     */
    private int m_nLastOrienation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    protected SharedPreferences prefs = null;

    /**
     * Set only when the OBB provider is GOOGLE and permission has been granted; it stays null
     * otherwise, so every lifecycle forward checks it first.
     */
    protected GooglePlayObbDownloaderClient mObbDownloader;
    /**
     * Kept so that listeners created later, after permission arrives or in onNeedReloadBFG, get
     * the same saved state that onCreate received.
     */
    public Bundle m_SaveBundle;
    Handler commandHandler = new CommandHandler();
    /**
     * Receivers of forwarded lifecycle events; the list is empty until startup finishes, so events
     * dispatched before then reach no listener.
     */
    ArrayList<ActivityEventListener> m_ActivityListeners;
    /**
     * PERMISSION_REQUEST_CODE tags the app-settings launch; REQUEST_READ_WRITE tags the runtime
     * permission request that onRequestPermissionsResult matches.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_READ_WRITE = 200;
    
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
	    m_SaveBundle = savedInstanceState;
        super.onCreate( savedInstanceState );

        // Registers this instance globally; GameInputView, GameInputConnection and openQuitDialog
        // reach the activity through App.getApp().
        App.getApp().setGameActivity(this);
        
        m_GameNativeMsgProcessor = new GameNativeMsgProcessor();
        
        // Built with the application context, and kept INVISIBLE until onObbResourceReady is
        // called.
        mView = new GameView( getApplication() );
        mView.setVisibility( View.INVISIBLE );
        mView.SetGameNativeMsgProcessor(m_GameNativeMsgProcessor);
 
        mLayout = new RelativeLayout(this);
        mLayout.addView( mView );
        
        setContentView( mLayout );

        m_ActivityListeners = new ArrayList<ActivityEventListener>();
        
        // bStart becomes false when permission must be requested; startup then continues from
        // onRequestPermissionsResult instead of here.
        boolean bStart = true;
        m_nLastOrienation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        prefs = getSharedPreferences("activity_pref", MODE_PRIVATE);
	    if (Build.VERSION.SDK_INT >= 23) {
	        int permission = checkPermission();
	        if (permission == PackageManager.PERMISSION_GRANTED) {
	            Log.v("TEST_LOG", "READ_EXTERNAL_STORAGE Permission is granted");
	            mView.onViewPermissionReady();
	        } else {
	            requestPermission(permission);
	            bStart = false;
	        }    
	    } else {
            mView.onViewPermissionReady();
	    }
        
        if (bStart) {
            Log.v("GameActivity", "ObbProvider type: "+ObbProvider.getObbProviderTypeString());
        	// On the GOOGLE path no listener is added here and the view stays hidden until
        	// onObbResourceReady is called.
        	if(ObbProvider.getObbProviderType()==ObbProvider.ObbProviderType.GOOGLE){
        		mObbDownloader = new GooglePlayObbDownloaderClient();
        		mObbDownloader.onCreate();
        	} else {
        		onObbResourceReady();
        		// The listener is added after the view is shown and gets onCreate here; onStart
        		// and later events come from the normal lifecycle forwarding below.
        		m_ActivityListeners.add(new BFGIntegration(this));
	            for (ActivityEventListener listener: m_ActivityListeners) {
	            	listener.onCreate(m_SaveBundle);
	            }
        	}
        }
	}
    
    @Override 
    public void onWindowFocusChanged( boolean hasFocus ) {
    	super.onWindowFocusChanged( hasFocus );
    	mView.onFocusChanged( hasFocus );
    }
    
    public ViewGroup getLayout() {
        return mLayout;
    }
    
	protected void SetOrientation() {
    	try{
    		setRequestedOrientation( m_nLastOrienation==Surface.ROTATION_270?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onStart() {
        // The downloader is told before super.onStart and the listeners after it; onStop keeps the
        // same order.
        if (null != mObbDownloader){
            mObbDownloader.onStart();
        }
        
        super.onStart();
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
            listener.onStart();
        }
        
        // Locks the orientation from the rotation saved in the last onPause; onResume then
        // switches to sensor landscape.
        SetOrientation();
    }
    
    
    @Override 
    protected void onPause() {
    	super.onPause();
    	
        mView.onPause();
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
            listener.onPause();
        }
        
		// Rotation 0 is not stored, so the field keeps the last non-zero rotation; for example,
		// pausing at ROTATION_270 makes the next onStart request reverse landscape.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int nOrientation = windowManager.getDefaultDisplay().getRotation();
		if( nOrientation != 0 ) {
			m_nLastOrienation = nOrientation; 
		}
    }
    
    @Override 
    protected void onResume() {
    	
        if (null != mObbDownloader){
            mObbDownloader.onResume();
        }
        
    	super.onResume();
    	
        mView.onResume();
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
            listener.onResume();
        }
        
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int nOrientation = windowManager.getDefaultDisplay().getRotation();
		// Both branches request sensor landscape; when the rotation is 0 the UI thread first
		// sleeps for 100 ms.
		if( nOrientation != 0 ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		} else {
			try{
				Thread.sleep( 100 );
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
			}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		}
		
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
            listener.onNewIntent(intent);
        }
    }
    
    @Override
    protected void onStop() {
        if (null != mObbDownloader){
            mObbDownloader.onStop();
        }
        
        super.onStop();
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
        	listener.onStop();
        }
    }
    
    @Override
    protected void onDestroy() {
        //activity events listeners
        for (ActivityEventListener listener: m_ActivityListeners) {
        	listener.onDestroy();
        }
        super.onDestroy();
    }
	
	/**
	 * The default back behaviour is not called, so the activity is not finished; the press is only
	 * queued as EMsgBackPressed for GameCoreLib.
	 */
	public void onBackPressed() {
		openQuitDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
	    // The menu key is consumed and does nothing; every other key takes the default path.
	    case KeyEvent.KEYCODE_MENU:
	    	return true;
	    default:
	      return super.onKeyDown(keyCode, event);
	  }
	}
	
	/**
	 * Results go only to the listeners; super.onActivityResult is not called.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		for (ActivityEventListener listener: m_ActivityListeners) {
			listener.onActivityResult( requestCode, resultCode, intent );
        }
	}
	
	private void openQuitDialog() {
    	// Goes through App rather than this, so the message lands in the activity that was last
    	// registered in onCreate.
    	App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBackPressed);
    }
	
	private int checkPermission() {
		// Stays 0 below API 23, and PERMISSION_GRANTED is also 0, so older devices read as
		// granted.
		int nRes = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	nRes = PermissionChecker.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return nRes;
    }
	
    private void requestPermission(int aPermission) {
    	// firstrun defaults to true and only ExiGame clears it, so until the app has once exited
    	// that way the Allow dialog appears even when no rationale is due.
    	boolean isfirstrun = prefs.getBoolean("firstrun", true);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) || isfirstrun) {//shouldShowRequestPermissionRationale() return true if the app has requested this permission previously and the user denied the request.
				builder.setMessage("Storage permissions are needed to read game data. Please allow this permission.");
	            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                    	// Asks for read and write together; in onRequestPermissionsResult only
	                    	// grantResults[0], the read permission, decides the outcome.
	                    	requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_WRITE);
	                    }
	                }
	            });
	        } else {
		        // When no rationale is due and this is not a first run, no system prompt is
		        // offered; the user can only open Settings or exit.
		        builder.setMessage("Read External Storage permission allows us to load resouces. Please allow this permission in the App Settings");
		        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                openApplicationSettings();
		                // ExiGame follows straight away, so the app has to be started again after
		                // the permission is changed in Settings.
		                ExiGame();
		            }
		        });
		        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	ExiGame();
		            }
		        });
	        }
	        // Cancelling, for example with the back key, also ends the process.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	ExiGame();
	            }
	        });
	        AlertDialog alert = builder.show();
	        // Touches outside the dialog are ignored, so it can only be left through its buttons
	        // or by cancelling.
	        alert.setCanceledOnTouchOutside( false );
    	}
    }

    private void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, PERMISSION_REQUEST_CODE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == REQUEST_READ_WRITE) {
	            // An empty grantResults counts as denial and ends the process.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// Repeats the granted branch of onCreate, reaching the view through App.
	            	App.getApp().getGameActivity().mView.onViewPermissionReady();
	            	Log.v("GameActivity", "ObbProvider type: "+ObbProvider.getObbProviderTypeString());
	            	if(ObbProvider.getObbProviderType()==ObbProvider.ObbProviderType.GOOGLE){
	            		mObbDownloader = new GooglePlayObbDownloaderClient();
	            		mObbDownloader.onCreate();
	            	}
	            	else {
	            		onObbResourceReady();
	            		m_ActivityListeners.add(new BFGIntegration(App.getApp().getGameActivity()));
	            		// onStart is replayed by hand because the activity's own onStart already
	            		// ran while the list was empty.
	            		for (ActivityEventListener listener: m_ActivityListeners) {
			            	listener.onCreate(m_SaveBundle);
			            	listener.onStart();
			            }
	            	}
	            } else {
	            	ExiGame();
	            }
			}
        }
    }
    
    /**
     * The firstrun flag is written with commit(), which is synchronous, before the process is
     * killed, so the next launch no longer forces the Allow dialog. Listeners get onBackPressed as
     * their last event, then killProcess ends the process; any exception is only printed.
     */
    public void ExiGame() {
        if(prefs.getBoolean("firstrun", true)){
        	prefs.edit().putBoolean("firstrun", false).commit();	
        }
        
        try {
    		for (ActivityEventListener listener: m_ActivityListeners) {
    			listener.onBackPressed();
            }
            android.os.Process.killProcess(android.os.Process.myPid()); 
            System.exit(1);
        }
        
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Makes the view visible and tells its renderer that resources are available; on the
     * non-GOOGLE path it is called directly at startup.
     */
    public void onObbResourceReady(){    	
        mView.setVisibility( View.VISIBLE );
    	mView.onObbResourceReady();   
    }

    /**
     * Destroys and drops every listener, then, for providers other than GOOGLE, recreates a single
     * BFGIntegration and replays onCreate and onStart with the saved bundle; on the GOOGLE path
     * the list stays empty.
     */
    public void onNeedReloadBFG(){
    	for (ActivityEventListener listener: m_ActivityListeners) {
			listener.onDestroy();
        }
    	m_ActivityListeners.clear();
		
		if(ObbProvider.getObbProviderType()!=ObbProvider.ObbProviderType.GOOGLE) {
			m_ActivityListeners.add(new BFGIntegration(this));
			for(ActivityEventListener listener: m_ActivityListeners) {
				listener.onCreate(m_SaveBundle);
		        listener.onStart();
			}
		}
    }
    
    /**
     * Ignores every message, so anything posted to commandHandler has no effect.
     */
    protected static class CommandHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {		
		}
	}
}
