/*
 * Payload of GetActivitiesByQueryResponseEntity: a list of Activity records with a currentTime
 * date, each exposed through a plain getter and setter pair.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Activity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A page of an activity feed and the server time it was made at.
 */
public class ContainerForGetActivitiesByQueryResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields stay null until set, and the getters return the stored references as they are.
     */
    private Date currentTime;

    private List<Activity> activities;

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }
}
