package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/**
 * Receives the parsed response of an account request, or the timeout that ended it; a request
 * that failed otherwise arrives as a null response with a null exception.
 */
public interface ResponseListener<T> {
    /**
     * Both arguments null means a failure other than a timeout, not a success.
     */
    void onResponse(T response, SocketTimeoutException exception);
}
