package co.midalor.sdk.internal;

/**
 * A source of asynchronous operation results: the callback set here receives the next result or
 * error it publishes.
 */
public interface IOperationManager {

    public interface IOperationCallback {
        /**
         * Results carry an operationId but errors do not, so an error cannot be tied to a
         * particular operation.
         */
        public void publishResult(int operationId, Object result);

        public void error(int errorCode, String message);
    }

    public void setOperationCallback(IOperationCallback callback);

    public void publishOperationResult(int operationId, Object result);

    public void publishError(int errorCode, String message);
}
