package com.telvator.bfglib;

import android.app.Activity;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;

/** bfgSplash provides access to the newsletter sign-up and its signed-up state.
 */
public class bfgSplash {

    public static final String VAR_GAME_ID = "VAR_GAME_ID";
    public static final String VAR_UDID = "VAR_UDID";

    /**
     * <b> Description:</b><br>
     * Presents the newsletter sign-up unless the user has already signed up or is already authenticated.
     * <p>
     * <b> Parameters:</b>
     *
     * @param activity  Activity
     * @param source    Indicate the context in which the newsletter submission was presented.
     *
     */
    public static void displayNewsletter(Activity activity, String source) {
        // Nothing is shown when the user is already signed up.
        if(!bfgRave.sharedInstance().getNewsletterSignedUp()){
            // An already authenticated user is treated as signed up without being prompted.
            if(!MidaLor.isAuthenticated()){
                try{
                    bfgRave.sharedInstance().presentNewsletterSignUp(activity, source);
                }catch(Exception e){
                    // Presentation can fail because the user is already authenticated; that case
                    // also counts as signed up. Any other exception is ignored.
                    if(e instanceof RaveAlreadyAuthenticatedException){
                        setNewsletterSignedUp(true);
                    }
                }
            }else{
                setNewsletterSignedUp(true);
            }
        }
    }

    /**
     * Same as bfgSplash.getNewsletterSignedUp().
     */
    public static boolean getNewsletterSent(){
        return getNewsletterSignedUp();
    }

    public static boolean getNewsletterSignedUp(){
        return bfgRave.sharedInstance().getNewsletterSignedUp();
    }

    /**
     * Same as bfgSplash.setNewsletterSignedUp(boolean).
     */
    public static void setNewsletterSent(boolean newsletterSent){
        setNewsletterSignedUp(newsletterSent);
    }


    public static void setNewsletterSignedUp(boolean newsletterSignedUp){
        bfgRave.sharedInstance().setNewsletterSignedUp(newsletterSignedUp);
    }
}
