/*
 * Response holding game recommendations; its data is a
 * ContainerGetMeGameRecommendationsResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerGetMeGameRecommendationsResponseEntity;

import java.util.List;

public class GetGameRecommendationsResponseEntity extends BaseResponseEntity<ContainerGetMeGameRecommendationsResponseEntity> {

    /**
     * Shortcut that reads the applications list from the response data.
     */
    public List<Application> getApplications() {
        return getData().getApplications();
    }
}
