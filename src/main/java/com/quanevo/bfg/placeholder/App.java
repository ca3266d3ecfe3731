package com.quanevo.bfg.placeholder;

import android.app.Application;

/**
 * The process singleton: holds the running GameActivity for the helpers the engine calls.
 */
public class App extends Application {

    /**
     * Null until onCreate runs, so getApp returns null before that.
     */
    private static App sApp;
    /**
     * Held strongly; nothing in this class clears it, so it stays set until setGameActivity is
     * called again.
     */
    private GameActivity mGameActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }

    public static App getApp() {
        return sApp;
    }

    public void setGameActivity(GameActivity activity) {
        mGameActivity = activity;
    }

    public GameActivity getGameActivity() {
        return mGameActivity;
    }
}
