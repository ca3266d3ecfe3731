package co.midalor.sdk;

/**
 * Receives the end of an asynchronous operation.
 */
public interface RaveCompletionListener {

    /**
     * @param exception null on success, the error otherwise
     */
    public void onComplete(RaveException exception);
}
