package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

/**
 * A singleton which provides game reporting functionality.
 */
public class bfgGameReporting {

    /**
     * Holder class for lazy, thread-safe creation of the singleton.
     */
    private static class bfgGameReporting_SingletonWrapper {

        static final bfgGameReporting INSTANCE = new bfgGameReporting();
    }

    /**
     * Returns the singleton instance of bfgGameReporting
     * @return the bfgGameReporting instance
     */
    public static bfgGameReporting sharedInstance() {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

    /**
     * Tag for logging from this class
     */
    public static final String TAG = "bfgGameReporting";

    /**
     * A value of 0 used to reference the Buy button for tracking purchase button taps
     */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    /**
     * A value of 1 used to reference the Restore button for tracking purchase button taps
     */
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    /**
     * A value of 2 used to reference the Later button for tracking purchase button taps
     */
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    /**
     * A value of 3 used to reference the Close button for tracking purchase button taps
     */
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    /**
     * A value of paywall used to reference when the purchase location is in game at when it pops up at level completion
     */
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";
    /**
     * A value of main used to reference when the purchase location is in game at when it is brought up in the main menu
     */
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    /**
     * This default purchase location designates the value used if a purchase location is not explicitly set.
     */
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";

    /**
     * This default d1 for a custom event.
     */
    public static final String BFG_DEFAULT_D1_STRING = "gameplay";

    /**
     * Stores the player's spend amount.
     */
    private Float mPlayerSpend = null;

    /**
     * Stores the last level played by the player prior to a purchase happening.
     */
    private String mLastLevelPlayed = null;

    /**
     * This string references the location where a purchase was made so that that location can be tracked.
     */
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    /**
     * Returns the internal purchase location.
     * @return the purchase location value for the current user
     */
    public final String getPurchaseLocation()
    {
        return mPurchaseLocation;
    }

    /**
     * Default constructor
     */
    private bfgGameReporting() {
    }

    /**
     * Logs that the main menu shown.
     */
    public void logMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    /**
     * Logs that the options menu shown.
     */
    public void logOptionsShown() {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    /**
     * Logs the start of a level.
     * @param kingdomAndLevelBundle a String representing the world and level to complete
     */
    public void logLevelStart(String kingdomAndLevelBundle) {
        // The level string is not sent; only the fixed placement name is logged.
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    /**
     * Logs the completion of a level.
     * @param kingdomAndLevelBundle a String representing the world and level to complete
     */
    public void logLevelFinished(String kingdomAndLevelBundle) {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    /**
     * Logs the start of a mini-game.
     * @param kingdomAndLevelBundle a String representing the world and level in which the mini-game starting
     */
    public void logMiniGameStart(String kingdomAndLevelBundle) {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    /**
     * Logs the skipping of a mini-game.
     * @param kingdomAndLevelBundle a String representing the world and level in which the mini-game being skipped
     */
    public void logMiniGameSkipped(String kingdomAndLevelBundle) {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    /**
     * Logs the completion of a mini-game.
     * @param kingdomAndLevelBundle a String representing the world and level in which the mini-game was completed.
     */
    public void logMiniGameFinished(String kingdomAndLevelBundle) {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    /**
     * Logs that an achievement was earned.
     * @param achievementIdString the achievement identifier
     */
    public void logAchievementEarned(String achievementIdString) {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    /**
     * Logs the user taps an IAP button.
     * @param purchaseScreenButton defines the button in which the user tapped
     */
    public void logIAPButtonTapped(int purchaseScreenButton) {
        String buttonTappedValue;
        switch (purchaseScreenButton)
        {
            case BFG_PURCHASE_BUTTON_BUY:
                buttonTappedValue = "buy";
                break;
            case BFG_PURCHASE_BUTTON_RESTORE:
                buttonTappedValue = "restore";
                break;
            case BFG_PURCHASE_BUTTON_LATER:
                buttonTappedValue = "later";
                break;
            case BFG_PURCHASE_BUTTON_CLOSE:
                buttonTappedValue = "close";
                break;
            // Any other button value is recorded as an empty string.
            default:
                buttonTappedValue = "";
                break;
        }
        Hashtable<String, String> details = new Hashtable<String, String>();
        details.put("button", buttonTappedValue);
    }

    /**
     * Logs that the game has been completed.
     */
    public void logGameCompleted() {
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    /**
     * Logs that a hint was requested.
     */
    public void logGameHintRequested() {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    /**
     * Logs that the purchase main menu was shown
     */
    public void logPurchaseMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        // Set after the placement is logged; a purchase made afterward is credited to the main
        // menu.
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    /**
     * Logs that the purchase main menu was closed
     */
    public void logPurchaseMainMenuClosed() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    /**
     * Logs that the purchase paywall was shown
     * @param placement where in the user's current gameplay experience they were when the prompt for purchasing upsell is shown
     */
    public void logPurchasePayWallShown(String placement) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        // The placement argument is not used; only the location changes.
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    /**
     * Logs that the purchase paywall was closed.
     * @param placement where in the user's current gameplay experience they were when the prompt for purchasing upsell is closed
     */
    public void logPurchasePayWallClosed(String placement) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    /**
     * Logs custom event
     * @param name the action name or identifier
     * @param value Numeric - usually a point value for the action.
     * @param level Numeric - the level number that the action took place in
     * @param details1 the group/category name; defaults to {@link #BFG_DEFAULT_D1_STRING} when empty
     * @param details2 optional detail
     * @param details3 optional detail
     * @param mapData key is string and value is object. This has other key values that you would like to send
     * @return whether the event was logged
     */
    public boolean logCustomEvent(final String name,
                                  final Integer value,
                                  final Integer level,
                                  final String details1, final String details2, final String details3,
                                  final Hashtable<String, Object> mapData)
    {
        // Starts true, so when Kontagent is off the event always goes to MTS.
        boolean kontaEventLogged = true;
        if (bfgKontagent.sharedInstance().isEnabled())
        {
            kontaEventLogged = bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, mapData);
        }

        // If Kontagent is on and fails, MTS does not get the event either.
        if (kontaEventLogged)
        {
            // The user ID is sent as its decimal text, for example 42 becomes "42".
            logCustomEventToMTS(name, Long.toString(bfgManager.sharedInstance().userID()), value, level, details1, details2, details3, mapData);
        }

        return kontaEventLogged;
    }

    /**
     * Sends off the custom event to MTS.
     * @param name the action name or identifier
     * @param userId the current user id
     * @param value the point value for the action
     * @param level the level number that the action took place in
     * @param details1 the group/category name
     * @param details2 optional detail
     * @param details3 optional detail
     * @param data additional key values to send
     */
    private void logCustomEventToMTS(String name, String userId, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        Hashtable<String, Object> eventData = new Hashtable<String, Object>();
        // Copied first so the fixed keys below overwrite any keys of the same name in data.
        // Hashtable rejects null values, so a null value or level is left out.
        if (data != null)
        {
            eventData.putAll(data);
        }
        if (value != null)
        {
            eventData.put("value", value);
        }
        if (level != null)
        {
            eventData.put("level", level);
        }
        // "s" holds the user ID string.
        eventData.put("s", userId);
        if (!TextUtils.isEmpty(name))
        {
            eventData.put("name", name);
        }
        if (TextUtils.isEmpty(details1))
        {
            details1 = BFG_DEFAULT_D1_STRING;
        }
        // Always set, even when empty, because of the default above.
        eventData.put("details1", details1);
        if (!TextUtils.isEmpty(details2))
        {
            eventData.put("details2", details2);
        }
        if (!TextUtils.isEmpty(details3))
        {
            eventData.put("details3", details3);
        }
        // details1 is the event name passed on, so custom events are grouped by category.
        bfgReporting.sharedInstance().logCustomEvent(details1, eventData);
    }

    /**
     * Used to log a custom placement with the placement value set to the value of the
     * placement parameter passed in.
     *
     * @param placement the placement value to log
     */
    public void logCustomPlacement(String placement)
    {
        bfgPlacements.sharedInstance().logPlacement(placement);
    }

    /**
     * Used to log when a player watches a rewarded video.
     *
     * If videoLocation has a value provided, it will be added to the event data as "videoLocation".
     *
     * @param videoProvider The provider id of the reward video.
     * @param videoLocation The string label of the location where the reward video was watched.
     */
    public void logRewardedVideoSeenWithProvider(String videoProvider, String videoLocation)
    {
        if (TextUtils.isEmpty(videoProvider))
        {
            // Nothing is sent without a provider; the location alone is not enough.
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            return;
        }

        bfgMTSWrapperParams paramsHolder = new bfgMTSWrapperParams();
        paramsHolder.populateWithDefaultValues();
        paramsHolder.eventType = "bfgCustom";

        bfgCustomEventParams params = new bfgCustomEventParams();
        Hashtable<String, Object> eventData = new Hashtable<String, Object>();
        eventData.put("watchedVideo", 1);
        // The provider and location are lowercased so that different casing counts as one value.
        eventData.put("provider", videoProvider.toLowerCase());

        if (!TextUtils.isEmpty(videoLocation))
        {
            eventData.put("videoLocation",videoLocation.toLowerCase());
        }

        params.eventData = eventData;
        params.eventName = "rewardedVideo";

        paramsHolder.data = params;

        String url = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
        // Sent right away instead of being batched.
        bfgReporting.sharedInstance().sendEventImmediately(paramsHolder, url, true);
    }

    /**
     * Used to log when a player watches a rewarded video, without a video location.
     *
     * @param videoProvider The provider id of the reward video.
     */
    public void logRewardedVideoSeenWithProvider(String videoProvider)
    {
        logRewardedVideoSeenWithProvider(videoProvider, null);
    }

    /**
     * Null until setPlayerSpend is called; the float is boxed when stored.
     */
    public Float getPlayerSpend()
    {
        return mPlayerSpend;
    }

    public void setPlayerSpend(float spend)
    {
        mPlayerSpend = spend;
    }

    /**
     * Null until a level is set.
     */
    public String getLastLevelPlayed()
    {
        return mLastLevelPlayed;
    }

    public void setLastLevelPlayed(String lastLevelPlayed)
    {
        mLastLevelPlayed = lastLevelPlayed;
    }
}
