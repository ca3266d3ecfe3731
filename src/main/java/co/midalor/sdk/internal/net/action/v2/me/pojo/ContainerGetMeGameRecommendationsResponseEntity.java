/*
 * Payload of GetMeGameRecommendationsResponseEntity: an applications list of Application records,
 * exposed through a plain getter and setter and null until set.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Application;

import java.io.Serializable;
import java.util.List;

public class ContainerGetMeGameRecommendationsResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Application> applications;

    public List<Application> getApplications() {
        return applications;
    }

    public void setApplications(List<Application> applications) {
        this.applications = applications;
    }
}
