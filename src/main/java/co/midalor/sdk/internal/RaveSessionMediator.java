/*
 * Holds the objects shared by one SDK session: the application context, the database session, the
 * controller registry, and the application configuration. The system manager's init fills it, and
 * each feature manager is built with it. Every field is a plain reference with no locking.
 */
package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;

public class RaveSessionMediator {
	
	@SuppressWarnings("unused")
	private static final String TAG = RaveSessionMediator.class.getSimpleName();
	
	private Context mContext;
	private ManagersController mManagerController;
	private DaoSession mDaoSession;
	
	private RaveApplicationConfiguration mAppConfig;
	
	public ManagersController getManagerController() {
		return mManagerController;
	}
	
	public void setManagersController(ManagersController controller) {
		mManagerController = controller;
	}
	
	/**
	 * Returns null until setManagersController has supplied a registry. Otherwise it delegates the
	 * class lookup to that registry.
	 */
	public <T> T getApiController(Class<T> clazz) {
		if(mManagerController != null) return mManagerController.getController(clazz);
		else return null;
	}
	
	public Context getContext() {
		return mContext;
	}

	public DaoSession getDaoSession() {
		return mDaoSession;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setDaoSession(DaoSession daoSession) {
		mDaoSession = daoSession;
	}

	public void setApplicationConfig(RaveApplicationConfiguration mAppConfig) {
		this.mAppConfig = mAppConfig;
	}
	
	public RaveApplicationConfiguration getApplicationConfig() {
		return mAppConfig;
	}
}
