/*
 * Manages achievements, leaderboards, game recommendations and gift content for the configured
 * application. Local reads go through DAOs or raw cursors over the session database. Fetch methods
 * send asynchronous requests through CommonApiController. The replies arrive in
 * MyResponseProcessor, which stores achievements and leaderboards through DAOs and recommendations
 * through RaveCommonCache, then publishes the data. Gift content replies are only published, not
 * stored.
 */
package co.midalor.sdk.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.cache.RaveCommonCache;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.ICommonApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.util.logger.RaveLog;

import java.util.List;

public class RaveCommonManager extends RaveBaseManager<ICommonApiResponseProcessor, CommonApiController> {

	private static final String TAG = RaveCommonManager.class.getSimpleName();
	/**
	 * Assigned after super(), so it is still null while the base constructor runs.
	 */
	private RaveCommonCache cache;

	public RaveCommonCache getCache() {
		return cache;
	}

	private static final int DEF_OP_ID = -1;

	public RaveCommonManager(RaveSessionMediator mediator) {
		super(mediator);
		cache = new RaveCommonCache(mediator);
	}

	private AchievementDao getAchievementDao() {
		return mMediator.getDaoSession().getAchievementDao();
	}

	private LeaderboardDao getLeaderboardDao() {
		return mMediator.getDaoSession().getLeaderboardDao();
	}

	/**
	 * Passing false returns the locked achievements.
	 */
	public List<Achievement> getAchiewementsList(boolean unlocked) {
		return getAchievementDao().queryBuilder().where(AchievementDao.Properties.Unlocked.eq(unlocked)).build().list();
	}

	public Achievement getAchievementByKey(String achievementKey) {
		List<Achievement> queryList = getAchievementDao().queryBuilder().where(AchievementDao.Properties.Key.eq(achievementKey)).list();
		// Returns the first match by key, or null when none or a null list comes back.
		return (queryList != null && queryList.size() >= 1) ? queryList.get(0) : null;
	}

	public List<Leaderboard> getLeaderboardsList() {
		return getLeaderboardDao().loadAll();
	}

	/**
	 * Raw cursor over all columns of the LEADERBOARD table. The caller owns it and must close it.
	 */
	public Cursor getLeaderboardsCursor() {
		SQLiteDatabase database = getLeaderboardDao().getDatabase();
		return database.query("LEADERBOARD", null, null, null, null, null, null);
	}

	public void getAchievements() {
		mMediator.getApiController(CommonApiController.class).getAchievements(RaveSettings.get("RaveApplicationID"));
	}

	public void getLeaderboards() {
		mMediator.getApiController(CommonApiController.class).getLeaderboards(RaveSettings.get("RaveApplicationID"));
	}

	public void getLeaderboard(String leadearBoardID, String userID) {
		mMediator.getApiController(CommonApiController.class).getLeaderboard(leadearBoardID, userID);
	}

	/**
	 * The controller takes offset before limit. Example: getGameRecommendations(20, 40) sends
	 * offset 40 and limit 20.
	 */
	public void getGameRecommendations(int limit, int offset) {
		mMediator.getApiController(CommonApiController.class).getGameRecommedations(RaveSettings.get("RaveApplicationID"), offset, limit);
	}

	public Class<CommonApiController> getApiController() {
		return CommonApiController.class;
	}

	/**
	 * Raw cursor over the whole APPLICATION table in the session database. The caller must close
	 * it.
	 */
	public Cursor getGamesRecommendations() {
		SQLiteDatabase database = mMediator.getDaoSession().getDatabase();
		return database.query("APPLICATION", null, null, null, null, null, null);
	}

	public List<Application> getGamesRecommendationsList() {
		return mMediator.getDaoSession().getApplicationDao().loadAll();
	}

	@Override
	public ICommonApiResponseProcessor getResponseProcessor() {
		return new MyResponseProcessor();
	}

	public class MyResponseProcessor implements ICommonApiResponseProcessor {

		@Override
		public void Error(ErrorEntity entity) {
			RaveLog.i(TAG, "error:" + entity);
			publishError(entity.getError().getCode(), entity.getError().getMessage());
		}

		@Override
		public void GetAchievements(GetAchievementsResponseEntity entity) {
			RaveLog.d(TAG, "GetAchievements:" + entity);
			getAchievementDao().insertOrReplaceInTx(entity.getData());
			// Unlike the gift type manager, this publishes the stored list rather than the whole
			// response entity.
			publishOperationResult(DEF_OP_ID, entity.getData());
		}

		@Override
		public void GetLeaderboards(GetLeaderboardsResponseEntity entity) {
			RaveLog.d(TAG, "GetLeaderboards:" + entity);
			getLeaderboardDao().insertOrReplaceInTx(entity.getData());
			publishOperationResult(DEF_OP_ID, entity.getData());
		}

		@Override
		public void GetGameRecommendations(GetGameRecommendationsResponseEntity entity) {
			RaveLog.d(TAG, "GetGameRecommendations:" + entity);
			// Recommendations are stored through the cache rather than a DAO, before they are
			// published.
			getCache().saveApps(entity.getApplications());
			publishOperationResult(DEF_OP_ID, entity.getApplications());
		}

		@Override
		public void GetGiftContent(GetGiftContentResponseEntity entity) {
			// Gift content is passed straight to the callback and nothing is saved locally.
			publishOperationResult(DEF_OP_ID, entity.getData());
		}

		@Override
		public void DeleteGiftContent(DeleteGiftContentResponseEntity entity) {
			publishOperationResult(DEF_OP_ID, entity.getData());

		}

	}

	/**
	 * Returns at once. Nothing is stored locally by this call itself.
	 */
	public void fetchGiftTypeForExternalId(String externalIdentifier, String giftTypeKey) {
		mMediator.getApiController(CommonApiController.class).fetchGiftTypeForExternalId(externalIdentifier, giftTypeKey);
	}

	public void detachGiftTypeForExternalId(String externalIdentifier, String giftTypeKey) {
		mMediator.getApiController(CommonApiController.class).detachGiftTypeForExternalId(externalIdentifier, giftTypeKey);
	}
}
