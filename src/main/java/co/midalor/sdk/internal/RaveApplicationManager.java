/*
 * Serves gift types from a local database and refreshes them from the server. The read methods
 * query the GiftType DAO directly. getGiftTypes sends an asynchronous request through
 * ApplicationApiController using the application ID from settings. The reply reaches
 * MyResponseProcessor, which stores the data and then publishes it through the base class, or
 * publishes an error instead.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.dao.GiftTypeDao;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.applications.IApplicationApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.applications.pojo.GetGiftTypesResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.util.logger.RaveLog;

import java.util.List;

public class RaveApplicationManager extends RaveBaseManager<IApplicationApiResponseProcessor, ApplicationApiController> {
	private static final String TAG = RaveApplicationManager.class.getSimpleName();
	/**
	 * Every result here is published under this one operation ID, because the requests carry no ID
	 * of their own.
	 */
	private static final int DEF_OP_ID = -1;

	public RaveApplicationManager(RaveSessionMediator mediator) {
		super(mediator);
	}

	@Override
	public Class<ApplicationApiController> getApiController() {
		return ApplicationApiController.class;
	}

	/**
	 * Returns only what earlier GetGiftTypes replies stored, so the list is empty until one has
	 * arrived.
	 */
	public List<GiftType> getGiftsTypeList() {
		return mMediator.getDaoSession().getGiftTypeDao().loadAll();
	}

	/**
	 * Returns the first matching row, or null when none matches. The uuid, key and name lookups
	 * below all follow this pattern.
	 */
	public GiftType getGiftsTypeById(String giftTypeUuid) {
		GiftType giftType = null;
		List<GiftType> list = mMediator.getDaoSession().getGiftTypeDao().queryBuilder().where(GiftTypeDao.Properties.Uuid.eq(giftTypeUuid)).build().list();
		if (list.size() > 0) {
			giftType = list.get(0);
		}
		return giftType;
	}

	public GiftType getGiftsTypeByKey(String giftTypekey) {
		GiftType giftType = null;
		List<GiftType> list = mMediator.getDaoSession().getGiftTypeDao().queryBuilder().where(GiftTypeDao.Properties.Key.eq(giftTypekey)).build().list();
		if (list.size() > 0) {
			giftType = list.get(0);
		}
		return giftType;
	}

	public GiftType getGiftsTypeByName(String giftTypeName) {
		GiftType giftType = null;
		List<GiftType> list = mMediator.getDaoSession().getGiftTypeDao().queryBuilder().where(GiftTypeDao.Properties.Name.eq(giftTypeName)).build().list();
		if (list.size() > 0) {
			giftType = list.get(0);
		}
		return giftType;
	}

	/**
	 * Returns at once. The data arrives later in MyResponseProcessor.GetGiftTypes.
	 */
	public void getGiftTypes() {
		mMediator.getApiController(ApplicationApiController.class).getGiftsType(RaveSettings.get("RaveApplicationID"));
	}

	@Override
	public IApplicationApiResponseProcessor getResponseProcessor() {
		// The base constructor calls this once, before this class's constructor body runs. The
		// returned inner instance relies only on the outer mMediator, which is already set by
		// then.
		return new MyResponseProcessor();
	}

	public class MyResponseProcessor implements IApplicationApiResponseProcessor {

		@Override
		public void Error(ErrorEntity entity) {
			RaveLog.d(TAG, "error:" + entity);
			// entity.getError() must be non-null here.
			publishError(entity.getError().getCode(), entity.getError().getMessage());
		}

		@Override
		public void GetGiftTypes(GetGiftTypesResponseEntity entity) {
			RaveLog.d(TAG, "GetGiftsType:" + entity);
			// Rows with matching keys are overwritten in one transaction, and rows missing from
			// the reply stay. Storing before publishing lets callbacks read the new rows.
			mMediator.getDaoSession().getGiftTypeDao().insertOrReplaceInTx(entity.getData());
			publishOperationResult(DEF_OP_ID, entity);
		}

	}
}
