package co.midalor.sdk.internal.cache;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveLeaderboards;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.AchievementDao;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.ApplicationDao;
import co.midalor.sdk.internal.dao.ContactSource;
import co.midalor.sdk.internal.dao.ContactSourceDao;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ResourcesDao;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserApplication;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboardScores;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookContact;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Provides access to user related data cached on the local device, such as
 * the user, contacts, friends, achievements, leaderboards and gifts.
 */
public class RaveMeCache {
    public static final int NOT_SPECIFIED = -1;

    private RaveSessionMediator mMediator;

    private static final String TAG = "RaveMeCache";

    public RaveMeCache(RaveSessionMediator mediator) {
        mMediator = mediator;
    }

    private UserDao getUserDao() {
        return mMediator.getDaoSession().getUserDao();
    }

    /**
     * 
     * Saves a user to the DB cache. Used for internal user object kind, such as "active", "friend", etc
     * 
     * @param kind
     * @param user
     */
    public void saveUser(UserKind kind, User user) {
        RaveLog.d(TAG, "Saving user (" + kind + ") [" + user.getUuid() + "]");
        User currentUserCache = loadUserByUuid(user.getUuid());
        if (currentUserCache != null) {
            RaveLog.d(TAG, "Found cached user " + currentUserCache.getId());
            // Reusing the cached row id makes insertOrReplace overwrite that row instead of adding
            // a second row with the same uuid.
            user.setId(currentUserCache.getId()); // Required to save relatives (loaded properly)
            // The cached third party id always wins over the incoming one. saveUserThirdPartyToken
            // therefore sets the token on the loaded cached object itself, so it survives this
            // copy.
            user.setThirdPartyId(currentUserCache.getThirdPartyId());
        }

        // The kind is stored as the enum ordinal, so reordering UserKind constants changes the
        // meaning of rows already stored.
        user.setKind(kind.ordinal());
        getUserDao().insertOrReplace(user); // Insert or update
    }

    /**
     * This will save a user to the DB cache without requiring any previous values.
     * Use this instead of saveUser() when you're making a user from minimal data
     * "populated with minimum parameters"
     */
    public void saveUserPartial(User user) {
        RaveLog.d(TAG, "Saving user (partial) " + user.getUuid());

        // Only the listed profile fields are copied onto an existing row; kind, third party data
        // and id are kept. When no row exists, the partial user is inserted as given.
        User currentUserCache = loadUserByUuid(user.getUuid());
        if (currentUserCache != null) {
            // Update values we care about
            currentUserCache.setUuid(user.getUuid());
            currentUserCache.setUsername(user.getUsername());
            currentUserCache.setName(user.getName());
            currentUserCache.setDisplayName(user.getDisplayName());
            currentUserCache.setUsernameState(user.getUsernameState());
            currentUserCache.setPImageUrl(user.getPImageUrl());

            currentUserCache.update();
        } else {
            getUserDao().insert(user);
        }
    }

    /**
     * Updates the user stored in cache with the given uuid with the given third party token
     * 
     * @param uuid
     * @param token
     */
    public void saveUserThirdPartyToken(String uuid, String token) {
        User user = loadUserByUuid(uuid);

        if (user == null) {
            RaveLog.w(TAG, "No user found for " + uuid);
            return;
        }

        user.setThirdPartyId(token);
        saveUser(UserKind.ACTIVE, user);
    }

