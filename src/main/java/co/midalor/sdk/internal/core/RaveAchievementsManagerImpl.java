package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAchievement;
import co.midalor.sdk.core.RaveAchievementsManager;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The achievement manager allows access to and controls `RaveAchievement` objects
 * that represent discrete achievements associated with the authorized user for the app.
 * 
 * @see RaveAchievement
 * @see RaveAchievementsManager
 */
public class RaveAchievementsManagerImpl extends RaveCoreSupport implements
         RaveAchievementsManager {

   // endpoints
   private static final String PATH_ME_APPLICATION_ACHIEVEMENTS = "/me/application/achievements/%s";

   // log tag
   private static final String TAG = "RaveAchievementsManager";

   public RaveAchievementsManagerImpl(Context context) {
      super(context);

   }

   /**
    * Returns a `RaveAchievement` for the specified `achievementKey`.
    * 
    * Returns null if the object could not be found.
    * 
    * @param achievementKey the key to search on in the value
    * @return the achievement matching the key
    */
   @Override
   public RaveAchievement getAchievementByKey(String achievementKey) {

      // check status
      assertInitialized();

      // load from the cache
      Achievement achievement = MidaLor
               .getManager()
               .getMeManager().getCache().loadAchievementByKey(achievementKey);

      // create the link
      if (achievement != null) {
         return new RaveAchievementImpl(achievement);
      } else {
         return null;
      }

   }

   /**
    * Returns an array of `RaveAchievement` objects associated with the authorized user for the app.
    * 
    * @return the achievements associated with the authorized user
    */
   @Override
   public List<RaveAchievement> getAchievements() {

      // check status
      assertInitialized();

      // load from the cache
      List<Achievement> achievements = MidaLor
               .getManager().getMeManager().getCache().loadAchievements();

      // result
      ArrayList<RaveAchievement> list = new ArrayList<RaveAchievement>();

      // crete links
      for (Achievement achievement : achievements) {
         list.add(new RaveAchievementImpl(achievement));
      }
      return list;

   }

   /**
    * Triggers an immediate asynchronous update of the `achievements` array. Instead of returning the array directly, you are notified of success or failure via an
    * completion callback block.
    * 
    * @param listener the listener to be notified when the update completes
    */
   @Override
   public void updateAchievements(final RaveCompletionListener listener) {
      assertInitialized();
      MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
      MidaLor.getManager().getMeManager().getAchievements();
   }


   /**
    * Asynchronously unlocks an achievement.
    * 
    * @param key the unique identifier of the achievement
    * @param listener A completion listener to be notified when the call completes (optional)
    */
   @Override
   public void unlockAchievement(String key, final RaveCompletionListener listener) {

      assertInitialized();

      // results of action forwarded to listener
      JsonObjectRequest request = getServerGateway().createJSONPUTRequest(
               String.format(PATH_ME_APPLICATION_ACHIEVEMENTS, key), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
                  @Override
                  public void onResponse(final JSONObject responseJSON, final RaveException e) {
                     callSafely(TAG, listener, e);
                  }
               });
      request.setRetryPolicy(getPersistentRetryPolicy());
      MidaLor.getManager().getServerGateway().queueRequest(request);

      // Perform Mirroring
      List<String> pluginIds = RaveSettings.getAsList(RaveSettings.DataMirror.Achievements);
      if (pluginIds != null)
         for (String pluginId : pluginIds) {
            RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginId);
            if (plugin == null) {
               RaveLog.e(TAG, "Listed mirror plugin for achievements is not found [" + pluginId + "]");
            } else {
               plugin.mirrorUnlockAchievement(key, null);
            }
         }
   }
}
