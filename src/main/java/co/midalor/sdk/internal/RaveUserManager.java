/*
 * Looks up users through the user API controller fetched from the shared mediator. Results come
 * back through the processor callbacks, not as return values. The processor stores user records in
 * the me-manager's cache, then publishes the response data under the fixed operation id -1, or
 * publishes the server error's code and message. getResponseProcessor builds a new processor
 * object on each call.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.SearchBy;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.users.IUserApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.action.v2.users.pojo.CheckUserResponseEntity;
import co.midalor.sdk.internal.net.action.v2.users.pojo.GetUserByUuidResponseEntity;
import co.midalor.sdk.internal.net.action.v2.users.pojo.GetUsersByFieldResponseEntity;
import co.midalor.util.logger.RaveLog;

public class RaveUserManager extends RaveBaseManager<IUserApiResponseProcessor, UserApiController> {

	private static final String TAG = RaveUserManager.class.getSimpleName();
	
	/**
	 * Every result is published with this same id, so results are not tied to separate operations.
	 */
	private static final int DEF_OP_ID = -1;

	/**
	 * Constructor
	 * @param mediator RaveSessionMediator instance
	 */
	public RaveUserManager(RaveSessionMediator mediator) {
		super(mediator);
	}

	@Override
	public Class<UserApiController> getApiController() {
		return UserApiController.class;
	}

	@Override
	public IUserApiResponseProcessor getResponseProcessor() {
		return new MyResponseProcessor();
	}
	
	public class MyResponseProcessor implements IUserApiResponseProcessor{

		@Override
		public void Error(ErrorEntity error) {
			RaveLog.i(TAG, "error:" + error);
			// Only the nested code and message are published, so error.getError() must be
			// non-null.
			publishError(error.getError().getCode(), error.getError().getMessage());
		}

		@Override
		public void GetUsersByUuid(GetUserByUuidResponseEntity responseData) {
			RaveLog.i(TAG, "GetUsersByUUid:" + responseData);
			// The user is cached before publishing, so listeners can read it from the cache.
			MidaLor.getManager().getMeManager().getCache().saveUserPartial(responseData.getData().getUser());
			publishOperationResult(DEF_OP_ID, responseData.getData());
		}

		@Override
		public void GetUsersByField(GetUsersByFieldResponseEntity responseData) {
			RaveLog.i(TAG, "GetUsersByField:" + responseData);
			// Each returned user is saved in turn. An empty list caches nothing but still
			// publishes the data.
			for(User u : responseData.getData().getUsers()) {
				MidaLor.getManager().getMeManager().getCache().saveUserPartial(u);
			}
			publishOperationResult(DEF_OP_ID, responseData.getData());
		}

		@Override
		public void CheckUser(CheckUserResponseEntity responseData) {
			RaveLog.i(TAG, "CheckUser:" + responseData);
			// Only the users list is published here, and nothing is cached.
			publishOperationResult(DEF_OP_ID, responseData.getData().getUsers());
		}
		
	}
	
	/**
	 * Retrieves the users matching the given search field and value.
	 * @param searchBy field to search by
	 * @param query value to search for
     */
	public void getUsersByField(SearchBy searchBy, String query) {
		// The controller comes from the mediator. Before the registry is set it is null, and this
		// call then throws a NullPointerException.
		mMediator.getApiController(UserApiController.class).getUsersByField(searchBy, query);
	}

	/**
	 * Retrieves users by their uuid.
	 * @param uuid unique identifier of a user
     */
	public void getUsersByUuid(String uuid) {
		mMediator.getApiController(UserApiController.class).getUsersByUuid(uuid);
	}

	/**
	 * Checks whether a user exists.
	 * @param user value identifying the user
     */
	public void checkUser(String user) {
		mMediator.getApiController(UserApiController.class).checkUser(user);
	}

	
}
