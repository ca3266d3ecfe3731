/*
 * Base for managers that pair a response processor with an API controller, both obtained from the
 * shared session mediator. The constructor registers the subclass's processor on its controller.
 * Later results, errors and the operation callback are all routed through that same controller
 * instance.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

abstract class RaveBaseManager<E extends IBaseResponseProcessor, T extends AbsApiController<E>> implements IOperationManager {
	private static final String TAG = RaveBaseManager.class.getSimpleName();

	protected RaveSessionMediator mMediator;

	/**
	 * Calls the abstract getApiController and getResponseProcessor before any subclass constructor
	 * body runs. Overrides must therefore not depend on subclass instance fields.
	 */
	protected RaveBaseManager(RaveSessionMediator mediator) {
		mMediator = mediator;
		mMediator.getApiController(getApiController()).setResultProcessor(getResponseProcessor());
	}
	
	@Override
	public void setOperationCallback(IOperationCallback callback) {
		mMediator.getApiController(getApiController()).setOperationCallback(callback);
	}

	/**
	 * Delivers to whatever callback was last set through setOperationCallback.
	 */
	public void publishOperationResult(int operationID, Object object) {
		mMediator.getApiController(getApiController()).publishOperationResult(operationID, object);
	}

	/**
	 * The error is published to the callback before the session is invalidated. The cast requires
	 * MidaLor.authenticationManager to be a RaveCoreAuthentication.
	 */
	public void publishError(int errorCode, String errorMessage) {
		mMediator.getApiController(getApiController()).publishError(errorCode, errorMessage);
		// Error code 205 marks an invalid session id
		if (errorCode == 205) {
			((RaveCoreAuthentication) MidaLor.authenticationManager).invalidSID(null);
		}
	}

	public RaveSessionMediator getMediator() {
		return mMediator;
	}
	
	public abstract Class<T> getApiController();

	public abstract E getResponseProcessor();
	
}
