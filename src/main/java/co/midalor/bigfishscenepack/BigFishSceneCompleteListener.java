package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told when a scene of the pack completes; data carries the sign-up choices when there are any.
 */
public interface BigFishSceneCompleteListener {
    /**
     * The argument order differs from BigFishForgotPasswordListener: here data comes before
     * exception.
     */
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException exception);
}
