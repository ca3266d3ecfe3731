/*
 * An OpenGL ES 1 surface that renders continuously through GameViewRender and shares its
 * GameInputProcessor with that renderer, feeding it every touch and focus change. The activity's
 * permission and resource signals are passed on to the renderer, and the system bars are hidden
 * again whenever the view gains focus.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class GameView extends GLSurfaceView {

    public GameViewRender m_GameViewRender;    
    public GameInputProcessor m_GameInputProcessor;
    
    public GameView( Context context ) {
        super(context);
        
        setSystemUiVisibility (GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_STABLE |GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |GLSurfaceView.SYSTEM_UI_FLAG_HIDE_NAVIGATION |GLSurfaceView.SYSTEM_UI_FLAG_FULLSCREEN
                               |GLSurfaceView.SYSTEM_UI_FLAG_IMMERSIVE);//3846

		m_GameInputProcessor = new GameInputProcessor();
        setEGLContextClientVersion( 1 );
       
        m_GameViewRender = new GameViewRender();
        m_GameViewRender.SetGameViewInputProcessor( m_GameInputProcessor );        
        
        setRenderer( m_GameViewRender );
        setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
        setPreserveEGLContextOnPause( true );
    }

    protected void onFocusChanged( boolean hasFocus ) {
    	m_GameInputProcessor.onFocusChanged( hasFocus );
    	// Focus gain reapplies hidden bars with the sticky immersive flag, because the non-sticky
    	// flags set in the constructor are cleared once the user brings the bars back.
    	if( hasFocus )
			hideSystemUI();
    }

    
    /**
     * GLSurfaceView.onPause is not called; pausing only reports focus loss to the input processor,
     * and onResume only reports focus gain.
     */
    @Override
    public void onPause() {
    	 onFocusChanged(false);
    }
    
    @Override
    public void onResume() {
        onFocusChanged(true);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent aEvent){
    	m_GameInputProcessor.onTouchEvent( aEvent );
        
    	// Every touch is consumed, so none reaches the views behind.
    	return true;
    }
    
    public void onObbResourceReady() {
    	m_GameViewRender.onResourcesReady();
    }
    
    public void onViewPermissionReady() {
    	m_GameViewRender.onPermissionReady();
    }
    
    public void SetGameNativeMsgProcessor(GameNativeMsgProcessor aProcessor) {
    	m_GameViewRender.SetGameNativeMsgProcessor( aProcessor );
    }
    
    
	public void hideSystemUI() {
    	setSystemUiVisibility(GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_STABLE | GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | GLSurfaceView.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			                   | GLSurfaceView.SYSTEM_UI_FLAG_HIDE_NAVIGATION|GLSurfaceView.SYSTEM_UI_FLAG_FULLSCREEN|GLSurfaceView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);//5894
	}
	


}
