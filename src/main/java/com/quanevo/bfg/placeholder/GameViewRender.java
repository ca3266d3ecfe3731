/*
 * Drives the native game engine from the GL render thread. Surface callbacks forward to
 * GameCoreLib, and each frame holds the input lock, tries a one-time native init, drains queued
 * input and messages, then renders. Native init waits until four conditions hold: resources,
 * surface and permission flags, which outside callers set, plus an interactive screen. The size
 * sent to the native side is the display's real size read at surface creation, not the width and
 * height passed to onSurfaceChanged.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameViewRender implements GLSurfaceView.Renderer {

 
    public GameViewRender() {

    }

    // API 
    public void SetGameViewInputProcessor(GameInputProcessor aInp) {
        m_GameInputProcessor = aInp;
    }

    public void SetGameNativeMsgProcessor(GameNativeMsgProcessor aInp) {
        m_GameNativeMsgProcessor = aInp;
    }

    public void onResourcesReady() {
        m_bResourcesReady = true;
    }

    public void onPermissionReady() {
        m_bPermissionReady = true;
    }

    // GLSurfaceView.Renderer
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("GameViewRender", "onSurfaceCreated");

        GameCoreLib.onSurfaceCreated();

        Display display = App.getApp().getGameActivity().getWindowManager().getDefaultDisplay();  
        Point size = new Point();
        // getRealSize includes areas covered by system bars, and these stored values are what both
        // onSurfaceChanged and init pass on.
        display.getRealSize(size);
        m_nSurfaceWidth = size.x;
        m_nSurfaceHeight = size.y;        
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("GameViewRender", "onSurfaceChanged");

        // onSurfaceChanged can run more than once, and the flag only ever moves to true.
        m_bSurfaceReady = true;
        GameCoreLib.onSurfaceChanged(m_nSurfaceWidth, m_nSurfaceHeight);
    }

    public boolean isInteractive() {

        // Exactly one of the two branches applies: isInteractive from API 20 on, isScreenOn below
        // that.
        boolean isInteractive = false;
        PowerManager powerManager = (PowerManager) App.getApp().getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isInteractive();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            isInteractive = powerManager.isScreenOn();
        }

        return isInteractive;
    }

    /**
     * Runs every frame, returning early until all conditions hold; once the native side is inited,
     * it returns at the first check.
     */
    private void checkForNativeInit() {

        if (m_bNativeInited){
            return;
        }

        if (!m_bResourcesReady){
            return;
        }

        if (!m_bSurfaceReady){
            return;
        }

        if (!m_bPermissionReady){
            return;
        }

        // A screen that is off only delays init to a later frame.
        if (!isInteractive()){
            return;
        }

        // For the GOOGLE provider, message 1000 is queued before init and is handled later in the
        // same frame by processMessages.
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE) {
            m_GameNativeMsgProcessor.pushMessage(1000);
        }

        initNative();
    }

    private void initNative() {
        App.getApp().getPackageName();

        // The native side receives the package name in slash form, e.g.
        // "com/quanevo/bfg/placeholder".
        GameCoreLib.init("com.quanevo.bfg.placeholder".replace('.','/'), m_nSurfaceWidth, m_nSurfaceHeight);

        // Set only after GameCoreLib.init returns, so if init throws, the flag stays false and the
        // next frame retries.
        m_bNativeInited = true;
    }

    int nTest = 0;
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // The lock covers init, input, messages and render, and the finally block releases it
            // even when a step throws.
            m_GameInputProcessor.lockForceInput();

            try {
                checkForNativeInit();

                m_GameInputProcessor.processInputEvents();

                
                    if (nTest == 1) {
                    nTest = 0;

                        m_GameNativeMsgProcessor.pushMessage(1000);
                }
                

                m_GameNativeMsgProcessor.processMessages();

                GameCoreLib.render();

            } 
            finally {
                m_GameInputProcessor.unlockForceInput();
            }            
        }
        catch (Exception e) {
            // Exceptions are logged and swallowed so the render thread keeps calling onDrawFrame.
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
        }
    }

    // VARS
    private boolean                     m_bResourcesReady = false;
    private boolean                     m_bSurfaceReady = false;

    private boolean                     m_bNativeInited = false;
    private boolean                     m_bPermissionReady = false;

    private GameInputProcessor          m_GameInputProcessor;
    private GameNativeMsgProcessor      m_GameNativeMsgProcessor;

    private int                         m_nSurfaceWidth = 0;
    private int                         m_nSurfaceHeight = 0;
}
