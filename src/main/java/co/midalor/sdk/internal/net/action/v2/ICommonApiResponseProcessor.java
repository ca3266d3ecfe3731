/*
 * Callback set for CommonApiController's responses. It has one method per action class, named
 * exactly after that class, and each method takes that action's response entity. It also extends
 * the base processor interface.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;

public interface ICommonApiResponseProcessor extends IBaseResponseProcessor {

	void GetAchievements(GetAchievementsResponseEntity entity);

	void GetLeaderboards(GetLeaderboardsResponseEntity entity);

	void GetGameRecommendations(GetGameRecommendationsResponseEntity entity);

	void GetGiftContent(GetGiftContentResponseEntity entity);

	void DeleteGiftContent(DeleteGiftContentResponseEntity entity);
}
