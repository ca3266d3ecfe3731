/*
 * Static bridge from the game to the bfg library covering resources, rating, event reporting, web
 * pages, newsletter, reachability, purchases and Rave login. Most calls that show library UI are
 * posted to the parent activity with runOnUiThread, so they run on the UI thread whatever thread
 * the game calls from. Many methods first check whether ObbProvider reports the GOOGLE store and
 * then return early or return false, so those features do nothing there. Purchase calls go to the
 * BFGPurchaseController singleton. The rating and feedback actions also queue
 * EMsgBFG_CheckRateGame on the game activity's message processor to inform the native side.
 */
package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class BFGGameBridge {
    // ----------------------------------------
    // Native Resource accessor
    // ----------------------------------------
    /**
     * Returns integer resource id associated with the given name and type
     * @param srFileName
     */
    public static int getResourceId(String srFileName, String srType) {
        // The library takes the context first and then type before name, the reverse of this
        // method's parameter order.
        return bfgUtils.getResourceId(bfgManager.getBaseContext(), srType, srFileName);
    }

    // ----------------------------------------
    // Rating
    // ----------------------------------------
    public static void showRatings() {
        // rating is not handled here on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;
        // The call is posted to the UI thread, and the parent activity is looked up again inside
        // the runnable when it runs.
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgRating.sharedInstance().userDidSignificantEvent(bfgManager.getParentViewController());
            }
        });
    }

    public static boolean canShowMainMenuRateButton() {
        // rating is not handled here on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return false;
        // Off GOOGLE, the rating library's shared instance decides this.
        return bfgRating.sharedInstance().canShowMainMenuRateButton();
    }

    public static void mainMenuRateApp() {
        // rating is not handled here on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgRating.sharedInstance().mainMenuRateApp();
                // The message is queued only after mainMenuRateApp returns on the UI thread, so
                // the native side hears of it after the rating flow has started.
                App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_CheckRateGame);// notify the native game side
            }
        });
    }

    /**
     * Unlike the other rating calls, there is no store check, so this runs on GOOGLE too.
     */
    public static void mainMenuGiveFeedback() {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                // Catching here keeps an exception from the feedback call or from the message push
                // from escaping the UI-thread runnable.
                try {
                    bfgRating.sharedInstance().mainMenuGiveFeedback(bfgManager.getParentViewController());
                    App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_CheckRateGame); // notify the native game side
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // --------------------------------------
    // Game Reporting
    // --------------------------------------
    public static void callGameReportingFunc(final String srFuncName) {
        // game reporting is not handled here on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;

        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
				// Names are matched exactly with equals, and a name with no branch does nothing; a
				// null name would throw inside the runnable on the UI thread rather than in the
				// caller.
				if (srFuncName.equals("logMainMenuShown")) {
					bfgGameReporting.sharedInstance().logMainMenuShown();
				}
				else if (srFuncName.equals("logOptionsShown")) {
					bfgGameReporting.sharedInstance().logOptionsShown();
				}
				else if (srFuncName.equals("logPurchaseMainMenuShown")) {
					bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
				}
				else if (srFuncName.equals("logPurchaseMainMenuClosed")) {
					bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
				}
				else if (srFuncName.equals("logPurchasePayWallShown")) {
					// The paywall events always pass the fixed label "paywall" instead of a value
					// from the caller.
					bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
				}
				else if (srFuncName.equals("logPurchasePayWallClosed")) {
					bfgGameReporting.sharedInstance().logPurchasePayWallClosed("paywall");
				}
				else if (srFuncName.equals("logGameHintRequested")) {
					bfgGameReporting.sharedInstance().logGameHintRequested();
				}
				else if (srFuncName.equals("logGameCompleted")) {
					bfgGameReporting.sharedInstance().logGameCompleted();
				}
				else if (srFuncName.equals("logGameCompleted")) {
					bfgGameReporting.sharedInstance().logGameCompleted();
				}
            }
        });
    }

    public static void callGameReportingFunc_str(final String srFuncName, final String srArg) {
        // game reporting is not handled here on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;

        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
				// Same dispatch as the no-argument version, with srArg forwarded unchanged to the
				// chosen logger.
				if (srFuncName.equals("logMiniGameSkipped")) {
					bfgGameReporting.sharedInstance().logMiniGameSkipped(srArg);
				}
				else if (srFuncName.equals("logAchievementEarned")) {
					bfgGameReporting.sharedInstance().logAchievementEarned(srArg);
				}
				else if (srFuncName.equals("logLevelStart")) {
					bfgGameReporting.sharedInstance().logLevelStart(srArg);
				}
				else if (srFuncName.equals("logLevelFinished")) {
					bfgGameReporting.sharedInstance().logLevelFinished(srArg);
				}
				else if (srFuncName.equals("logMiniGameStart")) {
					bfgGameReporting.sharedInstance().logMiniGameStart(srArg);
				}
				else if (srFuncName.equals("logMiniGameFinished")) {
					bfgGameReporting.sharedInstance().logMiniGameFinished(srArg);
				}
            }
        });
    }

    // ----------------------------------------
    // Features
    // ----------------------------------------
    public static void openGameForum() {
        // game forum is not show in google
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;
        // The browser opens only when the library reports a connection; otherwise nothing happens
        // and the caller is not told. This call is made on the caller's thread.
        if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
            bfgManager.sharedInstance().showWebBrowser("telvator.com");
        }
    }

    // ----------------------------------------
    // "More Games"
    // ----------------------------------------
    public static void showMoreGames() {
        // we are not showing more games in google
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showMoreGames();
            }
        });
    }

    // ----------------------------------------
    // "Settings"
    // ----------------------------------------
    public static void showPrivacy() {
        // we are not showing privacy in google
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return;
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showPrivacy();
            }
        });
    }
    /**
     * Support and terms have no store check and are shown on every store.
     */
    public static void showSupport() {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showSupport();
            }
        });
    }
    public static void showTerms() {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showTerms();
            }
        });
    }

    // ----------------------------------------
    // Newsletter
    // ----------------------------------------
    /**
     * Displays newsletter dialog
     */
    public static void displayNewsletter() {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgSplash.displayNewsletter(bfgManager.getParentViewController(), "");
            }
        });
    }

    /**
     * The setter does not check the store, but getNewsletterSent below returns false on GOOGLE
     * whatever was stored.
     */
    public static void setNewsletterSent(boolean sent) {
        bfgSplash.setNewsletterSent(sent);
    }

    public static boolean getNewsletterSent() {
        // no newsletter on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return false;
        return bfgSplash.getNewsletterSent();
    }

    // ----------------------------------------
    // Reachability
    // ----------------------------------------
    /**
     * Checks for internet connection
     * @return True if internet connection is available
     */
    public static boolean checkForInternetConnection() {
        // always reports no connection on google play
        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
            return false;
        // The library returns an int status; any nonzero value counts as connected, so 0 gives
        // false.
        return (bfgReachability.reachabilityForInternetConnection() !=0);
    }

    // ----------------------------------------
    // Util Functions
    // ----------------------------------------
    public static void displayAlertWithTitle(String title, String message) {
        // The call is made directly, not posted, so it runs on the caller's thread.
        bfgUtils.displayAlertWithTitle(bfgManager.getParentViewController(), title, message);
    }
    public static Activity getParentViewController() {
        return bfgManager.getParentViewController();
    }
    public static Context getBaseContext() { return bfgManager.getBaseContext(); }

    // ------------------------------------------
    // BFGPurchaseController wrapper functions
    // ------------------------------------------
    public static void productInformationAvailable() {}
    /**
     * The purchase controller callbacks have empty bodies here.
     */
    public static void persistentInventoryUpdated() {}
    public static void purchaseResult(Boolean succeeded, String purchasePayload) {}
    /**
     * Also used by unlockGame to pick the product to buy.
     */
    public static String getBuyWallSku() {
        return BFGPurchaseController.getInstance().getBuyWallSku();
    }
    public static int getPurchasedCount( String sku ) {
        return BFGPurchaseController.getInstance().getPurchasedCount(sku);
    }
    /**
     * The sku is final so the runnable can capture it; the purchase starts on the UI thread.
     */
    public static void buy(final String sku) {
        bfgManager.getParentViewController().runOnUiThread( new Runnable() {
            public void run() {
                BFGPurchaseController.getInstance().buy(sku);
            }
        } );
    }
    /**
     * Unlocking is a buy of the buy-wall sku, so it goes through the same UI-thread posting.
     */
    public static void unlockGame() { BFGGameBridge.buy(getBuyWallSku()); }
    public static void decrementInventoryCount( String sku ) {}
    public static String getSkuPrefix() { return BFGPurchaseController._sku_prefix; }
    public static String getStoreName() { return BFGPurchaseController.getStoreName();  }
    public static void incrementInventoryCount( String sku ) { BFGPurchaseController.getInstance().incrementInventoryCount(sku);  }

    /**
     * Logs the user out if Rave reports an authenticated user, and otherwise shows sign-in on the
     * parent activity; both happen on the caller's thread.
     */
    public static void toggleRaveLogin() {
        if (isAuthenticated()) {
            bfgRave.sharedInstance().logoutCurrentUser();
        } else {
            bfgRave.sharedInstance().presentSignIn(BFGGameBridge.getParentViewController());
        }
    }

    public static boolean isAuthenticated() {
        return bfgRave.sharedInstance().isCurrentAuthenticated();
    }

    public static void showProfile() {
        bfgRave.sharedInstance().presentProfile(BFGGameBridge.getParentViewController());
    }
}