    /**
     * A null uuid returns null rather than querying with a null equality.
     */
    private List<User> loadUserListByUuid(String uuid) {
        if (uuid == null) {
            // No user
            return null;
        }

        return getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq(uuid)).build().list();
    }

    public User loadUserByUuid(String uuid) {
        List<User> list = loadUserListByUuid(uuid);
        // When several rows share a uuid, the first one returned is used.
        if (list == null || list.size() < 1) {
            return null;
        }
        return list.get(0);
    }

    private AchievementDao getAchievementDao() {
        return mMediator.getDaoSession().getAchievementDao();
    }

    /**
     * Saves the list of achievements passed in to the DB, optionally removing ones
     * that don't appear. This is used when loading from server.
     * 
     * @param achievements List of achievements to store
     * @param deleteMissing Whether to delete any achievements stored that are not in this list. Typically this would
     *            be true for "Load all achievements", but false if loading a specific achievement.
     */
    public void saveAchievements(List<Achievement> achievements, boolean deleteMissing) {
        // The cached list is loaded once before any deletes, so the update loop below can still
        // match keys against entries deleted in the first pass. Keys deleted there never match
        // incoming keys, so no deleted entity is updated.
        List<Achievement> cachedAchievements = getAchievementDao().loadAll();

        // Key comparison calls equals on the cached key, so a cached achievement with a null key
        // throws here.
        if (deleteMissing) {
            // First, remove any from the source list that don't exist in the parameter list
            for (Achievement sourceAchievement : cachedAchievements) {
                // For each item in the source, see if we have it in the external list
                boolean found = false;
                for (Achievement externalAchievements : achievements) {
                    if (sourceAchievement.getKey().equals(externalAchievements.getKey())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // Not in the external list. Delete from the source!!

                    RaveLog.d(TAG, "Deleting achievement from cache " + sourceAchievement.getKey());
                    getAchievementDao().delete(sourceAchievement);
                }
            }
        }

        for (Achievement externalAchievement : achievements) {
            // See if we have a match for this in cache
            Achievement cacheAchievement = null;
            for (Achievement existingAchievement : cachedAchievements) {
                if (externalAchievement.getKey().equals(existingAchievement.getKey())) {
                    cacheAchievement = existingAchievement;
                    break;
                }
            }

            // On a key match, only the listed fields are copied onto the cached entity, and its
            // row id is kept.
            if (cacheAchievement != null) {
                // Exists in cache - updated!
                cacheAchievement.setName(externalAchievement.getName());
                cacheAchievement.setDescription(externalAchievement.getDescription());
                cacheAchievement.setSorter(externalAchievement.getSorter());
                cacheAchievement.setUnlocked(externalAchievement.getUnlocked());
                cacheAchievement.setImageUrl(externalAchievement.getImageUrl());
                cacheAchievement.setUuid(externalAchievement.getUuid());

                getAchievementDao().update(cacheAchievement);
            } else {
                // Doesn't exist in cache - insert
                getAchievementDao().insert(externalAchievement);
            }
        }
    }

    /**
     * Stores the achievement in the cache (insert/update)
     * 
     * @param achievement
     */
    public void updateAchievement(Achievement achievement) {
        getAchievementDao().insertOrReplace(achievement);
    }

    /**
     * Deletes the achievement associated with the given uuid
     * 
     * @param uuid
     */
    public void deleteAchievement(String uuid) {
        Achievement achievement = loadAchievementByUuid(uuid);
        if (achievement != null) {
            getAchievementDao().delete(achievement);
        }

    }

    /**
     * Loads all achievements in cache
     */
    public List<Achievement> loadAchievements() {
        return getAchievementDao().queryBuilder().build().list();
    }

    /**
     * Loads all locked/unlocked achievements in cache, depending on given parameter
     * 
     * @param isUnlocked
     * @return
     */
    public List<Achievement> loadAchievements(boolean isUnlocked) {
        return getAchievementDao().queryBuilder().where(AchievementDao.Properties.Unlocked.eq(isUnlocked)).build()
                .list();
    }

    public Achievement loadAchievementByKey(String key) {
        List<Achievement> theAchievement = getAchievementDao().queryBuilder()
                .where(AchievementDao.Properties.Key.eq(key)).list();
        if (theAchievement == null || theAchievement.size() < 1) {
            return null;
        }
        return theAchievement.get(0);
    }

    public Achievement loadAchievementByUuid(String uuid) {
        List<Achievement> theAchievement = getAchievementDao().queryBuilder()
                .where(AchievementDao.Properties.Uuid.eq(uuid)).list();
        if (theAchievement == null || theAchievement.size() < 1) {
            return null;
        }
        return theAchievement.get(0);
    }

    private LeaderboardDao getLeaderboardDao() {
        return mMediator.getDaoSession().getLeaderboardDao();
    }

    public void saveLeaderboards(List<Leaderboard> leaderboards) {

        // Unlike achievements, missing leaderboards are always removed, and their cached views and
        // scores are removed first.
        List<Leaderboard> currentCache = getLeaderboardDao().loadAll();

        // Remove any cache items that aren't available anymore
        for (Leaderboard existingLB : currentCache) {
            // See if this was returned from server
            boolean found = false;
            for (Leaderboard returnedLB : leaderboards) {
                if (existingLB.getKey().equals(returnedLB.getKey())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                RaveLog.d(TAG, "Deleting Leaderboard from cache " + existingLB.getKey());
                // Views are looked up by leaderboard key, so they must be removed while the key is
                // known, before the leaderboard row goes.
                deleteLeaderboardViews(existingLB.getKey());
                getLeaderboardDao().delete(existingLB); // Delete from cache
            }
        }

        // Save the existing results
        for (Leaderboard returnedLB : leaderboards) {
            // See if this was cached earlier
            Leaderboard existingLB = null;
            for (Leaderboard cachedLB : currentCache) {
                if (returnedLB.getKey().equals(cachedLB.getKey())) {
                    existingLB = cachedLB;
                    break;
                }
            }

            if (existingLB != null) {

                existingLB.setName(returnedLB.getName());
                existingLB.setDescription(returnedLB.getDescription());
                existingLB.setSorter(returnedLB.getSorter());
                existingLB.setIsAsc(returnedLB.getIsAsc());
                getLeaderboardDao().update(existingLB);
            } else {
                // It doesn't exist in our cache - add it
                getLeaderboardDao().insert(returnedLB);
            }
        }
    }

    /**
     * Puts the cached LB data with the given leaderboard
     * Leaderboard param only needs to have a valid key
     * 
     * This is a combination of saveLeaderboard and submitscore.
     * 
     * @param lbSaver
     */
    public void saveLeaderboard(Leaderboard lbSaver) {
        // Lookup if this LB is in the cache
        List<Leaderboard> lb = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(lbSaver.getKey()))
                .build()
                .list();
        // An unknown key inserts lbSaver as is, with no high score comparison.
        if (lb.size() > 0) {
            Leaderboard lb2 = lb.get(0);
            lb2.setName(lbSaver.getName());
            lb2.setDescription(lbSaver.getDescription());
            lb2.setSorter(lbSaver.getSorter());
            lb2.setIsAsc(lbSaver.getIsAsc());
            // This reads the ascending flag after it was just copied from lbSaver, so the
            // comparison uses the incoming sort order rather than the cached one.
            boolean isAsc = lb2.getIsAsc();
            if (lbSaver.getHighScore() != null) {
                // Check if there's an existing High Score here
                if (lb2.getHighScore() != null) {
                    // Is this high score better than the existing?
                    if (scoreIsBetter(isAsc, lbSaver.getHighScore(), lb2.getHighScore())) {// Yes, replace
                        lb2.setHighScore(lbSaver.getHighScore());
                    } else if (!scoreIsBetter(isAsc, lbSaver.getHighScore(), lb2.getHighScore())) { // Otherwise keep the
                                                                                                    // existing but resubmit
                                                                                                    // it to the server
                        RaveLeaderboards.submitScore(lbSaver.getKey(), lb2.getHighScore(), new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException exception) {
                                if (exception == null) {
                                    RaveLog.d(TAG, "Successfully posted score");
                                } else {
                                    RaveLog.w(TAG, "Error posting the score to the server - " + exception.getMessage());
                                }
                            }
                        });
                    }
                } else {
                    lb2.setHighScore(lbSaver.getHighScore());
                }
            }
            // Position and entry fields are only overwritten when the incoming value is non-null,
            // so a partial lbSaver keeps the previously cached values.
            if (lbSaver.getGlobalPosition() != null) {
                lb2.setGlobalPosition(lbSaver.getGlobalPosition());
            }
            if (lbSaver.getContactsPosition() != null) {
                lb2.setContactsPosition(lbSaver.getContactsPosition());
            }
            if (lbSaver.getEntries() != null) {
                lb2.setEntries(lbSaver.getEntries());
            }
            getLeaderboardDao().update(lb2);
        } else {
            getLeaderboardDao().insert(lbSaver);
        }

    }

    public Integer getHighScore(String key) {
        List<Leaderboard> lb = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(key)).build().list();
        if (lb.size() > 0) {
            return lb.get(0).getHighScore();
        } else {
            return null;
        }
    }

    /**
     * Saves a score on the local LB model if it is better than the cached high score.
     */
    public void saveScoreToLocalLB(String key, Integer score) {
        // Lookup if this LB is in the cache
        List<Leaderboard> lb = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(key)).build().list();
        // If the leaderboard is not cached, the score is dropped and nothing is inserted.
        if (lb.size() > 0) {
            Leaderboard lb2 = lb.get(0);
            // Check if there's an existing High Score here
            if (lb2.getHighScore() != null) {
                // Is this high score better than the existing?
                if (scoreIsBetter(lb2.getIsAsc(), score, lb2.getHighScore())) { // Yes, replace
                    lb2.setHighScore(score);
                }
            } else {
                lb2.setHighScore(score);
            }
            getLeaderboardDao().update(lb2);
        }
    }

    public List<Leaderboard> loadLeaderboards() {
        return getLeaderboardDao().loadAll();
    }

    /**
     * Convenience method for loading a particular leaderboard by key.
     * Saves the effort of pulling up all leaderboards and looking through
     * the list for a particular item
     * 
     * @param key
     * @return
     */
    public Leaderboard loadLeaderboardByKey(String key) {
        List<Leaderboard> returnedValue = getLeaderboardDao().queryBuilder().where(LeaderboardDao.Properties.Key.eq(key))
                .build().list();

        if (returnedValue != null && returnedValue.size() > 0) {
            // Should just be one
            return returnedValue.get(0);
        }
        return null;
    }

    private LeaderboardViewDao getLeaderboardViewDao() {
        return mMediator.getDaoSession().getLeaderboardViewDao();
    }

    /**
     * Gets the LeaderboardView object from the cache used to perform this
     * query on the server, if it exists
     * 
     * @param leaderboardKey
     * @param page
     * @param pageSize
     * @param userId
     * @param score
     * @param adjacent
     * @param isFriends
     * @return
     */
    public LeaderboardView loadLeaderboardView(String leaderboardKey, int page, int pageSize, String userId, int score,
            int adjacent, boolean isFriends) {
        RaveLog.d(TAG, "Attempting to load leaderboard view for key=" + leaderboardKey + " page=" + page + " pageSize="
                + pageSize + " useruuid=" + userId + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
        QueryBuilder<LeaderboardView> dbQuery = getLeaderboardViewDao().queryBuilder();
        // A null key or user uuid must be matched with IS NULL, because an SQL equality against
        // null never matches.
        if (leaderboardKey == null) {
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.LeaderboardKey.isNull());
        } else {
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.LeaderboardKey.eq(leaderboardKey));
        }
        // Every query parameter is part of the lookup, and unspecified values are stored as
        // NOT_SPECIFIED (-1). The same -1 values must be passed here for a saved view to be found.
        dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QPage.eq(page));
        dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QPageSize.eq(pageSize));
        if (userId == null) {
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QUserUuid.isNull());
        } else {
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QUserUuid.eq(userId));
        }
        dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QScore.eq(score));
        dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QAdjacent.eq(adjacent));
        dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QIsFriends.eq(isFriends));

        List<LeaderboardView> results = dbQuery.build().list();
        if (results != null && results.size() > 0) {
            if (results.size() > 1) {
                RaveLog.w(TAG, "Multiple leaderboard views found matching criteria!");
            }
            LeaderboardView view = results.get(0);
            RaveLog.d(TAG, "Found view with " + view.getScoreList().size() + " scores");
            RaveLog.d(TAG, "LB View ID is " + view.getId());
            return view;
        }

        RaveLog.d(TAG, "No leaderboard view found for key=" + leaderboardKey + " page=" + page + " pageSize=" + pageSize
                + " useruuid=" + userId + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
        return null;
    }

    /**
     * Saves a leaderboard view object from the server. Should be
     * associated with a valid LB key locally, otherwise this may
     * not be retrievable/accessible.
     * 
     * @param lbResponse
     * @param reqEntity
     */
    public void saveLeaderboardView(GetLeaderboardScoresResponseEntity lbResponse, Object reqEntity) {
        GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores data = lbResponse.getData();
        // Any other request type is ignored and nothing is cached.
        if (reqEntity instanceof GetLeaderboardScores) {
            GetLeaderboardScores request = (GetLeaderboardScores) reqEntity;

            Map<String, String> qParams = request.getQueryMap();
            String leaderboardKey = request.getLeaderboardKey();
            String userId = qParams.get("user_uuid");
            String sPage = qParams.get("page");
            String sPageSize = qParams.get("page_size");
            String sAdjacent = qParams.get("adjacent");
            String sScore = qParams.get("score");
            // A missing query parameter is stored as NOT_SPECIFIED. A parameter that is present
            // but not an integer throws NumberFormatException.
            int page = NOT_SPECIFIED;
            if (sPage != null) {
                page = Integer.parseInt(sPage);
            }
            int pageSize = NOT_SPECIFIED;
            if (sPageSize != null) {
                pageSize = Integer.parseInt(sPageSize);
            }
            int adjacent = NOT_SPECIFIED;
            if (sAdjacent != null) {
                adjacent = Integer.parseInt(sAdjacent);
            }
            int score = NOT_SPECIFIED;
            if (sScore != null) {
                score = Integer.parseInt(sScore);
            }
            boolean isFriends = request.getWithFriends();

            DaoSession daoSession = mMediator.getDaoSession();
            LeaderboardViewDao dao = daoSession.getLeaderboardViewDao();

            QueryBuilder<LeaderboardView> dbQuery = dao.queryBuilder();
            if (leaderboardKey == null) {
                dbQuery = dbQuery.where(LeaderboardViewDao.Properties.LeaderboardKey.isNull());
            } else {
                dbQuery = dbQuery.where(LeaderboardViewDao.Properties.LeaderboardKey.eq(leaderboardKey));
            }
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QPage.eq(page));
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QPageSize.eq(pageSize));
            if (userId == null) {
                dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QUserUuid.isNull());
            } else {
                dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QUserUuid.eq(userId));
            }
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QScore.eq(score));
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QAdjacent.eq(adjacent));
            dbQuery = dbQuery.where(LeaderboardViewDao.Properties.QIsFriends.eq(isFriends));

            List<LeaderboardView> views = dbQuery.build().list();
            LeaderboardView view = null;
            // This reduces duplicates to one row per parameter combination, keeping the first and
            // deleting the rest.
            if (views.size() == 1) { // One and only one as expected
                view = views.get(0);
            } else if (views.size() > 1) {
                view = views.get(0); // Keep the first one
                RaveLog.d(TAG, "Deleting " + (views.size() - 1) + " extra leaderboard views");
                for (int i = 1; i < views.size(); i++) {
                    // Delete the remainder
                    getLeaderboardViewDao().delete(views.get(i));
                }
            } else {
                // Create a new LeaderboardView in cache
                view = new LeaderboardView();
                view.setLeaderboardKey(leaderboardKey);
                view.setQPage(page);
                view.setQPageSize(pageSize);
                view.setQUserUuid(userId);
                view.setQScore(score);
                view.setQAdjacent(adjacent);
                view.setQIsFriends(isFriends);
                // After the insert, the view has a generated id, which the scores below reference.
                dao.insert(view);
            }

            RaveLog.d(TAG, "Saving leaderboard view for key=" + leaderboardKey + " page=" + page + " pageSize=" + pageSize
                    + " useruuid=" + userId + " score=" + score + " adjacent=" + adjacent + " isFriends=" + isFriends);
            RaveLog.d(TAG, "LB View ID is " + view.getId());

            // Save the scores
            ScoreDao sDao = daoSession.getScoreDao();

            // Before we save, remove ALL scores attached to this leaderboard currently
            sDao.deleteInTx(view.getScoreList());

            // This clears the cached relation list so later getScoreList calls reload from the
            // database instead of returning the deleted scores.
            view.resetScoreList();

            List<Score> scores = data.getScores();
            for (Score scoreEntry : scores) {
                scoreEntry.setLeaderboardViewId(view.getId());

                // Check whether we have a user object
                User user = loadUserByUuid(scoreEntry.getUserUuid());
                if (null == user) {
                    user = new User();
                    user.setUuid(scoreEntry.getUserUuid());
                    user.setDisplayName(scoreEntry.getUserDisplayName());
                    user.setPImageUrl(scoreEntry.getUserProfileImageUrl());
                    getUserDao().insert(user);
                }
            }

            RaveLog.d(TAG, "Saving " + scores.size() + " scores");
            sDao.insertInTx(scores);
        }
    }

    /**
     * Deletes all cached leaderboard views, and their scores, for the given leaderboard key
     * 
     * @param key
     */
    private void deleteLeaderboardViews(String key) {
        RaveLog.d(TAG, "Deleting Leaderboard Views for key " + key);

        List<LeaderboardView> lbViews = getLeaderboardViewDao().queryBuilder()
                .where(LeaderboardViewDao.Properties.LeaderboardKey.eq(key)).build().list();
        for (LeaderboardView view : lbViews) {
            getScoreDao().deleteInTx(view.getScoreList());
        }
        getLeaderboardViewDao().deleteInTx(lbViews);
    }

    private ScoreDao getScoreDao() {
        return mMediator.getDaoSession().getScoreDao();
    }

    public List<Score> loadScoresByLeaderboardViewId(Long leaderboardViewId) {
        return getScoreDao().queryBuilder().where(ScoreDao.Properties.LeaderboardViewId.eq(leaderboardViewId)).build().list();
    }

    private GiftDao getGiftDao() {
        return mMediator.getDaoSession().getGiftDao();
    }

    /**
     * Saves the List of Gifts given to server entity cache
     */
    public void saveGifts(List<Gift> gifts) {
        // This replaces the whole gift table. An empty list leaves no gifts cached.
        getGiftDao().deleteAll();
        getGiftDao().insertInTx(gifts);
    }

    public void saveGift(Gift gift) {
        getGiftDao().insertOrReplaceInTx(gift);
    }

    public void deleteGift(String uuid) {
        Gift toDelete = loadGiftByUuid(uuid);
        if (toDelete != null) {
            getGiftDao().delete(toDelete);
        }
    }

    public List<Gift> loadGifts() {
        return getGiftDao().loadAll();
    }

    public Gift loadGiftByUuid(String uuid) {
        List<Gift> gifts = getGiftDao().queryBuilder().where(GiftDao.Properties.Uuid.eq(uuid)).build().list();
        if (gifts != null && gifts.size() > 0) {
            return gifts.get(0);
        }
        return null;
    }

    public long countGifts() {
        return getGiftDao().count();
    }

    private GiftRequestDao getGiftRequestDao() {
        return mMediator.getDaoSession().getGiftRequestDao();
    }

    public void saveGiftRequests(List<GiftRequest> giftRequests) {
        getGiftRequestDao().deleteAll();
        getGiftRequestDao().insertInTx(giftRequests);
    }

    public void deleteGiftRequest(String uuid) {
        GiftRequest request = loadGiftRequestByUuid(uuid);
        if (request != null) {
            getGiftRequestDao().delete(request);
        }
    }

    public List<GiftRequest> loadGiftRequests() {
        return getGiftRequestDao().loadAll();
    }

    public GiftRequest loadGiftRequestByUuid(String uuid) {
        List<GiftRequest> requests = getGiftRequestDao().queryBuilder().where(GiftRequestDao.Properties.Uuid.eq(uuid))
                .build()
                .list();
        if (requests != null && requests.size() > 0) {
            return requests.get(0);
        }
        return null;
    }

    private ContactSourceDao getContactSourceDao() {
        return mMediator.getDaoSession().getContactSourceDao();
    }

    public List<Contact> loadContacts(int limit, int offset) {
        List<User> contacts = getUserDao().queryBuilder().where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal()))
                .offset(offset)
                .limit(limit)
                .list();

        List<Contact> contactList = new ArrayList<Contact>(contacts.size());

        for (User user : contacts) {
            Contact contact = new Contact();
            contact.user = user;

            List<ContactSource> sources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

            contact.source = getSourceStrings(sources);
            contact.third_party_source = user.getThirdPartySource();
            contactList.add(contact);
        }

        return contactList;
    }

    public List<Contact> loadContacts() {
        List<User> contacts = getUserDao().queryBuilder().where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal())).list();

        List<Contact> contactList = new ArrayList<Contact>(contacts.size());

        for (User user : contacts) {
            Contact contact = new Contact();
            contact.user = user;

            List<ContactSource> sources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();
            contact.source = getSourceStrings(sources);
            contact.third_party_source = user.getThirdPartySource();
            contactList.add(contact);
        }

        return contactList;
    }

    public void saveContacts(List<Contact> contacts) {
        int numRecentlySynced = 0;
        // The array is sized to the input, and only the first numRecentlySynced entries are valid.
        long[] recentlySyncedIds = new long[contacts.size()];

        for (Contact contact : contacts) {
            // First insert/update the actual cotact object
            Long contactId = getUserIdByUuid(contact.user.getUuid());

            // A null id lets insertOrReplace assign a new id; a found id overwrites the existing
            // row.
            contact.user.setId(contactId); // Makes sure we have the right id
            contact.user.setKind(UserKind.FRIEND.ordinal());
            contact.user.setThirdPartySource(contact.third_party_source);
            getUserDao().insertOrReplaceInTx(contact.user);

            contactId = contact.user.getId();

            if (contactId != null) {
                recentlySyncedIds[numRecentlySynced] = contactId;
                ++numRecentlySynced;
            } else {
                RaveLog.e(TAG, "Expected user " + contact.user.getUuid() + " to have ID after insert into db");
            }

            // Delete any possible existing contact sources to avoid duplicates
            List<ContactSource> existingContactSources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(contact.user.getUuid())).build().list();
            getContactSourceDao().deleteInTx(existingContactSources);

            // Now save the contact source tables
            if (contact.source != null) {
                for (String sourceString : contact.source) {
                    ContactSource cs = new ContactSource();
                    cs.setSource(sourceString);
                    cs.setUserId(contact.user.getUuid());
                    getContactSourceDao().insert(cs);
                }
            }
        }

        // Any Ids in the recentlySyncedIds list are up to date
        // So they can be excluded from the deletion of users (currently stored from previous data)
        getUserDao().getDatabase().delete("USER", UserDao.Properties.Kind.columnName + "=" + UserKind.FRIEND.ordinal()
                + " AND " + UserDao.Properties.Id.columnName
                + " NOT IN (" + getIdSQLList(recentlySyncedIds, numRecentlySynced) + ")", null);
    }

    /**
     * The output is a comma separated list of the first numPopulated ids, for example {4, 9} gives
     * "4,9". Zero entries give an empty string.
     */
    private String getIdSQLList(long[] ids, int numPopulated) {
        // Put the ids into a string
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numPopulated; ++i) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }

    public void deleteContact(Contact contact) {
        getUserDao().delete(contact.user);
    }

    /**
     * Deletes, if it exists, the contact with the given rave uuid from the cache
     * 
     * @param raveUuid
     */
    public void deleteContact(String raveUuid) {
        User contact = loadUserByUuid(raveUuid);
        if (contact != null) {
            getUserDao().delete(contact);
        }
    }

    public List<FacebookContact> loadFacebookContacts() {
        List<User> contacts = getUserDao().queryBuilder().where(UserDao.Properties.Kind.eq(UserKind.FRIEND.ordinal())).list();
        List<FacebookContact> fbContactList = new ArrayList<FacebookContact>(contacts.size());

        for (User user : contacts) {
            FacebookContact facebookContact = new FacebookContact();
            facebookContact.user = user;

            List<ContactSource> sources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();
            List<String> sourceStrings = getSourceStrings(sources);

            // A contact is returned only when one of its sources is exactly "facebook", and its
            // source is then fixed to that value.
            if (sources != null && sourceStrings.contains("facebook")) {
                facebookContact.source = "facebook";
                fbContactList.add(facebookContact);
            }
        }

        return fbContactList;
    }

    public void saveFacebookContacts(List<FacebookContact> facebookContacts) {
        // The current list is captured before saving, so the removal step below compares it
        // against the incoming set.
        List<FacebookContact> currentContacts = loadFacebookContacts();
        HashSet<Long> recentlyAdded = new HashSet<Long>();

        for (FacebookContact facebookContact : facebookContacts) {
            // First insert/update the actual contact object
            Long contactId = getUserIdByUuid(facebookContact.user.getUuid());

            facebookContact.user.setId(contactId); // Makes sure we have the right id
            facebookContact.user.setKind(UserKind.FRIEND.ordinal());
            getUserDao().insertOrReplaceInTx(facebookContact.user);

            contactId = facebookContact.user.getId();

            if (contactId != null) {
                recentlyAdded.add(contactId);
            } else {
                RaveLog.e(TAG, "Expected user " + facebookContact.user.getUuid() + " to have ID after insert into db");
            }

            // Now save the contact source tables... BUT ONLY AS NECESSARY
            if (facebookContact.source != null) {
                List<ContactSource> existingSources = getContactSourceDao().queryBuilder()
                        .where(ContactSourceDao.Properties.UserId.eq(facebookContact.user.getUuid()),
                                ContactSourceDao.Properties.Source.eq(facebookContact.source))
                        .build().list();
                if (existingSources.size() == 0) {
                    ContactSource cs = new ContactSource();
                    cs.setSource(facebookContact.source);
                    cs.setUserId(facebookContact.user.getUuid());
                    getContactSourceDao().insert(cs);
                }
            }
        }

        // Now delete any contacts that are no longer on the server-side
        List<Long> removedIds = new ArrayList<Long>(currentContacts.size());
        for (FacebookContact currentContact : currentContacts) {
            if (!recentlyAdded.contains(currentContact.user.getId())) {
                // No longer in contacts -- remove
                removedIds.add(currentContact.user.getId());
            }
        }

        // Removed Facebook contacts lose their user row entirely, including any other kinds of
        // source they had.
        if (removedIds.size() > 0) {
            getUserDao().deleteByKeyInTx(
                    removedIds.toArray(new Long[removedIds.size()]));
        }
    }

    private List<String> getSourceStrings(List<ContactSource> sources) {
        List<String> sourcesStrings = new ArrayList<String>();
        for (ContactSource source : sources) {
            sourcesStrings.add(source.getSource());
        }
        return sourcesStrings;
    }

    private UserApplicationDao getUserApplicationDao() {
        return mMediator.getDaoSession().getUserApplicationDao();
    }

    public List<Contact> loadFriends(String appUuid) {
        // Friends are users of kind FRIEND linked to the given application
        List<User> contacts = getUserDao().queryRaw(
                ", USER_APPLICATION WHERE " + "T." + UserDao.Properties.Kind.columnName + " = "
                        + UserKind.FRIEND.ordinal() + " AND T._id = USER_APPLICATION."
                        + UserApplicationDao.Properties.UserId.columnName + " AND USER_APPLICATION."
                        + UserApplicationDao.Properties.ApplicationUuid.columnName
                        + " = ?", appUuid);

        List<Contact> contactList = new ArrayList<Contact>(contacts.size());

        for (User user : contacts) {
            Contact contact = new Contact();
            contact.user = user;

            List<ContactSource> sources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

            contact.source = getSourceStrings(sources);
            contact.third_party_source = user.getThirdPartySource();
            contactList.add(contact);
        }
        return contactList;
    }

    public void saveFriends(List<Contact> friends, String appUuid) {
        // Load the entire list cached -- we want to get rid of any that aren't in this new list
        List<Contact> currentFriendsList = loadFriends(appUuid);
        HashSet<Long> recentlyAdded = new HashSet<Long>();

        for (Contact friend : friends) {
            friend.user.setKind(UserKind.FRIEND.ordinal());

            // First insert/update the actual contact object
            Long friendId = getUserIdByUuid(friend.user.getUuid());
            if (friendId != null) {
                friend.user.setId(friendId); // Makes sure we have the right id
            }
            friend.user.setThirdPartySource(friend.third_party_source);

            getUserDao().insertOrReplaceInTx(friend.user);
            friendId = friend.user.getId();
            // Ids come from insertOrReplace, so a friend saved here is always in this set and is
            // not unlinked below.
            recentlyAdded.add(friendId);

            // Delete any possible existing contact sources to avoid duplicates
            List<ContactSource> existingFriendSources = getContactSourceDao().queryBuilder()
                    .where(ContactSourceDao.Properties.UserId.eq(friend.user.getUuid())).build().list();
            getContactSourceDao().deleteInTx(existingFriendSources);

            // Now save the contact source tables
            if (friend.source != null) {
                for (String sourceString : friend.source) {
                    ContactSource cs = new ContactSource();
                    cs.setSource(sourceString);
                    cs.setUserId(friend.user.getUuid());
                    getContactSourceDao().insert(cs);
                }
            }

            // Save friend to app
            List<UserApplication> existingFriendApplication = getUserApplicationDao().queryBuilder()
                    .where(UserApplicationDao.Properties.UserId.eq(friendId),
                            UserApplicationDao.Properties.ApplicationUuid.eq(appUuid))
                    .build().list();
            // The app link is added only once per user and app. The relation list is also updated
            // so the in-memory user matches the database.
            if (existingFriendApplication.size() == 0) {
                List<UserApplication> appList = friend.user.getUserApplications();
                UserApplication ua = new UserApplication();
                ua.setUserId(friend.user.getId());
                ua.setApplicationUuid(appUuid);
                getUserApplicationDao().insert(ua);
                appList.add(ua);
            }
        }

        // Any old friends that are NOT contained in the new friends set are unlinked from this app here.
        // Only the app uuid link is deleted; the user itself is kept.
        List<Long> oldFriendsToDelete = new ArrayList<Long>();
        for (Contact oldFriend : currentFriendsList) {
            if (!recentlyAdded.contains(oldFriend.user.getId())) {
                oldFriendsToDelete.add(oldFriend.user.getId());
            }
        }

        for (Long oldFriendId : oldFriendsToDelete) {
            // userApplication.table deletion
            List<UserApplication> userAppsToDelete = getUserApplicationDao().queryBuilder()
                    .where(UserApplicationDao.Properties.UserId.eq(oldFriendId),
                            UserApplicationDao.Properties.ApplicationUuid.eq(appUuid))
                    .build()
                    .list();
            getUserApplicationDao().deleteInTx(userAppsToDelete);
        }
    }

    private Long getUserIdByUuid(String uuid) {
        List<User> list = getUserDao().queryBuilder().where(UserDao.Properties.Uuid.eq(uuid)).build().list();
        if (list.size() > 0) {
            return list.get(0).getId();
        }

        return null;
    }

    private ApplicationDao getApplicationDao() {
        return mMediator.getDaoSession().getApplicationDao();
    }

    public List<Application> loadApps(int offset, int limit) {
        return getApplicationDao().queryBuilder()
                .offset(offset)
                .limit(limit)
                .list();
    }

    public void saveApps(List<Application> apps) {
        DaoSession session = mMediator.getDaoSession();
        ResourcesDao resourcesDao = session.getResourcesDao();
        ApplicationDao appDao = session.getApplicationDao();

        for (Application app : apps) {
            // The resources row is written first, because the application stores its generated row
            // id.
            long resId = resourcesDao.insertOrReplace(app.getResources());
            app.setResId(resId);
            appDao.insertOrReplace(app);
        }
    }

    public void clear() {
        RaveLog.d(TAG, "Clearing user cache");

        getUserDao().deleteAll();
        getUserApplicationDao().deleteAll();
        getScoreDao().deleteAll();
        getContactSourceDao().deleteAll();
        getAchievementDao().deleteAll();
        getLeaderboardDao().deleteAll();
        getLeaderboardViewDao().deleteAll();
        getApplicationDao().deleteAll();
        getGiftDao().deleteAll();
        getGiftRequestDao().deleteAll();

        RaveLog.v(TAG, "Me Cache cleared");
    }

    public void clearExcept(String exceptUuid) {
        RaveLog.d(TAG, "Clearing user cache except " + exceptUuid);

        // For users: Remove any that are NOT this uuid, one by one
        List<User> users = getUserDao().loadAll();
        for (User user : users) {
            // Users with a null uuid are always deleted, even when exceptUuid is null.
            if (user.getUuid() != null && user.getUuid().equals(exceptUuid)) {
                continue;
            }
            user.delete();
        }

        // For relatives: delete everything
        getUserApplicationDao().deleteAll();
        getScoreDao().deleteAll();
        getContactSourceDao().deleteAll();
        getAchievementDao().deleteAll();
        getLeaderboardDao().deleteAll();
        getLeaderboardViewDao().deleteAll();
        getApplicationDao().deleteAll();
        getGiftDao().deleteAll();
        getGiftRequestDao().deleteAll();

        RaveLog.v(TAG, "Me Cache cleared");
    }

    public RaveContact getContactByRaveId(String userUuid) {
        // This assumes the user is cached; an unknown uuid makes the getUuid call below throw.
        User user = loadUserByUuid(userUuid);
        Contact contact = new Contact();
        contact.user = user;

        List<ContactSource> sources = getContactSourceDao().queryBuilder()
                .where(ContactSourceDao.Properties.UserId.eq(user.getUuid())).build().list();

        contact.source = getSourceStrings(sources);
        contact.third_party_source = user.getThirdPartySource();

        return new RaveContactImpl(contact);
    }

    /**
     * Ties count as better in both directions, so an equal score replaces the cached one.
     * Ascending: new 90 vs existing 100 is better, and 100 vs 100 is also better. Descending: new
     * 120 vs 100 is better, and 80 vs 100 is not.
     */
    private boolean scoreIsBetter(boolean isHighScoreAscending, int newScore, int existingScore) {
        if (isHighScoreAscending) { // Lower high score is better
            return (existingScore >= newScore);
        } else { // Higher score is better
            return (newScore >= existingScore);
        }
    }
}
