/*
 * Builds one session's set of greenDAO data access objects over a single SQLiteDatabase. For each
 * DAO, the constructor copies the template DaoConfig from the supplied map and sets up that copy's
 * identity scope. It then creates the DAO with the copy and this session, and registers the DAO
 * under its entity class. The eighteen DAOs are final fields fixed at construction, and the public
 * getters return those same instances directly.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the template configurations. Each carries the identity scope set up in
     * the constructor and is passed to exactly one DAO.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig contactSourceDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig achievementDaoConfig;
    private final DaoConfig userApplicationDaoConfig;
    private final DaoConfig leaderboardDaoConfig;
    private final DaoConfig leaderboardViewDaoConfig;
    private final DaoConfig scoreDaoConfig;
    private final DaoConfig activityDaoConfig;
    private final DaoConfig addressFromDaoConfig;
    private final DaoConfig addressToDaoConfig;
    private final DaoConfig applicationDaoConfig;
    private final DaoConfig resourcesDaoConfig;
    private final DaoConfig giftDaoConfig;
    private final DaoConfig giftRequestDaoConfig;
    private final DaoConfig giftTypeDaoConfig;
    private final DaoConfig pendingActionDaoConfig;
    private final DaoConfig appDataKeyDaoConfig;

    /**
     * One DAO per entity type, each built from the matching config above and bound to this
     * session. None is replaced after construction.
     */
    private final UserDao userDao;
    private final ContactSourceDao contactSourceDao;
    private final DeviceDao deviceDao;
    private final AchievementDao achievementDao;
    private final UserApplicationDao userApplicationDao;
    private final LeaderboardDao leaderboardDao;
    private final LeaderboardViewDao leaderboardViewDao;
    private final ScoreDao scoreDao;
    private final ActivityDao activityDao;
    private final AddressFromDao addressFromDao;
    private final AddressToDao addressToDao;
    private final ApplicationDao applicationDao;
    private final ResourcesDao resourcesDao;
    private final GiftDao giftDao;
    private final GiftRequestDao giftRequestDao;
    private final GiftTypeDao giftTypeDao;
    private final PendingActionDao pendingActionDao;
    private final AppDataKeyDao appDataKeyDao;

    /**
     * The map must hold an entry for every DAO class read below. A missing key makes get return
     * null, the clone call then throws NullPointerException, and the session is never built.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config, so setting the identity scope does not alter
        // the shared template in the map.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        // Depending on type, the copy gets a fresh identity scope (a cache of entities keyed by
        // primary key) or none. Sessions built from separate clones therefore do not share cached
        // objects through these configs.
        userDaoConfig.initIdentityScope(type);

        // The same clone-then-init pair repeats for each DAO. A new entity type needs its own pair
        // here, its own DAO construction below and its own registerDao call.
        contactSourceDaoConfig = daoConfigMap.get(ContactSourceDao.class).clone();
        contactSourceDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        achievementDaoConfig = daoConfigMap.get(AchievementDao.class).clone();
        achievementDaoConfig.initIdentityScope(type);

        userApplicationDaoConfig = daoConfigMap.get(UserApplicationDao.class).clone();
        userApplicationDaoConfig.initIdentityScope(type);

        leaderboardDaoConfig = daoConfigMap.get(LeaderboardDao.class).clone();
        leaderboardDaoConfig.initIdentityScope(type);

        leaderboardViewDaoConfig = daoConfigMap.get(LeaderboardViewDao.class).clone();
        leaderboardViewDaoConfig.initIdentityScope(type);

        scoreDaoConfig = daoConfigMap.get(ScoreDao.class).clone();
        scoreDaoConfig.initIdentityScope(type);

        activityDaoConfig = daoConfigMap.get(ActivityDao.class).clone();
        activityDaoConfig.initIdentityScope(type);

        addressFromDaoConfig = daoConfigMap.get(AddressFromDao.class).clone();
        addressFromDaoConfig.initIdentityScope(type);

        addressToDaoConfig = daoConfigMap.get(AddressToDao.class).clone();
        addressToDaoConfig.initIdentityScope(type);

        applicationDaoConfig = daoConfigMap.get(ApplicationDao.class).clone();
        applicationDaoConfig.initIdentityScope(type);

        resourcesDaoConfig = daoConfigMap.get(ResourcesDao.class).clone();
        resourcesDaoConfig.initIdentityScope(type);

        giftDaoConfig = daoConfigMap.get(GiftDao.class).clone();
        giftDaoConfig.initIdentityScope(type);

        giftRequestDaoConfig = daoConfigMap.get(GiftRequestDao.class).clone();
        giftRequestDaoConfig.initIdentityScope(type);

        giftTypeDaoConfig = daoConfigMap.get(GiftTypeDao.class).clone();
        giftTypeDaoConfig.initIdentityScope(type);

        pendingActionDaoConfig = daoConfigMap.get(PendingActionDao.class).clone();
        pendingActionDaoConfig.initIdentityScope(type);

        appDataKeyDaoConfig = daoConfigMap.get(AppDataKeyDao.class).clone();
        appDataKeyDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is ready. Each receives this session as well as
        // its config, which ties it to this session.
        userDao = new UserDao(userDaoConfig, this);
        contactSourceDao = new ContactSourceDao(contactSourceDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        achievementDao = new AchievementDao(achievementDaoConfig, this);
        userApplicationDao = new UserApplicationDao(userApplicationDaoConfig, this);
        leaderboardDao = new LeaderboardDao(leaderboardDaoConfig, this);
        leaderboardViewDao = new LeaderboardViewDao(leaderboardViewDaoConfig, this);
        scoreDao = new ScoreDao(scoreDaoConfig, this);
        activityDao = new ActivityDao(activityDaoConfig, this);
        addressFromDao = new AddressFromDao(addressFromDaoConfig, this);
        addressToDao = new AddressToDao(addressToDaoConfig, this);
        applicationDao = new ApplicationDao(applicationDaoConfig, this);
        resourcesDao = new ResourcesDao(resourcesDaoConfig, this);
        giftDao = new GiftDao(giftDaoConfig, this);
        giftRequestDao = new GiftRequestDao(giftRequestDaoConfig, this);
        giftTypeDao = new GiftTypeDao(giftTypeDaoConfig, this);
        pendingActionDao = new PendingActionDao(pendingActionDaoConfig, this);
        appDataKeyDao = new AppDataKeyDao(appDataKeyDaoConfig, this);

        // Registering maps each entity class to its DAO. The generic methods inherited from
        // AbstractDaoSession use this mapping to find the DAO for an object's class, so an
        // unregistered class cannot be handled that way.
        registerDao(User.class, userDao);
        registerDao(ContactSource.class, contactSourceDao);
        registerDao(Device.class, deviceDao);
        registerDao(Achievement.class, achievementDao);
        registerDao(UserApplication.class, userApplicationDao);
        registerDao(Leaderboard.class, leaderboardDao);
        registerDao(LeaderboardView.class, leaderboardViewDao);
        registerDao(Score.class, scoreDao);
        registerDao(Activity.class, activityDao);
        registerDao(AddressFrom.class, addressFromDao);
        registerDao(AddressTo.class, addressToDao);
        registerDao(Application.class, applicationDao);
        registerDao(Resources.class, resourcesDao);
        registerDao(Gift.class, giftDao);
        registerDao(GiftRequest.class, giftRequestDao);
        registerDao(GiftType.class, giftTypeDao);
        registerDao(PendingAction.class, pendingActionDao);
        registerDao(AppDataKey.class, appDataKeyDao);
    }

    /**
     * Returns the same instance on every call, so callers share it with the rest of this session
     * and its identity scope.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * The DAO returned here was registered for the ContactSource entity class in the constructor,
     * so generic session calls on ContactSource objects reach this same instance.
     */
    public ContactSourceDao getContactSourceDao() {
        return contactSourceDao;
    }

    public AchievementDao getAchievementDao() {
        return achievementDao;
    }

    public UserApplicationDao getUserApplicationDao() {
        return userApplicationDao;
    }

    public LeaderboardDao getLeaderboardDao() {
        return leaderboardDao;
    }

    public LeaderboardViewDao getLeaderboardViewDao() {
        return leaderboardViewDao;
    }

    public ScoreDao getScoreDao() {
        return scoreDao;
    }

    public ApplicationDao getApplicationDao() {
        return applicationDao;
    }

    public ResourcesDao getResourcesDao() {
        return resourcesDao;
    }

    public GiftDao getGiftDao() {
        return giftDao;
    }

    public GiftRequestDao getGiftRequestDao() {
        return giftRequestDao;
    }

    public GiftTypeDao getGiftTypeDao() {
        return giftTypeDao;
    }

    public PendingActionDao getPendingActionDao() {
        return pendingActionDao;
    }

    public AppDataKeyDao getAppDataKeyDao() {
        return appDataKeyDao;
    }

}
