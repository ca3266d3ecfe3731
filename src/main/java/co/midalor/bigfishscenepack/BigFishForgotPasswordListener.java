package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told when the forgot-password scene completes, with the email address it was left with.
 */
public interface BigFishForgotPasswordListener {
    /**
     * result is one of successful, canceled or error; exception carries the error when there is
     * one.
     */
    void onSceneComplete(RaveCallbackResult result, RaveException exception, String email);
}
