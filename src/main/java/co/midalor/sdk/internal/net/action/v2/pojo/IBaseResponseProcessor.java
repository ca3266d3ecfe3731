package co.midalor.sdk.internal.net.action.v2.pojo;

/**
 * Receives the results of a controller's actions: one method per action, named like the action
 * class, and Error for failures.
 */
public interface IBaseResponseProcessor {

    /**
     * It is capitalised like the action-named methods that sub-interfaces add beside it.
     */
    void Error(ErrorEntity error);
}
