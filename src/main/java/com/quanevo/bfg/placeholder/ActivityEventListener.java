/*
 * Base class that stores an Activity and offers empty lifecycle hooks (create, start, resume,
 * pause, stop, destroy, new intent, activity result, back press) for subclasses to override; each
 * hook here does nothing.
 */
package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

class ActivityEventListener
{
	public ActivityEventListener(Activity act)
	{
		m_Activity = act;
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		
	}
	protected void onDestroy()
	{
		
	}
	protected void onNewIntent(Intent intent)
	{
		
	}
	protected void onPause()	{		}

	protected void onResume()
	{
		
	}
	protected void onStart()
	{
		
	}
	protected void onStop()
	{
		
	}
	
	public void onBackPressed()
	{
		
	}
	
	
	/**
	 * Set once by the constructor and visible to subclasses.
	 */
	protected Activity m_Activity;
}
